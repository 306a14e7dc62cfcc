package atg.ticketing;

import atg.nucleus.GenericService;

/**
  * This class manages the names of all activity related repository item 
  * properties
  */

public class ActivityPropertyManager extends GenericService {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ActivityPropertyManager.java#3 $$Change: 1174377 $";

  /**
   * Each field holds the name of a repository item property and starts at the default shown.
   * Setters replace it as given, with no validation, and getters return it unchanged. The fields
   * are package-private, so classes in atg.ticketing can read them directly as well as through the
   * getters.
   */
  String mTicketPropertyName = "ticket";
  String mCreationTimePropertyName = "creationTime";
  String mAgentProfilePropertyName = "agentProfile";
  /**
   * Agent assignment names: the owning agent here, and below whether the ticket was pushed and
   * when the agent finished.
   */
  String mAgentAssignmentActivityOwningAgentPropertyName = "owningAgent";
  /**
   * Queue assignment names: priority here, and below the queue, the SLA minutes and the completion
   * time.
   */
  String mQueueAssignmentActivityPriorityPropertyName = "priority";
  /**
   * Status change names for the sub status before and after the change.
   */
  String mStatusChangeActivityPreviousSubStatusPropertyName 
    = "previousSubStatus";
  String mStatusChangeActivityNewSubStatusPropertyName 
    = "newSubStatus";

  /**
   * Application name; it is not tied to one kind of activity.
   */
  String mApplicationPropertyName = "application";

  String mAgentAssignmentActivityPushPropertyName
    = "push";

  String mQueueAssignmentActivityTicketQueuePropertyName = "ticketQueue";
  String mQueueAssignmentActivitySlaMinutesPropertyName = "slaMinutes";
  /**
   * Agent and queue assignment completion times both default to completionTime but are held in
   * separate fields. Setting one leaves the other unchanged.
   */
  String mAgentAssignmentActivityCompletionTimePropertyName
    = "completionTime";
  String mQueueAssignmentActivityCompletionTimePropertyName
    = "completionTime";
  /**
   * Reason name, shared by any activity that records a reason.
   */
  String mReasonPropertyName = "reason";
  /**
   * Escalation change names for the level before and after the change.
   */
  String mEscalationChangeActivityPreviousEscalationLevelPropertyName
    = "previousEscalationLevel";
  String mEscalationChangeActivityNewEscalationLevelPropertyName 
    = "newEscalationLevel";
  /**
   * Work note names. "public" is a Java keyword but is valid here because it is only a property
   * name string.
   */
  String mWorkNoteActivityPublicPropertyName
    = "public";
  String mWorkNoteActivityTextContentPropertyName
    = "textContent";

  /**
   * Outbound message names for due time and channel. These are held here independently of the
   * outbound message manager set below.
   */
  String mOutboundMessageActivityDueTimePropertyName
    = "dueTime";
  String mOutboundMessageActivityChannelPropertyName
    = "channel";

  /**
   * Abstract, heading and type name ticket properties carried on the activity.
   */
  String mAbstractPropertyName = "abstract";
  String mHeadingPropertyName = "heading";
  String mTypePropertyName = "type";

  /**
   * Property update names: owner, old value, new value, kind of update and the name of the
   * property changed.
   */
  String mPropertyUpdateOwnerPropertyName
    ="owner";

  String mPropertyUpdateOldValuePropertyName
    ="oldValue";

  String mPropertyUpdateNewValuePropertyName
    ="newValue";

  String mPropertyUpdateUpdateTypePropertyName
    ="updateType";

  String mPropertyUpdatePropertyNamePropertyName
    ="propertyName";

  /**
   * Profile update name for the id of the item changed.
   */
  String mProfileUpdateUpdatedItemIdPropertyName 
    = "updatedItemId";
  /**
   * Profile creation and password change both default to profileId but are configured separately.
   */
  String mProfileCreatedProfileIdPropertyName 
    = "profileId";
  String mChangePasswordProfileIdPropertyName
    = "profileId";

  /**
   * Activity data and in-progress names.
   */
  String mActivityDataPropertyName = "activityData";

  String mInProgressPropertyName = "inProgress";

  //-------------------------------------------------------------
  // Property: OutboundMessageActivityPropertyManager
  //-------------------------------------------------------------


