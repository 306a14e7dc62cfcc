/*
 * Keeps the configurable names of ticket properties, one string per property. Each name starts
 * with a built-in default and has a bean-style getter and setter pair, so the component's
 * configuration can override any of them. The class has no logic: each setter only stores its
 * argument and each getter only returns the stored value. The fields are package-private and not
 * final, so classes in atg.ticketing can also change them directly without going through the
 * setters. No checks or synchronization guard these values.
 */
package atg.ticketing;

import atg.nucleus.GenericService;

/**
 * Extends the Nucleus GenericService base, so an instance can be created and configured as a named
 * component rather than built by hand.
 */
public class TicketPropertyManager extends GenericService {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketPropertyManager.java#3 $$Change: 1174377 $";

  // --------------------------------------------------------------------------

  String mCreationChannelPropertyName = "creationChannel";
  
  /**
   * Overwrites the default "creationChannel" with no check. A null or empty argument is stored as
   * given, and getCreationChannelPropertyName then returns that same value.
   */
  public void setCreationChannelPropertyName(String pCreationChannelPropertyName) {
    mCreationChannelPropertyName = pCreationChannelPropertyName;
  }

  /**
   * Returns the stored name, which is "creationChannel" unless a setter or code in this package
   * has replaced it.
   */
  public String getCreationChannelPropertyName() {
    return mCreationChannelPropertyName;
  }

  // --------------------------------------------------------------------------

  String mApplicationPropertyName = "application";
  
  public void setApplicationPropertyName(String pApplicationPropertyName) {
    mApplicationPropertyName = pApplicationPropertyName;
  }

  public String getApplicationPropertyName() {
    return mApplicationPropertyName;
  }

  // --------------------------------------------------------------------------

  String mDefaultOutboundChannelPropertyName = "defaultOutboundChannel";
  
  /**
   * Replaces the outbound-channel property name. It is a separate field from the creation channel,
   * so changing one name never changes the other.
   */
  public void setDefaultOutboundChannelPropertyName(String pDefaultOutboundChannelPropertyName) {
    mDefaultOutboundChannelPropertyName = pDefaultOutboundChannelPropertyName;
  }

  public String getDefaultOutboundChannelPropertyName() {
    return mDefaultOutboundChannelPropertyName;
  }

  // --------------------------------------------------------------------------

  String mCreationTimePropertyName = "creationTime";
  
  /**
   * Stores the creation-time property name. The value is only a name and the class never parses
   * it, so a name such as "createdOn" is accepted as readily as the default.
   */
  public void setCreationTimePropertyName(String pCreationTimePropertyName) {
    mCreationTimePropertyName = pCreationTimePropertyName;
  }

  public String getCreationTimePropertyName() {
    return mCreationTimePropertyName;
  }

  // --------------------------------------------------------------------------

  String mMergeablePropertyName = "mergeable";
  
  /**
   * As with every setter in this class, the last call wins. For example,
   * setMergeablePropertyName("a") followed by setMergeablePropertyName("b") leaves "b".
   */
  public void setMergeablePropertyName(String pMergeablePropertyName) {
    mMergeablePropertyName = pMergeablePropertyName;
  }

  public String getMergeablePropertyName() {
    return mMergeablePropertyName;
  }

  // --------------------------------------------------------------------------

  String mSubStatusPropertyName = "subStatus";
  
  public void setSubStatusPropertyName(String pSubStatusPropertyName) {
    mSubStatusPropertyName = pSubStatusPropertyName;
  }

  public String getSubStatusPropertyName() {
    return mSubStatusPropertyName;
  }

  // --------------------------------------------------------------------------

  String mAgentAssignmentActivityPropertyName = "agentAssignmentActivity";

  /**
   * Holds the name for the agent-assignment activity. This is a separate field from the
   * queue-assignment name below, and both can be set to the same string because nothing enforces
   * distinct names.
   */
  public void setAgentAssignmentActivityPropertyName(String pAgentAssignmentActivityPropertyName) {
    mAgentAssignmentActivityPropertyName = pAgentAssignmentActivityPropertyName;
  }

  public String getAgentAssignmentActivityPropertyName() {
    return mAgentAssignmentActivityPropertyName;
  }

  // --------------------------------------------------------------------------

  String mQueueAssignmentActivityPropertyName = "queueAssignmentActivity";

