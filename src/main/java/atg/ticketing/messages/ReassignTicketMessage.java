package atg.ticketing.messages;

import atg.repository.RepositoryItem;

public class ReassignTicketMessage extends TicketMessage {
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ReassignTicketMessage.java#3 $$Change: 1174377 $";    
  // Message types
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Reassign";
  public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalReassign";
  static final long serialVersionUID = -9042901777833754049L;
  //-----------------------------------------------------------------------------
  /**
   * A String which specifies this reassign ticket message type.  Will
   * either be <CODE>atg.ticket.Reassign</CODE> or
   *    		<CODE>atg.ticket.GlobalReassign</CODE>
   */
  @Override
  public String getJMSType() {
    if (isGlobalMessage())
      return GLOBAL_JMS_MESSAGE_TYPE;
    else return JMS_MESSAGE_TYPE;
  }
  
  // ---------------------------------------------------------------------------
  
  //The agent that is being reassigned to.
  private RepositoryItem mTargetAgent;
  private RepositoryItem mTargetQueue;
  private RepositoryItem mInitialAgentGroup;
  
  //-------------------------------------
  /**
   * The agent this ticket is being reassigned to
   */
  public void setTargetAgent(RepositoryItem pTargetAgent) {
    mTargetAgent = pTargetAgent;
  }
  //---------------------------------------------------------------------------
  public RepositoryItem getTargetAgent() {
    return mTargetAgent;
  }
  
  public String getTargetAgentId() {
    if (mTargetAgent == null)
      return null;
    else
      return mTargetAgent.getRepositoryId();
  }
  
  //-------------------------------------
  /**
   * The target queue of this reassignment
   */
  public void setTargetQueue(RepositoryItem pTargetQueue) {
    mTargetQueue= pTargetQueue;
  }
  
  //---------------------------------------------------------------------------
  public RepositoryItem getTargetQueue() {
    return mTargetQueue;
  }
  
  public String getTargetQueueId() {
    if (mTargetQueue== null)
      return null;
    else
      return mTargetQueue.getRepositoryId();
  }
  
  /**
   * Returns the initial agent group this ticket is being reassigned to.
   * @return The initial agent group this ticket is being reassigned to.
   */
  public RepositoryItem getInitialAgentGroup() {
    return mInitialAgentGroup;
  }
  
  /**
   * Sets the initial agent group this ticket is being reassigned to.
   * @param initialAgentGroup The initial agent group this ticket is being reassigned to.
   */
  public void setInitialAgentGroup(RepositoryItem initialAgentGroup) {
    mInitialAgentGroup = initialAgentGroup;
  }
  
  public String getTicketQueueId() {
    if (mInitialAgentGroup == null)
      return null;
    else
      return mInitialAgentGroup.getRepositoryId();
  }

  
}