  OutboundMessageActivityPropertyManager 
    mOutboundMessageActivityPropertyManager;

  /**
    Sets property OutboundMessageActivityPropertyManager.<p>
    OutboundMessageActivity property manager.
    @beaninfo description: This is the OutboundMessageActivity property manager 
	used by the activity property manager
	*/
  public void setOutboundMessageActivityPropertyManager(OutboundMessageActivityPropertyManager pOutboundMessageActivityPropertyManager) {
    // This field has no default, so the getter returns null until this is called. Afterwards it
    // returns the same reference that was passed in.
    mOutboundMessageActivityPropertyManager = pOutboundMessageActivityPropertyManager;
  } // end of setOutboundMessageActivityPropertyManager()

  /**
  * Returns property OutboundMessageActivityPropertyManager.<p>
  * @beaninfo description: This is the OutboundMessageActivity property manager 
	used by the activity property manager
  */
  public OutboundMessageActivityPropertyManager getOutboundMessageActivityPropertyManager() {
    return mOutboundMessageActivityPropertyManager;
  } // end of getOutboundMessageActivityPropertyManager()

  //------------------------------------
  // Property: outboundMessageActivityDueTimePropertyName
  //------------------------------------

  /**
    Sets property outboundMessageActivityDueTimePropertyName.<p>
    The name of the outbound message activity property of type java.util.Date
    indicating the time this message is due.
    @beaninfo description: Property: Due time property.
  */
  
  public void setOutboundMessageActivityDueTimePropertyName
    (String pOutboundMessageActivityDueTimePropertyName) 
  {
    // Stored as given, with no check; the default is dueTime.
    mOutboundMessageActivityDueTimePropertyName 
      = pOutboundMessageActivityDueTimePropertyName;

  } // end of setOutboundMessageActivityDueTimePropertyName()

  /**
    Returns property outboundMessageActivityDueTimePropertyName.<p>
     @beaninfo description: Property: Due time property.
  */

  public String getOutboundMessageActivityDueTimePropertyName() {
    return mOutboundMessageActivityDueTimePropertyName;

  } // end of getOutboundMessageActivityDueTimePropertyName()

  //----------------------------------
  // Property: outboundMessageActivityChannelPropertyName
  //----------------------------------

  /**
    Sets property outboundMessageActivityChannelPropertyName.<p>
    The name of the outbound message activity property of type OutboundMessageChannel
    indicating the channel on which the message should be sent.
	@beaninfo description: Property: Channel property.
		
  */
  
  public void setOutboundMessageActivityChannelPropertyName
    (String pOutboundMessageActivityChannelPropertyName) 
  {
    // Stored as given, with no check; the default is channel.
    mOutboundMessageActivityChannelPropertyName
      = pOutboundMessageActivityChannelPropertyName;

  } // end of setOutboundMessageActivityChannelPropertyName()

  /**
    Returns property outboundMessageActivityChannelPropertyName.<p>
     @beaninfo description: Property: Channel property.
  */

  public String getOutboundMessageActivityChannelPropertyName() {
    return mOutboundMessageActivityChannelPropertyName;

  } // end of getOutboundMessageActivityChannelPropertyName()

  //----------------------------------
  // Property: TicketPropertyName
  //----------------------------------

  /**
    Sets property TicketPropertyName.<p>
    The name of the activity property of type item indicating the
    ticket which this activity belongs to.
    @beaninfo
        description: Property: Ticket property.
  */
  
  public void setTicketPropertyName(String pTicketPropertyName) {
    // Stored as given, with no check; the default is ticket.
    mTicketPropertyName = pTicketPropertyName;
  }  //-- setTicketPropertyName

  /**
    Returns property TicketPropertyName.<p>
    @beaninfo
        description: Property: Ticket property.
  */
  public String getTicketPropertyName() {
    return mTicketPropertyName;
  }  //-- getTicketPropertyName

  //-----------------------------------
  // Property: CreationTimePropertyName
  //-----------------------------------


  /**
    Sets property CreationTimePropertyName.<p>
    The name of the activity property of type java.util.Date indicating the
    creation time of this activity.
    @beaninfo
        description: Property: When time stamp property.
  */
  