  /**
   * Sets the queue-assignment activity name. Its default is "queueAssignmentActivity", which
   * differs from the agent-assignment default only by its prefix.
   */
  public void setQueueAssignmentActivityPropertyName(String pQueueAssignmentActivityPropertyName) {
    mQueueAssignmentActivityPropertyName = pQueueAssignmentActivityPropertyName;
  }

  public String getQueueAssignmentActivityPropertyName() {
    return mQueueAssignmentActivityPropertyName;
  }

  // --------------------------------------------------------------------------

  String mActivitiesPropertyName = "activities";
  
  /**
   * Changes only the activities name. The date-ordered activities name in
   * mActivitiesByDatePropertyName keeps its own value, so the two must be changed together if they
   * must stay related.
   */
  public void setActivitiesPropertyName(String pActivitiesPropertyName) {
    mActivitiesPropertyName = pActivitiesPropertyName;
  }

  public String getActivitiesPropertyName() {
    return mActivitiesPropertyName;
  }

  // --------------------------------------------------------------------------

  String mEscalationLevelPropertyName = "escalationLevel";
  
  public void setEscalationLevelPropertyName(String pEscalationLevelPropertyName) {
    mEscalationLevelPropertyName = pEscalationLevelPropertyName;
  }

  public String getEscalationLevelPropertyName() {
    return mEscalationLevelPropertyName;
  }

  // --------------------------------------------------------------------------

  String mEscalationCountPropertyName = "escalationCount";
  
  /**
   * Replaces the escalation-count name independently of the escalation-level name. Both defaults
   * share the "escalation" prefix, but neither field is derived from the other.
   */
  public void setEscalationCountPropertyName(String pEscalationCountPropertyName) {
    mEscalationCountPropertyName = pEscalationCountPropertyName;
  }

  public String getEscalationCountPropertyName() {
    return mEscalationCountPropertyName;
  }

  // --------------------------------------------------------------------------

  String mPriorityPropertyName = "priority";
  
  public void setPriorityPropertyName(String pPriorityPropertyName) {
    mPriorityPropertyName = pPriorityPropertyName;
  }

  public String getPriorityPropertyName() {
    return mPriorityPropertyName;
  }

  // --------------------------------------------------------------------------

  String mOriginatingTicketPropertyName = "originatingTicket";
  
  /**
   * Stores the originating-ticket name. Like every field here, it is read back by its getter
   * unchanged, with no trimming or case change.
   */
  public void setOriginatingTicketPropertyName(String pOriginatingTicketPropertyName) {
    mOriginatingTicketPropertyName = pOriginatingTicketPropertyName;
  }

  public String getOriginatingTicketPropertyName() {
    return mOriginatingTicketPropertyName;
  }

  // --------------------------------------------------------------------------

  String mDuplicateOfTicketPropertyName = "duplicateOfTicket";
  
  /**
   * Sets the duplicate-of name. No check stops it from being set to the same string as the
   * originating-ticket or related-tickets name.
   */
  public void setDuplicateOfTicketPropertyName(String pDuplicateOfTicketPropertyName) {
    mDuplicateOfTicketPropertyName = pDuplicateOfTicketPropertyName;
  }

  public String getDuplicateOfTicketPropertyName() {
    return mDuplicateOfTicketPropertyName;
  }

  // --------------------------------------------------------------------------

  String mRelatedTicketsPropertyName = "relatedTickets";
  
  public void setRelatedTicketsPropertyName(String pRelatedTicketsPropertyName) {
    mRelatedTicketsPropertyName = pRelatedTicketsPropertyName;
  }

  public String getRelatedTicketsPropertyName() {
    return mRelatedTicketsPropertyName;
  }

  // --------------------------------------------------------------------------

  String mDueTimePropertyName = "dueTime";
  
  /**
   * Overrides the "dueTime" default. The class holds only the name; the time value itself is never
   * stored here.
   */
  public void setDueTimePropertyName(String pDueTimePropertyName) {
    mDueTimePropertyName = pDueTimePropertyName;
  }

  public String getDueTimePropertyName() {
    return mDueTimePropertyName;
  }

  
  // --------------------------------------------------------------------------

  String mSlaBaseTimestampPropertyName = "slaBaseTimestamp";
  
  /**
   * Declared before its setter, unlike most pairs in this class. The order of the accessors has no
   * effect on behaviour.
   */
  public String getSlaBaseTimestampPropertyName() {
    return mSlaBaseTimestampPropertyName;
  }

  /**
   * Replaces "slaBaseTimestamp". A null stored here is returned as null by the getter above.
   */
  public void setSlaBaseTimestampPropertyName(String pSlaBaseTimestampPropertyName) {
    mSlaBaseTimestampPropertyName = pSlaBaseTimestampPropertyName;
  }
  // --------------------------------------------------------------------------

