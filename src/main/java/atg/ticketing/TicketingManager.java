package atg.ticketing;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.servlet.PossibleValues;
import atg.service.dynamo.LangLicense;
import atg.service.pipeline.PipelineManager;
import atg.ticketing.messages.TicketingMessageSource;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.userprofiling.ProfileTools;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.transaction.TransactionManager;
import atg.core.util.ResourceUtils;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.SortDirectives;
import atg.repository.rql.RqlStatement;
import atg.ticketing.messages.CloseTicketMessage;
import atg.ticketing.messages.CreateTicketMessage;
import atg.ticketing.messages.ReleaseTicketMessage;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import atg.repository.RepositoryUtils;
import atg.ticketing.messages.ReassignTicketMessage;
import atg.ticketing.messages.ReopenTicketMessage;
import atg.ticketing.messages.SuspendTicketMessage;
import atg.ticketing.messages.UnsuspendTicketMessage;
import java.util.List;
import atg.ticketing.messages.AssignedTicketMessage;
import atg.ticketing.messages.ChangeEscalationLevelTicketMessage;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import atg.repository.RepositorySorter;
import atg.repository.SortDirective;
import atg.userprofiling.PropertyUpdate;
import atg.repository.QueryBuilder;
import atg.repository.QueryOptions;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import atg.repository.servlet.RepositoryEditorErrorHandler;
import atg.repository.servlet.RepositoryFormData;
import atg.repository.servlet.RepositoryFormDataImpl;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryItemEditor;
import atg.repository.servlet.RepositoryItemEditorImpl;
import atg.repository.servlet.StoringRepositoryEditorErrorHandler;
import java.util.Dictionary;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryPropertyDescriptor;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.ticketing.pipeline.PipelineErrorsTicketingException;
import atg.userprofiling.Profile;

/**
 * Nucleus component holding the ticketing configuration: the repository, item descriptor names,
 * defaults for new tickets and the collaborating managers. Its properties are set through the
 * setters below and none are validated here, so any reference may be null until configured.
 */
public class TicketingManager extends GenericService implements TicketingPipelineConstants {
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketingManager.java#3 $$Change: 1174377 $"; //$NON-NLS-1$

  //-------------------------------------
  // STATIC MEMBERS

  public static final String UNKNOWN_APPLICATION_NAME = "unknown"; //$NON-NLS-1$

  /**
   * A zero-length array has no elements to change, so this single instance can be shared wherever
   * an empty result is returned.
   */
  static final RepositoryItem[] EMPTY_REPOSITORY_ITEM_ARRAY = new RepositoryItem[0];

  static final String RESOURCE_NAME =
    "atg.ticketing.Resources"; //$NON-NLS-1$

  /**
   * The bundle is loaded once, when the class is initialized, for the locale returned by
   * LangLicense.getLicensedDefault(). If the bundle cannot be found, ResourceBundle.getBundle
   * throws MissingResourceException. In a static block that surfaces as
   * ExceptionInInitializerError, and the class cannot be used.
   */
  static
  {
    // Set up the resource bundle
    sResourceBundle = ResourceBundle.getBundle(RESOURCE_NAME,
                        LangLicense.getLicensedDefault());
  }

  /**
   * Keep this field without an initializer. Static initializers and field initializers run in
   * source order, so an initializer here would run after the block above and overwrite the bundle
   * it loaded.
   */
  static ResourceBundle sResourceBundle;

  //-------------------------------------
  // MEMBER VARIABLES

  MutableRepository mTicketingRepository;

  /**
   * The default descriptor names below have to match descriptors defined in the ticketing
   * repository. They are not checked here and are only used when a descriptor or view is looked
   * up.
   */
  String mTicketItemDescriptorName = "ticket"; //$NON-NLS-1$

  String mBaseActivityItemDescriptorName = "ticketActivity"; //$NON-NLS-1$

  String mOutboundMessageActivityItemDescriptorName = "outboundMessageActivity"; //$NON-NLS-1$

  String mCustomerDetailsItemDescriptorName = "customerDetails"; //$NON-NLS-1$

  TicketPropertyManager mTicketPropertyManager;

  /**
   * Both sub-status defaults are "Open", but they are separate properties, so changing one leaves
   * the other as it is.
   */
  String mNewTicketSubStatus = "Open"; //$NON-NLS-1$

  String mUnsuspendedTicketSubStatus = "Open"; //$NON-NLS-1$

  /**
   * Escalation levels are plain strings, and nothing here checks them against other configuration.
   */
  String mNewTicketEscalationLevel = "Tier1"; //$NON-NLS-1$

  String mDefaultEscalatedTicketEscalationLevel = "Tier2"; //$NON-NLS-1$

  TicketStatusManager mTicketStatusManager;

  String mAgentAssignmentActivityItemDescriptorName =
    "agentAssignmentActivity"; //$NON-NLS-1$

  String mQueueAssignmentActivityItemDescriptorName =
    "queueAssignmentActivity"; //$NON-NLS-1$

  String mStatusChangeActivityItemDescriptorName = "statusChangeActivity"; //$NON-NLS-1$

  String mEscalationLevelChangeActivityItemDescriptorName = "escalationChangeActivity"; //$NON-NLS-1$

  String mTicketCreationActivityItemDescriptorName = "ticketCreationActivity"; //$NON-NLS-1$

  ActivityPropertyManager mActivityPropertyManager;

  CustomerDetailsPropertyManager mCustomerDetailsPropertyManager;

  ActivityReasonManager mActivityReasonManager;

  ExternalReferenceManager mExternalReferenceManager;

  /**
   * Both priorities start at 0: this one explicitly, the next one through Java's default for int
   * fields.
   */
  int mNewTicketPriority = 0;
  int mNewAgentAssignmentPriority;

  TransactionManager mTransactionManager;

  Merger[] mTicketMergers;

  TicketDispositionMonitor[] mTicketDispositionMonitors;

  /**
   * Item type checking is on unless it is configured off.
   */
  boolean mDebugCheckItemTypes = true;

  TicketingMessageSource mTicketingMessageSource;

  QueueDataReader[] mQueueDataReaders;

  PipelineManager mTicketingPipelineManager;

  /**
   * Starts as an empty, mutable map rather than null. The setter stores the given map itself, so
   * changes made through either reference are seen by the other. Setting null makes
   * getChainToRunMap return null.
   */
  Map mChainToRunMap = new HashMap();

  PossibleValues mPossibleValues;

  TicketQueueManager mTicketQueueManager;

  String mWorkNoteActivityItemDescriptorName = "workNoteActivity"; //$NON-NLS-1$

  String mProfileCreatedActivityItemDescriptorName =
    "ProfileCreated"; //$NON-NLS-1$

  String mChangePasswordActivityItemDescriptorName =
    "ChangePassword"; //$NON-NLS-1$

  String mProfileUpdateActivityItemDescriptorName =
    "ProfileUpdate"; //$NON-NLS-1$

  String mPropertyUpdateItemDescriptorName =
    "PropertyUpdate"; //$NON-NLS-1$


  //------------------------------------
  /**
   * Names of the scheduled services.
   **/
  String[] mScheduledServices;

  /**
   * Has no default and stays null until configured.
   */
  String mDefaultEscalationTicketQueueName;

  /**
   * Whether owning-agent checks are enforced.
   **/
  boolean mEnforceOwningAgentChecks = false;

  /**
   * The ticket property that marks a ticket as pushable or not.
   **/
  String mPushableTicketPropertyName = "pushable"; //$NON-NLS-1$

  //------------------------------------
  /**
   * ProfileTools instance.
   **/
  protected ProfileTools mProfileTools;

  public void setProfileTools(ProfileTools pProfileTools) {
    mProfileTools = pProfileTools;
  }
  public ProfileTools getProfileTools() {
    return mProfileTools;
  }

  //-------------------------------------
  /**
   * The default outbound channel.
   */ 
  String mDefaultOutboundChannel = "unknown"; //$NON-NLS-1$

  /**
   * This method sets the default outbound channel.
   */
  public void setDefaultOutboundChannel(String pDefaultOutboundChannel) {
    mDefaultOutboundChannel = pDefaultOutboundChannel;
        
  }

  /**
   * This method gets the default outbound channel.
   */
  public String getDefaultOutboundChannel() {
    return mDefaultOutboundChannel;
  }

  //-------------------------------------
  public void setNewTicketSubStatus(String pNewTicketSubStatus)
  {
    mNewTicketSubStatus = pNewTicketSubStatus;
  }
    
  public String getNewTicketSubStatus()
  {
    return mNewTicketSubStatus;
  }

  public void setUnsuspendedTicketSubStatus(String pUnsuspendedTicketSubStatus)
  {
    mUnsuspendedTicketSubStatus = pUnsuspendedTicketSubStatus;
  }
    
  public String getUnsuspendedTicketSubStatus()
  {
    return mUnsuspendedTicketSubStatus;
  }
    
  public void setTicketingRepository(MutableRepository pTicketingRepository)
  {
    mTicketingRepository = pTicketingRepository;
  }
    
  public MutableRepository getTicketingRepository()
  {
    return mTicketingRepository;
  }

  public void setTicketItemDescriptorName(String pTicketItemDescriptorName)
  {
    mTicketItemDescriptorName = pTicketItemDescriptorName;
  }
    
  public String getTicketItemDescriptorName()
  {
    return mTicketItemDescriptorName;
  }

  public void setBaseActivityItemDescriptorName
    (String pBaseActivityItemDescriptorName)
  {
    mBaseActivityItemDescriptorName = pBaseActivityItemDescriptorName;
  }
    
  public String getBaseActivityItemDescriptorName()
  {
    return mBaseActivityItemDescriptorName;
  }

  public void setOutboundMessageActivityItemDescriptorName
    (String pOutboundMessageActivityItemDescriptorName)
  {
    mOutboundMessageActivityItemDescriptorName = pOutboundMessageActivityItemDescriptorName;
  }
    
  public String getOutboundMessageActivityItemDescriptorName()
  {
    return mOutboundMessageActivityItemDescriptorName;
  }

  public RepositoryItemDescriptor getBaseActivityItemDescriptor()
    throws RepositoryException
  {
    // The descriptor name is read on every call, so a name changed through its setter applies to
    // the next lookup. A NullPointerException is thrown if no repository has been set.
    return getTicketingRepository().getItemDescriptor
      (getBaseActivityItemDescriptorName());
  }

  public void setCustomerDetailsItemDescriptorName
    (String pCustomerDetailsItemDescriptorName)
  {
    mCustomerDetailsItemDescriptorName = pCustomerDetailsItemDescriptorName;
  }

  public String getCustomerDetailsItemDescriptorName()
  {
    return mCustomerDetailsItemDescriptorName;
  }

  /**
   * This method will return a descriptor for use with the repository.
   **/
  public RepositoryItemDescriptor getCustomerDetailsItemDescriptor()
    throws RepositoryException
  {
    // Same rule as the base activity descriptor: the lookup uses the current customer details
    // descriptor name.
    return getTicketingRepository().getItemDescriptor
      (getCustomerDetailsItemDescriptorName());
  }

  public RepositoryView getTicketRepositoryView()
    throws RepositoryException
  {
    // The view follows the current ticket descriptor name, so it changes if that name is
    // reconfigured.
    return getTicketingRepository().getView
      (getTicketItemDescriptorName());
  }

  public RepositoryItemDescriptor getTicketItemDescriptor()
    throws RepositoryException
  {
    return getTicketingRepository().getItemDescriptor
      (getTicketItemDescriptorName());
  }


  public RepositoryView getActivityRepositoryView()
    throws RepositoryException
  {
    // Uses the base activity descriptor name, so the view covers that descriptor as configured at
    // the time of the call.
    return getTicketingRepository().getView
      (getBaseActivityItemDescriptorName());
  }

  public RepositoryView getOutboundMessageActivityView()
    throws RepositoryException
  {
    return getTicketingRepository().getView
      (getOutboundMessageActivityItemDescriptorName());
  }


  public void setTicketPropertyManager
    (TicketPropertyManager pTicketPropertyManager)
  {
    mTicketPropertyManager = pTicketPropertyManager;
  }
    
  public TicketPropertyManager getTicketPropertyManager()
  {
    return mTicketPropertyManager;
  }

  public void setTicketStatusManager
    (TicketStatusManager pTicketStatusManager)
  {
    mTicketStatusManager = pTicketStatusManager;
  }
    
  public TicketStatusManager getTicketStatusManager()
  {
    return mTicketStatusManager;
  }

  //---------------------------------------------------
  public void setActivityPropertyManager
    (ActivityPropertyManager pActivityPropertyManager)
  {
    mActivityPropertyManager = pActivityPropertyManager;
  }
    
  public ActivityPropertyManager getActivityPropertyManager()
  {
    return mActivityPropertyManager;
  }

  // CustomerDetails property mgr
  public void setCustomerDetailsPropertyManager
    (CustomerDetailsPropertyManager pCustomerDetailsPropertyManager)
  {
    mCustomerDetailsPropertyManager = pCustomerDetailsPropertyManager;
  }

  public CustomerDetailsPropertyManager getCustomerDetailsPropertyManager()
  {
    return mCustomerDetailsPropertyManager;
  }

  //-------------------------------------
  public void setAgentAssignmentActivityItemDescriptorName
    (String pAgentAssignmentActivityItemDescriptorName)
  {
    mAgentAssignmentActivityItemDescriptorName = pAgentAssignmentActivityItemDescriptorName;
  }
    
  public String getAgentAssignmentActivityItemDescriptorName()
  {
    return mAgentAssignmentActivityItemDescriptorName;
  }

  //-------------------------------------
  public void setQueueAssignmentActivityItemDescriptorName
    (String pQueueAssignmentActivityItemDescriptorName)
  {
    mQueueAssignmentActivityItemDescriptorName = pQueueAssignmentActivityItemDescriptorName;
  }
    
  public String getQueueAssignmentActivityItemDescriptorName()
  {
    return mQueueAssignmentActivityItemDescriptorName;
  }

  //-------------------------------------
  public void setStatusChangeActivityItemDescriptorName
    (String pStatusChangeActivityItemDescriptorName)
  {
    mStatusChangeActivityItemDescriptorName = pStatusChangeActivityItemDescriptorName;
  }
    
  public String getStatusChangeActivityItemDescriptorName()
  {
    return mStatusChangeActivityItemDescriptorName;
  }
    
  //-------------------------------------
  public void setWorkNoteActivityItemDescriptorName
    (String pWorkNoteActivityItemDescriptorName)
  {
    mWorkNoteActivityItemDescriptorName = pWorkNoteActivityItemDescriptorName;
  }
    
  public String getWorkNoteActivityItemDescriptorName()
  {
    return mWorkNoteActivityItemDescriptorName;
  }
    
  //-------------------------------------
  public String getProfileCreatedActivityItemDescriptorName() {
    return mProfileCreatedActivityItemDescriptorName;
  }

  /**
   * @param pProfileCreatedActivityItemDescriptorName the 
   * mProfileCreatedActivityItemDescriptorName to set
   */
  public void setProfileCreatedActivityItemDescriptorName(
    String pProfileCreatedActivityItemDescriptorName) {
    mProfileCreatedActivityItemDescriptorName = pProfileCreatedActivityItemDescriptorName;
  }

  //-------------------------------------
  public String getChangePasswordActivityItemDescriptorName() {
    return mChangePasswordActivityItemDescriptorName;
  }

  /**
   * @param pChangePasswordActivityItemDescriptorName the 
   * mChangePasswordActivityItemDescriptorName to set
   */
  public void setChangePasswordActivityItemDescriptorName(
    String pChangePasswordActivityItemDescriptorName) {
    mChangePasswordActivityItemDescriptorName = pChangePasswordActivityItemDescriptorName;
  }

  //-------------------------------------
  public String getProfileUpdateActivityItemDescriptorName() {
    return mProfileUpdateActivityItemDescriptorName;
  }

  /**
   * @param pProfileUpdateActivityItemDescriptorName the 
   * mProfileUpdateActivityItemDescriptorName to set
   */
  public void setProfileUpdateActivityItemDescriptorName(
    String pProfileUpdateActivityItemDescriptorName) {
    mProfileUpdateActivityItemDescriptorName = pProfileUpdateActivityItemDescriptorName;
  }

  public String getPropertyUpdateItemDescriptorName()
  {
    return mPropertyUpdateItemDescriptorName;
  }

  public void setPropertyUpdateItemDescriptorName
    (String pPropertyUpdateItemDescriptorName)
  {
    mPropertyUpdateItemDescriptorName = pPropertyUpdateItemDescriptorName;
  }
    
    
  //-------------------------------------
  public void setEscalationLevelChangeActivityItemDescriptorName
    (String pEscalationLevelChangeActivityItemDescriptorName)
  {
    mEscalationLevelChangeActivityItemDescriptorName = pEscalationLevelChangeActivityItemDescriptorName;
  }
    
  public String getEscalationLevelChangeActivityItemDescriptorName()
  {
    return mEscalationLevelChangeActivityItemDescriptorName;
  }

  //-------------------------------------
  public void setTicketCreationActivityItemDescriptorName
    (String pTicketCreationActivityItemDescriptorName)
  {
    mTicketCreationActivityItemDescriptorName = pTicketCreationActivityItemDescriptorName;
  }
    
  public String getTicketCreationActivityItemDescriptorName()
  {
    return mTicketCreationActivityItemDescriptorName;
  }
    

  //-------------------------------------
  // Escalation methods

  /**
   * This method sets the escalation level given to new tickets.
   */
  public void setNewTicketEscalationLevel(String pNewTicketEscalationLevel)
  {
    mNewTicketEscalationLevel = pNewTicketEscalationLevel;
  }
    
  public String getNewTicketEscalationLevel()
  {
    return mNewTicketEscalationLevel;
  }

  //-------------------------------------
  /**
   * This method sets the default escalation level for escalated tickets.
   */
  public void setDefaultEscalatedTicketEscalationLevel
    (String pDefaultEscalatedTicketEscalationLevel)
  {
    mDefaultEscalatedTicketEscalationLevel
      = pDefaultEscalatedTicketEscalationLevel;
  }
    
  public String getDefaultEscalatedTicketEscalationLevel()
  {
    return mDefaultEscalatedTicketEscalationLevel;
  }

  //-------------------------------------
  public void setNewTicketPriority(int pNewTicketPriority)
  {
    mNewTicketPriority = pNewTicketPriority;
  }
    
  public int getNewTicketPriority()
  {
    return mNewTicketPriority;
  }

  public void setNewAgentAssignmentPriority(int pNewAgentAssignmentPriority)
  {
    mNewAgentAssignmentPriority = pNewAgentAssignmentPriority;
  }
    
  public int getNewAgentAssignmentPriority()
  {
    return mNewAgentAssignmentPriority;
  }
    