  public void setCreationTimePropertyName(String pCreationTimePropertyName) {
    // Separate from the creation time setting in ActivityDataPropertyManager; changing one does
    // not change the other.
    mCreationTimePropertyName = pCreationTimePropertyName;
  }  //-- setCreationTimePropertyName

  /**
    Returns property CreationTimePropertyName.<p>
    @beaninfo
        description: Property: When time stamp property.
  */
  public String getCreationTimePropertyName() {
    return mCreationTimePropertyName;
  }  //-- getCreationTimePropertyName

  //-----------------------------------
  // Property: AgentProfilePropertyName
  //-----------------------------------

  
  /**
    Sets property AgentProfilePropertyName.<p>
    The name of the activity property of type profile indicating the
    agent profile who author this activity.
    @beaninfo
        description: Property: Agent profile property.
  */
  
  public void setAgentProfilePropertyName(String pAgentProfilePropertyName) {
    // Stored as given, with no check; the default is agentProfile.
    mAgentProfilePropertyName = pAgentProfilePropertyName;
  }  //-- setAgentProfilePropertyName

  /**
    Returns property AgentProfilePropertyName.<p>
    @beaninfo
        description: Property: Agent profile property.
  */
  public String getAgentProfilePropertyName() {
    return mAgentProfilePropertyName;
  }  //-- getAgentProfilePropertyName

  //-----------------------------------------------
  // Property: AgentAssignmentActivityOwningAgentPropertyName
  //-----------------------------------------------

  
  /**
    Sets property AgentAssignmentActivityOwningAgentPropertyName.<p>
    The name of the activity property of type profile indicating the
    new owning agent profile of this ticket.
    @beaninfo
        description: Property: Owning agent profile property.
  */

  public void setAgentAssignmentActivityOwningAgentPropertyName
    (String pAgentAssignmentActivityOwningAgentPropertyName)
  {
    // Stored as given, with no check; the default is owningAgent.
    mAgentAssignmentActivityOwningAgentPropertyName
      = pAgentAssignmentActivityOwningAgentPropertyName;

  } // end of setAgentAssignmentActivityOwningAgentPropertyName()

  /**
    Returns property AgentAssignmentActivityOwningAgentPropertyName.<p>
    @beaninfo
        description: Property: Owning agent profile property.
  */
  public String getAgentAssignmentActivityOwningAgentPropertyName() {
    return mAgentAssignmentActivityOwningAgentPropertyName;
  } // end of getAgentAssignmentActivityOwningAgentPropertyName()

  //-------------------------------------------------------
  // Property: AgentAssignmentActivityPushPropertyName
  //-------------------------------------------------------

  
  /**
    Sets property AgentAssignmentActivityPushPropertyName.<p>
    The name of the activity property of type boolean indicating whether 
	the assignment of this agent is an explicit pull from the assignment
	queue by the agent or a push of the ticket to the agent.
    @beaninfo
        description: Property: Push property.
  */

  public void setAgentAssignmentActivityPushPropertyName
    (String pAgentAssignmentActivityPushPropertyName)
  {
    // Stored as given, with no check; the default is push.
    mAgentAssignmentActivityPushPropertyName
      = pAgentAssignmentActivityPushPropertyName;

  } // end of setAgentAssignmentActivityPushPropertyName()

  /**
    Returns property AgentAssignmentActivityPushPropertyName.<p>
    @beaninfo
        description: Property: Push property.
  */
  public String getAgentAssignmentActivityPushPropertyName() {
    return mAgentAssignmentActivityPushPropertyName;
  } // end of getAgentAssignmentActivityPushPropertyName()

  //------------------------------------------------------------
  // Property: 
  // AgentAssignmentActivityCompletionTimePropertyName
  //------------------------------------------------------------

  
  /**
    Sets property AgentAssignmentActivityCompletionTimePropertyName.<p>
    The name of the activity property of type java.util.Date indicating the
	time that the agent completed working on this ticket (which will be
	null unless its an activity representing the agent being deassigned
	from the ticket).
    @beaninfo
        description: Property: Completion time property.
  */

