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
      (getBaseActivityItemDescriptorName());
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
    



}