  //-------------------------------------
  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  }
    
  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  }
    
  //-------------------------------------
  public void setTicketMergers(Merger[] pTicketMergers)
  {
    // The array is kept by reference, not copied. Changes made to it by the caller, or through
    // getTicketMergers, alter this manager's configuration. It stays null until set.
    mTicketMergers = pTicketMergers;
  }

  public Merger[] getTicketMergers()
  {
    return mTicketMergers;
  }

  //-------------------------------------
  public void setTicketDispositionMonitors
    (TicketDispositionMonitor[] pTicketDispositionMonitors)
  {
    // Stored by reference, like the mergers, and null until configured.
    mTicketDispositionMonitors = pTicketDispositionMonitors;
  }

  public TicketDispositionMonitor[] getTicketDispositionMonitors()
  {
    return mTicketDispositionMonitors;
  }

  //-------------------------------------
  public void setDebugCheckItemTypes(boolean pDebugCheckItemTypes)
  {
    mDebugCheckItemTypes = pDebugCheckItemTypes;
  }

  public boolean isDebugCheckItemTypes()
  {
    return mDebugCheckItemTypes;
  }

  //-------------------------------------
  public void setTicketingMessageSource(TicketingMessageSource pTicketingMessageSource)
  {
    mTicketingMessageSource = pTicketingMessageSource;
  }

  public TicketingMessageSource getTicketingMessageSource()
  {
    return mTicketingMessageSource;
  }

  //-------------------------------------
  public void setQueueDataReaders(QueueDataReader[] pQueueDataReaders)
  {
    // Stored by reference, like the mergers, and null until configured.
    mQueueDataReaders = pQueueDataReaders;
  }

  public QueueDataReader[] getQueueDataReaders()
  {
    return mQueueDataReaders;
  }

  //-------------------------------------
  public void setTicketingPipelineManager(PipelineManager pTicketingPipelineManager)
  {
    mTicketingPipelineManager = pTicketingPipelineManager;
  }

  public PipelineManager getTicketingPipelineManager()
  {
    return mTicketingPipelineManager;
  }

  //-------------------------------------
  /**
   * Map used to look up the pipeline chain to run.
   */
  public void setChainToRunMap(Map pChainToRunMap)
  {
    // Replaces the default empty map. No merge with earlier entries takes place.
    mChainToRunMap = pChainToRunMap;
  }

  public Map getChainToRunMap()
  {
    return mChainToRunMap;
  }

  //-------------------------------------
  public void setActivityReasonManager(ActivityReasonManager pActivityReasonManager)
  {
    mActivityReasonManager = pActivityReasonManager;
  }

  public ActivityReasonManager getActivityReasonManager()
  {
    return mActivityReasonManager;
  }

  //-------------------------------------
  protected ActivityDataPropertyManager mActivityDataPropertyManager = null;

  public ActivityDataPropertyManager getActivityDataPropertyManager()
  {
    return mActivityDataPropertyManager;
  }

  public void setActivityDataPropertyManager
    (ActivityDataPropertyManager pActivityDataPropertyManager)
  {
    mActivityDataPropertyManager = pActivityDataPropertyManager;
  }

  //-------------------------------------
  public void setExternalReferenceManager(ExternalReferenceManager pExternalReferenceManager)
  {
    mExternalReferenceManager = pExternalReferenceManager;
  }

  public ExternalReferenceManager getExternalReferenceManager()
  {
    return mExternalReferenceManager;
  }

  //-------------------------------------
  public void setPossibleValues(PossibleValues pPossibleValues)
  {
    mPossibleValues = pPossibleValues;
  }
    
  public PossibleValues getPossibleValues()
  {
    return mPossibleValues;
  }

  //-------------------------------------
  public void setTicketQueueManager(TicketQueueManager pTicketQueueManager)
  {
    mTicketQueueManager = pTicketQueueManager;
  }
    
  public TicketQueueManager getTicketQueueManager()
  {
    return mTicketQueueManager;
  }


  //-------------------------------------
  /**
   * Names of the scheduled services.
   **/
  public void setScheduledServices(String[] pScheduledServices) 
  {
    // Stored by reference and null until configured, so callers of getScheduledServices must allow
    // for null.
    mScheduledServices = pScheduledServices;
  }
    
  public String[] getScheduledServices()
  {
    return mScheduledServices;
  }

  //-------------------------------------
  public void setDefaultEscalationTicketQueueName(String pDefaultEscalationTicketQueueName)
  {
    mDefaultEscalationTicketQueueName = pDefaultEscalationTicketQueueName;
  }
    
  public String getDefaultEscalationTicketQueueName()
  {
    return mDefaultEscalationTicketQueueName;
  }
    



  //-------------------------------------
  // class members
  //-------------------------------------
  
  
  //-------------------------------------

  /**
   * This is one of the main methods an application calls to create new Tickets.
   * <p>
   * An important input is the 'creation channel', which represents how the ticket was initiated, whether the customer called for help,
   * whether the website reported an error of some sort, whether the POS terminal reported something, and so on. 
   * <p>
   * Here, an optional agent may be specified, which then claims the new ticket. If the
   * *agentProfile* is null, then the ticket is left unassigned.
   * <p>
   * The pipeline configured for "createTicketPipeline", if any, is run on the new ticket, allowing
   * customization of the ticket.
   * <p>
   * If the ticket cannot be created or claimed, the new ticket is removed again.
   * @param pApplication name of the application calling this API, or if none, the current agent application.
   * @param pAgentProfile the Agent who is creating this ticket, null if the ticket is not to be assigned to
   * an Agent, 
   * @param pReason
   * @param pCreationChannel the channel through which the Ticket was originally created (phone, chat, web, and so on)
   * @param pDefaultOutboundChannel the default outbound channel for the Ticket; if null, the configured
   * default outbound channel is used
   * @throws TicketingException
   */
  public RepositoryItem createTicket(String pApplication, RepositoryItem pAgentProfile,
                                     String pReason, String pCreationChannel, String pDefaultOutboundChannel)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Creating new ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile +
               ", reason: " + pReason +
               ", creationChannel: "     + pCreationChannel +
               ", defaultOutboundChannel: " + pDefaultOutboundChannel);
      
    // From here on the normalized agentProfile is used, never pAgentProfile. It is null when the
    // ticket is to stay unassigned.
    RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    // Item types are verified only when debugCheckItemTypes is on. Otherwise a wrong item type is
    // not caught here.
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }
    // Runs before the try block, so a rejected agent throws before any ticket item exists and
    // nothing needs to be removed.
    checkAgent(agentProfile);
    //--------------------------------------------
    // Create the ticket, assign to the agent
    //--------------------------------------------
    MutableRepositoryItem mutableTicket = null;
    boolean bSuccess = false;
    try {
      mutableTicket = getTicketingRepository().createItem(getTicketItemDescriptorName());
      TicketPropertyManager propMan = getTicketPropertyManager();
      mutableTicket.setPropertyValue(propMan.getApplicationPropertyName(), pApplication);
      mutableTicket.setPropertyValue(propMan.getCreationChannelPropertyName(), pCreationChannel);
      // A new ticket always starts with no escalations and is not waiting for a pending ownership
      // change.
      mutableTicket.setPropertyValue(propMan.getEscalationCountPropertyName(), 0);
      mutableTicket.setPropertyValue(propMan.getPriorityPropertyName(), Integer.valueOf(getNewTicketPriority()));
      mutableTicket.setPropertyValue(propMan.getHasPendingOwnershipPropertyName(), Boolean.FALSE);
      mutableTicket.setPropertyValue(propMan.getCreationTimePropertyName(), new Date(System.currentTimeMillis()));
      // The due time starts at creation, so a new ticket is due at once. The two clock reads may
      // differ by a millisecond.
      mutableTicket.setPropertyValue(propMan.getDueTimePropertyName(), new Date(System.currentTimeMillis()));
      mutableTicket.setPropertyValue(getTicketPropertyManager().getEscalationLevelPropertyName(),
                                     getNewTicketEscalationLevel());
      if (pDefaultOutboundChannel != null) {
        mutableTicket.setPropertyValue(propMan.getDefaultOutboundChannelPropertyName(), pDefaultOutboundChannel);
      } else {
        mutableTicket.setPropertyValue(propMan.getDefaultOutboundChannelPropertyName(), getDefaultOutboundChannel());
      }
      // New tickets are always created as mergeable.
      mutableTicket.setPropertyValue(propMan.getMergeablePropertyName(), Boolean.TRUE);
      getTicketStatusManager().setSubStatusPropertyByName(mutableTicket,
                                                          getTicketPropertyManager().getSubStatusPropertyName(),
                                                          getNewTicketSubStatus());

      // The pipeline runs before the creation activity is added and before the first updateItem,
      // so properties it changes on the ticket are stored with it.
      String strPipelineToRun = getPipelineToRunForName("createTicketPipeline");
      if (strPipelineToRun != null) {
        TicketingPipelineParameter param = createPipelineParameter("createTicketPipeline",
                                                                   pApplication,
                                                                   mutableTicket,
                                                                   agentProfile);
        param.getAdditionalParameters().put("creationChannel", pCreationChannel);
        // The pipeline receives the caller's argument, which may be null. The resolved outbound
        // channel is already set on the ticket.
        param.getAdditionalParameters().put("defaultOutboundChannel", pDefaultOutboundChannel);
        invokeChain(strPipelineToRun, param);
      }
      // creates the "creation" activity for the ticket, before the ticket is claimed by an agent
      
      MutableRepositoryItem mTicketCreationActivity = null;
      mTicketCreationActivity = createActivity(getTicketCreationActivityItemDescriptorName(),
                                               pApplication,
                                               (agentProfile != null) ? agentProfile : null,
                                               pReason);
      // The creation activity is never marked as a push assignment.
      mTicketCreationActivity.setPropertyValue(getActivityPropertyManager().getAgentAssignmentActivityPushPropertyName(),
                                               Boolean.FALSE);
      // Added before the claim so that the creation activity comes before the assignment activity
      // that claimTicket records.
      addTicketActivity(mutableTicket, null, mTicketCreationActivity);
      getTicketingRepository().updateItem(mutableTicket);

      // claimTicket turns its own TicketingException into a null return, so a null result is the
      // only sign of a failed claim. Turning it back into an exception here is what makes the
      // finally block remove the ticket. The claim runs after updateItem, so the ticket is already
      // stored when it is assigned.
      if (agentProfile != null && null == claimTicket(pApplication,
                                                      mutableTicket,
                                                      agentProfile,
                                                      pReason, false))
      {
        throw new TicketingException(
          ResourceUtils.getUserMsgResource("failedToClaimNewTicket",
                                           "atg.ticketing.Resources",
                                           sResourceBundle));
      }

      //--------------------------------------------
      // Fire and forget notification
      //--------------------------------------------
      if (getTicketingMessageSource() != null) {
        CreateTicketMessage msg = new CreateTicketMessage();
        msg.setTicket(mutableTicket);
        msg.setAgentProfile(agentProfile);
        if (agentProfile == null) {
          // The event type tells a ticket an agent created and claimed apart from one that was
          // left unassigned.
          msg.setActivityType("CreateTicketEvent");
        } else {
          msg.setActivityType("AgentCreateTicketEvent");
        }
        msg.setReason(pReason);
        msg.setNewStatus(getNewTicketSubStatus());
        msg.setApplicationName(pApplication);
        msg.setInboundChannel(pCreationChannel);
        msg.setDefaultOutboundChannel((String) mutableTicket.getPropertyValue(propMan.getDefaultOutboundChannelPropertyName()));
        getTicketingMessageSource().fireTicketingMessage(msg);
      }
      //--------------------------------------------
      bSuccess = true;
      return mutableTicket;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    } finally {
      // Reached on every failure after the ticket item was created: a failed pipeline, a
      // RepositoryException, or a claim that returned null. The half-built ticket is removed, and
      // a failure to remove it is not rethrown, so the original exception is the one the caller
      // sees.
      if (!bSuccess) {
        try {
          removeItem(mutableTicket);
        } catch (RepositoryException e) {
          if (bSuccess) {
            throw new TicketingException(e);
          }
        }
      }
    }
  }

  /**
   * Attempts to claim each of the given tickets, returning all tickets that
   * were successfully claimed and are now owned by the agent specified.
   * Tickets that cannot be claimed are left out of the result.
   * Returns null if no tickets are given.
   * <p>
   * This is a transactional method.
   * @param pApplication
   * @param pTickets
   * @param pAgentProfile
   * @param pReason the reason this ticket is being claimed by the designated agent
   * @throws TicketingException if an unexpected error occurs
   */
  public RepositoryItem[] claimTickets(String pApplication, final RepositoryItem[] pTickets,
                                       RepositoryItem pAgentProfile,
                                       final String pReason)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }
    // All claims share one transaction. A ticket that cannot be claimed is just left out, so an
    // empty array means nothing was claimed, and null is returned only when pTickets is null.
    return (RepositoryItem[]) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          if (pTickets == null) return null;
          
          ArrayList alistResult = new ArrayList();
          if (pTickets != null) {
            for (int i = 0; i < pTickets.length; i++) {
              if (null != claimTicket(pApplication,
                                      pTickets[i],
                                      agentProfile,
                                      pReason, false))
              {
                alistResult.add(pTickets[i]);
              }
            }
          }
          // Passing the typed empty array makes toArray return a RepositoryItem[], so the cast
          // holds.
          return (RepositoryItem[])
            alistResult.toArray(EMPTY_REPOSITORY_ITEM_ARRAY);
        }
      }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Attempts to claim the ticket, returning the result of the assignment of the
   * ticket to the agent specified.
   * <p>
   * This method runs in a transaction.
   * <p>
   * Returns null if the ticket cannot be claimed, for instance because it is
   * already assigned.
   * @param pApplication name of the application claiming the ticket
   * @param pTicket the ticket to claim
   * @param pAgentProfile the profile of the agent claiming the ticket
   * @param pReason the reason this ticket is being claimed by the designated agent
   * @throws TicketingException if an unexpected error occurs during claim
   */
  protected RepositoryItem claimTicket(final String pApplication,
                                       final RepositoryItem pTicket,
                                       final RepositoryItem pAgentProfile,
                                       final String pReason,
                                       boolean pIsPush)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Claiming ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile +
               ", ticket: " + pTicket);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }
    
    return (RepositoryItem)
      new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          try {
            checkAgent(agentProfile);
            RepositoryItem assigningAgent = agentProfile;
            if (assigningAgent == null) {
              assigningAgent = agentProfile;
            }
            
            // Claiming requires the ticket to be unassigned. A ticket with a current assignment is
            // rejected rather than reassigned.
            if (getCurrentAgentAssignmentForTicket(pTicket) != null) {
              throw new TicketingException(
                ResourceUtils.getUserMsgResource("cannotClaimAssignedTicket",
                                                 "atg.ticketing.Resources",
                                                 sResourceBundle,
                                                 new Object[] { pTicket }));
            }
            // The same agent is passed both as the one performing the assignment and as the new
            // owner.
            return assignTicket(pApplication, pTicket, assigningAgent, pReason, agentProfile);
          } catch (TicketingException e) {
            if (isLoggingDebug()) {
              logDebug(e);
            }
            // Only TicketingException is mapped to null, and it is logged only at debug level.
            // Runtime exceptions still leave doInTransaction. Callers such as createTicket and
            // claimTickets rely on this null instead of an exception.
            return null;
          }
        }
      }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Releases the ticket from the agent. Throws an exception if the ticket is not
   * currently assigned. Unless forced, the ticket must be owned by the agent.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pForced
   * @throws TicketingException
   */
  public RepositoryItem releaseTicket(String pApplication,
                                      final RepositoryItem pTicket,
                                      RepositoryItem pAgentProfile,
                                      final String pReason,
                                      final boolean pForced)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Releasing ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile + 
               ", ticket: " + pTicket +
               ", forced: " + pForced);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }
    return (RepositoryItem) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          // Forcing skips only the ownership check. The ticket must still have a current
          // assignment.
          if (!pForced) {
            verifyTicketOwnedByAgent(pTicket, agentProfile);
          }
          if (getCurrentAgentAssignmentForTicket(pTicket) == null) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotReleaseReleasedTicket",
                                               "atg.ticketing.Resources",
                                               sResourceBundle,
                                               new Object[] { pTicket }));
          }
          // Assigning to a null agent is how a release is recorded. agentProfile is passed as the
          // agent who performs it.
          RepositoryItem newActivity = assignTicket(pApplication,
                                                    pTicket,
                                                    agentProfile,
                                                    pReason,
                                                    (RepositoryItem) null);
          // Sent inside the transaction, after the release has been recorded.
          if (getTicketingMessageSource() != null) {
            // fire and forget as a message
            ReleaseTicketMessage msg = new ReleaseTicketMessage();
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            msg.setApplicationName(pApplication);
            msg.setForced(pForced);
            msg.setActivityType("ReleaseTicketEvent");
            getTicketingMessageSource().fireTicketingMessage(msg);
          }
          return newActivity;
        }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Executes a user-specified query against the ticket view, returning the specified
   * range of results in the specified sort order.
   * @param pQuery
   * @param pStartingIndex
   * @param pEndingIndex
   * @param pSortDirectives
   * @throws TicketingException
   */
  public RepositoryItem[] searchTickets(Query pQuery, int pStartingIndex, int pEndingIndex,
                                        SortDirectives pSortDirectives)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching tickets: query: " +
               pQuery +
               ", startingIndex: " + pStartingIndex +
               ", endingIndex: " + pEndingIndex +
               ", sortDirectives: " + pSortDirectives);
    try {
      // The index range and sort directives are passed to the view unchanged.
      RepositoryItem[] itemsFound = getTicketRepositoryView().executeQuery(pQuery,
                                                                           pStartingIndex,
                                                                           pEndingIndex,
                                                                           pSortDirectives);
      return itemsFound;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }


  /**
   * Executes a user-specified query and return all items found.
   * @param pQuery
   * @throws TicketingException
   */
  public RepositoryItem[] searchTickets(Query pQuery)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching tickets: query: " +
               pQuery);
    try {
      RepositoryItem[] itemsFound = getTicketRepositoryView().executeQuery(pQuery);
      return itemsFound;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
  
  /**
   * This method allows ticket search by RQL queries. Note that the parameters are passed
   * as indexed parameters.
   * <p>
   * For instance, to issue a query for Ticket item type:
   * <pre>
   * <code><b>TicketingManager</b> ticketingMan = ...;
   * ...
   * // query for open tickets for Application "Web Store"
   * String rqlStatement =
   *   "status = ?0 and application = ?1";
   * 
   * Object[] rqlParameters = new Object[]
   *   {
   *     TicketingStatuses.OPEN, // ?0
   *     "Web Store",            // ?1
   *   };
   * 
   * RepositoryItem[] slicedTickets =
   *   ticketingMan.searchTickets(rqlStatement, rqlParameters);
   * </code>
   * </pre>
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of tickets that satisfy the rql query
   */
  public RepositoryItem[] searchTickets(String pRqlQuery, Object[] pParams)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Searching tickets via RQL: rqlQuery: " +
               pRqlQuery +
               ", params: " + (pParams != null ? Arrays.asList(pParams) : null));
    try {
      // The statement is parsed on every call. Parameters are bound by index, so pParams must
      // follow the ?0, ?1 order used in the query.
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
      return rqlStatement.executeQuery(getTicketRepositoryView(), pParams);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Gets the count of tickets that satisfy the specified query.
   * @param pCountQuery the query to search
   * @return Integer the count of objects that satisfy a query.
   * @throws TicketingException if an exception was thrown.
   */
  public int searchTicketsCountQuery(Query pCountQuery)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searchTicketsCount:" +
               " pCountQuery: " + pCountQuery);
    try {
      RepositoryView repoView = getTicketRepositoryView();
      return repoView.executeCountQuery(pCountQuery);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Executes a user-specified query against the activity view, returning the specified
   * range of results in the specified sort order.
   * @param pQuery
   * @param pStartingIndex
   * @param pEndingIndex
   * @param pSortDirectives
   * @throws TicketingException
   */
  public RepositoryItem[] searchActivities(Query pQuery, int pStartingIndex, int pEndingIndex,
                                           SortDirectives pSortDirectives)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching activities: query: " +
               pQuery +
               ", startingIndex: " + pStartingIndex +
               ", endingIndex: " + pEndingIndex +
               ", sortDirectives: " + pSortDirectives);
    try {
      return getActivityRepositoryView().executeQuery(pQuery,
                                                      pStartingIndex,
                                                      pEndingIndex,
                                                      pSortDirectives);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * This method allows ticket activity search by RQL queries against the activity
   * repository view. Note that the parameters are passed as indexed parameters.
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of activities that satisfy the rql query
   */
  public RepositoryItem[] searchActivities(String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    try {
      return searchActivities(getActivityRepositoryView(), pRqlQuery, pParams);
    } catch (RepositoryException re) {
      throw new TicketingException(re);
    }
  }

  /**
   * This method runs an RQL query against the activity repository view. Note that the
   * parameters are passed as indexed parameters.
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of activities that satisfy the rql query
   */
  public RepositoryItem[] searchOutboundMessageActivities(String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    try {
      // Runs against the outbound message activity view.
      return searchActivities(getOutboundMessageActivityView(), pRqlQuery, pParams);
    } catch (RepositoryException re) {
      throw new TicketingException(re);
    }
  }

  /**
   * This method runs a RQL query against the given repository view.
   * @param pView
   * @param pRqlQuery
   * @param pParams
   * @return RepositoryItem[]
   * @throws TicketingException
   */
  protected RepositoryItem[] searchActivities(RepositoryView pView, String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    if (isLoggingDebug())
      logDebug("Searching activities via RQL: rqlQuery: " +
               pRqlQuery +
               ", params: " + (pParams != null ? Arrays.asList(pParams) : null) +
               ", view: " + pView);
    try {
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
      return rqlStatement.executeQuery(pView, pParams);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
  
  //---------------------------------------
  /**
   * Closes the ticket. The completeAllInboundFlag is only logged; the work is done
   * by the closeTicket method without that parameter.
   */
  public RepositoryItem closeTicket(String pApplication,
                                    RepositoryItem pTicket,
                                    RepositoryItem pAgentProfile,
                                    String pReason,
                                    String pSubStatus,
                                    boolean pCompleteAllInboundFlag) 
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Closing ticket:" +
               " application: " + pApplication +
               ", ticket: " + pTicket +
               ", agentProfile: " + pAgentProfile +
               ", subStatus: " + pSubStatus +
               ", completeAllInboundFlag: " + pCompleteAllInboundFlag);
    return closeTicket(pApplication, pTicket, pAgentProfile, pReason, pSubStatus);
  }

  /**
   * Closes the ticket owned by the agent. Causes the close ticket pipeline to run, if one is
   * configured, releases the ticket from its assigned agent and changes its status to the
   * given closed sub-status.
   * <pre>
   *  Throws an exception if the sub-status is not a closed one, if the ticket is not owned by the agent
   *  or if the ticket was already closed.
   *  </pre>
   * <p>
   * It also fires a CloseTicketMessage through the ticketing message source, if one is set.
   * <p>
   * This method is transactional.
   *
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pSubStatus
   * @throws TicketingException if an unexpected error occurs
   */
  public RepositoryItem closeTicket(String pApplication,
                                    final RepositoryItem pTicket,
                                    RepositoryItem pAgentProfile,
                                    final String pReason,
                                    final String pSubStatus) 
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Closing ticket: application: " +
               pApplication +
               ", ticket: " + pTicket +
               ", agentProfile: " + pAgentProfile +
               ", subStatus: " + pSubStatus);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }
    return (RepositoryItem) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          checkAgent(agentProfile);
          // The sub-status is checked before ownership and before the pipeline, so the close
          // pipeline never sees a sub-status that is not a closed one.
          if (!getTicketStatusManager().isClosedSubStatus(pSubStatus)) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotCloseNotCloseStatus",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));
          }
          // Unlike releaseTicket, closing has no forced variant, so only the owning agent can
          // close.
          verifyTicketOwnedByAgent(pTicket, agentProfile);
          String strPipelineToRun = getPipelineToRunForName("closeTicketPipeline");
          if (strPipelineToRun != null) {
            TicketingPipelineParameter param =
              createPipelineParameter("closeTicketPipeline",
                                      pApplication,
                                      pTicket,
                                      agentProfile);
            // The pipeline gets the requested sub-status and reason under these keys. The ticket's
            // status has not been changed yet at this point.
            param.getAdditionalParameters().put("newSubStatus", pSubStatus);
            param.getAdditionalParameters().put("reason", pReason);
            invokeChain(strPipelineToRun, param);
          }
          // the current sub-status is read after the pipeline has run
          String strSubStatus =
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty(pTicket,
              getTicketPropertyManager().getSubStatusPropertyName());
          // Because the status is read after the pipeline, a pipeline that moves the ticket out of
          // an open sub-status makes the close fail here.
          if (!getTicketStatusManager().isOpenSubStatus(strSubStatus)) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotCloseClosedTicket",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));
          }
          // if owned, release from the agent:
          if (getCurrentAgentAssignmentForTicket(pTicket) != null) {
            assignTicket(pApplication, pTicket, agentProfile, pReason, (RepositoryItem) null);
          }
          RepositoryItem newActivity = changeTicketStatus(pApplication,
                                                          pTicket,
                                                          agentProfile,
                                                          pReason,
                                                          pSubStatus);

          if (getTicketingMessageSource() != null) {
            // fire and forget as a message
            CloseTicketMessage msg = new CloseTicketMessage();
            msg.setOldStatus(strSubStatus);
            msg.setNewStatus(pSubStatus);
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            msg.setReason(pReason);
            msg.setApplicationName(pApplication);
            long currentTimeInMillis = System.currentTimeMillis();
            Timestamp dueTime = (Timestamp)
              pTicket.getPropertyValue(getTicketPropertyManager().getDueTimePropertyName());
            if (dueTime != null) {
              // A positive value means the ticket closed before it was due, and a negative value
              // means it was overdue. For example, due at 10,000 ms and closed at 12,500 ms gives
              // -2,500.
              msg.setOverdueDuration(dueTime.getTime() - currentTimeInMillis);
            }
            Timestamp creationTime = (Timestamp)
              pTicket.getPropertyValue(getTicketPropertyManager().getCreationTimePropertyName());
            if (creationTime != null) {
              // Time from creation to close. For example, created at 1,000 ms and closed at 61,000
              // ms gives 60,000 ms. A single timestamp is used for both durations so that they
              // agree.
              msg.setCompletionDuration(currentTimeInMillis - creationTime.getTime());
            } else {
              // Without a creation time the completion duration stays unset, but the message is
              // still sent.
              if (isLoggingError()) {
                logError("Found ticket with null creation time.");
              }
            }
            msg.setActivityType("CloseTicketEvent");
            getTicketingMessageSource().fireTicketingMessage(msg);
          }
          return newActivity;
        }
      }.doWithTransaction(getTransactionManager());
  }
  //------------------------------------------------------------------------------
  // STATIC MEMBERS
  //------------------------------------------------------------------------------
  

  public void reopenTicket 
    (final String          pApplication, 
     RepositoryItem        pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
        logDebug
          ("Reopen ticket: ticket: " + pTicket + ", application: " + pApplication + ", " +
           "agentProfile: " + pAgentProfile + ", reason: " + pReason);
    }

    
    // Declared final so the transaction action below can use it.
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    // Item-type checks run only when debug checking is on. Otherwise the arguments go straight
    // into the transaction.
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    // This final copy lets the anonymous transaction action refer to the ticket, since pTicket
    // itself is not final here.
    final RepositoryItem ticket = pTicket;
    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          checkAgent (agentProfile);
          
          RepositoryItem itemAgentAssigning = agentProfile;
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (ticket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only tickets with a closed sub-status can be reopened. Anything else is rejected
          // before the status is touched.
          if (!getTicketStatusManager().isClosedSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotReopenOpenTicket", "atg.ticketing.Resources", sResourceBundle));
          }
          String strReopenedStatusName = getTicketStatusManager().getReOpenedSubStatusName();
          changeTicketStatus(pApplication, pTicket, itemAgentAssigning, pReason, strReopenedStatusName);
          // After the status change, the SLA base timestamp is set to the current time.
          changeSlaBaseTimestamp
            (pApplication, pAgentProfile, pTicket, new Date (System.currentTimeMillis()));
          // With no agent, the ticket is reopened without an assignment, and the message below is
          // marked as a non-agent reopen.
          if (agentProfile != null) {
            assignTicket 
              (pApplication, ticket, itemAgentAssigning, pReason, agentProfile);
          }
          
          TicketingMessageSource messageSource = getTicketingMessageSource();
          // Messages are sent only when a message source is configured. The status and assignment
          // changes above do not depend on it.
          if (messageSource != null) {
            ReopenTicketMessage msg = new ReopenTicketMessage();
            msg.setOldStatus(strSubStatus);
            msg.setNewStatus(strReopenedStatusName);
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            if (agentProfile == null) {
              msg.setActivityType("ReopenTicketEvent");
            } else {
              msg.setActivityType("AgentReopenTicketEvent");
            }
            msg.setReason(pReason);
            msg.setApplicationName(pApplication);
            msg.setInboundChannel((String)pTicket.getPropertyValue(getTicketPropertyManager().getCreationChannelPropertyName()));
            
            List items = (List)pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesByDatePropertyName());
            // The first entry of the activities-by-date list is read as the most recent activity.
            // Its owner and queue become the last-assigned user and group ids on the reopen
            // message.
            RepositoryItem latestActivity = (RepositoryItem)items.get(0);
            // Get last agent
            String owningAgentPropertyName = getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName();
            // Not every activity type has an owning-agent property. Reading a missing one throws
            // IllegalArgumentException, and the user id is then left unset instead of failing the
            // reopen.
            try {
              RepositoryItem owningAgentProperty = (RepositoryItem)latestActivity.getPropertyValue(owningAgentPropertyName);
              if (owningAgentProperty != null) {
                msg.setLastAssignedUserId(owningAgentProperty.getRepositoryId());
              }
            }
            catch(IllegalArgumentException iae) {
              //property not found
            }
            //Get last group
            String ticketQueuePropertyName = getActivityPropertyManager().getQueueAssignmentActivityTicketQueuePropertyName();
            // The queue property follows the same rule: when the latest activity has none, the
            // group id stays unset.
            try {
              RepositoryItem ticketQueueProperty = (RepositoryItem)latestActivity.getPropertyValue(ticketQueuePropertyName);
              if (ticketQueueProperty != null) {
                msg.setLastAssignedGroupId(ticketQueueProperty.getRepositoryId());
              }
            }
            catch(IllegalArgumentException iae) {
              //property not found
            }
            messageSource.fireTicketingMessage(msg);
          }
          
          return null;
        }
      };
    action.doWithTransaction (getTransactionManager());
  }

  public RepositoryItem suspendTicket 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason,
     final boolean         pPendingOwnershipFlag,
     final Date            pPendingDateTime)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Suspend ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", pendingOwnershipFlag: " + pPendingOwnershipFlag +
         ", pendingDateTime: " + pPendingDateTime + ", application: " + pApplication);
    }

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          // RepositoryException is wrapped because doInTransaction may only throw
          // TicketingException.
          try {          
            checkAgent (agentProfile);
            verifyTicketOwnedByAgent (pTicket, agentProfile);
            
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
  
            // Only an open sub-status that is not already pending can be suspended. Closed or
            // pending tickets are rejected before anything is changed.
            if (!getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotSuspendClosedTicket", "atg.ticketing.Resources", sResourceBundle));
            }
                 
            MutableRepositoryItem mitemTicket = 
              RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            // A null pending time leaves any pending time already stored unchanged.
            if (pPendingDateTime != null) {
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getPendingTimePropertyName(), pPendingDateTime);
            }
            
            // The flag is set only when an agent is known. A null agent with the flag true leaves
            // the flag unset and the ticket neither unassigned nor marked.
            if (pPendingOwnershipFlag && agentProfile != null) {
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getHasPendingOwnershipPropertyName(), 
                 Boolean.TRUE);
            }
            
            // When the agent does not keep ownership, a current owner is removed by assigning to a
            // null target. A ticket with no owner is left as it is.
            if (!pPendingOwnershipFlag) {
              RepositoryItem itemCurrentOwner = getCurrentAgentAssignmentForTicket (mitemTicket);
              if (itemCurrentOwner != null) {
                assignTicket (pApplication, mitemTicket, agentProfile, pReason, null);
              }
            }
            
            String strNewSubStatusName = getTicketStatusManager().getPendingSubStatusName();
            // The status change runs after the ownership changes, and its result is what
            // suspendTicket returns. updateItem then persists the pending time and flag set on the
            // mutable copy.
            RepositoryItem itemTkt = changeTicketStatus(pApplication, mitemTicket, agentProfile, pReason, strNewSubStatusName); 
            getTicketingRepository().updateItem(mitemTicket);
            TicketingMessageSource messageSource = getTicketingMessageSource();
            if (messageSource != null) {
              SuspendTicketMessage msg = new SuspendTicketMessage();
              msg.setOldStatus(strSubStatus);
              msg.setNewStatus(strNewSubStatusName);
              msg.setTicket(pTicket);
              msg.setAgentProfile(agentProfile);
              msg.setPendingTime(pPendingDateTime);
              msg.setPendingOwnership(pPendingOwnershipFlag);
              msg.setReason(pReason);
              msg.setApplicationName(pApplication);
              msg.setType("Suspend");
              msg.setActivityType("StatusTicketEvent");
              messageSource.fireTicketingMessage(msg);
            }
            return itemTkt;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    return (RepositoryItem) action.doWithTransaction (getTransactionManager());
  }

  public void unsuspendTicket 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Unsuspend ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication);
    }
        
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }
    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          try {
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
            if (!getTicketStatusManager().isPendingSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotUnsuspendNonPendingTicket", "atg.ticketing.Resources", sResourceBundle));
            }
            
            MutableRepositoryItem mitemTicket = 
              RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            // The pending time is cleared on every unsuspend, whichever sub-status is restored
            // below.
            mitemTicket.setPropertyValue
              (getTicketPropertyManager().getPendingTimePropertyName(), null);
            
              // Restore the sub-status the ticket had before its last status change
              RepositoryItem[] itemStatusChanges = retrieveStatusChangeActivities (mitemTicket);
              if (itemStatusChanges.length > 0) {
                // The activities are sorted newest first, so the first one is the change that moved
                // the ticket into pending, and its previous sub-status is the one restored.
                RepositoryItem itemStatusChange = itemStatusChanges[0];
                String strOldSubStatus = 
                getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                  (itemStatusChange, 
                   getActivityPropertyManager().getStatusChangeActivityPreviousSubStatusPropertyName());
                // If that activity recorded no previous sub-status, the configured unsuspended
                // sub-status is used, just as for a ticket with no status-change activities.
                if (strOldSubStatus != null) {
                  changeTicketStatus(pApplication, pTicket, agentProfile, pReason, strOldSubStatus);
                }
                else {
                  changeTicketStatus
                    (pApplication, pTicket, agentProfile, pReason, getUnsuspendedTicketSubStatus());
                }
              }
              else {
                // No status change activities: fall back to the configured unsuspended sub-status
                changeTicketStatus
                  (pApplication, pTicket, agentProfile, pReason, getUnsuspendedTicketSubStatus());
            }
              
            // Pending ownership is set by suspendTicket, which then does not unassign the owner.
            // The flag is cleared here even when no agent is given, so a later suspend and
            // unsuspend start from the ordinary path.
            if (Boolean.TRUE.equals 
                (mitemTicket.getPropertyValue
                   (getTicketPropertyManager().getHasPendingOwnershipPropertyName()))) {
              if (agentProfile != null) {
                RepositoryItem itemCurrentOwner = getCurrentAgentAssignmentForTicket (pTicket);
                // An agent who kept ownership while pending is not assigned to the ticket a second
                // time.
                if (!agentProfile.equals(itemCurrentOwner)) {
                  assignTicket 
                    (pApplication, pTicket, agentProfile, pReason, agentProfile);
                }
              }
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getHasPendingOwnershipPropertyName(), Boolean.FALSE);
            }
            else if (agentProfile != null) {
              // Without pending ownership, the owner may have been removed on suspend, so the
              // unsuspending agent takes the ticket.
              assignTicket (pApplication, mitemTicket, agentProfile, pReason, agentProfile);
            }
            // This persists the cleared pending time and pending-ownership flag set on the mutable
            // copy.
            getTicketingRepository().updateItem(mitemTicket);
            TicketingMessageSource messageSource = getTicketingMessageSource();
            if (messageSource != null) {
              UnsuspendTicketMessage msg = new UnsuspendTicketMessage();
              msg.setOldStatus(strSubStatus);
              // The message carries the sub-status that was restored as the new status.
              msg.setNewStatus(getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName()));
              msg.setTicket(pTicket);
              msg.setAgentProfile(agentProfile);
              msg.setReason(pReason);
              msg.setApplicationName(pApplication);
              msg.setType("Unsuspend");
              msg.setActivityType("StatusTicketEvent");
              messageSource.fireTicketingMessage(msg);
            }
            
            return null;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    action.doWithTransaction(getTransactionManager());
  }

  public RepositoryItem reassignTicket 
    (final String         pApplication, 
     final RepositoryItem pTicket, 
     RepositoryItem       pAgentProfile, 
     final String         pReason,
     final RepositoryItem pTargetTicketQueue,
     final RepositoryItem pTargetAgentProfile)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Reassign ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication + ", targetAgentProfile: " + pTargetAgentProfile + 
         ", targetTicketQueue: " + pTargetTicketQueue);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsAgent(pTargetAgentProfile);
      verifyIsQueue(pTargetTicketQueue);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          // The acting agent is checked inside the transaction, before the target arguments are
          // validated.
          checkAgent (agentProfile);
          
          // At least one target is required. When both are given, the ticket is moved to the queue
          // first and then assigned to the agent.
          if (pTargetTicketQueue == null && pTargetAgentProfile == null) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("mustSpecifyProfileOrQueue", "atg.ticketing.Resources", sResourceBundle));
          }
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only tickets with an open sub-status can be reassigned.
          if (!getTicketStatusManager().isOpenSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotReassignNonOpenTicket", "atg.ticketing.Resources", sResourceBundle));
          }
          
          // This is read before any reassignment, so the message carries the queue the ticket was
          // in beforehand.
          RepositoryItem initialAgentGroup = (RepositoryItem)pTicket.getPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName());
          
          if (pTargetTicketQueue != null) {
            queueAssignTicket(pApplication, pTicket, agentProfile, pReason, pTargetTicketQueue);
          }
          // This runs even when only a queue is given, in which case the target agent passed on is
          // null. Its result is the method's return value.
          RepositoryItem itemAct =  assignTicket(pApplication, pTicket, agentProfile, pReason, pTargetAgentProfile); 
          
          TicketingMessageSource messageSource = getTicketingMessageSource();
          if (messageSource != null) {
            ReassignTicketMessage msg = new ReassignTicketMessage();
            msg.setTicket(pTicket);
            msg.setInitialAgentGroup(initialAgentGroup);
            msg.setAgentProfile(agentProfile);
            msg.setTargetAgent(pTargetAgentProfile);
            msg.setTargetQueue(pTargetTicketQueue);
            msg.setApplicationName(pApplication);
            msg.setActivityType("ReassignTicketEvent");
            messageSource.fireTicketingMessage(msg);
          }
          
          return itemAct;
        }
      };
    return (RepositoryItem) action.doWithTransaction (getTransactionManager());
  }

  public void markTicketArchived 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Mark ticket archived: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          checkAgent (agentProfile);
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only closed tickets can be archived, and the current sub-status is put into the error
          // text. The ticket moves to the archive-pending sub-status, not directly to archived.
          if (!getTicketStatusManager().isClosedSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotArchiveNotClosedStatus", "atg.ticketing.Resources", sResourceBundle,
                  new Object [] { strSubStatus }));
          }
          
          try {
            RepositoryUtils.getMutableRepositoryItem(pTicket);
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
          
          changeTicketStatus
            (pApplication, pTicket, agentProfile, pReason, 
             getTicketStatusManager().getArchivePendingSubStatusName());
          
          return null;
        }
      };
    action.doWithTransaction (getTransactionManager());
  }


  public void markTicketRestored 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason,
     final String          pNewSubStatus)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Mark ticket restored: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication +
         ", reason: " + pReason +
         ", newSubStatus: " + pNewSubStatus);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          try {          
            checkAgent (agentProfile);
          
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
            // Restoring is allowed only from an archived sub-status. pNewSubStatus is then applied
            // as given.
            if (!getTicketStatusManager().isArchivedSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotRestoreNotArchivedStatus", "atg.ticketing.Resources", sResourceBundle,
                    new Object [] { strSubStatus }));
            }
            
            RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            changeTicketStatus 
              (pApplication, pTicket, agentProfile, pReason, pNewSubStatus);
            
            return null;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    action.doWithTransaction (getTransactionManager());
  }

  //-----------------------------------
  public RepositoryItem getTicketByID 
    (String pTicketID)
    throws TicketingException
  {
    try {
      return getTicketingRepository().getItem
        (pTicketID, getTicketItemDescriptorName());
    }
    catch (RepositoryException re) {
      // Repository failures are rethrown as TicketingException, so callers handle a single checked
      // exception type.
      throw new TicketingException (re);
    }
  }

  /**
   * Add customer details
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerProfile
   * @param pCustomerDetails
   * @throws TicketingException
   */
  public void addCustomerDetails(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 RepositoryItem pCustomerProfile,
                                 final RepositoryItem pCustomerDetails)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerProfile: " + pCustomerProfile +
                ", customerDetails: " + pCustomerDetails);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    // The customer argument is converted like the agent, so a wrapping profile and its embedded
    // item are treated alike.
    final RepositoryItem customerProfile =
      getItemFromPossibleProfile(pCustomerProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerProfile(customerProfile);
      verifyIsCustomerDetails(pCustomerDetails);
      verifyIsTicket(pTicket);
    }

    // The ownership check and the write share one transaction, so the owner cannot change between
    // them. RepositoryException is rethrown as TicketingException.
    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can add customer details to the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  // Exactly one of customer profile or customer details must be given.
	  if ((customerProfile == null && pCustomerDetails == null) ||
	      (customerProfile != null && pCustomerDetails != null))
	    throw new TicketingException(
	      ResourceUtils.getUserMsgResource("needCustomerProfileOrDetails",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Both properties are written every time, so the one not given is stored as null. Switching
	  // a ticket from a profile to free-form details therefore drops the profile, and the reverse
	  // drops the details.
	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getCustomerDetailsPropertyName(),
            pCustomerDetails);

	  mitemTicket.setPropertyValue( 
            getTicketPropertyManager().getUserPropertyName(),
            customerProfile);

	  // A single update persists both customer properties together.
	  getTicketingRepository().updateItem(mitemTicket);

	  return null;
        } catch (RepositoryException e) {
	  // Wraps repository failures so callers only handle TicketingException.
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Set customer details
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerDetails
   * @throws TicketingException
   */
  public void setCustomerDetails(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 final RepositoryItem pCustomerDetails)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Set customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerDetails: " + pCustomerDetails);

    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerDetails(pCustomerDetails);
      verifyIsTicket(pTicket);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can update the customer details on the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Only the details property is written, and the customer profile is left as it is. A null
	  // argument clears the details.
	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getCustomerDetailsPropertyName(),
            pCustomerDetails);

	  getTicketingRepository().updateItem(mitemTicket);
	  
	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set customer profile
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerProfile
   * @throws TicketingException
   */
  public void setCustomerProfile(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 final RepositoryItem pCustomerProfile)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerProfile: " + pCustomerProfile);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    final RepositoryItem customerProfile =
      getItemFromPossibleProfile(pCustomerProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerProfile(customerProfile);
      verifyIsTicket(pTicket);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can update the customer profile on the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Only the customer profile property is written, and any customer details are left as they
	  // are.
	  mitemTicket.setPropertyValue( 
            getTicketPropertyManager().getUserPropertyName(),
            customerProfile);

	  getTicketingRepository().updateItem(mitemTicket);

	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Gets the current agent assignment for the ticket.
   * @param pTicket
   * @return RepositoryItem
   */
  public RepositoryItem getCurrentAgentAssignmentForTicket(RepositoryItem pTicket) {
    // get the agent property from the ticket
    RepositoryItem itemOwningAgent = 
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName());
    
    // With item type checks off, only the owning agent property is read and the assignment
    // activity is never consulted. So the consistency check below runs only in checked mode.
    if (!isDebugCheckItemTypes()) {
      /*
       * In this case, simply return the owning agent profile immediately.
       */
      return itemOwningAgent;
    }

    RepositoryItem itemAgentProfile = null;

    // get the agent assignment activity from the ticket
    RepositoryItem itemAgentAssignment = 
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getAgentAssignmentActivityPropertyName());
    
    if (itemAgentAssignment != null) { 
      // get the agent (agent profile) that is associated with the agent assignment
      itemAgentProfile = 
        (RepositoryItem) itemAgentAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getAgentAssignmentActivityOwningAgentPropertyName());
    }

    // Reference equality first lets two nulls pass, so a ticket with neither an owning agent nor
    // an assignment activity returns null. Otherwise a null on just one side, or two items that
    // are not equal, throws a RuntimeException rather than a TicketingException.
    if ((itemAgentProfile != itemOwningAgent) &&
        (itemAgentProfile == null || itemOwningAgent == null ||
          !itemAgentProfile.equals(itemOwningAgent))) {
      // owning agent is supposed to match assigned agent; a mismatch is reported as a runtime exception.
      throw new RuntimeException("Mismatch of agent and current agent ownership activity (" + itemAgentProfile + 
                                 " != " + itemOwningAgent + ")");
    }

    return itemAgentProfile;
  }
  
  /**
   * Checks if ticket is assigned to agent.
   * @param pTicket 
   * @return true if ticket is allocated to an agent.
   */
  public boolean isTicketAssigned(RepositoryItem pTicket) {
    // get the agent assignment activity from the ticket
    RepositoryItem itemAgentAssignment =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getAgentAssignmentActivityPropertyName());

    RepositoryItem itemAgentProfile = null;

    if (itemAgentAssignment != null) {
      // get the agent (agent profile) that is associated with the agent assignment
      itemAgentProfile =
        (RepositoryItem) itemAgentAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getAgentAssignmentActivityOwningAgentPropertyName());
      // Only the agent on the current assignment activity counts; the owning agent property is not
      // read. A ticket with no activity, or an activity with no agent, is unassigned.
      if (itemAgentProfile == null) {
        return false;
      }
      else {
        return true;
      }
    }
    return false;
  }  

  /**
   * Gets the current queue assignment for the ticket.
   * @param pTicket
   * @return RepositoryItem
   */
  public RepositoryItem getCurrentQueueAssignmentForTicket(RepositoryItem pTicket) {
    // get the ticket queue property from the ticket
    RepositoryItem ticketQueue =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName());

    // With item type checks off, the ticket queue property is returned without comparing it to the
    // queue assignment activity.
    if (!isDebugCheckItemTypes()) {
      /*
       * Return the simple queue property quickly.
       */
      return ticketQueue;
    }

    RepositoryItem itemQueueProfile = null;

    // get the queue assignment activity from the ticket
    RepositoryItem itemQueueAssignment =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getQueueAssignmentActivityPropertyName());

    if (itemQueueAssignment != null) {
      // get the queue that is associated with the queue assignment
      itemQueueProfile =
        (RepositoryItem) itemQueueAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getQueueAssignmentActivityTicketQueuePropertyName());
    }

    // Same rule as for agents: both null returns null, and a null on one side or unequal items
    // throws a RuntimeException.
    if ((itemQueueProfile != ticketQueue) &&
        (itemQueueProfile == null || ticketQueue == null ||
          !itemQueueProfile.equals(ticketQueue))) {
      // ticket queue is supposed to match queue assignment's queue; a mismatch is reported as a runtime exception.
      throw new RuntimeException("Mismatch of queue and current queue ownership activity (" + itemQueueProfile + 
                                 " != " + ticketQueue + ")");
    }

    return itemQueueProfile;    
  }

  /**
   * Assign ticket to agent and create activity item
   * @param pApplication
   * @param pTicket
   * @param pAssigningAgent
   * @param pReason
   * @param pAgentProfile (the new owner)
   * @return RepositoryItem
   * @throws TicketingException
   */
  protected RepositoryItem assignTicket(final String pApplication,
                                        final RepositoryItem pTicket,
                                        RepositoryItem pAssigningAgent,
                                        final String pReason,
                                        RepositoryItem pAgentProfile)
                                        throws TicketingException
  {
    // Unlike the public methods, this one does not convert profiles to agents, so callers must
    // pass agent items. The type checks run on the raw arguments.
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(pAgentProfile);
      verifyIsAgent(pAssigningAgent);
    }

    if (isLoggingDebug())
      logDebug("assignTicket(application: " + pApplication +
                ", ticket: " + pTicket + ", assigningAgent: " +
                pAssigningAgent + ", reason: " + pReason +
                ", agentProfile: " + pAgentProfile + ")");
    
    // Final copy so the anonymous transaction action can capture the new owner.
    final RepositoryItem agentProfile = pAgentProfile;

    return (RepositoryItem)
           new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          // get the agent assignment activity from the ticket (if it exists)
          RepositoryItem itemAgentAssignmentExisting = 
            (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                      getAgentAssignmentActivityPropertyName());

	  MutableRepositoryItem mutableTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          MutableRepositoryItem mitemAgentAssignmentExisting = null;

          // if we are allocated, get a mutable copy of the existing assignment
          if (itemAgentAssignmentExisting != null) {
	    mitemAgentAssignmentExisting =
              RepositoryUtils.getMutableRepositoryItem(itemAgentAssignmentExisting);
          }

          // mark outstanding as completed
          if (itemAgentAssignmentExisting != null) {
	    mitemAgentAssignmentExisting.setPropertyValue(getActivityPropertyManager().
                                                          getAgentAssignmentActivityCompletionTimePropertyName(),
                                                          new Date(System.currentTimeMillis()));
          }

          // userId starts as the previous owner's id. It stays that way for an unassign, so the
          // message names who lost the ticket. For an assign it is replaced with the new agent's
          // id below.
          RepositoryItem owningAgent = (RepositoryItem) mutableTicket.
            getPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName());
          String userId = null;
          if (owningAgent != null)
            userId = owningAgent.getRepositoryId();
          // Always overwritten by one of the two branches below, either "Unassigned" or
          // "Assigned".
          String eventType = "";
          MutableRepositoryItem mutableAgentAssignment = null;

	  // A null agent profile means unassign: the assignment activity, the owner and the release
	  // time are all cleared together, and the method returns null.
	  if (agentProfile == null) {
            // we are "unassigning"
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getAgentAssignmentActivityPropertyName(), null);
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getOwningAgentPropertyName(), null);
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getReleaseTimePropertyName(), null);
            // persist the completion time of the previous assignment
            if (mitemAgentAssignmentExisting != null)
              getTicketingRepository().updateItem(mitemAgentAssignmentExisting);
            getTicketingRepository().updateItem(mutableTicket);
            eventType = "Unassigned";
	  } else {
            // we are assigning
	    // create activity
	    mutableAgentAssignment = createActivity(getAgentAssignmentActivityItemDescriptorName(), 
						            pApplication,
                                                    pAssigningAgent,
							    pReason);

	    // store activity-specific properties
	    mutableAgentAssignment.setPropertyValue( 
              getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName(),
              agentProfile);
	    mutableAgentAssignment.setPropertyValue( 
              getActivityPropertyManager().getAgentAssignmentActivityPushPropertyName(),
              Boolean.FALSE);

	    //  update ticket
	    mutableTicket.setPropertyValue(getTicketPropertyManager().getAgentAssignmentActivityPropertyName(),
                                           mutableAgentAssignment);

	    mutableTicket.setPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName(),
                                           agentProfile);

            userId = agentProfile.getRepositoryId();

            // The release delay comes from the ticket's current queue. In checked mode this lookup
            // can throw a RuntimeException if the queue property and the queue activity disagree.
            int minutesRelease =
              getDeallocationMinutesFromQueue(
                getCurrentQueueAssignmentForTicket(mutableTicket),
                pApplication, 
                mutableTicket,
                agentProfile);

	    // The release time is now plus minutesRelease minutes. For example, 30 minutes gives now +
	    // 1,800,000 ms. The long literals make the product be computed in long, so large minute
	    // counts do not overflow int. Zero or a negative value clears the release time instead.
	    if (minutesRelease > 0)
	      mutableTicket.setPropertyValue(getTicketPropertyManager().getReleaseTimePropertyName(),
                                             new Date(System.currentTimeMillis() +
                                                 1000l * 60l * minutesRelease));
	    else
	      mutableTicket.setPropertyValue(getTicketPropertyManager().getReleaseTimePropertyName(), 
                                             null);

	    // add the assignment activity to the ticket
            addTicketActivity(mutableTicket, null, mutableAgentAssignment);

	    // persist the completion time of the previous assignment
            if (mitemAgentAssignmentExisting != null) {
              // The previous assignment's completion time, stamped above, is written here in the
              // assign branch before the ticket itself is updated.
              getTicketingRepository().updateItem(mitemAgentAssignmentExisting);
	    }
            eventType = "Assigned";
            getTicketingRepository().updateItem(mutableTicket);
	  }

          /*
           * Send the assignment message.
           */
          if (getTicketingMessageSource() != null) {
            // The message is fired inside the transaction, after the repository updates. For an
            // unassign, the agent profile on it is null.
            AssignedTicketMessage msg = new AssignedTicketMessage();
            msg.setTicket(mutableTicket);
            msg.setAgentProfile(agentProfile);
            msg.setApplicationName(pApplication);
            msg.setActivityType("AssignmentTicketEvent");
            msg.setType(eventType);
            msg.setUserId(userId);

            getTicketingMessageSource().fireTicketingMessage(msg);
          }
	  return mutableAgentAssignment;
	} catch (RepositoryException e) {
	     throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Sets ticket queue assingment and creates activity item
   * while updating the dueTime.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pQueue
   * @throws TicketingException
   */
  public void setTicketQueueAssignment(final String pApplication,
                                       final RepositoryItem pTicket,
                                       RepositoryItem pAgentProfile,
                                       final String pReason,
                                       final RepositoryItem pQueue) 
                                       throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Setting ticket queue assignment: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", queue: " + pQueue);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
      verifyIsQueue(pQueue);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        // Runs inside the transaction so the agent check and the queue change happen together.
        // RepositoryException is not caught here because queueAssignTicket already wraps it.
        checkAgent(agentProfile);

        String strSubStatus = 
          getTicketStatusManager().getSubStatusNameFromSubStatusProperty(
            pTicket,
            getTicketPropertyManager().getSubStatusPropertyName());

        // make sure the ticket is open and not pending
        if (!getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) {
	  throw new TicketingException(
            ResourceUtils.getUserMsgResource("notClaimingNotOpenStatus",
                                             "atg.ticketing.Resources",
                                             sResourceBundle,
                                             new Object[] {strSubStatus}));
        }
          
   	// queue assign the ticket
        queueAssignTicket(pApplication, pTicket, agentProfile, pReason, pQueue);
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Queue assigns ticket and creates activity item.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pQueue
   * @return RepositoryItem
   * @throws TicketingException
   */
  public RepositoryItem queueAssignTicket(final String pApplication,
                                          final RepositoryItem pTicket,
                                          final RepositoryItem pAgentProfile,
                                          final String pReason,
                                          final RepositoryItem pQueue) 
                                          throws TicketingException
  {
    return (RepositoryItem)
           new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          MutableRepositoryItem mitemQueueAssignment = null;

          /*
           * Fetch the existing queue assignment (which may be null)
           */
          RepositoryItem itemQueueAssignmentExisting =
            (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName());

          // Clearing an already cleared queue is a no-op: nothing is written and no activity is
          // created.
          if ((pQueue == null) && (itemQueueAssignmentExisting == null)) {
            /*
             * If the new queue is null and we are currently not assigned, then
             * we don't need to clear the queue assignment.
             */
            if (isLoggingDebug())
              logDebug("Not clearing queue assignment of ticket " +
                        pTicket + " because it is already cleared");

            return null;
          }

          /*
           * If the new queue is the same as the current queue, there is
           * nothing to do. This check is done inside the transaction.
           */
          if ((pQueue != null) && (itemQueueAssignmentExisting != null) &&
              pQueue.equals(getCurrentQueueAssignmentForTicket(pTicket))) {

            if (isLoggingDebug()) {
              logDebug("Not queue assigning ticket " + pTicket + 
                       " because it is already assigned to the queue " +
                       pQueue);
            }

            // The ticket is already in this queue, so it returns null without stamping the old
            // activity or creating a new one. In checked mode the comparison above can itself
            // throw on a queue and activity mismatch.
            return null;
          }

          // mark outstanding as completed
          if (itemQueueAssignmentExisting != null) {
	    // The open queue assignment is completed and saved even when the new queue is null, so the
	    // history shows when the ticket left its last queue.
	    MutableRepositoryItem mutableQueueAssignmentExisting = RepositoryUtils.
                                                      getMutableRepositoryItem(itemQueueAssignmentExisting);

	    mutableQueueAssignmentExisting.setPropertyValue(
              getActivityPropertyManager().getQueueAssignmentActivityCompletionTimePropertyName(),
                new Date(System.currentTimeMillis()));

	    // this is the repository call to update our outstanding item
	    getTicketingRepository().updateItem(mutableQueueAssignmentExisting);
          }

          MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          /*
           * First, handle the special case where the new queue is null.
           */
          if (pQueue == null) {
            /*
             * Clear the queue assignment and the ticket queue.
             */
            mitemTicket.setPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName(), null);

            // Only the assignment and the queue are cleared. The due time and SLA values from the
            // previous queue stay on the ticket.
            mitemTicket.setPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName(), null);
          } else {
            mitemQueueAssignment = 
              createActivity(getQueueAssignmentActivityItemDescriptorName(), 
                             pApplication,
                             pAgentProfile,
                             pReason);

            mitemQueueAssignment.setPropertyValue(getActivityPropertyManager().
                                                  getQueueAssignmentActivityTicketQueuePropertyName(), pQueue);

            int minutesSla = 
              getSlaMinutesFromQueue(pQueue, pApplication, pTicket, pAgentProfile);
            // The SLA minutes are recorded on the activity even when they are zero and no due time
            // is set.
            mitemQueueAssignment.setPropertyValue(getActivityPropertyManager().
                                                  getQueueAssignmentActivitySlaMinutesPropertyName(), minutesSla);

	    // update ticket
            mitemTicket.setPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName(), 
                                         mitemQueueAssignment);

            mitemTicket.setPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName(), pQueue);

            Date slaBase = (Date)
              mitemTicket.getPropertyValue(getTicketPropertyManager().getSlaBaseTimestampPropertyName());

            if (slaBase != null && minutesSla != 0) {
	      // The due time is measured from the SLA base timestamp, not from now. For example, 120
	      // SLA minutes gives slaBase + 7,200,000 ms. With no base timestamp, or zero minutes, the
	      // existing due time is left unchanged rather than cleared.
	      Date dateDue = new Date(slaBase.getTime() + 1000l * 60l * minutesSla);
              mitemTicket.setPropertyValue(getTicketPropertyManager().getDueTimePropertyName(), dateDue);
            }

            // Only a real queue assignment is added to the ticket's activities; clearing the queue
            // adds none.
            addTicketActivity(mitemTicket, null, mitemQueueAssignment);
          }

          getTicketingRepository().updateItem(mitemTicket);

          return mitemQueueAssignment;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set the default channel on the ticket.
   * @param pTicket
   * @param pAgentProfile
   * @param pDefaultChannel
   * @throws TicketingException
   */
  public void setDefaultChannel(final RepositoryItem pTicket,
                                RepositoryItem pAgentProfile,
                                final String pDefaultChannel) 
                                throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Setting default channgel: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", defaultChannel: " + pDefaultChannel);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          // Only ownership is checked here; checkAgent is not called, unlike the customer setters.
          verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getDefaultOutboundChannelPropertyName(),
            pDefaultChannel);

	  getTicketingRepository().updateItem(mitemTicket);
  	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

    //-------------------------------------
    /**
     * Sets up the properties passed in on a new activity. All needed properties
     * are set up.
     */
    protected void setBasicActivityProperties(String pApplication,
            RepositoryItem pAgentProfile, String pReason,
            MutableRepositoryItem pActivity) throws RepositoryException,
            TicketingException {
        // Initialize the activity

        ActivityPropertyManager propMan = getActivityPropertyManager();

        // Provide the agent profile
        pActivity.setPropertyValue(propMan.getAgentProfilePropertyName(),
                pAgentProfile);

        // Set the time an activity was opened
        pActivity.setPropertyValue(propMan.getCreationTimePropertyName(),
                new Date(System.currentTimeMillis()));

        // A null reason leaves the reason property unset. Agent, creation time and application are
        // always set.
        if (pReason != null) {
            getActivityReasonManager().setEnumPropertyByName(
                    pActivity,
                    getActivityPropertyManager().getReasonPropertyName(),
                    pReason);
        }

        // Set the application
        pActivity.setPropertyValue(propMan.getApplicationPropertyName(),
                pApplication);

    }

    //-------------------------------------
    /**
     * Changes the status for the specified ticket to the specified status.
     * Creates a new activity which represents the status change which it
     * returns. The activity is filled in with the previous sub status and the
     * newly set one.
     * <p>
     * If the new substatus is the same as the one on the ticket, then the
     * substatus is not changed, and a null value will be returned.
     */
    public RepositoryItem changeTicketStatus(final String pApplication,
            final RepositoryItem pTicket, RepositoryItem pAgentProfile,
            final String pReason, final String pNewSubStatus)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Change ticket status: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newSubStatus: " + pNewSubStatus);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        // Item types are verified only in this debug mode. Otherwise the arguments are used
        // unchecked.
        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        // The anonymous action class can only capture final locals, and the parameter is
        // reassigned above, so a final copy is needed.
        final RepositoryItem agentProfile = pAgentProfile;

        // doWithTransaction returns Object, so the activity, or null, is cast back.
        RepositoryItem retVal = (RepositoryItem) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    // If the values are not changing, then just return.
                    String strExistingSubStatus = getTicketStatusManager()
                            .getSubStatusNameFromSubStatusProperty(
                                    pTicket,
                                    getTicketPropertyManager()
                                            .getSubStatusPropertyName());

                    // The reference test covers both values being null. The equals test covers
                    // equal strings held in different objects. When the substatus does not change,
                    // no activity is created and nothing is written.
                    if (strExistingSubStatus == pNewSubStatus
                            || ((strExistingSubStatus != null) && strExistingSubStatus
                                    .equals(pNewSubStatus))) {
                        if (isLoggingDebug()) {
                            logDebug("SubStatus is not changing (already "
                                    + strExistingSubStatus + " on ticket "
                                    + pTicket + "), returning.");
                        }

                        return null;
                    }

                    // The activity records the old substatus, read before the ticket is changed,
                    // and the new one. So the read above must stay ahead of the ticket update.
                    MutableRepositoryItem mitemStatusChange = createActivity(
                            getStatusChangeActivityItemDescriptorName(),
                            pApplication, agentProfile, pReason);

                    getTicketStatusManager().setSubStatusPropertyByName(
                            mitemStatusChange,
                            getActivityPropertyManager()
                                    .getStatusChangeActivityPreviousSubStatusPropertyName(),
                            strExistingSubStatus);
                    getTicketStatusManager().setSubStatusPropertyByName(
                            mitemStatusChange,
                            getActivityPropertyManager()
                                    .getStatusChangeActivityNewSubStatusPropertyName(),
                            pNewSubStatus);

                    MutableRepositoryItem mutableTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);

                    getTicketStatusManager().setSubStatusPropertyByName(
                            mutableTicket,
                            getTicketPropertyManager().getSubStatusPropertyName(),
                            pNewSubStatus);

                    // Store it
                    addTicketActivity(mutableTicket, null, mitemStatusChange);

                    // Transient tickets are only changed in memory here. They are written by
                    // saveTicket, which handles the first add.
                    if (!mutableTicket.isTransient()) {
                        getTicketingRepository().updateItem(mutableTicket);
                    }

                    return mitemStatusChange;
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
            }
        }.doWithTransaction(getTransactionManager());

        return retVal;
    }

    //-------------------------------------
    /**
     * Changes the escalation level for the specified ticket to the specified
     * escalation level. Creates a new activity item which represents the
     * escalation level change. The activity is filled in with the previous and
     * new escalation level.
     * <p>
     * If the values for the previous and new escalation levels are the same,
     * then returns null.
     */
    public RepositoryItem changeTicketEscalationLevel(
            final String pApplication, final RepositoryItem pTicket,
            RepositoryItem pAgentProfile, final String pReason,
            final String pNewEscalationLevel) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Change ticket escalation level: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newEscalationLevel: " + pNewEscalationLevel);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        RepositoryItem retVal = (RepositoryItem) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    // If the values are not changing, then just return.
                    String strExistingEscalationLevel = (String) pTicket
                            .getPropertyValue(getTicketPropertyManager()
                                    .getEscalationLevelPropertyName());

                    // As with the substatus, the reference test covers both values being null.
                    // When nothing changes, the pipeline is not run, no activity is created, the
                    // count does not change and no message is fired.
                    if (strExistingEscalationLevel == pNewEscalationLevel
                            || ((strExistingEscalationLevel != null) && strExistingEscalationLevel
                                    .equals(pNewEscalationLevel))) {
                        if (isLoggingDebug()) {
                            logDebug("Escalation level is not changing (already "
                                    + strExistingEscalationLevel
                                    + " on ticket "
                                    + pTicket
                                    + "), returning.");
                        }

                        return null;
                    }

                    // The escalation pipeline is optional, and a null name skips it. It runs
                    // before the ticket is changed, so it still sees the old escalation level on
                    // pTicket. It receives the new level and the reason under the keys
                    // "escalationLevel" and "reason".
                    String strPipelineToRun = getPipelineToRunForName("escalateTicketPipeline");

                    if (strPipelineToRun != null) {
                        TicketingPipelineParameter param = createPipelineParameter(
                                "escalateTicketPipeline", pApplication,
                                pTicket, agentProfile);

                        param.getAdditionalParameters().put(
                                "escalationLevel",
                                pNewEscalationLevel);
                        param.getAdditionalParameters().put(
                                "reason",
                                pReason);

                        invokeChain(strPipelineToRun, param);
                    }

                    MutableRepositoryItem mitemEscalationChange = createActivity(
                            getEscalationLevelChangeActivityItemDescriptorName(),
                            pApplication, agentProfile, pReason);

                    // Update the activity with the previous and the new
                    // values

                    mitemEscalationChange
                            .setPropertyValue(
                                    getActivityPropertyManager()
                                            .getEscalationChangeActivityPreviousEscalationLevelPropertyName(),
                                    strExistingEscalationLevel);
                    mitemEscalationChange
                            .setPropertyValue(
                                    getActivityPropertyManager()
                                            .getEscalationChangeActivityNewEscalationLevelPropertyName(),
                                    pNewEscalationLevel);

                    MutableRepositoryItem mitemTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);

                    mitemTicket
                            .setPropertyValue(
                                    getTicketPropertyManager()
                                            .getEscalationLevelPropertyName(),
                                    pNewEscalationLevel);

                    // A missing count is treated as zero. For example, the first escalation stores
                    // 1, and a ticket with a count of 3 stores 4.
                    Integer intExistingCount = (Integer) mitemTicket
                            .getPropertyValue(getTicketPropertyManager()
                                    .getEscalationCountPropertyName());

                    int cNew = 1;

                    if (intExistingCount != null) {
                        cNew += intExistingCount.intValue();
                    }

                    mitemTicket
                            .setPropertyValue(
                                    getTicketPropertyManager()
                                            .getEscalationCountPropertyName(),
                                    cNew);

                    addTicketActivity(mitemTicket, null, mitemEscalationChange);

                    // Transient tickets are not written here. saveTicket performs their first add.
                    if (!mitemTicket.isTransient()) {
                        getTicketingRepository().updateItem(mitemTicket);
                    }

                    // The message is only fired when a message source is configured. It is fired
                    // after the repository update, inside the transaction.
                    if (getTicketingMessageSource() != null) {
                        /*
                         * Fire a message, for the escalation level change.
                         */
                        ChangeEscalationLevelTicketMessage msg = new ChangeEscalationLevelTicketMessage();
                        msg.setOldEscalationLevel(strExistingEscalationLevel);
                        msg.setNewEscalationLevel(pNewEscalationLevel);
                        msg.setTicket(pTicket);
                        msg.setAgentProfile(agentProfile);
                        // Without an agent profile, the change is reported as a system escalation
                        // rather than an agent one.
                        if (agentProfile == null) {
                            msg.setActivityType("EscalationTicketEvent");
                        } else {
                            msg.setActivityType("AgentEscalationTicketEvent");
                        }
                        msg.setReason(pReason);
                        msg.setApplicationName(pApplication);

                        getTicketingMessageSource().fireTicketingMessage(msg);
                    }

                    return mitemEscalationChange;
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
            }
        }.doWithTransaction(getTransactionManager());

        return retVal;
    }

    //-------------------------------------
    /**
     * Gets the default escalation ticket queue for the specified ticket.
     */
    protected RepositoryItem getDefaultEscalationQueueForTicket(
            RepositoryItem pTicket) throws TicketingException {
        // First, take it from the current queue for the ticket.
        RepositoryItem ticketQueueEscalate = null;
        // The current queue's own escalation queue is used first. The configured queue name is
        // only a fallback, and null is returned when neither yields a queue.
        RepositoryItem ticketQueueCur = getCurrentQueueAssignmentForTicket(pTicket);

        if (ticketQueueCur != null) {
            ticketQueueEscalate = getTicketQueueManager()
                    .getTicketQueueDefaultEscalationTicketQueue(ticketQueueCur);
        }

        // If still null, then fall back to the named ticket queue
        String strDefaultName = getDefaultEscalationTicketQueueName();

        if ((ticketQueueEscalate == null) && (strDefaultName != null)) {
            ticketQueueEscalate = getTicketQueueManager().getTicketQueueByName(
                    strDefaultName);

            // An error is logged only when a name is configured but no queue has that name. No
            // configured name is a silent null.
            if (ticketQueueEscalate == null) {
                logError("Failed find ticket queue with the defaultEscalationTicketQueueName of "
                        + strDefaultName);
            }
        }

        return ticketQueueEscalate;
    }

    //-------------------------------------
    /**
     * Escalates the specified ticket to the default escalation queue with the
     * default escalation level.
     * <p>
     * @return true if the ticket was escalated, false if not possible to find a
     *              default escalation ticket queue or the default escalation
     *              level for the ticket.
     */
    public boolean escalateTicketToDefaultQueue(final String pApplication,
            final RepositoryItem pTicket, final RepositoryItem pAgentProfile,
            final String pReason, final String pNewEscalationLevel)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Escalate ticket to default queue: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newEscalationLevel: " + pNewEscalationLevel);
        }

        // Handle possible agent profiles
        final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(agentProfile);
            verifyIsTicket(pTicket);
        }

        // All three steps below run inside one transaction action. The method returns false
        // without changing anything when no escalation queue or escalation level can be
        // determined.
        Boolean boolResult = (Boolean) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                // Determine the escalation ticket queue.
                RepositoryItem ticketQueueEscalate = getDefaultEscalationQueueForTicket(pTicket);

                if (ticketQueueEscalate == null) {
                    if (isLoggingDebug()) {
                        logDebug("No default escalation ticket queue found, returning false.");
                    }

                    return Boolean.FALSE;
                }

                String strNewEscalationLevel = pNewEscalationLevel;

                // An explicit level takes priority. The configured default is used only when none
                // is passed in.
                if (strNewEscalationLevel == null) {
                    strNewEscalationLevel = getDefaultEscalatedTicketEscalationLevel();
                }

                if (strNewEscalationLevel == null) {
                    logDebug("No new escalation level specified, and no default escalation level specified. Returning false.");
                    return Boolean.FALSE;
                }

                // Change the escalation level, then move the ticket to the
                // escalation queue and unassign it from any agent.

                changeTicketEscalationLevel(pApplication, pTicket,
                        pAgentProfile, pReason, strNewEscalationLevel);

                queueAssignTicket(pApplication, pTicket, agentProfile,
                        pReason, ticketQueueEscalate);

                // And unassign it from the agent.
                assignTicket(pApplication, pTicket, agentProfile, pReason, null);

                return Boolean.TRUE;
            }
        }.doWithTransaction(getTransactionManager());

        return boolResult;
    }

    //-------------------------------------
    /**
     * Saves the ticket (i.e., does an Repository.updateItem()), and handles the
     * case where the ticket is transient.
     */
    public void saveTicket(final RepositoryItem pTicket,
            RepositoryItem pAgentProfile) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Saving ticket: ticket: " + pTicket + ", agentProfile: "
                    + pAgentProfile);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    TicketPropertyManager propMan = getTicketPropertyManager();

                    RepositoryItem itemCustomerDetails = (RepositoryItem) pTicket
                            .getPropertyValue(propMan
                                    .getCustomerDetailsPropertyName());

                    // A transient customer-details item is added before the ticket is written, so
                    // the ticket can reference a stored item.
                    if ((itemCustomerDetails != null)
                            && itemCustomerDetails.isTransient()) {
                        getTicketingRepository().addItem(
                                RepositoryUtils
                                        .getMutableRepositoryItem(itemCustomerDetails));
                    }

                    MutableRepositoryItem mitemTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);
                    MutableRepository repository = (MutableRepository) mitemTicket
                            .getRepository();

                    HashSet setActivitiesRestore = new HashSet();
                    List listExternalReferencesRestore = new ArrayList();

                    RepositoryItem itemQueueAssignmentActivityRestore = null;
                    RepositoryItem itemAgentAssignmentActivityRestore = null;

                    // The save pipeline runs before any write, on the mutable ticket with all its
                    // properties still attached. It is skipped when no pipeline is configured
                    // under this name.
                    String strPipelineToRun = getPipelineToRunForName("saveTicketPipeline");

                    // Run before the ticket is written out.
                    if (strPipelineToRun != null) {
                        // No application is passed in for this pipeline call.
                        TicketingPipelineParameter param = createPipelineParameter("saveTicketPipeline", null, mitemTicket, agentProfile);

                        invokeChain(strPipelineToRun, param);
                    }

                    // A transient ticket is written in two passes. The activities, external
                    // references and both assignment-activity references are detached first, so
                    // the initial add writes only the ticket itself. The ticket then exists for
                    // the items that point back to it, and everything is reattached after the add.
                    if (mitemTicket.isTransient()) {
                        /*
                         * Some properties are cleared before the initial add,
                         * and their saved values are restored after it.
                         */

                        // Clear the activities property.
                        Set setActivities = (Set) mitemTicket
                                .getPropertyValue(propMan
                                        .getActivitiesPropertyName());
                        // The saved copies are taken before clearing, because clear() empties the
                        // live collection held by the item. Without the copy, the values would be
                        // lost.
                        setActivitiesRestore.addAll(setActivities);
                        setActivities.clear();

                        // Clear the external references property.
                        List listExternalReferences = (List) mitemTicket
                                .getPropertyValue(propMan
                                        .getExternalReferencesPropertyName());
                        listExternalReferencesRestore.addAll(listExternalReferences);
                        listExternalReferences.clear();

                        // Also clear the agent assignment activity property.
                        itemAgentAssignmentActivityRestore = (RepositoryItem) mitemTicket
                                .getPropertyValue(propMan
                                        .getAgentAssignmentActivityPropertyName());
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getAgentAssignmentActivityPropertyName(),
                                        null);

                        // And the queue assignment activity property.
                        itemQueueAssignmentActivityRestore = (RepositoryItem) mitemTicket
                                .getPropertyValue(propMan
                                        .getQueueAssignmentActivityPropertyName());
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getQueueAssignmentActivityPropertyName(),
                                        null);

                        // After this add, the ticket exists in the repository and can be the
                        // target of each activity's ticket property.
                        repository.addItem(mitemTicket);

                        // Activities are a collection, so we have to add them
                        // separately
                        // and restore the collection afterwards
                        mitemTicket.setPropertyValue(propMan
                                .getActivitiesPropertyName(), setActivitiesRestore);
                        // Each activity has its ticket property set to the ticket that was just
                        // added, and is then added itself. Activities are therefore only written
                        // after their ticket.
                        addTicketReferencingItemsInCollection(
                                repository,
                                setActivitiesRestore,
                                getActivityPropertyManager()
                                        .getTicketPropertyName(), mitemTicket);

                        // Restore the other properties.
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getAgentAssignmentActivityPropertyName(),
                                        itemAgentAssignmentActivityRestore);
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getQueueAssignmentActivityPropertyName(),
                                        itemQueueAssignmentActivityRestore);
                        mitemTicket.setPropertyValue(propMan
                                .getExternalReferencesPropertyName(),
                                listExternalReferencesRestore);
                        // External references are added as plain items, with no ticket
                        // back-reference set on them.
                        addItemsInCollection(repository, listExternalReferencesRestore);
                    }

                    // This runs for both new and existing tickets. For a new ticket, it stores the
                    // restored collections and assignment references on top of the stripped first
                    // add.
                    repository.updateItem(mitemTicket);
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }

    //------------------------------------
    /**
     * Does a repository add on each of items in the collection specified. It
     * adds each of the items in the collection as items to the specified
     * repository.
     */
    protected void addItemsInCollection(MutableRepository pRepository,
            Collection pCollItems) throws RepositoryException {
        // A null or empty collection adds nothing.
        if ((pCollItems == null) || (pCollItems.size() == 0)) {
            return;
        }

        Iterator iterItems = pCollItems.iterator();

        while (iterItems.hasNext()) {
            RepositoryItem itemCur = (RepositoryItem) iterItems.next();
            MutableRepositoryItem mitem = RepositoryUtils
                    .getMutableRepositoryItem(itemCur);

            pRepository.addItem(mitem);
        }

    }

    //------------------------------------
    /**
     * Does a repository add on each of items in the collection specified. It
     * adds each of the items in the collection as items to the specified
     * repository. The ticket property is set to point to the ticket on each of
     * the items added.
     */
    protected void addTicketReferencingItemsInCollection(
            MutableRepository pRepository, Collection pCollItems,
            String pTicketPropertyName, RepositoryItem pTicket)
            throws RepositoryException {
        // A null or empty collection adds nothing, and no ticket property is set.
        if ((pCollItems == null) || (pCollItems.size() == 0)) {
            return;
        }

        Iterator iterItems = pCollItems.iterator();

        while (iterItems.hasNext()) {
            MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem((RepositoryItem) iterItems.next());

            // Set the ticket on this item, then add.
            mitem.setPropertyValue(pTicketPropertyName, pTicket);
            pRepository.addItem(mitem);
        }

    }

    //------------------------------------
    /**
     * Deletes the specified ticket. This method will also clear the duplicate
     * of values.
     * <p>
     * @param pTicket The ticket to delete
     */
    public void deleteTicket(final RepositoryItem pTicket,
            RepositoryItem pAgentProfile) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Deleting ticketing: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsTicket(pTicket);
            verifyIsAgent(pAgentProfile);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                // The agent is checked before any related ticket is touched.
                checkAgent(agentProfile);

                try {
                    // Other tickets that list this one as related are updated first, so no stored
                    // related-tickets list still holds the deleted ticket.
                    RepositoryItem[] ticketsReverseRelated = getReverseRelatedTickets(pTicket);
                    TicketPropertyManager propMan = getTicketPropertyManager();

                    // First remove this ticket from the tickets related to it.
                    if ((ticketsReverseRelated != null)
                            && (ticketsReverseRelated.length != 0)) {
                        for (int i = 0; i < ticketsReverseRelated.length; i++) {
                            MutableRepositoryItem mitemRelatedTicketCur = RepositoryUtils
                                    .getMutableRepositoryItem(ticketsReverseRelated[i]);
                            List listRelatedTickets = (List) mitemRelatedTicketCur
                                    .getPropertyValue(propMan
                                            .getRelatedTicketsPropertyName());

                            // List.remove(Object) drops only the first match, so the loop removes
                            // every duplicate entry.
                            while (listRelatedTickets.contains(pTicket)) {
                                listRelatedTickets.remove(pTicket);
                            }

                            getTicketingRepository().updateItem(mitemRelatedTicketCur);
                        }
                    }

                    // Handle the duplicateOf reverse property, and then the
                    // originated from.

                    clearReverseProperty(pTicket,
                            propMan.getDuplicateOfTicketPropertyName());
                    clearReverseProperty(pTicket,
                            propMan.getOriginatingTicketPropertyName());

                    MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

                    getTicketingRepository().removeItem(
                            mitemTicket.getRepositoryId(),
                            mitemTicket.getItemDescriptor().getItemDescriptorName());

                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }

    //-------------------------------------
    /**
     * Merges the first ticket specified into the second ticket specified. The
     * <code>mergers</code> array is used to handle the actual moving of the
     * data from the first ticket to the second.
     */
    public void mergeTicket(final RepositoryItem pMergeTicket,
            final RepositoryItem pTargetTicket, RepositoryItem pAgentProfile)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Merging tickets: mergeTicket: " + pMergeTicket
                    + ", targetTicket: " + pTargetTicket + ", agentProfile: "
                    + pAgentProfile);
        }

        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsTicket(pMergeTicket);
            verifyIsTicket(pTargetTicket);
            verifyIsAgent(pAgentProfile);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                checkAgent(agentProfile);
                // Only the ticket being merged away is checked for ownership by the agent. The
                // target ticket is not checked.
                verifyTicketOwnedByAgent(pMergeTicket, agentProfile);

                try {
                    MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTargetTicket);

                    Merger[] mergers = getTicketMergers();

                    // Merging with no mergers would only delete the merge ticket, so an empty or
                    // missing mergers array is rejected before anything is written.
                    if ((mergers == null) || (mergers.length == 0)) {
                        throw new TicketingException(ResourceUtils
                                .getUserMsgResource(
                                        "atLeastOneMergerMustBeSpecified",
                                        "atg.ticketing.Resources",
                                        sResourceBundle));
                    }

                    if (mergers != null) {
                        // Mergers run in array order, each reading the merge ticket and writing
                        // into the same mutable target.
                        for (int i = 0; i < mergers.length; i++) {
                            mergers[i].mergeInto(pMergeTicket, mitemTicket);
                        }
                    }

                    // The target is saved before the merge ticket is deleted, so the mergers read
                    // the merge ticket while it still exists. The deletion then clears references
                    // to it, using the same agent.
                    getTicketingRepository().updateItem(mitemTicket);

                    deleteTicket(pMergeTicket, agentProfile);
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }

                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }



  /**
   * Creates an external reference item and adds it to the ticket.  The
   * created item is removed again if adding it fails.
   * @param pTicket - the ticket
   * @param pAgentProfile - a Profile item
   * @param pExternalReference - the external reference string
   * @param pDescription - a descriptive string about the reference
   * @exception TicketingException - if an error occurs
   **/
  public void addExternalReference(RepositoryItem pTicket, RepositoryItem pAgentProfile, String pExternalReference,
				   String pDescription)
    throws TicketingException
  {
    MutableRepositoryItem mitemExternal = null;
    // Set only after both creating and attaching succeed, so the finally block can tell whether
    // the new external reference item must be removed again.
    boolean bSuccess=false;
    try
      {
        mitemExternal = getExternalReferenceManager().createExternalReference(pExternalReference, pDescription);

        // The three-argument overload runs its own transaction action and wraps
        // RepositoryException in TicketingException. Those TicketingExceptions pass straight
        // through this method, and the finally block still cleans up.
        addExternalReference(pTicket, pAgentProfile, mitemExternal);

	bSuccess = true;
      }
    catch (RepositoryException e)
      {
        throw new TicketingException(e);
      }
    finally
      {
	// mitemExternal is still null when creation itself threw, and then there is nothing to remove.
	if (!bSuccess && mitemExternal != null)
	  {
	    try
	      {
		// A failure here is ignored, so the exception that triggered the cleanup is the one the
		// caller sees.
		removeItem( mitemExternal );
	      }
	    catch (RepositoryException e)
	      {
	      }
	  }
      }
  }


  /**
   * Adds the external reference item to the ticket's external references.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pExternalReference - the external reference
   * @exception TicketingException - if an error occurs
   **/
  public void addExternalReference(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final RepositoryItem pExternalReference)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Add external reference: ticket: " + pTicket +
	       ", agentProfile: " + pAgentProfile +
	       ", externalReference: " + pExternalReference);

    // The profile is resolved before the transaction starts. The anonymous action below reads this
    // final copy.
    final RepositoryItem agentProfile = getItemFromPossibleProfile( pAgentProfile );
				       
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // Item types are checked only when debug checking is enabled. Otherwise a wrong item type is
	  // not rejected here.
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      MutableRepositoryItem mitemExternalReference = RepositoryUtils.getMutableRepositoryItem(pExternalReference);

	      List listReferences = (List) mitemTicket.getPropertyValue(getTicketPropertyManager().getExternalReferencesPropertyName() );

	      // The contains check keeps the list free of duplicates, so adding the same reference
	      // twice leaves one entry.
	      if (!listReferences.contains(mitemExternalReference))
		  listReferences.add(mitemExternalReference);

	      // The list was changed in place on the mutable ticket. This update writes that change to
	      // the repository.
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());

  }

  
  /**
   * Removes the external reference from the ticket's external references.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user making the
   *   request
   * @param pExternalReference - the external reference
   * @exception TicketingException - if an error occurs
   **/
  public void removeExternalReference(final RepositoryItem pTicket, RepositoryItem pAgentProfile,
				      final RepositoryItem pExternalReference)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Remove external reference: ticket: " + pTicket + ", agentProfile: " + pAgentProfile +
	       ", externalReference: " + pExternalReference);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }
			   
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      List listReferences = (List) mitemTicket.getPropertyValue(getTicketPropertyManager().getExternalReferencesPropertyName() );

	      // List.remove drops only the first match. Because addExternalReference never adds
	      // duplicates, one removal is enough. A reference not in the list leaves it unchanged,
	      // but the ticket is still updated.
	      if (listReferences.contains(pExternalReference))
		  listReferences.remove(pExternalReference);

	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Adds the activity to the ticket's activities and sets the ticket
   * on the activity.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pActivity - the activity to add to the ticket
   * @exception TicketingException - if an error occurs
   **/
  public void addTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }
			   
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // Ownership is checked inside the transaction action, so the check and the change below
	  // happen in the same unit of work.
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      MutableRepositoryItem mitemActivity = RepositoryUtils.getMutableRepositoryItem(pActivity);

	      Set setActivities = (Set) mitemTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // The set ignores duplicates either way. An activity already on the ticket is left in
	      // place.
	      if (!setActivities.contains(mitemActivity))
		  setActivities.add(mitemActivity);
				  
	      // Sets the back-reference from the activity to its ticket, so both sides of the
	      // relationship agree. retrieveTicketActivity depends on this property.
	      mitemActivity.setPropertyValue(getActivityPropertyManager().getTicketPropertyName(), pTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Creates and returns a new ChangePasswordActivity item.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pProfileId The id of the profile whose password was changed
   * @return the ChangePasswordActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createChangePasswordActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pProfileId)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // createActivity fills in the common activity properties. Only the subtype-specific profile
	  // id is set here.
	  MutableRepositoryItem mitem = createActivity(getChangePasswordActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getChangePasswordProfileIdPropertyName(), pProfileId);
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates and returns a new ProfileCreatedActivity item.
   * The property profileId is populated with the specified value.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pProfileId The id of the profile that was created
   * 
   * @return the ProfileCreatedActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createProfileCreatedActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pProfileId)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  MutableRepositoryItem mitem = createActivity(getProfileCreatedActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getProfileCreatedProfileIdPropertyName(), pProfileId);
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates and returns a new ProfileUpdateActivity item, sets the
   * id of the updated profile on it and adds the property updates to it.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pUpdatedProfileId The id of the profile that had some
   *   properties updated.
   * @param pPropertyUpdates The PropertyUpdate objects to
   *   add to the activity.  These describe the properties that
   *   were updated.
   * 
   * @return the ProfileUpdateActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createProfileUpdateActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pUpdatedProfileId,
				   final Collection pPropertyUpdates)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  MutableRepositoryItem mitem = createActivity(getProfileUpdateActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getProfileUpdateUpdatedItemIdPropertyName(), pUpdatedProfileId);

	  // The property update items are created inside the same transaction action as the activity
	  // they point to.
	  addPropertyUpdatesToActivity(mitem, pPropertyUpdates);
	  
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates a property update item for each PropertyUpdate, owned by
   * the activity passed in, and adds it to the ticketing repository.
   * 
   * @param pActivity The activity the property updates will be added to.
   * @param pPropertyUpdates The collection containing all the PropertyUpdates
   *   that will be added to the Activity.
   * @exception TicketingException if an error occurs
   */
  protected void addPropertyUpdatesToActivity(RepositoryItem pActivity,
					      Collection pPropertyUpdates)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Add property updates to activity: pActivity: " + pActivity);

    // A null or empty collection adds no property update items.
    if ( pPropertyUpdates != null && pPropertyUpdates.size() > 0 )
      {
	Iterator updateIter = pPropertyUpdates.iterator();
	while ( updateIter.hasNext() )
	  {
	    PropertyUpdate update = (PropertyUpdate)updateIter.next();
	    try
	      {
		String oldValue = null;
		String newValue = null;
		
		// Values are converted only when present. A null old or new value is stored as null
		// instead of being passed to the converter.
		if ( update.getOldValue() != null )
		  oldValue = getProfileTools().convertOldValueToString(update);
	    
		if ( update.getNewValue() != null )
		  newValue = getProfileTools().convertNewValueToString(update);

		MutableRepository repository = getTicketingRepository();
		MutableRepositoryItem updateItem = repository.createItem(getPropertyUpdateItemDescriptorName());
		ActivityPropertyManager propMan = getActivityPropertyManager();
		updateItem.setPropertyValue(propMan.getPropertyUpdatePropertyNamePropertyName(), update.getPropertyName());
		updateItem.setPropertyValue(propMan.getPropertyUpdateOldValuePropertyName(), oldValue);
		updateItem.setPropertyValue(propMan.getPropertyUpdateNewValuePropertyName(), newValue);
		updateItem.setPropertyValue(propMan.getPropertyUpdateUpdateTypePropertyName(), update.getUpdateType());
		// The owner is stored as the activity's repository id, not as an item reference.
		updateItem.setPropertyValue(propMan.getPropertyUpdateOwnerPropertyName(), pActivity.getRepositoryId());
		repository.addItem(updateItem);
	      }
	    catch (RepositoryException e)
	      {
		// Processing stops at the first failing update. Items for earlier updates have already
		// been added to the repository.
		throw new TicketingException(e);
	      }	    
	  }
      }
  }


  /**
   * Performs an update of the passed in activity.
   * @param pTicket - the ticket that owns the activity
   * @param pAgentProfile - the Profile item of the user updates the activity
   * @param pActivity - the activity to update
   * @exception TicketingException - if an error occurs
   **/
  public void updateTicketActivity(final RepositoryItem pTicket, final RepositoryItem pAgentProfile,
				   final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Update ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      // The set is read straight from the ticket, because only membership is checked and the
	      // ticket itself is not changed.
	      Set setActivities = (Set) pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // The activity must already be one of this ticket's activities. Otherwise the error
	      // message names both the activity and the ticket.
	      if (!setActivities.contains( pActivity))
		  throw new TicketingException( ResourceUtils.getUserMsgResource("activityNotOwnedByTicket", "atg.ticketing.Resources",
							sResourceBundle, new Object[] { pActivity, pTicket } ));
				  
	      MutableRepositoryItem mitemActivity = RepositoryUtils.getMutableRepositoryItem(pActivity);
	      // This persists whatever changes the caller already made on the activity. The method
	      // sets no properties itself.
	      getTicketingRepository().updateItem(mitemActivity);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Removes the passed in activity from the ticket's activities.
   * @param pTicket - the ticket to be updated
   * @param pAgentProfile - a Profile item
   * @param pActivity - the activity to remove
   * @exception TicketingException - if an error occurs
   **/
  public void deleteTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile,
				   final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Delete ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       

    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      Set setActivities = (Set) mitemTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // An activity that is not on the ticket leaves the set unchanged, and the ticket is
	      // updated anyway.
	      if (setActivities.contains( pActivity ))
		  setActivities.remove( pActivity );
				  
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Retrieves the requested activity
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pActivityId - the activity id
   * @return - An activity repository item
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem retrieveTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final String pActivityId)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activityId: " + pActivityId);

    final RepositoryItem agentProfile = getItemFromPossibleProfile( pAgentProfile);
				       
    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }

    return (RepositoryItem) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      // getItem returns null when no activity has this id. That null is passed back to the
	      // caller without an error.
	      RepositoryItem itemActivity = getTicketingRepository().getItem(pActivityId, getBaseActivityItemDescriptorName());

	      // The ownership test is skipped when the activity is not found or no ticket is given.
	      // With a null ticket, any activity with this id is returned.
	      if (itemActivity != null &&
		  pTicket != null &&
		  !pTicket.equals(itemActivity.getPropertyValue(getActivityPropertyManager().getTicketPropertyName())))
		  throw new TicketingException( ResourceUtils.getUserMsgResource("activityNotOwnedBySpecifiedTicket", "atg.ticketing.Resources",
							sResourceBundle));
	      
	      return itemActivity;
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Returns all activities for the ticket.  The array will be empty if the
   * ticket has no activities.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @return - an array of the activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivities(final RepositoryItem pTicket, RepositoryItem pAgentProfile)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activities: ticket: " + pTicket + ", agentProfile: " + pAgentProfile);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsAgent(agentProfile);
	verifyIsTicket(pTicket);
      }
				       
    return (RepositoryItem[]) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  // A null type selects activities of every type, in the default sort direction.
	  return retrieveTicketActivitiesOfType(pTicket, null);
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Returns all activities for the ticket of the specified type, sorted by
   * creation time.  The array will be empty if the
   * ticket has no activities of the specified type. If the type is null,
   * activities of all types are returned.
   * @param pTicket - the ticket
   * @param pItemType - the type
   * @return RepositoryItem[] - the array of Activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivitiesOfType(RepositoryItem pTicket, String pItemType)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, pItemType, SortDirective.DIR_DESCENDING);
  }

  /**
   * Returns all activities for the ticket of the specified type, sorted by
   * creation time in the specified direction.  The array will be empty if the
   * ticket has no activities of the specified type.  If the type is null,
   * activities of all types are returned.
   * @param pTicket - the ticket
   * @param pItemType - the type
   * @param pSortDirection - the SortDirective direction to sort by
   * @return RepositoryItem[] - the array of Activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivitiesOfType(final RepositoryItem pTicket,
							 final String pItemType,
							 final int pSortDirection)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activity of type: ticket: " + pTicket + ", type: " + pItemType);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);
				       
    return (RepositoryItem[]) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      Set setRepositoryItems = (Set) pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName() );

	      // When the ticket has no activities, this returns the shared empty array.
	      RepositoryItem[] activities = (RepositoryItem[]) setRepositoryItems.toArray( EMPTY_REPOSITORY_ITEM_ARRAY );

	      if (pItemType != null)
		{
		  // An unknown descriptor name yields a warning and an empty array rather than an
		  // exception.
		  RepositoryItemDescriptor itemDescTarget = getTicketingRepository().getItemDescriptor( pItemType );

		  if (itemDescTarget == null)
		    {
		      if (isLoggingWarning())
			logWarning( "Unknown item descriptor name in retrieveTicketActivitiesOfType: " + pItemType );

		      return EMPTY_REPOSITORY_ITEM_ARRAY;
		    }
		  
		  ArrayList listNew = new ArrayList();

		  for (int i = 0; i < activities.length; i++)
		    {
		      RepositoryItem itemCur = activities[i];

		      // The filter tests each activity's item descriptor against the target descriptor,
		      // not against the type name string. The original order is kept until the sort below.
		      if ( RepositoryUtils.isTypeOfItemDesc(activities[i].getItemDescriptor(), itemDescTarget) )
			listNew.add(itemCur);
		    }

		  activities = (RepositoryItem[]) listNew.toArray( EMPTY_REPOSITORY_ITEM_ARRAY );
		}

	      // Zero or one activity needs no sort, and an empty result stays the shared empty array.
	      if (activities.length > 1)
		{
		  SortDirectives sortDirectives = new SortDirectives();
		  sortDirectives.addDirective( new SortDirective(getActivityPropertyManager().getCreationTimePropertyName(),
								 pSortDirection));

		  // Sorts by the activity creation time property, in the direction the caller passed. For
		  // example, three activities created at 10:00, 9:00 and 11:00 come back as 9:00, 10:00
		  // and 11:00 in ascending order.
		  activities = RepositorySorter.sort(activities, sortDirectives);
		}

	      return activities;
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }
	}
      }).doWithTransaction(getTransactionManager());
  }

  /**
   * Returns all agent assignment activities for the ticket. 
   * The array will be empty if the
   * ticket has none.
   * @param pTicket - the ticket
   * @return - the array of agent assignment activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveAgentAssignmentActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getAgentAssignmentActivityItemDescriptorName() );
  }

  /**
   * Returns all status change activities for the ticket. 
   * The array will be empty if the
   * ticket has none.
   * @param pTicket - the ticket
   * @return - the array of status change activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveStatusChangeActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getStatusChangeActivityItemDescriptorName() );
  }

  /**
   * Returns all queue assignment activities for the ticket. 
   * The array will be empty if the ticket has none
   * @param pTicket - the ticket
   * @return - the array of queue assignment activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveQueueAssignmentActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getQueueAssignmentActivityItemDescriptorName() );
  }

  /**
   * Changes the priority of the ticket.
   * @param pAgentProfile - the Profile item of the user
   * @param pTicket - the ticket
   * @param pPriority - the new priority
   * @exception TicketingException - if an error occurs
   **/
  public void changeTicketPriority(RepositoryItem pAgentProfile, final RepositoryItem pTicket, final int pPriority)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Change ticket priority: pTicket: " + pTicket + ", agentProfile: " + pAgentProfile + ", priority: " + pPriority);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       
    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }

    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      // The ownership check runs inside the transaction action, before the ticket is made
	      // mutable, so a ticket the agent does not own is never changed.
	      verifyTicketOwnedByAgent(pTicket, agentProfile);
      
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      // The int priority is autoboxed to an Integer property value.
	      mitemTicket.setPropertyValue(getTicketPropertyManager().getPriorityPropertyName(), pPriority);
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }

  // -------------------------------------
  /**
   * Hook to verify the agent is allowed to access tickets. By default, no
   * checks are performed.
   *
   * @param pAgentProfile The agent making the request
   */
  protected void checkAgent(final RepositoryItem pAgentProfile) throws TicketingException {
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Public operations
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Change the status of the pushable
   *
   * @param pAgentProfile The profile of the agent that is using the ticket
   * @param pTicket The ticket
   * @param pPushable The new pushable status
   */

  public void changeTicketPushableStatus(final RepositoryItem pAgentProfile,
                                         final RepositoryItem pTicket,
                                         final boolean pPushable)
                                           throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Change ticket pushable: pTicket: " + pTicket +
               ", agentProfile: " + pAgentProfile + ", pPushable: " + pPushable);
    }

    // Get the agent profile from possible profile
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    // Item types are verified only when the debug check flag is set; otherwise the arguments are
    // used unchecked.
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    // Perform the change inside a transaction - a throw will cause
    // it to roll back
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // Ownership is checked in the same transaction as the write, so a failed check stops the
        // change before anything is written.
        try {
          // Test to make sure the ticket is assigned to the agent
          verifyTicketOwnedByAgent(pTicket, agentProfile);

          // Get a mutable version of the ticket from repository
          final MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the desired pushable status
          mitemTicket.setPropertyValue(getTicketPropertyManager().getPushablePropertyName(),
                                       pPushable);

          // Update the ticket in the repository
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          // Repository failures are rethrown as TicketingException so the transaction action rolls
          // the change back.
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Change the sla base timestamp of the ticket.
   *
   * @param pAgentProfile The agent that owns the ticket
   * @param pTicket The ticket
   * @param pTimestamp The timestamp to set
   */
  public void changeSlaBaseTimestamp(final String pApplication,
                                     final RepositoryItem pAgentProfile,
                                     final RepositoryItem pTicket,
                                     final Date pTimestamp) throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Change ticket sla base: pTicket: " + pTicket + ", agentProfile: " + pAgentProfile +
              ", timestamp: " + pTimestamp);
    }

    // Get the agent profile from possible profile
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    // Perform the change inside a transaction - a throw will cause
    // it to roll back
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // As with the pushable change, ownership is verified in the same transaction before the
        // timestamp is written.
        try {
          // Test that the ticket belongs to the passed in agent
          verifyTicketOwnedByAgent(pTicket, agentProfile);

          // Get a mutable version of the ticket
          final MutableRepositoryItem mitemTicket =
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the desired property
          mitemTicket.setPropertyValue(getTicketPropertyManager().getSlaBaseTimestampPropertyName(),
                                       pTimestamp);

          // Update the ticket
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Return the id of the in progress activity of the ticket.
   *
   * @param pTicket The ticket
   * @return The activity id. Null means there was no work in progress.
   * @exception TicketingException
   */

  public String getWorkInProgress(final RepositoryItem pTicket)
    throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Get work in progress: pTicket: " + pTicket);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // A null result means the in-progress activity property is unset.
    return (String)new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // Read the property
        final String inProgressActId = (String)pTicket.getPropertyValue(getTicketPropertyManager()
                                                                          .getInProgressActivityPropertyName());
        return inProgressActId;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set the id of the work in progress
   *
   * @param pTicket The ticket
   * @param pInProgressActId The id of the activity to install
   */
  public void setWorkInProgress(final RepositoryItem pTicket, final String pInProgressActId)
                         throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Set work in progress: pTicket: " + pTicket + ", Activity Id: " + pInProgressActId);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // Use transactions
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // No ownership check is made here. A null id clears the property, and getWorkInProgress
        // then returns null.
        try {
          // Get a mutable ticket reference
          final MutableRepositoryItem mitemTicket =
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the property
          mitemTicket.setPropertyValue(getTicketPropertyManager()
                                         .getInProgressActivityPropertyName(),
                                       pInProgressActId);

          // Apply the update
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Utilities
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * deserialize some bytes to make an object
   */
  protected Object deserializeBytes(final byte[] pBytes)
                                       throws IOException, ClassNotFoundException {
    ByteArrayInputStream bin = null;
    try {
      bin = new ByteArrayInputStream(pBytes);
      // The constructor reads the serialization stream header at once, so an empty or truncated
      // array fails here with an IOException before readObject runs.
      final ObjectInputStream in = new ObjectInputStream(bin);
      // Only the first object in the array is read; any following bytes are ignored.
      return in.readObject();
    }
    finally {
      // Closing a byte array stream has no effect on its data; a close failure is ignored so it
      // cannot replace the result or an exception already in flight.
      if (null != bin) {
        try {
          bin.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Turn an object into a byte array
   */
  protected byte[] serializeObject(final Object pObject) throws IOException {
    ByteArrayOutputStream bout = null;
    try {
      bout = new ByteArrayOutputStream();
      final ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(pObject);
      // ObjectOutputStream buffers its output; without this flush toByteArray could miss the last
      // bytes of the object.
      out.flush();
      final byte[] arr = bout.toByteArray();
      return arr;
    }
    finally {
      // The array is already copied out by this point, so a close failure is ignored.
      if (null != bout) {
        try {
          bout.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  // Work with other tickets duplicateOf/relatedTickets
  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Clear the property on any other tickets that refer to the passed in ticket with it
   */
  protected void clearReverseProperty(final RepositoryItem pTicket, final String pPropertyName)
    throws TicketingException {
    // A null or empty query result leaves every ticket untouched.
    try {
      // Get the tickets that refer to the passed in ticket with the passed in property
      final RepositoryItem[] ticketsReverse =
        getTicketsReferingToTicketByProperty(pTicket, pPropertyName);

      // If there is anything set, clear it
      if ((null != ticketsReverse) && (0 != ticketsReverse.length)) {
        // Iterate over them
        for (int i = 0; i < ticketsReverse.length; ++i) {
          // Get a mutable version
          final MutableRepositoryItem mitemTicketCur =
            RepositoryUtils.getMutableRepositoryItem(ticketsReverse[i]);

          // Set the property to null
          mitemTicketCur.setPropertyValue(pPropertyName, null);

          // Transient items are not updated in the repository
          if (!mitemTicketCur.isTransient()) {
            // Transient items are only cleared in memory; calling updateItem on an item that was
            // never added would fail.
            getTicketingRepository().updateItem(mitemTicketCur);
          }
        }
      }
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Get the tickets that have some property refering to the passed in ticket
   *
   * @param pTicket The ticket
   * @param pPropertyName The property that refers to the ticket
   * @return The tickets that refer to this one
   * @throws TicketingException
   */
  protected RepositoryItem[] getTicketsReferingToTicketByProperty(final RepositoryItem pTicket,
                                                                  final String pPropertyName)
    throws TicketingException {
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    try {
      // Get the repo view
      final RepositoryView repoView = getTicketRepositoryView();

      // Make query builder and comparison query
      final QueryBuilder qb = repoView.getQueryBuilder();
      // Matches tickets whose pPropertyName property equals pTicket.
      final Query query = qb.createComparisonQuery(qb.createConstantQueryExpression(pTicket),
                                                   qb.createPropertyQueryExpression(pPropertyName),
                                                   QueryBuilder.EQUALS);

      // Perform the execution
      return repoView.executeQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Get duplicate tickets
   *
   * @param pTicket The ticket
   * @return Any other tickets that are considered duplicates
   */
  public RepositoryItem[] getDuplicateTickets(final RepositoryItem pTicket)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Get duplicate tickets: " + pTicket);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // Run the query to find other tickets that refer to this one
    final TicketPropertyManager propMan = getTicketPropertyManager();
    return getTicketsReferingToTicketByProperty(pTicket, propMan.getDuplicateOfTicketPropertyName());
  }

  /**
   * Get the tickets whose related tickets list includes the passed in ticket. It does
   * not consider the pTicket's related ticket list.
   *
   * @param pTicket The ticket
   * @return Any related tickets
   */
  protected RepositoryItem[] getReverseRelatedTickets(final RepositoryItem pTicket)
    throws TicketingException {
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    try {
      // Get the ticket property manager and repo view, not specifying a sub class
      final TicketPropertyManager propMan = getTicketPropertyManager();
      final RepositoryView repoView =
        getTicketingRepository().getView(getTicketItemDescriptorName());

      // Query builder and query includes
      final QueryBuilder qb = repoView.getQueryBuilder();
      // Matches tickets whose related tickets collection contains pTicket; pTicket's own list
      // plays no part.
      final Query query = qb.createIncludesQuery(qb.createPropertyQueryExpression(propMan.getRelatedTicketsPropertyName()),
                                                 qb.createConstantQueryExpression(pTicket));

      // Run the query
      return repoView.executeQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Retrieve available tickets
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Create a query that selects all of the available tickets in a queue
   * that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pEscalationLevels The available escalation levels
   * @return The query
   * @throws RepositoryException
   */
  protected Query createAvailableTicketsQuery(final RepositoryItem pTargetTicketQueue,
                                              final String[] pEscalationLevels)
                                                throws RepositoryException {
    // Get the repo view and query builder
    final RepositoryView repoView = getTicketRepositoryView();
    final QueryBuilder qb = repoView.getQueryBuilder();

    // Get the ticket property manager
    final TicketPropertyManager propMan = getTicketPropertyManager();

    // Get the open sub statuses
    final List listOpenStatuses = getTicketStatusManager().getOpenNonPendingSubStatusCodes();

    // The list of queries that will be ANDed together
    final ArrayList listAndQuerys = new ArrayList();

    // subStatus IN ( open statuses )
    listAndQuerys.add(qb.createIncludesQuery(qb.createConstantQueryExpression(listOpenStatuses),
                                             qb.createPropertyQueryExpression(propMan.getSubStatusPropertyName())));

    // ticketQueue = ticketQueueTarget
    listAndQuerys.add(qb.createComparisonQuery(qb.createPropertyQueryExpression(propMan.getTicketQueuePropertyName()),
                                               qb.createConstantQueryExpression(pTargetTicketQueue),
                                               QueryBuilder.EQUALS));

    // owningAgent is null
    listAndQuerys.add(qb.createIsNullQuery(qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName())));

    // If escalation levels are given, filter on them
    if ((null != pEscalationLevels) && (0 < pEscalationLevels.length)) {
      // A null or empty array adds no escalation condition, so tickets at every level are
      // available.
      listAndQuerys.add(qb.createIncludesQuery(qb.createConstantQueryExpression(pEscalationLevels),
                                               qb.createPropertyQueryExpression(propMan.getEscalationLevelPropertyName())));
    }

    // Combine into an AND query
    final Query[] queriesSub = (Query[])listAndQuerys.toArray(new Query[0]);
    // Every condition must hold: open non-pending sub status, the target queue, no owning agent
    // and, if given, a listed escalation level.
    final Query queryAnd = qb.createAndQuery(queriesSub);
    return queryAnd;
  }

  /**
   * Count the available tickets in a queue that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pEscalationLevels The available escalation levels, may be null
   * @return The number of available tickets
   */
  public int retrieveTicketCount(final RepositoryItem pTargetTicketQueue,
                                 final String[] pEscalationLevels)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Retrieve ticket count: targetTicketQueue: " + pTargetTicketQueue + ", escalation levels: " +
               (pEscalationLevels != null ? Arrays.asList(pEscalationLevels) : null));
    }

    if (isDebugCheckItemTypes()) {
      verifyIsQueue(pTargetTicketQueue);
    }

    try {
      // Build and count the available tickets query
      final RepositoryView repoView = getTicketRepositoryView();
      final Query query = createAvailableTicketsQuery(pTargetTicketQueue, pEscalationLevels);
      // Counts the same query that retrieveAvailableTickets pages through, so the count and the
      // pages agree for the same arguments.
      return repoView.executeCountQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Retrieve a range of the available tickets in a queue that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pStartIndex The index of the first ticket
   * @param pCount The number of tickets
   * @param pSortDirectives The sort directives
   * @param pEscalationLevels The available escalation levels, may be null
   * @return The available tickets
   */
  public RepositoryItem[] retrieveAvailableTickets(final RepositoryItem pTargetTicketQueue,
                                                   final int pStartIndex,
                                                   final int pCount,
                                                   final SortDirectives pSortDirectives,
                                                   final String[] pEscalationLevels)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Retrieve all available tickets: targetTicketQueue: " + pTargetTicketQueue +
               ", startIndex: " + pStartIndex + ", count: " + pCount +
               ", sortDirectives: " + pSortDirectives + ", escalation levels: " +
               (pEscalationLevels != null ? Arrays.asList(pEscalationLevels) : null));
    }

    if (isDebugCheckItemTypes()) {
      verifyIsQueue(pTargetTicketQueue);
    }

    try {
      // Build and run the available tickets query over the requested range
      final RepositoryView repoView = getTicketRepositoryView();
      final Query query = createAvailableTicketsQuery(pTargetTicketQueue, pEscalationLevels);
      // The end index is start plus count: start 20 with count 10 passes 20 and 30.
      return repoView.executeQuery(query, pStartIndex, pStartIndex + pCount, pSortDirectives);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /*++++++++++++++++++++++++++++++++++++++++++++++++++++=
   * retrieve my tickets
   */
  /**
   * Get all the agent's tickets.
   *
   * @param pApplication
   * @param pAgentProfile The agent's profile
   * @param pSortDirectives The sort directives, may be null
   * @param pAgentReady, true if the agent is calling getMyTickets due to pressing the
   * 'ready' button, or if the CSC might have just started. It is false if the agent simply
   * examines his ticket list.
   *
   * @exception TicketingException
   */
  public RepositoryItem[] retrieveMyTickets(final String pApplication,
                                            final RepositoryItem pAgentProfile,
                                            final SortDirectives pSortDirectives,
                                            final boolean pAgentReady)
    throws TicketingException {
    // Make query options
    final QueryOptions qo = new QueryOptions(0, -1, pSortDirectives, null);

    // Call the next variation
    return retrieveMyTickets(pApplication, pAgentProfile, pAgentReady, qo);
  }

  /**
   * Create a query that pulls up the agents tickets
   *
   * @param pAgentProfile Agent profile
   * @return The query
   */
  protected Query createMyTicketQuery(final RepositoryItem pAgentProfile)
    throws RepositoryException {
    // Get the repo view and query builder
    final RepositoryView repoView = getTicketRepositoryView();
    final QueryBuilder qb = repoView.getQueryBuilder();

    // Ticket property manager
    final TicketPropertyManager propMan = getTicketPropertyManager();

    // Open sub statuses
    getTicketStatusManager().getOpenNonPendingSubStatusCodes();

    // And querys list
    final ArrayList listAndQuerys = new ArrayList();

    // Owning agent passed in agent
    listAndQuerys.add(qb.createComparisonQuery(qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName()),
                                               qb.createConstantQueryExpression(pAgentProfile),
                                               QueryBuilder.EQUALS));

    // The ticket is not pending
    listAndQuerys.add(qb.createIsNullQuery(qb.createPropertyQueryExpression(propMan.getPendingTimePropertyName())));

    // Make an and query
    final Query[] queriesSub = (Query[])listAndQuerys.toArray(new Query[0]);
    // Both conditions must hold: the ticket is owned by the agent and its pending time is null.
    final Query queryAgent = qb.createAndQuery(queriesSub);

    // Return it
    return queryAgent;
  }

  /**
   * Get all the agent's tickets. If a retrieveMyTicketsPipeline is configured, it is
   * run after the first query and the query is then run again. Push agents also
   * receive push tickets up to their push load level.
   *
   * @param pApplication
   * @param pAgentProfile The agent's profile
   * @param pAgentReady true if the agent pressed the 'ready' button
   * @param pQueryOptions The query options
   *
   * @exception TicketingException
   */
  public RepositoryItem[] retrieveMyTickets(final String pApplication,
                                            final RepositoryItem pAgentProfile,
                                            final boolean pAgentReady,
                                            final QueryOptions pQueryOptions)
    throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Retrieve my tickets: agentProfile: " + pAgentProfile +
               ", queryOptions: " + pQueryOptions + ", agentReady: " + pAgentReady);
    }
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    // The query, the optional pipeline and the push retrieval all run in one transaction, so a
    // TicketingException from any of them rolls the whole call back.
    return (RepositoryItem[])new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        try {
          // Get the repo view and query
          final RepositoryView repoView = getTicketRepositoryView();
          final Query query = createMyTicketQuery(agentProfile);

          // Execute the query
          RepositoryItem[] results = repoView.executeQuery(query, pQueryOptions);

          // Get the pipeline chain to run
          final String strPipelineToRun = getPipelineToRunForName("retrieveMyTicketsPipeline");

          // If there is a pipeline
          if (null != strPipelineToRun) {
            // Create a param so the pipeline can do agent stuff
            final TicketingPipelineParameter param =
              createPipelineParameter("retrieveMyTicketsPipeline", pApplication, null, agentProfile);

            // Push the auxiliary pipeline params
            param.getAdditionalParameters().put("agentReady", pAgentReady);
            // The pipeline sees the tickets from before it ran; that array may be null.
            param.getAdditionalParameters().put("currentlyAssignedTickets", results);

            // Use the pipeline manager to run the specified pipeline passing in the pipeline param
            // object
            invokeChain(strPipelineToRun, param);
          }

          // If the chain ran, then rerun the query so that any updates are taken into account
          if (null != strPipelineToRun) {
            // The chain may have assigned or released tickets, so the list handed back must come
            // from a fresh query rather than the one passed to the pipeline.
            results = repoView.executeQuery(query, pQueryOptions);
          }

          /*
           * 	if agent is a push agent
           * 		get target push queues
           * 		get push' number(maximum number of push' for each agent )
           * 		get agent push' number
           * 		if agent push' number < push' number
           * 			get push' number - agent' push number tickets from the queue - push queues
           * 			return tickets
           */
          final Boolean isPushAgent  = (Boolean)pAgentProfile.getPropertyValue("pushAgent");

          //If agent is a push agent
          if(Boolean.TRUE.equals(isPushAgent))
          {
            //Get the queues this agent works in.
            final RepositoryItem[] ticketQueues = getTicketQueueManager().getTicketQueuesForUser(pAgentProfile);
            //Get the max number of tickets this agent works on at the same time.
            final Integer maxPushTicketsForThisAgent = (Integer)pAgentProfile.getPropertyValue("pushLoadLevel");
            int agentPushTicketCount     = 0;

            //Determine the number of tickets this agent has which count towards the push allocation quota.
            if(null != results){
              for(int ticketNum = 0; ticketNum < results.length; ticketNum++){
                // The push quota is counted only over the tickets returned by the query with
                // pQueryOptions, not over every ticket the agent owns, so a narrow range or start
                // index changes the count.
                final Boolean ticketIsPushable = (Boolean)results[ticketNum].getPropertyValue(getPushableTicketPropertyName());
                if(Boolean.TRUE.equals(ticketIsPushable)){
                  agentPushTicketCount++;
                }//if its pushable
              }//for each ticket this agent owns
            }//if agent already owns tickets

            //Now determine the number of tickets to pull from the push pool.
            int numberToGet = maxPushTicketsForThisAgent.intValue() - agentPushTicketCount;
            // Worked example: pushLoadLevel 5 with 3 pushable tickets gives 2 to fetch; with 6
            // pushable tickets the difference is -1 and is clamped to 0, so nothing is fetched.
            // pushLoadLevel must be set on a push agent because intValue() is called on it without
            // a null check.
            if(numberToGet < 0){
              numberToGet = 0;
            }

            //If the agent can take more tickets
            if(numberToGet > 0){
              //Get push tickets
              final RepositoryItem[] additionalTickets = retrievePushTickets(pApplication, pAgentProfile, ticketQueues, numberToGet);

              // A null or empty push result leaves results unchanged, including a null results.
              if(null != additionalTickets  &&  additionalTickets.length > 0){
                //If there are new tickets merge the list of push tickets in with the user's non push tickets.
                if(null == results){
                  // With no owned tickets the push tickets are returned as they are, without
                  // copying.
                  results = additionalTickets;
                }
                else{
                  // Owned tickets keep their positions and push tickets are appended after them: 4
                  // owned plus 2 push tickets give an array of 6 with the push tickets at indexes
                  // 4 and 5. The appended tickets are not sorted or ranged by pQueryOptions.
                  final RepositoryItem[] combinedResults = new RepositoryItem[ results.length + additionalTickets.length ];
                  //Front load the original tickets
                  for(int originalTicketNum = 0; originalTicketNum < results.length; originalTicketNum++){
                    combinedResults[originalTicketNum] = results[originalTicketNum];
                  }
                  //Append the newer push tickets
                  for(int additionalTicketNum = 0; additionalTicketNum < additionalTickets.length; additionalTicketNum++){
                    combinedResults[additionalTicketNum + results.length] = additionalTickets[additionalTicketNum];
                  }
                  //Done merging lists
                  results = combinedResults;
                }//if there are some push tickets to return and there are non push tickets for the user
              }//if there are push tickets in the queue
            }//if the agent can take more tickets
          }//if the agent is a push agent

          // May still be null when the query found nothing and no push tickets were added.
          return results;
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }

  // =============================================
  // Internal operations to create activities and customer details
  // =============================================
  /**
   * create an activity. This doesn't add anything to the activity list
   * of the ticket. It is a misc thing.
   *
   * @param pItemType the item type, must be a valid activity item type.
   * @param pApplication The application
   * @param pAgentProfile The agent doing the work
   * @param pReason The reason
   */

  public MutableRepositoryItem createActivity(final String pItemType,
                                              final String pApplication,
                                              final RepositoryItem pAgentProfile,
                                              final String pReason)
    throws TicketingException {

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    MutableRepositoryItem mitemActivity = null;
    boolean bSuccess = false;
    try {
      // Create an activity item
      mitemActivity = getTicketingRepository().createItem(pItemType);

      // Verify it is an activity
      verifyIsActivity(mitemActivity);

      // Set basic activity properties
      setBasicActivityProperties(pApplication, agentProfile, pReason, mitemActivity);
      // Set only after every step succeeded; any exception before this, checked or not, leaves it
      // false so the finally block removes the half-built item.
      bSuccess = true;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If the create failed and the item was created, remove it
      if (!bSuccess && (null != mitemActivity)) {
        try {
          // A removal failure is ignored so the exception that caused the cleanup is the one the
          // caller sees.
          removeItem(mitemActivity);
        }
        catch (RepositoryException e) {
        }
      }
    }
    return mitemActivity;
  }

  /**
   * Create a customer details item.
   *
   * @param pApplication The application
   * @param pAgentProfile The agent profile
   * @return A new customer details item
   */
  public MutableRepositoryItem createCustomerDetails(final String pApplication,
                                                     final RepositoryItem pAgentProfile)
    throws TicketingException {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    MutableRepositoryItem mitemCustomerDetails = null;
    boolean bSuccess = false;
    try {
      // Create an item
      mitemCustomerDetails = getTicketingRepository().createItem(getCustomerDetailsItemDescriptorName());

      // Make sure it is right
      verifyIsCustomerDetails(mitemCustomerDetails);
      bSuccess = true;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If the create failed and the item was created, remove it
      if (!bSuccess && (null != mitemCustomerDetails)) {
        try {
          removeItem(mitemCustomerDetails);
        }
        catch (RepositoryException e) {
        }
      }
    }
    return mitemCustomerDetails;

  }

  /**
   * Create a customer details item. This sets various properties on the item.
   * In addition, if this method is provided a pOwningTicket, the owning ticket is modified
   * so that it has the CustomerDetails property. If the pOwningTicket isn't provided, then
   * the caller is responsible for setting the customerDetails property on the ticket.
   *
   * @param pApplication The application
   * @param pAgentProfile The agent profile
   * @param pOwningTicket The ticket that the customer details item will belong to. May
   * be null.
   * @return A new customer details item
   */
  public MutableRepositoryItem createCustomerDetails(final String pApplication,
                                                     final RepositoryItem pAgentProfile,
                                                     final String pFirstName,
                                                     final String pLastName,
                                                     final String pFullName,
                                                     final String pEmailAddress,
                                                     final String pPhoneNumbers,
                                                     final RepositoryItem pOwningTicket)
    throws TicketingException {

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pOwningTicket);
    }

    // A failure while creating the item is already cleaned up inside this call, so the cleanup
    // below only covers setting the properties and linking the ticket.
    MutableRepositoryItem mitemCustomerDetails = createCustomerDetails(pApplication, pAgentProfile);
    boolean bSuccess = false;
    try {
      // Get the customer details property manager
      final CustomerDetailsPropertyManager propMan = getCustomerDetailsPropertyManager();

      // Set it
      mitemCustomerDetails.setPropertyValue(propMan.getFirstNamePropertyName(), pFirstName);
      mitemCustomerDetails.setPropertyValue(propMan.getLastNamePropertyName(), pLastName);
      mitemCustomerDetails.setPropertyValue(propMan.getFullNamePropertyName(), pFullName);
      mitemCustomerDetails.setPropertyValue(propMan.getEmailAddressPropertyName(), pEmailAddress);
      mitemCustomerDetails.setPropertyValue(propMan.getPhoneNumbersPropertyName(), pPhoneNumbers);

      // With no owning ticket the caller must set the ticket's customer details property itself.
      if (null != pOwningTicket) {
        final MutableRepositoryItem mitemTicket =
          RepositoryUtils.getMutableRepositoryItem(pOwningTicket);
        mitemTicket.setPropertyValue(getTicketPropertyManager().getCustomerDetailsPropertyName(),
                                     mitemCustomerDetails);
      }
      // Set before the return inside the try, so the finally block sees success and keeps the
      // item.
      bSuccess = true;
      return mitemCustomerDetails;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If setting the properties failed, remove the item
      if (!bSuccess) {
        try {
          removeItem(mitemCustomerDetails);
        }
        catch (RepositoryException e) {
          // The removal error is logged instead of thrown so it does not hide the original
          // failure.
          logError(e);
        }
      }
    }

  }

  /**
   * This method is invoked to retrieve the count of tickets assigned to
   * a given agent.
   * @param pAgentProfile the agent profile.
   * @return the number of tickets assigned to the agent.
   * @exception TicketingException if an error happens at the repository level.
   */

  public int retrieveMyTicketsCount (final String pApplication, RepositoryItem pAgentProfile)
			  throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Retrieve my tickets: agentProfile: " + pAgentProfile);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    // The count query runs inside a transaction, and any RepositoryException is rethrown as a
    // TicketingException. The boxed result is unboxed when the method returns.
    Integer retval = (Integer)new TicketingTransactionAction (){
      @SuppressWarnings("unchecked")
      protected Object doInTransaction() throws TicketingException
	{
	try{
      RepositoryView repoView    = getTicketRepositoryView();
      Query query                = createMyTicketQuery (agentProfile);
      int results                = repoView.executeCountQuery(query);
      return results;
	}
	catch(RepositoryException e)
	  {
	  throw new TicketingException(e);
	  }
	}
      }.doWithTransaction(getTransactionManager());
    return retval;
    }
  

  /**
   * This method is invoked to retrieve pending pushable tickets. It actually
   * just starts the retrieve push tickets pipeline.
   * @param pAgentProfile the agent to retrieve tickets for.
   * @param pTicketQueues the ticket queues that have the ticket we are going
   * to retrieve.
   * @param pNumberRequested the number of tickets to retrieve.
   * @return an array of tickets that have been retrieved.
   */

   public RepositoryItem[] retrievePushTickets (final String pApplication, 
                                                RepositoryItem pAgentProfile,
                                                final RepositoryItem[] pTicketQueues,
                                                final int pNumberRequested)
     throws TicketingException 
    {
    if(isLoggingDebug())
      logDebug("Retrieve push tickets: agentProfile: " + pAgentProfile + 
                             ", Ticket Queues: " + ((pTicketQueues == null) ? "null" : Arrays.asList(pTicketQueues).toString()) +
                             ", Number requested: " + pNumberRequested);

    if ((pTicketQueues == null) || (pAgentProfile == null))
      {
      if(isLoggingError())
        logError("Retrieve push ticket failed. An agent and list of ticket queues must be specified " +
                 "Agent " + pAgentProfile + " Ticket queues " + ((pTicketQueues != null)?"was not":"was") + " null");
      }


    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem[])new TicketingTransactionAction (){
      protected Object doInTransaction() throws TicketingException
	{
	// Starts as an empty array so that callers never get null back, even when no pipeline is
	// configured for this name.
	RepositoryItem[] assignedTickets = new RepositoryItem[0];

	String strPipelineToRun = getPipelineToRunForName ("retrievePushTicketsPipeline");

	if (strPipelineToRun != null)
	  {
	  TicketingPipelineParameter param = createPipelineParameter ("retrievePushTicketsPipeline", pApplication, null, agentProfile);

	  // The chain is given the queue items under "ticketQueueIDs" and the wanted count under
	  // "numberOfTickets". It is expected to place its result under "assignedPushTickets".
	  param.getAdditionalParameters().put ("ticketQueueIDs", pTicketQueues);
	  param.getAdditionalParameters().put ("numberOfTickets", new Integer (pNumberRequested));

	  invokeChain (strPipelineToRun, param);

	  assignedTickets = (RepositoryItem[])param.getAdditionalParameters().get ("assignedPushTickets");
	  // A chain that sets no result is treated as having assigned nothing.
	  if (assignedTickets == null)
	    assignedTickets = new RepositoryItem[0];
	  }

	return assignedTickets;
	}
      }.doWithTransaction(getTransactionManager());
    }

  /**
   * This method is invoked to assign pushable tickets to an agent. Tickets
   * that already have an owning agent are skipped.
   * @param pAgentProfile the agent to assign the tickets to.
   * @param pTicketIDs the ids of the tickets to assign.
   * @return an array of the tickets that were assigned.
   * @exception TicketingException if an error happens at the repository level
   * or no agent or tickets are given.
   */

  public RepositoryItem[] assignPushableTicketsToAgent (final String pApplication,
                                                        final RepositoryItem pAgentProfile,
                                                        final String[] pTicketIDs)
    throws TicketingException
    {
    // An empty id array passes this test and yields an empty result. Only a null agent or a null
    // id array reaches the error and exception below.
    if ((pTicketIDs != null) && (pAgentProfile != null))
      {
      RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

      if (isDebugCheckItemTypes())
        verifyIsAgent(agentProfile);

      if(isLoggingDebug())
        logDebug("Assign Tickets <" + Arrays.asList(pTicketIDs).toString() + "> to Agent " + pAgentProfile);

      return (RepositoryItem[])new TicketingTransactionAction (){
        protected Object doInTransaction() throws TicketingException
          {
          try
            {
            ArrayList<RepositoryItem> assignedTickets = new ArrayList<RepositoryItem>();
            MutableRepository ticketingRepository = getTicketingRepository();
            TicketPropertyManager propManager     = getTicketPropertyManager();
            // The tickets are fetched for update inside the same transaction as the owner check
            // and the reassignment that follow.
            MutableRepositoryItem[] ticketItems   = ticketingRepository.getItemsForUpdate(pTicketIDs,
                                                                                          getTicketItemDescriptorName());

            for (int i = 0; i < ticketItems.length; i++)
              {
              RepositoryItem item = (RepositoryItem)ticketItems[i].getPropertyValue(propManager.getOwningAgentPropertyName());

              logDebug("Assigning Ticket " + ticketItems[i].getRepositoryId() + " to agent");

              // Only tickets with no owning agent are assigned. Tickets that already have an owner
              // are left unchanged and are left out of the returned array, so the result can be
              // shorter than the id list.
              if (item == null)
                {
                reassignTicket(pApplication, ticketItems[i], null, null, null, pAgentProfile);
                // Each newly assigned ticket has its loaded flag cleared right after the
                // reassignment, and is marked pushable so that it counts towards the push quota.
                ticketItems[i].setPropertyValue(propManager.getLoadedPropertyName(), Boolean.FALSE);
                ticketItems[i].setPropertyValue(propManager.getPushablePropertyName(), Boolean.TRUE);
                assignedTickets.add(ticketItems[i]);
                }
              else if (isLoggingDebug())
                logDebug("Ticket " + ticketItems[i].getRepositoryId() + " already assigned to agent " +
                         item.getRepositoryId() + "/" + item.getItemDisplayName());
              }

            return assignedTickets.toArray(new RepositoryItem[0]);
            }
          catch (RepositoryException re)
            {
            if (isLoggingError())
              logError("Failure assigning tickets: " + re);
            throw new TicketingException(re);
            }
          }
        }.doWithTransaction(getTransactionManager());
      }

    if (isLoggingError())
      logError("assignPushableTicketsToAgent - Invalid Args : <" + pAgentProfile + "> <" +
               ((pTicketIDs == null) ? "null" : Arrays.asList(pTicketIDs).toString()) + ">");

    throw new TicketingException("No agent or tickets defined");
    }

  /**
   * Helper method to create a query to find the tickets in a ticket queue.
   * @param pTicketQueue the ticket queue.
   * @return a query that can be used to locate the tickets in the given
   * queue.
   */

  protected Query createQueueTicketQuery (RepositoryItem pTicketQueue)
    throws RepositoryException
    {
    RepositoryView repoView = getTicketRepositoryView();

    QueryBuilder qb                        = repoView.getQueryBuilder();
    TicketPropertyManager propMan          = getTicketPropertyManager();

    Query queryQueue =
        qb.createComparisonQuery
        (qb.createPropertyQueryExpression (propMan.getTicketQueuePropertyName()),
         qb.createConstantQueryExpression(pTicketQueue),
         QueryBuilder.EQUALS);

    return (queryQueue);
    }



  /**
   * This method is invoked to retrieve the tickets of a ticket queue.
   * @param pTargetTicketQueue the queue of tickets requested.
   * @param pStartIndex the index to start returning tickets for.
   * @param pCount the number of ticket to return, or -1 for all.
   * @param pSortDirectives the sort directives to use to sort the tickets.
   * @return an array of tickets that belong to the queue specified.
   * @exception TicketingException if an error happens at the repository level.
   */

  @SuppressWarnings("unchecked")
  public RepositoryItem[] retrieveAllTickets (RepositoryItem pTargetTicketQueue, int pStartIndex, int pCount, SortDirectives pSortDirectives)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Retrieve all tickets: targetTicketQueue: " + pTargetTicketQueue + ", startIndex: " + pStartIndex +
                ", count: " + pCount + ", sortDirectives: " + pSortDirectives);


    if (isDebugCheckItemTypes())
      verifyIsQueue(pTargetTicketQueue);

    try
      {
      RepositoryView repoView    = getTicketRepositoryView();
      Query query                = createQueueTicketQuery (pTargetTicketQueue);
      // executeQuery takes an end index, not a length, so the count is turned into one. With start
      // 20 and count 10, the end is 30 and items 20 to 29 come back. -1 is passed through
      // unchanged to mean no end limit.
      int count                  = (pCount == -1) ? -1 : pStartIndex + pCount;
      return (repoView.executeQuery (query, pStartIndex, count, pSortDirectives));
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to obtain an update dictionary for a ticket. This
   * can be used to build the input for a ticket update by a UI. The UI will
   * just populate the dictionary and then call applyTicketUpdateDictionary to
   * pass the changed back to the ticket ticketing manager.
   * @param pTicket the ticket to generate the dictionary for.
   * @param pErrorHandler an error handler to use in constructing the
   * dictionary.
   * @return the dictionary to use for updating the item.
   * <DD>java.util.Dictionary
   * @exception TicketingException if an error happens at the repository level.
   */

  public Dictionary getUpdateDictionaryForTicket (RepositoryItem pTicket, RepositoryEditorErrorHandler pErrorHandler)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Get update dictionary for ticket: ticket: " + pTicket + ", errorHandler: " + pErrorHandler);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    try
      {
      RepositoryEditorErrorHandler errorHandler;

      errorHandler = pErrorHandler;
      // Without a caller-supplied handler, errors are still collected by a storing handler named
      // after this component, so the later getFormError checks have something to read.
      if (errorHandler == null)
        errorHandler = new StoringRepositoryEditorErrorHandler (getAbsoluteName());


      RepositoryFormData formData = new RepositoryFormDataImpl (pTicket, this, errorHandler);
      RepositoryFormHashtable hashtable = new RepositoryFormHashtable (formData);

      // Keys are upper-cased on both get and put, so "subject" and "SUBJECT" reach the same entry.
      hashtable.setUpcaseGetAndPut (true);
      return (hashtable);
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to update a ticket.
   * @param pTicket the ticket to update.
   * @param pUpdateDictionary the dictionary obtained from the getUpdateDictionaryForTicket
   * method.
   * @return true if the ticket was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  public boolean applyTicketUpdateDictionary (RepositoryItem pTicket, Dictionary pUpdateDictionary)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Apply update dictionary to ticket: ticket: " + pTicket + ", updateDictionary: " + pUpdateDictionary);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    try
      {
      // Only a dictionary made by getUpdateDictionaryForTicket works here. Any other Dictionary
      // fails this cast with a ClassCastException.
      RepositoryFormHashtable hashtable = (RepositoryFormHashtable)pUpdateDictionary;
      RepositoryFormData formData       = hashtable.getFormData();
      RepositoryItemEditor itemEditor   = createRepositoryItemEditor (formData);
      MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem(pTicket);

      // Required properties are checked before any property is written. If this fails, the method
      // returns false and the ticket is left untouched.
      if (formData.getCheckForRequiredProperties())
        itemEditor.checkForRequiredProperties (mitem);

      if (formData.getErrorHandler().getFormError())
        return (false);

      itemEditor.updateItemProperties (mitem, hashtable, getAbsoluteName());

      // Transient items are not written back to the repository. The changes stay only on the item
      // itself.
      if (!mitem.isTransient())
        getTicketingRepository().updateItem (mitem);

      // This catches errors reported while the properties were being set. updateItem has already
      // run at this point, so returning false does not undo the write.
      if (formData.getErrorHandler().getFormError())
        return (false);

      return (true);
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to obtain an update dictionary for an action. This
   * can be used to build the input for an action update by a UI. The UI will
   * just populate the dictionary and then call applyActionUpdateDictionary to
   * pass the changed back to the ticket ticketing manager.
   * @param pAction the action to generate the dictionary for.
   * @param pErrorHandler an error handler to use in constructing the
   * dictionary.
   * @return the dictionary to use for updating the item.
   * <DD>java.util.Dictionary
   * @exception TicketingException if an error happens at the repository level.
   */

  public Dictionary createActionUpdateDictionary (RepositoryItem pAction, RepositoryEditorErrorHandler pErrorHandler)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Get update dictionary for action: " + pAction + ", errorHandler: " + pErrorHandler);

    RepositoryEditorErrorHandler errorHandler;

    try
      {
      errorHandler = pErrorHandler;
      if (errorHandler == null)
        errorHandler = new StoringRepositoryEditorErrorHandler (getAbsoluteName());

      RepositoryFormData formData = new RepositoryFormDataImpl (pAction, this, errorHandler);
      RepositoryFormHashtable hashtable = new RepositoryFormHashtable (formData);

      // Same case-folding of keys as the ticket dictionary.
      hashtable.setUpcaseGetAndPut (true);

      return (hashtable);
      }
    catch (RepositoryException re)
      {
      throw new TicketingException (re);
      }
    }

  /**
   * This method is invoked to update an action.
   * @param pAction the action to update.
   * @param pUpdateDictionary the dictionary obtained from the createActionUpdateDictionary
   * method.
   * @return true if the action was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  public boolean applyActionUpdateDictionary (String pApplication, RepositoryItem pAgent, RepositoryItem pAction, Dictionary pUpdateDictionary)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Apply action update dictionary to action: " + pAction + ", updateDictionary: " + pUpdateDictionary);

    // Only the agent is type-checked here. The action itself is not verified.
    if (isDebugCheckItemTypes())
      verifyIsAgent(pAgent);

    // The action and the dictionary are placed in the parameter so that the update chain run by
    // applyUpdateDictionary can read them.
    TicketingPipelineParameter param = createPipelineParameter ("updateActionPipeline", pApplication, null, pAgent);

    param.getAdditionalParameters().put ("action", pAction);
    param.getAdditionalParameters().put ("dictionary", pUpdateDictionary);

    return (applyUpdateDictionary (pAction, pUpdateDictionary, "updateActionPipeline", param));

    }

  /**
   * This method is invoked to update a ticket or action.
   * @param pItem the ticket or action to update.
   * @param pUpdateDictionary the dictionary obtained from the getUpdateDictionaryForTicket
   * or createActionUpdateDictionary methods.
   * @param pPipelineName the pipeline to invoke.
   * @param pPipelineParameter the pipeline parameter to pass to the pipeline
   * @return true if the item was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  protected boolean applyUpdateDictionary (RepositoryItem pItem, Dictionary pUpdateDictionary,
                                           String pPipelineName, TicketingPipelineParameter pPipelineParameter)
    throws TicketingException
    {
    try
      {
      // Only a dictionary from getUpdateDictionaryForTicket or createActionUpdateDictionary works
      // here. Any other Dictionary fails this cast.
      RepositoryFormHashtable hashtable = (RepositoryFormHashtable)pUpdateDictionary;
      RepositoryFormData formData       = hashtable.getFormData();
      RepositoryItemEditor itemEditor   = createRepositoryItemEditor (formData);
      MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem(pItem);

      logDebug ("piplineName: " + pPipelineName);

      // When a pipeline name is given, the required-property check is skipped and the chain runs
      // before the properties are applied. If the name maps to no chain, nothing is invoked, but
      // the update still goes ahead.
      if (pPipelineName != null)
      	{
        String pipelineName = getPipelineToRunForName(pPipelineName);

	logDebug ("getPipelineToRunForName: " + pPipelineName + " is: " + pipelineName);

        if (pipelineName != null)
          {
    	  logDebug ("invoking pipline named: " + pipelineName);
          invokeChain (pipelineName, pPipelineParameter);
          }
    	else
          logDebug ("Can't get pipeline chain for null pipeline");
      	}
      else if (formData.getCheckForRequiredProperties())
        {
        itemEditor.checkForRequiredProperties (mitem);

        if (formData.getErrorHandler().getFormError())
          return (false);
        }

      itemEditor.updateItemProperties (mitem, hashtable, getAbsoluteName());

      // As in applyTicketUpdateDictionary, transient items are changed in place only. The error
      // check after the write does not roll the update back.
      if (!mitem.isTransient())
        getTicketingRepository().updateItem (mitem);

      if (formData.getErrorHandler().getFormError())
        return (false);

      return (true);
      }
    catch (RepositoryException re)
      {
      throw new TicketingException (re);
      }
    }

  /**
   * This method creates the repository item editor to use in the
   * getUpdateDictionary/applyUpdateDictionary sequence of calls.
   * The default implementation creates a RepositoryItemEditor.
   * This allows you to substitute your own RepositoryItemEditor
   */

  protected RepositoryItemEditor createRepositoryItemEditor (RepositoryFormData pData)
    {
    // An override hook. Subclasses can return their own editor, and both update paths pick it up.
    return (new RepositoryItemEditorImpl (pData));
    }

  /**
   * This method lets the registered QueueDataReaders
   * get the availability minutes for a ticket.
   * It returns the first non-null value found, which should be the
   * value the first QueueDataReader (last registered) could find.
   * <p>
   * If a value isn't found then the ticket queue repository item is used.
   */
  protected int getAvailabilityMinutesFromQueue (RepositoryItem pQueue,
                                                 String pApplication,
                                                 RepositoryItem pTicket,
                                                 RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      // Readers are asked from the last array entry back to the first, and the loop stops at the
      // first non-null answer. With readers [A, B, C], if C returns null and B returns 30, the
      // result is 30 and A is never asked. The same order is used by the SLA, deallocation and
      // inactivity lookups below.
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getAvailabilityMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getAvailabilityMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    // This is reached when no reader gave a value, including when the reader array is null or
    // empty. It then falls back to the queue item's own setting, or to 0 when there is no queue.
    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueAvailabilityMinutes(pQueue);
    else
      return 0;
    }


  protected int getSlaMinutesFromQueue (RepositoryItem pQueue,
				            String pApplication,
                                            RepositoryItem pTicket,
                                            RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getSlaMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getSlaMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueSlaMinutes(pQueue);
    else
      return 0;
    }


  protected int getDeallocationMinutesFromQueue (RepositoryItem pQueue,
					         String pApplication,
                                                 RepositoryItem pTicket,
                                                 RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getDeallocationMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getDeallocationMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueDeallocationMinutes(pQueue);
    else
      return 0;
    }


  protected int getInactivityMinutesFromQueue (RepositoryItem pQueue,
					       String pApplication,
                                               RepositoryItem pTicket,
                                               RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getInactivityMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getInactivityMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueInactivityMinutes(pQueue);
    else
      return 0;
    }

  /**
   * This method checks to see if an agent is the owner of a ticket
   * @param pTicket the ticket to check
   * @param pAgent the agent that could be the ticket owner
   * @return true if the agent owns the ticket, false otherwise
   */

  protected boolean isOwningAgent (RepositoryItem pTicket, RepositoryItem pAgent)
    {
    RepositoryItem itemAgent;

    itemAgent = getCurrentAgentAssignmentForTicket (pTicket);

    // The identity test also covers both values being null, so a null agent counts as owning a
    // ticket with no current assignment.
    if (pAgent == itemAgent)
      return (true);

    if (pAgent != null)
      if (pAgent.equals(itemAgent))
        return (true);

    return (false);
    }

  /**
   * This method verifies that a ticket can be manipulated by an agent. When
   * owning agent checks are enforced, an exception is thrown if the agent
   * does not own the ticket.
   * @param pTicket the ticket to determine if the agent has access to.
   * @param pAgentProfile the agent that wants to access the ticket.
   * @exception TicketingException the exception thrown when the agent doesn't
   * have access.
   */

  void verifyTicketOwnedByAgent (RepositoryItem pTicket, RepositoryItem pAgentProfile)
    throws TicketingException
    {
    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    // The check only throws when enforcement is switched on and an agent is given. A null agent
    // always passes, and with the default false flag nothing is ever rejected here.
    if ((mEnforceOwningAgentChecks) && (pAgentProfile != null) && (!isOwningAgent (pTicket, pAgentProfile)))
      throw new TicketingException (ResourceUtils.getUserMsgResource("agentNotTicketOwner",
              "atg.ticketing.Resources", sResourceBundle, new Object[]
              {pAgentProfile, pTicket}));
    }

  /**
   * This method is invoked to see if a ticket should be discarded.
   * @param pTicket The ticket to check.
   * @return true if the ticket should be discarded.
   */

  public boolean shouldDiscardTransientTicket (final RepositoryItem pTicket)
    throws TicketingException
    {
    if (isLoggingDebug())
      logDebug ("Should discard transient ticket: ticket: " + pTicket);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    // The Boolean produced inside the transaction is unboxed for the caller.
    return (((Boolean)new TicketingTransactionAction()
      {
      protected Object doInTransaction() throws TicketingException
        {
        TicketDispositionMonitor[] disposers;

        disposers = getTicketDispositionMonitors();

        // Every monitor must agree to discard, and the first one that says no ends the loop with
        // FALSE. With no monitors, or a null array, the ticket is discarded.
        if (disposers != null)
          {
          for (int i = 0; i < disposers.length; i++)
            {
            if (!disposers[i].shouldDiscard (pTicket))
              return (Boolean.FALSE);
            }
          }
        return (Boolean.TRUE);
        }
      }.doWithTransaction(getTransactionManager())));
    }

  /**
   * This method is invoked to see if a ticket should be immediately discarded.
   * @param pTicket The ticket to check.
   * @return true if the ticket should be discarded.
   */

  public boolean shouldImmediatelyDiscardTransientTicket (final RepositoryItem pTicket)
    throws TicketingException
    {
    if (isLoggingDebug())
      logDebug ("Should discard transient ticket: ticket: " + pTicket);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    return (((Boolean)new TicketingTransactionAction()
      {
      protected Object doInTransaction() throws TicketingException
        {
        TicketDispositionMonitor[] disposers;

        disposers = getTicketDispositionMonitors();

        // Same rule as shouldDiscardTransientTicket, but each monitor is asked
        // shouldDiscardImmediately instead.
        if (disposers != null)
          {
          for (int i = 0; i < disposers.length; i++)
            {
            if (!disposers[i].shouldDiscardImmediately (pTicket))
              return (Boolean.FALSE);
            }
          }
        return (Boolean.TRUE);
        }
      }.doWithTransaction(getTransactionManager())));
    }
	
	
	/**
	 * Returns the customer profile referenced by the user property of the given ticket.
	 */
	public RepositoryItem getTicketOwner(RepositoryItem pTicket) {
		// The value is cast without a type check. An unset user property gives null.
		return (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getUserPropertyName());	
	}// -- RepositoryItem getTicketOwner(RepositoryItem)

	/**
	 * Returns <code>true</code> if the owner of the given ticket can be changed.  This method lets pluggable ticket
	 * disposition monitors veto on any possible ticket owner changes.  If any monitor refuses the change, this method
	 * returns <code>false</code>.  Otherwise, it returns
	 * <code>true</code>.
	 * This is an convenience method for clients that do not wish to write their own transactional method.
	 * This method ensures that the result is transactionally consistent.
	 * 
	 * @param pTicket the ticket for which we want to know if an owner change event is allowed.
	 * @param pNewOwnerId the id for the new owner.
	 * 
	 * @return <code>true</code> if the owner of the given ticket can be changed and <code>false</code> if it cannot. 
	 * @throws TicketingException if item type checking is on and the item is not a ticket.
	 */
	public boolean isOwnerChangeable(final RepositoryItem pTicket, final String pNewOwnerId) throws TicketingException {

		if (isLoggingDebug())
			logDebug("can ticket owner be changed: ticket: " + pTicket);
		
		// The type check runs before the transaction starts and only when item type checking is
		// on. With it off, a wrong item type reaches the monitors unchecked.
		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
		
		// Monitors are asked in array order, and the first refusal returns false without asking
		// the rest. A null monitor array, or no refusals, gives true. All the answers come from
		// one transactional action, so they see a consistent view.
		return ((Boolean) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				TicketDispositionMonitor[] disposers = getTicketDispositionMonitors();
				if (disposers != null) {
					for (int i = 0; i < disposers.length; i++) {
						if (!disposers[i].isOwnerChangeable(pTicket, pNewOwnerId))
							return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isOwnerChangeable(RepositoryItem, String)

	/**
	 * Verifies that the given ticket is an item of type ticket. Throws a TicketingException if this is not the case
	 * and a TicketingException if there are repository errors.
	 */
	protected void verifyIsTicket(RepositoryItem pTicket) throws TicketingException {
		try {

			// A null ticket passes without error. Items whose descriptor is a subtype of the
			// ticket descriptor also pass.
			if (pTicket != null
					&& !RepositoryUtils.isTypeOfItemDesc(pTicket.getItemDescriptor(), getTicketItemDescriptor()))
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemNotTicket",
						"atg.ticketing.Resources", sResourceBundle, new Object[] { pTicket }));
		} catch (RepositoryException e) {
			throw new TicketingException(e);
		}
	}// -- void verifyIsTicket(RepositoryItem)

	/**
	 * Confirms that the given 'owningAgent' property on the AgentAssignmentActivity is of item type agent.
	 */
	protected void verifyIsAgent(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the owningAgent property's declared item type on the agent
		// assignment activity descriptor, so it follows the repository definition.
		validateType(getAgentAssignmentActivityItemDescriptorName(), getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName(), pItem);
	}// -- void verifyIsAgent(RepositoryItem)

	/**
	 * Confirms that the given 'ticketQueue' property on the QueueAssignmentActivity is of item type queue.
	 */
	protected void verifyIsQueue(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the ticketQueue property's declared item type on the queue
		// assignment activity descriptor.
		validateType(getQueueAssignmentActivityItemDescriptorName(), getActivityPropertyManager().getQueueAssignmentActivityTicketQueuePropertyName(), pItem);
	}// -- void verifyIsQueue(RepositoryItem)

	/**
	 * Confirms that the given 'user' property on the opigirnal ticket is of item type customerProfile.
	 */
	protected void verifyIsCustomerProfile(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the declared item type of the ticket's user property.
		validateType(getTicketItemDescriptorName(), getTicketPropertyManager().getUserPropertyName(), pItem);
	}// -- void verifyIsCustomerProfile(RepositoryItem)

	/**
	 * Confirms that the given 'customerDetails' property on the opigirnal ticket is of item type customerDetails.
	 */
	protected void verifyIsCustomerDetails(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the declared item type of the ticket's customerDetails
		// property.
		validateType(getTicketItemDescriptorName(), getTicketPropertyManager().getCustomerDetailsPropertyName(), pItem);
	}// -- void verifyIsCustomerDetails(RepositoryItem)

	/**
	 * Confirms that the given item is an activity.
	 */
	protected void verifyIsActivity(RepositoryItem pItem) throws TicketingException {
		try {

			// A null item passes. Any subtype of the base activity descriptor counts as an
			// activity.
			if (pItem != null && !RepositoryUtils.isTypeOfItemDesc(pItem.getItemDescriptor(), getBaseActivityItemDescriptor()))
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemNotActivity",
						"atg.ticketing.Resources", sResourceBundle, new Object[] { pItem }));
		} catch (RepositoryException e) {
			throw new TicketingException(e);
		}
	} // -- void verifyIsActivity(RepositoryItem)

	/**
	 * Internal routine that makes sure the given item is the correct type for the given property on the
	 * given item descriptor.
	 * @param pReferringItemItemDescriptorName the item descriptor name of the referring property
	 * @param pPropertyName the property name
	 * @param pItemToValidate the item to validate
	 * @throws atg.ticketing.TicketingException if there is a problem validating theget item type
	 */
	protected void validateType(String pReferringItemItemDescriptorName, String pPropertyName, RepositoryItem pItemToValidate) throws TicketingException {

		// A null item is accepted with no checks at all. Callers that need a value must test for
		// null themselves.
		if (pItemToValidate != null) {
			
			// get the item descriptor of the referring item
			RepositoryItemDescriptor rid = null;
			try {
				rid = getTicketingRepository().getItemDescriptor(pReferringItemItemDescriptorName);
			} catch (RepositoryException re) {
				throw new TicketingException(ResourceUtils.getUserMsgResource("cannotGetItemDescriptorFor", "atg.ticketing.Resources", sResourceBundle, new Object[] { pReferringItemItemDescriptorName }), re);
			}
			
			if (isLoggingDebug()) {
				logDebug("pReferringItemItemDescriptorName = " + pReferringItemItemDescriptorName + " pPropertyName = " + pPropertyName + " pItemToValidate = " + pItemToValidate + " refferring item's itemDescriptor = " + rid);
			}
			
			// The repository may return null for an unknown descriptor name instead of throwing.
			// Both outcomes end in a TicketingException.
			if (rid == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemDescriptorNotFound", "atg.ticketing.Resources", sResourceBundle, new Object[] { pReferringItemItemDescriptorName }));

			// find the property descriptor of the property on the referring item
			RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) rid.getPropertyDescriptor(pPropertyName);

			if (isLoggingDebug()) {
				logDebug("property descriptor of referring item's property: " + pPropertyName + " is: " + rpd);
			}

			if (rpd == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("noPropertyInItemdescriptor", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName, pReferringItemItemDescriptorName }));

			// get the item descriptor of the type of item the property
			// references
			// (e.g. this is the item type the property allows)
			RepositoryItemDescriptor pid = rpd.getPropertyItemDescriptor();

			// A null here means the property holds a plain value rather than a reference to
			// another item, so there is no item type to compare against.
			if (pid == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("propertyNotItemType", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName }));

			// find the item descriptor of the referenced item
			RepositoryItemDescriptor refrid = null;
			try {
				refrid = pItemToValidate.getItemDescriptor();

				// The check is against the type the property declares, not a fixed descriptor. A
				// subtype of the declared type is accepted.
				if (!RepositoryUtils.isTypeOfItemDesc(refrid, pid))
					throw new TicketingException(ResourceUtils.getUserMsgResource("incompatibleItemDescriptor", "atg.ticketing.Resources", sResourceBundle, new Object[] { refrid.getItemDescriptorName(), pPropertyName, pReferringItemItemDescriptorName }));
			} catch (RepositoryException re) {
				// This catch only wraps RepositoryException. The incompatibility
				// TicketingException thrown above is not a RepositoryException, so it passes
				// through unwrapped.
				throw new TicketingException(ResourceUtils.getUserMsgResource("getReasonPropertyName", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName, rid.getItemDescriptorName() }), re);
			}
		}
	}// -- void validateType(String, String, RepositoryItem)

	/**
	 * Creates the parameter to the pipeline.  Clients can override this to define their own parameter.
	 * 
	 * @param pChainName the name of the chain to execute.
	 * @param pApplication the application to which the action is related.
	 * @param pTicket the target ticket of the action.
	 * @param pActingAgent the agent who is acting.
	 * 
	 * @return the created pipeline parameter.
	 */
	protected TicketingPipelineParameter createPipelineParameter(String pChainName, String pApplication, RepositoryItem pTicket, 
			RepositoryItem pActingAgent) {
		return new TicketingPipelineParameter(this, pApplication, pTicket, pActingAgent);
	}// -- TicketingPipelineParameter createPipelineParameter(String, String, RepositoryItem, RepositoryItem)
	
	/**
	 * Returns the pipeline chain to run for the given name.  The chainToRunMap is queries to find the name of the chain
	 * to run.  Also, the returned chain is validated to make sure the chain can be found.
	 * 
	 * @param pChainName the name with which we can find the chain to run.
	 * 
	 * @return the chain to run or <code>null</code> if the one with which we allow chain runs cannot be found.
	 */
	public String getPipelineToRunForName(String pChainName) {
		// find the chain to run
		String strChainToRun = (String) getChainToRunMap().get(pChainName);
		
		// we have a chain to run.  validate that the chain can actually be found.
		if (strChainToRun != null) {
			// A configured chain name is dropped when there is no pipeline manager or the manager
			// does not know the chain. A missing chain is then treated the same as an unmapped
			// name: null, meaning nothing to run.
			if (getTicketingPipelineManager() == null || !getTicketingPipelineManager().chainExists(strChainToRun)) {
				if (isLoggingWarning()) logWarning("Not running chain " + strChainToRun + " for name " + pChainName + " because it could not be found");
				strChainToRun = null;
			}
		}
		else {
			// An unmapped name is normal configuration, so it is only logged at debug level. A
			// mapped but missing chain is logged as a warning.
			if (isLoggingDebug()) logDebug("Not running chain " + pChainName + ", no associated pipeline found in property 'chainToRunMap'");
		}
		
		return strChainToRun;
	}// -- String getPipelineToRunForName(String)
	
	/**
	 * Invokes the chain with the given parameter.  An exception is thrown if one of the pipeline links leaves errors
	 * on the pipeline result; the error exceptions are then carried by a PipelineErrorsTicketingException.
	 * Exceptions that are thrown by the pipeline manager when executing the chain are of type RunProcessException.
	 * If the cause of such an exception is a TicketingException, that cause is re-thrown.
	 * 
	 * @param pChainToRun the name of the chain in the pipeline manager.
	 * @param pPipelineParameter the pipeline parameter to pass to the chain.
	 * 
	 * @throws TicketingException if the pipeline does not run successfully.
	 */
	public void invokeChain(String pChainToRun, TicketingPipelineParameter pPipelineParameter) throws TicketingException {
		if (isLoggingDebug()) logDebug("Invoking pipeline chain " + pChainToRun);
		try {
			PipelineResult result = getTicketingPipelineManager().runProcess(pChainToRun, pPipelineParameter);
			
			// A chain can finish without throwing and still leave errors on its result. Those
			// errors are collected from the parameter and carried by a
			// PipelineErrorsTicketingException, so a failed link never looks like success.
			if (result.hasErrors()) 
				throw new PipelineErrorsTicketingException(ResourceUtils.getUserMsgResource("errorExtractingPipeline", "atg.ticketing.Resources", sResourceBundle, new Object[] { pChainToRun }), pPipelineParameter.extractErrorExceptions(result));
		}
		catch (RunProcessException e) {
			// Only a TicketingException cause is rethrown as itself, so callers see the same
			// exception a pipeline link threw. Any other cause is wrapped around the
			// RunProcessException itself, which keeps the whole cause chain.
			if (e.getCause() instanceof TicketingException)
				throw (TicketingException)e.getCause();
			// not a TicketingException, just wrap whatever the exception is
			throw new TicketingException(e);
		}		
	} //-- void invokeChain(String, TicketingPipelineParameter) throws TicketingException

	/**
	 * A utility method that can be used by clients to remove an item
	 */
	protected void removeItem(RepositoryItem pItem) throws RepositoryException {
		((MutableRepository) pItem.getRepository()).removeItem(pItem.getRepositoryId(), pItem.getItemDescriptor().getItemDescriptorName());
	}// -- void removeItem(RepositoryItem)
	
	/**
	 * Returns the item given to it if the given item is not a profile.  If the item is a profile, this
	 * method returns the data source repository item of the profile.
	 * 
	 * @param pItemOrProfile the item or profile to test.
	 * 
	 * @return the item if it is not a profile or the data item if the item is a profile
	 */
	protected RepositoryItem getItemFromPossibleProfile(RepositoryItem pItemOrProfile) {
		// A Profile is a wrapper, so it is swapped for its data source item. Type checks and
		// stored references then see the underlying repository item.
		if (pItemOrProfile instanceof Profile)
			return ((Profile) pItemOrProfile).getDataSource();

		return pItemOrProfile;
	}// -- RepositoryItem getItemFromPossibleProfile(RepositoryItem)

	///////////////////////////////////////////////////////////////////
	//  convenience methods for getting the possible values of one  //
	//  only values for certain protperties.  The number of          //
	//  convenience methods should be kept small.  Clients use the  //
	// getPossibleValues method directly.                          //
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the possible values for the parentStatus property on the
	 * subStatus item
	 */
	public List getPossibleSubStatusParentStatusValues() {
		// Raw property values are used rather than codes, and they are sorted by parentStatus.
		return getPossibleValues(null, "subStatus", "parentStatus", false, null);
	}// -- List getPossibleSubStatusParentStatusValues()

	/**
	 * Returns the possible values for the type property on the
	 * activity item
	 */
	public List getPossibleTicketActivityTypeValues() {
		// The base activity descriptor is queried, so the values cover every activity subtype that
		// shares the "type" property.
		return getPossibleValues(null,  mBaseActivityItemDescriptorName, "type", false, null);
	}// -- List getPossibleTicketActivityTypeValues()

	/**
	 * Returns the possible values for the application property on the
	 * activity item
	 */
	public List getPossibleTicketActivityApplicationValues() {
		return getPossibleValues(null, mBaseActivityItemDescriptorName, "application", false, null);
	}// -- List getPossibleTicketActivityApplicationValues()
	
	/**
	 * Returns the possible values for the application property on the ticket item
	 */
	public List getPossibleTicketApplicationValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "application", false, null);
	}// -- List getPossibleTicketApplicationValues()	

	/**
	 * Returns the possible values for the creationChannel property on the ticket item
	 */
	public List getPossibleTicketCreationChannelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "creationChannel", false,
				null);
	}// -- List getPossibleTicketCreationChannelValues()

	/**
	 * Returns the possible values for the defaultOutboundChannel property on the ticket item
	 */
	public List getPossibleTicketDefaultOutboundChannelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "defaultOutboundChannel",
				false, null);
	}// -- List getPossibleTicketDefaultOutboundChannelValues()

	/**
	 * Returns the possible values for the escalationLevel property on the ticket item
	 */
	public List getPossibleTicketEscalationLevelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "escalationLevel", false,
				null);
	}// -- List getPossibleTicketEscalationLevelValues()

	/**
	 * Returns the possible values for the chanell property on the outbound message activity.
	 */
	public List getPossibleOutboundMessageActivityChannelValues() {
		// The "outboundMessageActivity" descriptor is named literally here, not through a
		// configurable property.
		return getPossibleValues(null, "outboundMessageActivity", "channel", false,
				null);
	}// -- List getPossibleOutboundMessageActivityChannelValues()
	
	/**
	 * Returns a List of name value pairs for use in generating HTML selector options
	 * @param pRepository the repository to query.  If null, use the ticketing repository
	 * @param pItemDescriptorName name of the item descriptor
	 * @param pPropertyName name of the property within the item descriptor
	 * @param pUseCodeForValue if true, use the "code" property for the value attribute
	 * @param pSortDirectives is a SortDirectives of how to sort the returned values.  If null, sort by the property
	 */
	public List getPossibleValues(Repository pRepository, String pItemDescriptorName, String pPropertyName,
			boolean pUseCodeForValue, SortDirectives pSortDirectives) {

		// A null repository means the ticketing repository.
		if (pRepository == null)
			pRepository = getTicketingRepository();

		// With no sort directives, values are sorted by the queried property itself. For example,
		// "escalationLevel" values are ordered by escalationLevel.
		if (pSortDirectives == null)
			pSortDirectives = PossibleValues.buildSortDirectives(new String[] { pPropertyName });

		if (isLoggingDebug()) {
			logDebug("getPossibleValues() pRepository: " + pRepository);
			logDebug("  pItemDescriptorName: " + pItemDescriptorName + ", pPropertyName: " + pPropertyName
					+ ", pUseCodeForValue: " + pUseCodeForValue + ", pSortDirectives: " + pSortDirectives);
		}

		Object res = getPossibleValues().getRepositoryValues(pRepository, pItemDescriptorName, pPropertyName,
				pUseCodeForValue, pSortDirectives);

		List results = null;

		// The possible-values service may return either an array or a List. An array is wrapped by
		// Arrays.asList, which gives a fixed-size list backed by that array. A null result stays
		// null, so callers of every getPossible... method may receive null.
		if (res != null && res.getClass().isArray())
			results = Arrays.asList((Object[]) res);
		else
			results = (List) res;
		if (isLoggingDebug()) {
			logDebug("returning: " + results);
		}
		return results;
	}// -- List getPossibleValues(Repository, String, String, boolean, SortDirectives)

	/**
	 * Returns the status of the given ticket.
	 */
	public String getTicketStatusString(RepositoryItem pTicket) throws TicketingException {
		// The status is not stored on the ticket. It is derived from the sub status name through
		// the status manager.
		String strSubStatus = getTicketSubStatusString(pTicket);
		return getTicketStatusManager().getStatusForSubStatus(strSubStatus);
	}// -- String getTicketStatusString(RepositoryItem)
	
	/**
	 * Returns the ticket sub status name.
	 */
	public String getTicketSubStatusString(final RepositoryItem pTicket) throws TicketingException {
		return (String)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// The sub status property holds an item. The status manager turns it into the sub
				// status name used by every status check.
				String strSubStatus = getTicketStatusManager().getSubStatusNameFromSubStatusProperty(pTicket, getTicketPropertyManager().getSubStatusPropertyName());
				return strSubStatus;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- String getTicketSubStatusString(RepositoryItem) throws TicketingException
	
	/**
	 * Returns the ticket sub status item.
	 */
	public RepositoryItem getTicketSubStatusItem(final RepositoryItem pTicket) throws TicketingException {
		return (RepositoryItem)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// Returns the referenced sub status item as stored, or null if the property is
				// unset.
				return (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getSubStatusPropertyName());
			}
		}.doWithTransaction(getTransactionManager());
	}// -- RepositoryItem getTicketSubStatusItem(RepositoryItem) throws TicketingException
	
	/**
	 * Returns <code>true</code> if the ticket has been closed or <code>false</code> otherwise.
	 */
	public boolean isTicketClosed(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// The sub status is read, and its class is checked, within this one outer
				// transactional action.
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isClosedSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isTicketClosed(RepositoryItem)
	
	/**
	 * Returns <code>true</code> if the ticket is open or <code>false</code> otherwise. A ticket is only open it it its
	 * sub status is any of the open statuses.
	 */
	public boolean isTicketOpen(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isOpenSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
		
	} // -- boolean isTicketOpen(RepositoryItem)

	/**
	 * Returns <code>true</code> if the ticket is open and non-pending or <code>false</code> otherwise. A ticket is
	 * only open and non-pending if it its sub status is  one of the open and non-pending statuses.
	 */
	public boolean isTicketOpenNonPending(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
		
	} // -- boolean isTicketOpenNonPending(RepositoryItem)


	/**
	 * Returns <code>true</code> if the ticket has been archived or <code>false</code> otherwise.
	 */
	public boolean isTicketArchived(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isArchivedSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isTicketArchived(RepositoryItem)

	/**
	 * Adds a work note to the given ticket.
	 * Work notes are used by agents to give more information what is going on with a ticket.
	 * 
	 * @param pApplication the application
	 * @param pTicket the ticket to add a worknote to
	 * @param pAgentProfile the agent creating the work note
	 * @param pReason the reason the work note is added
	 * @param pIsPublic <code>true</code> if this work note is public or <code>false</code> if not
	 * @param pTextContent the text content of the work note
	 * 
	 * @return item for a workNoteActivity item
	 * 
	 * @throws TicketingException if a problem occurs while creating or adding the work note activity.
	 */
	public RepositoryItem addWorkNote(final String pApplication, final RepositoryItem pTicket, RepositoryItem pAgentProfile, final String pReason, final boolean pIsPublic, final String pTextContent) throws TicketingException{
		// The profile is unwrapped before verifyIsAgent, which compares item descriptors. The same
		// unwrapped item is also the one recorded on the activity.
		final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
		
		if (isDebugCheckItemTypes()) {
			verifyIsTicket(pTicket);
			verifyIsAgent(agentProfile);
		}

		return (RepositoryItem) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {

				// Creating the activity, setting its properties and attaching it to the ticket all
				// happen in one transactional action. A failure in any step affects the whole work
				// note.
				MutableRepositoryItem mitem = createActivity(getWorkNoteActivityItemDescriptorName(), pApplication, agentProfile, pReason);

				ActivityPropertyManager propMan = getActivityPropertyManager();
				// The public flag is stored as a Boolean object, not a primitive.
				mitem.setPropertyValue(propMan.getWorkNoteActivityPublicPropertyName(), pIsPublic?Boolean.TRUE:Boolean.FALSE);					
				mitem.setPropertyValue(propMan.getWorkNoteActivityTextContentPropertyName(), pTextContent);
									
				// add activity. in this call
				addTicketActivity(pTicket, agentProfile, mitem);

				return mitem;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- RepositoryItem addWorkNote(String, RepositoryItem, RepositoryItem, String, boolean, String)

	/**
	 * Returns <code>true</code> if the given ticket has at least one open inbound message or <code>false</code> if it does not.
	 * 
	 * @param pTicket the ticket to check
	 * 
	 * @throws TicketingException if a problem occurs figuring out if the given ticket as at least one open inbound message activity.
	 */
	public boolean hasOpenInboundMessageActivity(final RepositoryItem pTicket) throws TicketingException {
		
		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
		
		return ((Boolean) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				
				// The lookup key here must match an entry in chainToRunMap. For example, an
				// unmapped "hasOpenInboundMessagesActivityPipeline" makes the method return false.
				String strPipelineToRun = getPipelineToRunForName("hasOpenInboundMessagesActivityPipeline");
				Boolean boolResult = null;

				// we have a pipeline to run.  Run it
				if (strPipelineToRun != null) {
					// create the pipeline parameter
					TicketingPipelineParameter param = createPipelineParameter("hasOpenInboundMessagesActivityPipeline", null, pTicket, null);
	
					invokeChain(strPipelineToRun, param);
		
					// Transfer the result back to the *boolResult var
					boolResult = (Boolean) param.getAdditionalParameters().get("hasOpenInboundMessageActivity");
				}
				// A false answer covers three cases: no chain configured, a missing chain, or a
				// chain that set no result.
				return (boolResult == null) ? Boolean.FALSE : boolResult;
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean hasOpenInboundMessageActivity(RepositoryItem)

	/**
	 * Closes all of the open inbound message activities that might be associated with the given ticket.
	 * 
	 * @param pApplication the application
	 * @param pTicket the ticket to close open inbound messages on
	 * @param pAgentProfile the agent requesting the close
	 * 
	 * @throws TicketingException if a problem occurs while trying to close the open inbound message activities.
	 */
	public void closeOpenInboundMessageActivities(
			final String pApplication,
			final RepositoryItem pTicket, 
			RepositoryItem pAgentProfile) throws TicketingException {
		
		final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
		
		if (isDebugCheckItemTypes()) {
			verifyIsTicket(pTicket);
			verifyIsAgent(agentProfile);
		}

		new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// Without a mapped, existing chain nothing is closed and no error is raised.
				String strPipelineToRun = getPipelineToRunForName("closeOpenInboundMessagesActivityPipeline");

				if (strPipelineToRun != null) {
					if (strPipelineToRun != null) {
						// create the pipeline parameter
						TicketingPipelineParameter param = createPipelineParameter("closeOpenInboundMessagesActivityPipeline", pApplication, pTicket, agentProfile);

						// run the pipeline
						invokeChain(strPipelineToRun, param);
					}
				}

				return null;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- void closeOpenInboundMessageActivities(String, RepositoryItem, RepositoryItem)

	/**
	 * Sets the external ticket associated with the given ticket.
	 * 
	 * @param pTicket
	 * @param pExternalTicketSystem
	 * @param pExternalTicketId
	 * 
	 * @throws TicketingException wraps any RepositoryExceptions that occurs while changing the external ticket information.
	 */
	public void setExternalTicket(final RepositoryItem pTicket, final String pExternalTicketSystem, final String pExternalTicketId) throws TicketingException {

		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
	
		new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				
				try {
					// A mutable version of the ticket is obtained before any changes are made.
					// Both external fields are set inside one transactional action, so the id and
					// the system change together.
					MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);
					
					TicketPropertyManager propMan = getTicketPropertyManager();
					
					mitemTicket.setPropertyValue(propMan.getExternalTicketIdPropertyName(), pExternalTicketId);
					mitemTicket.setPropertyValue(propMan.getExternalTicketSystemPropertyName(), pExternalTicketSystem);
				}
				catch (RepositoryException e) {
					throw new TicketingException(e);
				}
				
				return null;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- void setExternalTicket(RepositoryItem, String, String)
	
	/**
	 * This service gets all the timer services specified via the 
	 * scheduledServices property and verifies that they exist,
	 * logging an error for each one that cannot be resolved
	 */
	public void doStartService() throws ServiceException {
	    // The superclass start runs first so the base service is started before component names
	    // are resolved.
	    super.doStartService();

		String[] scheduledServices = getScheduledServices();
		if (scheduledServices != null) {
		   for (int i = 0; i < scheduledServices.length; i++) {
			  String strName = scheduledServices[i];
				// Entries are trimmed, so entries that are blank or only whitespace are skipped.
				strName = strName.trim();
				  
			  if (strName.length() != 0) {
			  	  // Make sure we can resolve the scheduled component
				  if (null == resolveName(strName)){
					   // A component that cannot be resolved is only logged. The service still
					   // starts.
					   logError("Failed to resolve component " + strName);
				  }
			   }
		   }
	    }
	}
	
	
	/**
	 * @return name of ticket's boolean property that marks ticket for pushing to external system.
	 */ 
	public String getPushableTicketPropertyName() {
		return mPushableTicketPropertyName;
	}
	
	/**
	 * @param pPushableTicketPropertyName name of ticket's boolean property that marks ticket for pushing to external system.
	 */
	public void setPushableTicketPropertyName(String pPushableTicketPropertyName) {
		mPushableTicketPropertyName = pPushableTicketPropertyName;
	}
	

}