  public void setAgentAssignmentActivityCompletionTimePropertyName
    (String pAgentAssignmentActivityCompletionTimePropertyName)
  {
    // Changes only the agent assignment name; the queue assignment completion time keeps its own
    // value.
    mAgentAssignmentActivityCompletionTimePropertyName
      = pAgentAssignmentActivityCompletionTimePropertyName;

  } // end of setAgentAssignmentActivityCompletionTimePropertyName()

  /**
    Returns property AgentAssignmentActivityCompletionTimePropertyName.<p>
    @beaninfo
        description: Property: Completion time property.
  */
  public String getAgentAssignmentActivityCompletionTimePropertyName() {
    return mAgentAssignmentActivityCompletionTimePropertyName;
  } // end of getAgentAssignmentActivityCompletionTimePropertyName()

  //------------------------------------------------------------
  // Property: 
  // QueueAssignmentActivityCompletionTimePropertyName
  //------------------------------------------------------------

  
  /**
    Sets property QueueAssignmentActivityCompletionTimePropertyName.<p>
    The name of the activity property of type java.util.Date indicating the
	time that the queue ceased to be the assignment queue for this ticket 
    (which will be
	null unless its an activity representing a queue being deassigned
	from the ticket).
    @beaninfo
        description: Property: Completion time property.
  */

  public void setQueueAssignmentActivityCompletionTimePropertyName
    (String pQueueAssignmentActivityCompletionTimePropertyName)
  {
    // Changes only the queue assignment name; the agent assignment completion time keeps its own
    // value.
    mQueueAssignmentActivityCompletionTimePropertyName
      = pQueueAssignmentActivityCompletionTimePropertyName;

  } // end of setQueueAssignmentActivityCompletionTimePropertyName()

  /**
    Returns property QueueAssignmentActivityCompletionTimePropertyName.<p>
    @beaninfo
        description: Property: Completion time property.
  */
  public String getQueueAssignmentActivityCompletionTimePropertyName() {
    return mQueueAssignmentActivityCompletionTimePropertyName;
  } // end of getQueueAssignmentActivityCompletionTimePropertyName()

  //----------------------------------------------------
  // Property: QueueAssignmentActivityPriorityPropertyName
  //----------------------------------------------------

  

  /**
    Sets property QueueAssignmentActivityPriorityPropertyName.<p>
    The name of the activity property of type String indicating the
    new ticket queue priority.
    @beaninfo
        description: Property: Priority property.
  */

  public void setQueueAssignmentActivityPriorityPropertyName
    (String pQueueAssignmentActivityPriorityPropertyName)
  {
    // Stored as given, with no check; the default is priority.
    mQueueAssignmentActivityPriorityPropertyName
      = pQueueAssignmentActivityPriorityPropertyName;

  } // end of setQueueAssignmentActivityPriorityPropertyName()

  /**
    Returns property QueueAssignmentActivityPriorityPropertyName.<p>
    @beaninfo
        description: Property: Priority property.
  */
  public String getQueueAssignmentActivityPriorityPropertyName() {
    return mQueueAssignmentActivityPriorityPropertyName;
  } // end of getQueueAssignmentActivityPriorityPropertyName()

  //--------------------------------------------------------
  // Property: StatusChangeActivityPreviousSubStatusPropertyName
  //--------------------------------------------------------

  

  /**
    Sets property StatusChangeActivityPreviousSubStatusPropertyName.<p>
    The name of the activity property of type String indicating the
    previous sub status of the ticket before this activity occurred.
    @beaninfo
        description: Property: Previous sub status property.
  */

  public void setStatusChangeActivityPreviousSubStatusPropertyName
    (String pStatusChangeActivityPreviousSubStatusPropertyName)
  {
    // Stored as given, with no check; the default is previousSubStatus.
    mStatusChangeActivityPreviousSubStatusPropertyName
      = pStatusChangeActivityPreviousSubStatusPropertyName;

  } // end of setStatusChangeActivityPreviousSubStatusPropertyName()

  /**
    Returns property StatusChangeActivityPreviousSubStatusPropertyName.<p>
    @beaninfo
        description: Property: Previous sub status property.
  */
  public String getStatusChangeActivityPreviousSubStatusPropertyName() {
    return mStatusChangeActivityPreviousSubStatusPropertyName;
  } // end of getStatusChangeActivityPreviousSubStatusPropertyName()

