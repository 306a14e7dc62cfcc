/*
 * Stand-in for the host's message source and its message routing. A fired object travels as a
 * JMS ObjectMessage with its JMS type to the MessageSink components that messageSinks connects
 * to the port (port=sink paths, comma separated). This one server handles every profile.
 */
package atg.userprofiling.dms;

import atg.dms.patchbay.MessageSink;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQObjectMessage;

public class ProfiledMessageSource extends GenericService {
  Map mMessageSinks = new HashMap();

  public void setMessageSinks(Map pMessageSinks) {
    mMessageSinks = pMessageSinks;
  }

  public void fireObjectMessage(Serializable pObject, String pPortName, String pJMSType) {
    Object sinks = mMessageSinks.get(pPortName);
    if (sinks == null) {
      return;
    }
    for (String path : ((String) sinks).split(",")) {
      MessageSink sink = (MessageSink) resolveName(path.trim());
      try {
        ActiveMQObjectMessage message = new ActiveMQObjectMessage();
        message.setObject(pObject);
        message.setJMSType(pJMSType);
        sink.receiveMessage(pPortName, message);
      } catch (JMSException e) {
        logError("Cannot deliver a message of type " + pJMSType + " to " + path, e);
      }
    }
  }

  public boolean isConfiguredForProfileSubject(RepositoryItem pProfile) {
    return true;
  }

  public ProfiledMessageSource findProfiledSourceForHandlingProfile(RepositoryItem pProfile) {
    return this;
  }
}
