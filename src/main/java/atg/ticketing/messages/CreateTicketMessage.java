package atg.ticketing.messages;

/** 
 * The create ticket message
 */
public class CreateTicketMessage extends ChangeStatusTicketMessage {
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/CreateTicketMessage.java#3 $$Change: 1174377 $";    
  // Message types
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Create";
  public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalCreate";
  static final long serialVersionUID = -9042901334888944042L;
  //-----------------------------------------------------------------------------
  /**
   * A String which specifies this create ticket message type.  Will
   * either be <CODE>atg.ticket.Create</CODE> or
   *    		<CODE>atg.ticket.GlobalCreate</CODE>
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage()){
      return GLOBAL_JMS_MESSAGE_TYPE;
    } 
    else return JMS_MESSAGE_TYPE;
  }

  private String mInboundChannel = "";
  private String mDefaultOutboundChannel = "";

//-------------------------------------
  /**
   * The default outbound channel name.
   */
  public String getDefaultOutboundChannel() {
    return mDefaultOutboundChannel;
  }

  /**
   * Sets the default outbound channel name.
   * @param defaultOutboundChannel the default outbound channel name
   */
  public void setDefaultOutboundChannel(String defaultOutboundChannel) {
    mDefaultOutboundChannel = defaultOutboundChannel;
  }

//-------------------------------------
  /**
   * The inbound channel name.
   */
  public String getInboundChannel() {
    return mInboundChannel;
  }

  /**
   * Sets the inbound channel name.
   * @param inboundChannel the inbound channel name
   */
  public void setInboundChannel(String inboundChannel) {
    mInboundChannel = inboundChannel;
  }
 
} // end of class