  //--------------------------------------------------------
  // Property: StatusChangeActivityNewSubStatusPropertyName
  //--------------------------------------------------------

  
  /**
    Sets property StatusChangeActivityNewSubStatusPropertyName.<p>
    The name of the activity property indicating the
    new sub status of the ticket from this point on.
    @beaninfo
        description: Property: sub status property.
  */

  public void setStatusChangeActivityNewSubStatusPropertyName
    (String pStatusChangeActivityNewSubStatusPropertyName)
  {
    // Stored as given, with no check; the default is newSubStatus.
    mStatusChangeActivityNewSubStatusPropertyName
      = pStatusChangeActivityNewSubStatusPropertyName;

  } // end of setStatusChangeActivityNewSubStatusPropertyName()

  /**
    Returns property StatusChangeActivityNewSubStatusPropertyName.<p>
    @beaninfo
        description: Property: sub status property.
  */
  public String getStatusChangeActivityNewSubStatusPropertyName() {
    return mStatusChangeActivityNewSubStatusPropertyName;
  } // end of getStatusChangeActivityNewSubStatusPropertyName()

  //----------------------------------
  // Property: ApplicationPropertyName
  //----------------------------------

  /**
    Sets property ApplicationPropertyName.<p>
    The name of the activity property of type application.
    @beaninfo
        description: Property: Application property.
  */

  public void setApplicationPropertyName(String pApplicationPropertyName) {
    // Stored as given, with no check; the default is application.
    mApplicationPropertyName = pApplicationPropertyName;
  }

  /**
    Returns property ApplicationPropertyName.
    @beaninfo
        description: Property: Application property.
  */
  public String getApplicationPropertyName() {
    return mApplicationPropertyName;
  }

  //-----------------------------------------------------------
  // Property: QueueAssignmentActivityTicketQueuePropertyName
  //-----------------------------------------------------------

  

  /**
    Sets property QueueAssignmentActivityTicketQueuePropertyName.<p>
    The name of the activity property of type queue indicating the
    queue that this ticket is now be assigned to.
    @beaninfo
        description: Property: Queue property.
  */

  public void setQueueAssignmentActivityTicketQueuePropertyName
    (String pQueueAssignmentActivityTicketQueuePropertyName)
  {
    // Stored as given, with no check; the default is ticketQueue.
    mQueueAssignmentActivityTicketQueuePropertyName
      = pQueueAssignmentActivityTicketQueuePropertyName;

  } // end of setQueueAssignmentActivityTicketQueuePropertyName()

  /**
    Returns property QueueAssignmentActivityTicketQueuePropertyName.<p>
    @beaninfo
        description: Property: Queue property.
  */
  public String getQueueAssignmentActivityTicketQueuePropertyName() {
    return mQueueAssignmentActivityTicketQueuePropertyName;
  } // end of getQueueAssignmentActivityTicketQueuePropertyName()

  //--------------------------------------------------------
  // Property: QueueAssignmentActivitySlaMinutesPropertyName
  //--------------------------------------------------------

  

  /**
    Sets property QueueAssignmentActivitySlaMinutesPropertyName.<p>
    The name of the queue assignment activity property of type int indicating
    the number of minutes after this ticket was assigned to the
	queue until a notification is sent to a departmental supervisor that
	the ticket needs to be looked at.
    @beaninfo
        description: Property: Sla minutes property.
  */

  public void setQueueAssignmentActivitySlaMinutesPropertyName
    (String pQueueAssignmentActivitySlaMinutesPropertyName)
  {
    // Stored as given, with no check; the default is slaMinutes. Only the name is held here, not
    // the number of minutes.
    mQueueAssignmentActivitySlaMinutesPropertyName
      = pQueueAssignmentActivitySlaMinutesPropertyName;

  } // end of setQueueAssignmentActivitySlaMinutesPropertyName()

  /**
    Returns property QueueAssignmentActivitySlaMinutesPropertyName.<p>
    @beaninfo
        description: Property: Sla minutes property.
  */
  public String getQueueAssignmentActivitySlaMinutesPropertyName() {
    return mQueueAssignmentActivitySlaMinutesPropertyName;
  } // end of getQueueAssignmentActivitySlaMinutesPropertyName()

  //------------------------------------------
  // Property: ReasonPropertyName
  //------------------------------------------

  

