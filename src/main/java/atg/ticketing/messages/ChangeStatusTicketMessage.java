package atg.ticketing.messages;

public class ChangeStatusTicketMessage extends TicketMessage 
{
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ChangeStatusTicketMessage.java#3 $$Change: 1174377 $";    
  // Message types
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.ChangeStatus";
  public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalChangeStatus";
  static final long serialVersionUID = 3480352140350902472L;
  //-----------------------------------------------------------------------------
  /**
   * A String which specifies this change status message type.  Will
   * either be <CODE>atg.ticket.ChangeStatus</CODE> or
   *    		<CODE>atg.ticket.GlobalChangeStatus</CODE>
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage())
      return GLOBAL_JMS_MESSAGE_TYPE;
    else return JMS_MESSAGE_TYPE;
  }
  private String mOldStatus;
  private String mNewStatus;
  private String mReason;
  
  //-------------------------------------
  /**
   * The previous status of the ticket
   */
  public void setOldStatus(String pOldStatus) {
    mOldStatus = pOldStatus;
  }
  //---------------------------------------------------------------------------
  public String getOldStatus() {
    return mOldStatus;
  }
  //-------------------------------------
  /**
   * The current status of the ticket
   */
  public void setNewStatus(String pNewStatus) {
    mNewStatus = pNewStatus;
  }
  //---------------------------------------------------------------------------
  public String getNewStatus() {
    return mNewStatus;
  }
  //-------------------------------------
  public void setReason(String pReason) {
    mReason = pReason;
  }
  //---------------------------------------------------------------------------
  public String getReason() {
    return mReason;
  }
  String mType;
  //-------------------------------------
  /**
   * The type of the status change
   */
  public String getType() {
    return mType;
  }
  //---------------------------------------------------------------------------
  /**
   * The type of the status change
   */
  public void setType(String pType) {
    mType = pType;
  }
}
// end of class
