package atg.ticketing.messages;

/** 
 * The ticket release message.
 */
public class ReleaseTicketMessage
  extends TicketMessage {
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ReleaseTicketMessage.java#3 $$Change: 1174377 $";
  // Message types
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Release";
  public static final String GLOBAL_JMS_MESSAGE_TYPE =
      "atg.ticket.GlobalRelease";
  static final long serialVersionUID = -9042909090222111118L;


  //-----------------------------------------------------------------------------
  /**
   * A String which specifies this release ticket message type.  Will
   * either be <CODE>atg.ticket.Release</CODE> or
   * <CODE>atg.ticket.GlobalRelease</CODE>
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage()) {
      return GLOBAL_JMS_MESSAGE_TYPE;
    } else
      return JMS_MESSAGE_TYPE;
  }
  //-----------------------------------------------------------------------------
  private boolean mForced = false;

  /**
   * If true, then the ticket was forcibly released from an agent and did not
   * go through the expected release process.
   */
  public boolean isForced() {
    return mForced;
  }

  /**
   * If true, then the ticket was forcibly released from an agent and did not
   * go through the expected release process.
   */
  public boolean getForced() {
    return mForced;
  }

  /**
   * If true, then the ticket was forcibly released from an agent and did not
   * go through the expected release process.
   */
  public void setForced(boolean forced) {
    mForced = forced;
  }

} // end of class