  /**
    Sets property ReasonPropertyName.<p>
    The name of the activity property of type String used for recording a
    description of the reason for this activity.
    @beaninfo
        description: Property: Reason property.
  */
  
  public void setReasonPropertyName(String pReasonPropertyName) {
    // Stored as given, with no check; the default is reason.
    mReasonPropertyName = pReasonPropertyName;
  }  //-- setReasonPropertyName

  /**
    Returns property ReasonPropertyName.<p>
    @beaninfo
        description: Property: Reason property.
  */
  public String getReasonPropertyName() {
    return mReasonPropertyName;
  }  //-- getReasonPropertyName

  //---------------------------------------------------------------
  // Property: EscalationChangeActivityPreviousEscalationLevelPropertyName
  //---------------------------------------------------------------

  

  /**
    Sets property EscalationChangeActivityPreviousEscalationLevelPropertyName.<p>
    The name of the activity property of type String indicating the
    previous escalation level of the ticket before this activity occurred.
    @beaninfo
        description: Property: Previous escalation level property.
  */

  public void setEscalationChangeActivityPreviousEscalationLevelPropertyName
    (String pEscalationChangeActivityPreviousEscalationLevelPropertyName)
  {
    // Stored as given, with no check; the default is previousEscalationLevel.
    mEscalationChangeActivityPreviousEscalationLevelPropertyName
      = pEscalationChangeActivityPreviousEscalationLevelPropertyName;

  } // end of setEscalationChangeActivityPreviousEscalationLevelPropertyName()

  /**
    Returns property EscalationChangeActivityPreviousEscalationLevelPropertyName.<p>
    @beaninfo
        description: Property: Previous escalation level property.
  */
  public String getEscalationChangeActivityPreviousEscalationLevelPropertyName() {
    return mEscalationChangeActivityPreviousEscalationLevelPropertyName;
  } // end of getEscalationChangeActivityPreviousEscalationLevelPropertyName()

  //-----------------------------------------------------------------
  // Property: EscalationChangeActivityNewEscalationLevelPropertyName
  //-----------------------------------------------------------------

  

  /**
    Sets property EscalationChangeActivityNewEscalationLevelPropertyName.<p>
    The name of the activity property of type String indicating the
    new escalation level of the ticket from this point on.
    @beaninfo
        description: Property: New escalation level property.
  */
  public void setEscalationChangeActivityNewEscalationLevelPropertyName
    (String pEscalationChangeActivityNewEscalationLevelPropertyName)
  {
    // Stored as given, with no check; the default is newEscalationLevel.
    mEscalationChangeActivityNewEscalationLevelPropertyName
      = pEscalationChangeActivityNewEscalationLevelPropertyName;

  } // end of setEscalationChangeActivityNewEscalationLevelPropertyName()
  
  /**
    Returns property EscalationChangeActivityNewEscalationLevelPropertyName.<p>
    @beaninfo
    description: Property: New escalation level property.
  */
  public String getEscalationChangeActivityNewEscalationLevelPropertyName() {
    return mEscalationChangeActivityNewEscalationLevelPropertyName;
  } // end of getEscalationChangeActivityNewEscalationLevelPropertyName()

  //----------------------------------------------------------
  // Property: WorkNoteActivityPublicPropertyName
  //----------------------------------------------------------

  

  /**
    Sets property WorkNoteActivityPublicPropertyName.<p>
    The name of the activity property of type boolean indicating whether this work note is a public one or only internal with agents.
    @beaninfo
        description: Property: Public property.
  */
  
  public void setWorkNoteActivityPublicPropertyName(String pWorkNoteActivityPublicPropertyName) {
    // Stored as given, with no check; the default is public.
    mWorkNoteActivityPublicPropertyName = pWorkNoteActivityPublicPropertyName;
  }  //-- setWorkNoteActivityPublicPropertyName

  /**
    Returns property WorkNoteActivityPublicPropertyName.<p>
    @beaninfo
        description: Property: Public property.
  */
  public String getWorkNoteActivityPublicPropertyName() {
    return mWorkNoteActivityPublicPropertyName;
  }  //-- getWorkNoteActivityPublicPropertyName

  //----------------------------------------------------------
  // Property: WorkNoteActivityTextContentPropertyName
  //----------------------------------------------------------

  


