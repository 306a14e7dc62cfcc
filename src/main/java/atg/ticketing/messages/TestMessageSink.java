/*
 * Logs each JMS message delivered to it as a patch bay message sink. receiveMessage writes the
 * port name and JMS type at debug level, then adds a second line naming the message's body type.
 */
package atg.ticketing.messages;

import atg.dms.patchbay.MessageSink;
import atg.nucleus.GenericService;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 *  Message sink which logs the messages it receives.
 */
public class TestMessageSink extends GenericService implements MessageSink {
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/TestMessageSink.java#3 $$Change: 1174377 $";

  //-------------------------------------
  //---------- MessageSink Methods ------
  //-------------------------------------
  public void receiveMessage(String pPortName, Message pMessage)
    throws JMSException {

    logDebug("Received message from port " + pPortName +
             " of JMSType " + pMessage.getJMSType());

    // Only text and object messages have their body written out. The object body is joined into
    // the string, so its toString() is what appears. A message of none of the five types gets only
    // the first line.
    if (pMessage instanceof TextMessage) {
      logDebug("  TextMessage, value = \"" + ((TextMessage)pMessage).getText() +
               "\"");
    } 
    else if (pMessage instanceof ObjectMessage) {
      logDebug("  ObjectMessage, value = \"" + ((ObjectMessage)pMessage).getObject() +
               "\"");
    } 
    else if (pMessage instanceof MapMessage) {
      logDebug("  MapMessage");
    } 
    else if (pMessage instanceof StreamMessage) {
      logDebug("  StreamMessage");
    } 
    else if (pMessage instanceof BytesMessage) {
      logDebug("  BytesMessage");
    }

  } // end of receiveMessage()
} // end of class
