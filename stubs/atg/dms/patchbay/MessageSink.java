/*
 * Stand-in for the host's message sink: a component that receives the messages of the ports it
 * is connected to.
 */
package atg.dms.patchbay;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MessageSink {
  void receiveMessage(String pPortName, Message pMessage) throws JMSException;
}
