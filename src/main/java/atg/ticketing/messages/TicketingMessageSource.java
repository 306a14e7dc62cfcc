package atg.ticketing.messages;

import atg.userprofiling.dms.ProfiledMessageSource;

/**
 *  A specialized ATG message source that is used to broadcast the
 *  messages in the Ticketing component to other Ticketing components.
 */
public class TicketingMessageSource extends ProfiledMessageSource {

  //-------------------------------------
  // CONSTANTS
  //-------------------------------------

  public static String DEFAULT_PORT_NAME = "DEFAULT";

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/TicketingMessageSource.java#3 $$Change: 1174377 $";

  //-------------------------------------
  // PROPERTIES
  //-------------------------------------

  //-------------------------------------
  /**
   * The port name where this message source will fire messages. Defaults to "DEFAULT".
   */
  private String mPortName = TicketingMessageSource.DEFAULT_PORT_NAME;

  /**
   * @param pPortName
   */
  public void setPortName(String pPortName) {
    mPortName = pPortName;
  }

  /**
   * @return String
   */
  public String getPortName() {
    return mPortName;
  }

  //-------------------------------------
  // METHODS
  //-------------------------------------

  //-------------------------------------
  /**
   * Broadcast the given ticket message as an ObjectMessage on the
   * configured port.
   */
  public void fireTicketingMessage(TicketMessage pMessage) {

    if(isLoggingDebug()) {
      logDebug("Firing " + pMessage.getJMSType() + " message to " + getPortName());
    }

    // The JMS type is taken from the message at fire time, so the global flag must already be set.
    // The port is read on each call, so a changed portName applies from the next fire.
    fireObjectMessage(pMessage, getPortName(), pMessage.getJMSType());
  }

}