  String mPendingTimePropertyName = "pendingTime";
  
  /**
   * Sets the pending-time name, separate from the release-time name below. Each keeps its own
   * default until a setter changes it.
   */
  public void setPendingTimePropertyName(String pPendingTimePropertyName) {
    mPendingTimePropertyName = pPendingTimePropertyName;
  }

  public String getPendingTimePropertyName() {
    return mPendingTimePropertyName;
  }

  // --------------------------------------------------------------------------

  String mReleaseTimePropertyName = "releaseTime";
  
  public void setReleaseTimePropertyName(String pReleaseTimePropertyName) {
    mReleaseTimePropertyName = pReleaseTimePropertyName;
  }

  public String getReleaseTimePropertyName() {
    return mReleaseTimePropertyName;
  }

  // --------------------------------------------------------------------------

  String mHasPendingOwnershipPropertyName = "hasPendingOwnership";
  
  /**
   * Stores the name for the pending-ownership flag. The field type is String, so only the
   * property's name is kept, not a boolean value.
   */
  public void setHasPendingOwnershipPropertyName(String pHasPendingOwnershipPropertyName) {
    mHasPendingOwnershipPropertyName = pHasPendingOwnershipPropertyName;
  }

  public String getHasPendingOwnershipPropertyName() {
    return mHasPendingOwnershipPropertyName;
  }
  
  // --------------------------------------------------------------------------

  String mPushablePropertyName = "pushable";
  
  public void setPushablePropertyName(String pPushablePropertyName) {
    mPushablePropertyName = pPushablePropertyName;
  }

  public String getPushablePropertyName() {
    return mPushablePropertyName;
  }

  // --------------------------------------------------------------------------

  String mLoadedPropertyName = "loaded";
  
  /**
   * Changes the "loaded" name. The loaded-timestamp name is held in its own field and is not
   * updated by this call.
   */
  public void setLoadedPropertyName(String pLoadedPropertyName) {
    mLoadedPropertyName = pLoadedPropertyName;
  }

  public String getLoadedPropertyName() {
    return mLoadedPropertyName;
  }

  // --------------------------------------------------------------------------

  String mLoadedTimestampPropertyName = "loadedTimestamp";

  /**
   * Sets the loaded-timestamp name. Its default, "loadedTimestamp", is the "loaded" default with
   * "Timestamp" appended, but the two are configured apart.
   */
  public void setLoadedTimestampPropertyName(String pLoadedTimestampPropertyName) {
    mLoadedTimestampPropertyName = pLoadedTimestampPropertyName;
  }
  public String getLoadedTimestampPropertyName() {
    return mLoadedTimestampPropertyName;
  }

  // --------------------------------------------------------------------------

  String mCustomerDetailsPropertyName = "customerDetails";
  
  public void setCustomerDetailsPropertyName(String pCustomerDetailsPropertyName) {
    mCustomerDetailsPropertyName = pCustomerDetailsPropertyName;
  }

  public String getCustomerDetailsPropertyName() {
    return mCustomerDetailsPropertyName;
  }

  // --------------------------------------------------------------------------

  String mUserPropertyName = "user";
  
  /**
   * Replaces the default "user". Any string, including a dotted path, is kept as given because
   * nothing here splits or checks it.
   */
  public void setUserPropertyName(String pUserPropertyName) {
    mUserPropertyName = pUserPropertyName;
  }

  public String getUserPropertyName() {
    return mUserPropertyName;
  }

  // --------------------------------------------------------------------------

  String mExternalReferencesPropertyName = "externalReferences";
  
  /**
   * Stores the external-references name, one of three external-related names along with the
   * external ticket id and the external ticket system.
   */
  public void setExternalReferencesPropertyName(String pExternalReferencesPropertyName) {
    mExternalReferencesPropertyName = pExternalReferencesPropertyName;
  }

  public String getExternalReferencesPropertyName() {
    return mExternalReferencesPropertyName;
  }

  // --------------------------------------------------------------------------

  String mWorkInProgressPropertyName = "workInProgress";

  /**
   * Overrides "workInProgress". The change applies to this instance only, because the field is an
   * instance member.
   */
  public void setWorkInProgressPropertyName(String pWorkInProgressPropertyName) {
    mWorkInProgressPropertyName = pWorkInProgressPropertyName;
  }

  public String getWorkInProgressPropertyName() {
    return mWorkInProgressPropertyName;
  }