  /**
    Sets property WorkNoteActivityTextContentPropertyName.<p>
    The name of the activity property of type String specifying the text message for this work note. <p>
    Note: this string could contain email header information.
      If so, it should be handled separately from what this property
      would specify by itself.
    @beaninfo
        description: Property: Text content property.
  */

  public void setWorkNoteActivityTextContentPropertyName
    (String pWorkNoteActivityTextContentPropertyName)
  {
    // Stored as given, with no check; the default is textContent.
    mWorkNoteActivityTextContentPropertyName
      = pWorkNoteActivityTextContentPropertyName;
  } // end of setWorkNoteActivityTextContentPropertyName()

  /**
    Returns property WorkNoteActivityTextContentPropertyName.<p>
    @beaninfo
        description: Property: Text content property.
  */
  public String getWorkNoteActivityTextContentPropertyName() {
    return mWorkNoteActivityTextContentPropertyName;
  } // end of getWorkNoteActivityTextContentPropertyName()

  //----------------------------------------------------------
  // Variable: Property AbstractPropertyName
  //----------------------------------------------------------
 
  

  /**
    Sets property AbstractPropertyName.<p>
    The name of the ticket activity property of type String indicating the
    abstract of the ticket.
    @beaninfo indexed: false
              attribute: false
  */

  public void setAbstractPropertyName(String pAbstractPropertyName) {
    // Stored as given, with no check; the default is abstract.
    mAbstractPropertyName = pAbstractPropertyName;
  } // end of setAbstractPropertyName()

  /**
    Returns property AbstractPropertyName.<p>
  */
  public String getAbstractPropertyName() {
    return mAbstractPropertyName;
  } // end of getAbstractPropertyName()

  //----------------------------------------------------------
  // Variable: Property HeadingPropertyName
  //----------------------------------------------------------
  
  /**
    Sets property HeadingPropertyName.<p>
    The name of the ticket activity property of type String indicating the
    heading of the ticket.
    @beaninfo indexed: false
              attribute: false
  */
  public void setHeadingPropertyName(String pHeadingPropertyName) {
    // Stored as given, with no check; the default is heading.
    mHeadingPropertyName = pHeadingPropertyName;
  } // end of setHeadingPropertyName()

  /**
    Returns property HeadingPropertyName.<p>
  */
  public String getHeadingPropertyName() {
    return mHeadingPropertyName;
  } // end of getHeadingPropertyName()

  //----------------------------------------------------------
  // Variable: Property TypePropertyName
  //----------------------------------------------------------
 

  /**
    Sets property TypePropertyName.<p>
    The name of the ticket activity property of type String indicating the
    type of the ticket.
    @beaninfo indexed: false
              attribute: false
  */
  public void setTypePropertyName(String pTypePropertyName) {
    // Separate from the type name in ActivityDataPropertyManager, although both default to type.
    mTypePropertyName = pTypePropertyName;
  } // end of setTypePropertyName()

  /**
    Returns property TypePropertyName.<p>
  */
  public String getTypePropertyName() {
    return mTypePropertyName;
  } // end of getTypePropertyName()


  /**
   * return the mPropertyUpdateOwnerPropertyName
   */
  public String getPropertyUpdateOwnerPropertyName() {
    return mPropertyUpdateOwnerPropertyName;
  }

  /**
   * set the mPropertyUpdateOwnerPropertyName
   */
  public void setPropertyUpdateOwnerPropertyName(
    String pPropertyUpdateOwnerPropertyName
    ) {
    // Stored as given, with no check; the default is owner.
    mPropertyUpdateOwnerPropertyName = pPropertyUpdateOwnerPropertyName;
  }
  
  /**
   * return the mPropertyUpdateOldValuePropertyName
   */
  public String getPropertyUpdateOldValuePropertyName() {
    return mPropertyUpdateOldValuePropertyName;
  }

  /**
   * set the mPropertyUpdateOldValuePropertyName
   */
  public void setPropertyUpdateOldValuePropertyName(
    String pPropertyUpdateOldValuePropertyName
    ) {
    // Stored as given, with no check; the default is oldValue.
    mPropertyUpdateOldValuePropertyName = pPropertyUpdateOldValuePropertyName;
  }

