package atg.ticketing.messages;

/**
 *  This class represents a "Reopen Ticket" events.
 */
public class ReopenTicketMessage extends ChangeStatusTicketMessage {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ReopenTicketMessage.java#3 $$Change: 1174377 $";

  /**
   * The JMS type name for this message.
   */
  public static final String JMS_MESSAGE_TYPE = "atg.ticket.Reopen";

  /**
   * The JMS type for global messages.
   */
  public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalReopen";

  /**
   * Fixed so that a message serialized by one instance still deserializes on another. Changing it
   * makes older serialized messages fail to read.
   */
  static final long serialVersionUID = -9046657289397897118L;

  /**
   * The status overrides below read and write only these two fields. Both stay null until set.
   */
  private String mOldStatus;
  private String mNewStatus;

  /**
   * The channel and last-assignment ids start as "" rather than null, so unset values read back as
   * "". The setters still accept null.
   */
  private String mInboundChannel = "";

  private String mLastAssignedUserId = "";

  private String mLastAssignedGroupId = "";

  /**
   * @see atg.ticketing.messages.TicketMessage#getJMSType()
   */
  public String getJMSType() {
    // Global messages go out under a separate type, so supervisors receive them as well.
    if (isGlobalMessage()) {
      return GLOBAL_JMS_MESSAGE_TYPE;
    } else {
      return JMS_MESSAGE_TYPE;
    }
  }

  /**
   * @see atg.ticketing.messages.ChangeStatusTicketMessage#setOldStatus(String)
   */
  public void setOldStatus(String pOldStatus) {
    mOldStatus = pOldStatus;
  }

  /**
   * @see atg.ticketing.messages.ChangeStatusTicketMessage#getOldStatus()
   */
  public String getOldStatus() {
    return mOldStatus;
  }

  /**
   * @see atg.ticketing.messages.ChangeStatusTicketMessage#setNewStatus(String)
   */
  public void setNewStatus( String pNewStatus ) {
    mNewStatus = pNewStatus;
  }

  /**
   * @see atg.ticketing.messages.ChangeStatusTicketMessage#getNewStatus()
   */
  public String getNewStatus() {
    return mNewStatus;
  }
  
  /**
   * @return the inboundChannel
   */
  public String getInboundChannel() {
    return mInboundChannel;
  }

  /**
   * @param inboundChannel
   *          the inboundChannel to set
   */
  public void setInboundChannel(String inboundChannel) {
    mInboundChannel = inboundChannel;
  }

  /**
   * @return the lastAssignedUserId
   */
  public String getLastAssignedUserId() {
    return mLastAssignedUserId;
  }

  /**
   * @param lastAssignedUserId
   *          the lastAssignedUserId to set
   */
  public void setLastAssignedUserId(String lastAssignedUserId) {
    mLastAssignedUserId = lastAssignedUserId;
  }

  /**
   * @return the mLastAssignedGroupId
   */
  public String getLastAssignedGroupId() {
    return mLastAssignedGroupId;
  }

  /**
   * @param lastAssignedGroupId
   *          the lastAssignedGroupId to set
   */
  public void setLastAssignedGroupId(String lastAssignedGroupId) {
    mLastAssignedGroupId = lastAssignedGroupId;
  }
}
