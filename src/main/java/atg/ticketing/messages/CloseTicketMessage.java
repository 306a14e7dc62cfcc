package atg.ticketing.messages;

public class CloseTicketMessage extends ChangeStatusTicketMessage {
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/CloseTicketMessage.java#3 $$Change: 1174377 $";    
  // Message types
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Close";
  public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalClose";
  static final long serialVersionUID = -9042901334888934049L;
  //-----------------------------------------------------------------------------
  /**
   * A String which specifies this close ticket message type.  Will
   * either be <CODE>atg.ticket.Close</CODE> or
   *    		<CODE>atg.ticket.GlobalClose</CODE>
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage()){
      return GLOBAL_JMS_MESSAGE_TYPE;
    } 
    else {
      return JMS_MESSAGE_TYPE;
    }
  }
  
  // ---------------------------------------------------------------------------
  
  private Long mOverdueDuration = new Long(0);
  private Long mCompletionDuration = new Long(0);
  //-------------------------------------
  public Long getCompletionDuration() {
    return mCompletionDuration;
  }
  //---------------------------------------------------------------------------
  public void setCompletionDuration(Long completionDuration) {
    mCompletionDuration = completionDuration;
  }
  //-------------------------------------
  /**
   * How many overdue milliseconds occurred during the ticket's life
   */
  public Long getOverdueDuration() {
    return mOverdueDuration;
  }
  //---------------------------------------------------------------------------
  /**
   * How many overdue milliseconds occurred during the ticket's life
   */
  public void setOverdueDuration(Long overdueDuration) {
    mOverdueDuration = overdueDuration;
  }
}
// end of class