  /**
   * return the mPropertyUpdateNewValuePropertyName
   */
  public String getPropertyUpdateNewValuePropertyName() {
    return mPropertyUpdateNewValuePropertyName;
  }

  /**
   * set the mPropertyUpdateNewValuePropertyName
   */
  public void setPropertyUpdateNewValuePropertyName(
    String pPropertyUpdateNewValuePropertyName
    ) {
    // Stored as given, with no check; the default is newValue.
    mPropertyUpdateNewValuePropertyName = pPropertyUpdateNewValuePropertyName;
  }

  /**
   * return the mPropertyUpdateUpdateTypePropertyName
   */
  public String getPropertyUpdateUpdateTypePropertyName() {
    return mPropertyUpdateUpdateTypePropertyName;
  }

  /**
   * set the mPropertyUpdateUpdateTypePropertyName
   */
  public void setPropertyUpdateUpdateTypePropertyName(
    String pPropertyUpdateUpdateTypePropertyName
    ) {
    // Stored as given, with no check; the default is updateType.
    mPropertyUpdateUpdateTypePropertyName = 
      pPropertyUpdateUpdateTypePropertyName;
  }
  
  /**
   * return the mPropertyUpdatePropertyNamePropertyName
   */
  public String getPropertyUpdatePropertyNamePropertyName() {
    return mPropertyUpdatePropertyNamePropertyName;
  }

  /**
   * set the mPropertyUpdatePropertyNamePropertyName
   */
  public void setPropertyUpdatePropertyNamePropertyName(
    String pPropertyUpdatePropertyNamePropertyName
    ) {
    // Stored as given, with no check; the default is propertyName.
    mPropertyUpdatePropertyNamePropertyName = 
      pPropertyUpdatePropertyNamePropertyName;
  }
  
  /**
   * return the mProfileUpdateUpdatedItemIdPropertyName
   */
  public String getProfileUpdateUpdatedItemIdPropertyName() {
    return mProfileUpdateUpdatedItemIdPropertyName;
  }

  /**
   * set the mProfileUpdateUpdatedItemIdPropertyName
   */
  public void setProfileUpdateUpdatedItemIdPropertyName(
    String pProfileUpdateUpdatedItemIdPropertyName) {
    // Stored as given, with no check; the default is updatedItemId.
    mProfileUpdateUpdatedItemIdPropertyName = 
      pProfileUpdateUpdatedItemIdPropertyName;
  }
  
  /**
   * return the mProfileCreatedProfileIdPropertyName
   */
  public String getProfileCreatedProfileIdPropertyName() {
    return mProfileCreatedProfileIdPropertyName;
  }

  /**
   * set the mProfileCreatedProfileIdPropertyName
   */
  public void setProfileCreatedProfileIdPropertyName(
    String pProfileCreatedProfileIdPropertyName
    ) {
    // Changes only the profile creation name; the password change name keeps its own value.
    mProfileCreatedProfileIdPropertyName = pProfileCreatedProfileIdPropertyName;
  }
  

  /**
   * @beaninfo
   *   description:  The profileId property's name for the changePassword
   *     activity.
   */
  public String getChangePasswordProfileIdPropertyName() {
    return mChangePasswordProfileIdPropertyName;
  }

  public void setChangePasswordProfileIdPropertyName(String pChangePasswordProfileIdPropertyName) {
    // Changes only the password change name; the profile creation name keeps its own value.
    mChangePasswordProfileIdPropertyName = pChangePasswordProfileIdPropertyName;
  }

  /**
   * activityDataPropertyName
   */
  public String getActivityDataPropertyName() {
    return mActivityDataPropertyName;
  }

  public void setActivityDataPropertyName(String pActivityDataPropertyName) {
    // Stored as given, with no check; the default is activityData.
    mActivityDataPropertyName = pActivityDataPropertyName;
  }

  /**
   * InProgress property name
   */
  public String getInProgressPropertyName() {
    return mInProgressPropertyName;
  }

  public void setInProgressPropertyName(String pInProgressPropertyName) {
    // Stored as given, with no check; the default is inProgress.
    mInProgressPropertyName = pInProgressPropertyName;
  }
  

} // end of atg.ticketing.ActivityPropertyManager
