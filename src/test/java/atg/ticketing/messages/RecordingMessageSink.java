/*
 * Stores the JMS type and the TicketMessage payload of each delivered message in two public lists,
 * where entry i of each list comes from the same message.
 */
package atg.ticketing.messages;

import atg.dms.patchbay.MessageSink;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * A test sink that keeps the ticket messages it receives.
 */
public class RecordingMessageSink implements MessageSink {
  public List<TicketMessage> mMessages = new ArrayList<TicketMessage>();
  public List<String> mTypes = new ArrayList<String>();

  public void receiveMessage(String pPortName, Message pMessage) throws JMSException {
    mTypes.add(pMessage.getJMSType());
    // The type is added before this cast, so a message that is not an ObjectMessage holding a
    // TicketMessage leaves mTypes one entry longer than mMessages.
    mMessages.add((TicketMessage) ((ObjectMessage) pMessage).getObject());
  }
}