  // --------------------------------------------------------------------------

  String mDescriptionPropertyName = "description";
  
  public void setDescriptionPropertyName(String pDescriptionPropertyName) {
    mDescriptionPropertyName = pDescriptionPropertyName;
  }

  public String getDescriptionPropertyName() {
    return mDescriptionPropertyName;
  }

  // --------------------------------------------------------------------------

  String mExternalTicketIdPropertyName = "externalTicketId";

  /**
   * Sets the external-ticket-id name. It is independent of mDisplayIdPropertyName, so renaming one
   * leaves the other at its own value.
   */
  public void setExternalTicketIdPropertyName(String pExternalTicketIdPropertyName) {
    mExternalTicketIdPropertyName = pExternalTicketIdPropertyName;
  }

  public String getExternalTicketIdPropertyName() {
    return mExternalTicketIdPropertyName;
  }

  // --------------------------------------------------------------------------

  String mExternalTicketSystemPropertyName = "externalTicketSystem";

  /**
   * Replaces the external-ticket-system name. The default is "externalTicketSystem" until this is
   * called.
   */
  public void setExternalTicketSystemPropertyName(String pExternalTicketSystemPropertyName) {
    mExternalTicketSystemPropertyName = pExternalTicketSystemPropertyName;
  }

  public String getExternalTicketSystemPropertyName() {
    return mExternalTicketSystemPropertyName;
  }

  // --------------------------------------------------------------------------

  String mDisplayIdPropertyName = "displayId";
  
  /**
   * Stores the display-id name. Two ids, display and external, are configured here, and each can
   * be pointed at a different property.
   */
  public void setDisplayIdPropertyName(String pDisplayIdPropertyName) {
    mDisplayIdPropertyName = pDisplayIdPropertyName;
  }

  public String getDisplayIdPropertyName() {
    return mDisplayIdPropertyName;
  }

  // --------------------------------------------------------------------------

  String mLastModifiedPropertyName = "lastModified";
  
  /**
   * Sets the last-modified name. The class never writes a timestamp; it only holds the name.
   */
  public void setLastModifiedPropertyName(String pLastModifiedPropertyName) {
    mLastModifiedPropertyName = pLastModifiedPropertyName;
  }

  public String getLastModifiedPropertyName() {
    return mLastModifiedPropertyName;
  }

  // --------------------------------------------------------------------------

  String mActivitiesByDatePropertyName = "activitiesByDate";
  
  /**
   * Holds the name for activities ordered by date, defaulting to "activitiesByDate" and kept apart
   * from mActivitiesPropertyName.
   */
  public void setActivitiesByDatePropertyName(String pActivitiesByDatePropertyName) {
    mActivitiesByDatePropertyName = pActivitiesByDatePropertyName;
  }

  public String getActivitiesByDatePropertyName() {
    return mActivitiesByDatePropertyName;
  }

  // --------------------------------------------------------------------------

  String mOwningAgentPropertyName = "owningAgent";

  /**
   * Replaces the owning-agent name. Reads through getOwningAgentPropertyName reflect it at once,
   * because no copy or cache is kept.
   */
  public void setOwningAgentPropertyName(String pOwningAgentPropertyName) {
    mOwningAgentPropertyName = pOwningAgentPropertyName;
  }

  public String getOwningAgentPropertyName() {
    return mOwningAgentPropertyName;
  }

  // --------------------------------------------------------------------------

  String mTicketQueuePropertyName = "ticketQueue";

  /**
   * Sets the ticket-queue name, separate from the queue-assignment activity name.
   */
  public void setTicketQueuePropertyName(String pTicketQueuePropertyName) {
    mTicketQueuePropertyName = pTicketQueuePropertyName;
  }

  public String getTicketQueuePropertyName() {
    return mTicketQueuePropertyName;
  }

  // --------------------------------------------------------------------------

  String mInProgressActivityPropertyName = "inProgressActivity";

  /**
   * Returns "inProgressActivity" unless it has been changed. Like the SLA pair, this getter comes
   * before its setter, which has no effect on behaviour.
   */
  public String getInProgressActivityPropertyName() {
    return mInProgressActivityPropertyName;
  }

  /**
   * Stores the in-progress activity name with no validation. An empty string is kept and returned
   * exactly as passed.
   */
  public void setInProgressActivityPropertyName(String pInProgressActivityPropertyName) {
    mInProgressActivityPropertyName = pInProgressActivityPropertyName;
  }

  // --------------------------------------------------------------------------

}
