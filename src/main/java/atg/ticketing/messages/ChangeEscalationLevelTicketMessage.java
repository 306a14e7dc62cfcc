package atg.ticketing.messages;

/**
 * This is sent out when the ticket's escalation level has been changed.  
 * 
 * @version $Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ChangeEscalationLevelTicketMessage.java#3 $
 */
public class ChangeEscalationLevelTicketMessage  extends TicketMessage {
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ChangeEscalationLevelTicketMessage.java#3 $$Change: 1174377 $";
  // Message types
  public static final String JMS_MESSAGE_TYPE =
      "atg.ticket.ChangeEscalationLevel";
  public static final String GLOBAL_JMS_MESSAGE_TYPE =
      "atg.ticket.GlobalChangeEscalationLevel";
  static final long serialVersionUID = 3480352140350902473L;
  private String mOldEscalationLevel;
  private String mNewEscalationLevel;
  private String mReason;
  
  //-------------------------------------
  /**
   * Returns either atg.ticket.ChangeEscalationLevel or atg.ticket.GlobalChangeEscalationLevel
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage()) 
      return GLOBAL_JMS_MESSAGE_TYPE;
    else 
      return JMS_MESSAGE_TYPE;
  }
 
  //-------------------------------------
  /**
    * The old escalation level
    */
  public void setOldEscalationLevel(String pOldEscalationLevel) {
    mOldEscalationLevel = pOldEscalationLevel;
  }

  /**
   * The old escalation level
   */
  public String getOldEscalationLevel() {
    return mOldEscalationLevel;
  }
    
  /**
   * The new escalation level
   */
  public void setNewEscalationLevel(String pNewEscalationLevel) {
    mNewEscalationLevel = pNewEscalationLevel;
  }

  /**
   * The new escalation level
   */
  public String getNewEscalationLevel() {
    return mNewEscalationLevel;
  }
    
    
  /**
   * The reason associated with the change.
   */
  public void setReason(String pReason) {
    mReason = pReason;
  }

  /**
   * The reason associated with the change.
   */
  public String getReason() {
    return mReason;
  }
}
