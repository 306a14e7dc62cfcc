package atg.ticketing;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.service.dynamo.LangLicense;
import atg.userprofiling.LogicalOrganizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * Manages Ticket Queues.
 *
 */
public class TicketQueueManager extends LogicalOrganizationManager {
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketQueueManager.java#3 $$Change: 1174377 $";

  /**
   * A zero-length array has no elements that can change, so this one instance is returned for
   * every empty result. Passed to toArray, it also fixes the element type; a non-empty set gets a
   * new array of that type.
   */
  static final RepositoryItem [] EMPTY_REPOSITORY_ITEM_ARRAY = new RepositoryItem[0];

  
  //-------------------------------------
  // properties: TransactionManager
  //-------------------------------------
  
  TransactionManager mTransactionManager;

  // name of the organization property
  String mOrganizationPropertyName = "organization";

  // resource bundle for ticketing messages
  static final String RESOURCE_NAME = "atg.ticketing.Resources";
  /**
   * The bundle is loaded once, when the class initializes, for the licensed default locale. If it
   * cannot be found, class initialization fails.
   */
  static ResourceBundle sResourceBundle = ResourceBundle.getBundle (RESOURCE_NAME, LangLicense.getLicensedDefault ());

  /**
   * @param pTransactionManager the transaction manager to use
   */
  public void setTransactionManager (TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  /**
   * @return the transaction manager in use
   */
  public TransactionManager getTransactionManager () {
    return mTransactionManager;
  }

  //-------------------------------------
  // properties
  //-------------------------------------

  /**
   * @param pInactivityMinutesPropertyName the name of the property in the ticket queue item descriptor
   * from which ticket inactivity is determined
   */
  public void setInactivityMinutesPropertyName (String pInactivityMinutesPropertyName) {
    // The setter and getter share the "inactivityMinutes" key in the property name map. The other
    // minute properties are read through their own keys without a setter here.
    getPropertyNameMap ().put ("inactivityMinutes", pInactivityMinutesPropertyName);
  }

  /**
   * @return the name of the property in the ticket queue item descriptor
   * from which ticket inactivity is determined
   */
  public String getInactivityMinutesPropertyName () {
    return getMappedPropertyName ("inactivityMinutes");
  }

  /**
   * @return the ticketQueue repository view
   * @throws RepositoryException
   */
  public RepositoryView getTicketQueueRepositoryView () throws RepositoryException {
    return getLogicalOrganizationRepository ().getView (getMappedItemName ("ticketQueue"));
  }

  // A default value for inactivity minutes
  int mDefaultInactivityMinutes = 0;
  /**
   * @param pDefaultInactivityMinutes the default value for ticket inactivity
   */
  public void setDefaultInactivityMinutes (int pDefaultInactivityMinutes) {
    mDefaultInactivityMinutes = pDefaultInactivityMinutes;
  }

  /**
   * @return the default value for ticket inactivity
   */
  public int getDefaultInactivityMinutes () {
    return mDefaultInactivityMinutes;
  }

  // A default value for the number minutes to wait before de-allocating a ticket
  int mDefaultDeallocationMinutes = 0;
  /**
   * @param pDefaultDeallocationMinutes the default value for ticket de-allocation
   */
  public void setDefaultDeallocationMinutes (int pDefaultDeallocationMinutes) {
    mDefaultDeallocationMinutes = pDefaultDeallocationMinutes;
  }

  /**
   * @return the default value for ticket de-allocation
   */
  public int getDefaultDeallocationMinutes () {
    return mDefaultDeallocationMinutes;
  }

  // A default value for the number minutes until a new ticket is available
  int mDefaultAvailabilityMinutes = 0;
  /**
   * @param pDefaultAvailabilityMinutes the default value for ticket availability
   */
  public void setDefaultAvailabilityMinutes (int pDefaultAvailabilityMinutes) {
    mDefaultAvailabilityMinutes = pDefaultAvailabilityMinutes;
  }

  /**
   * @return the default value for ticket availability
   */
  public int getDefaultAvailabilityMinutes () {
    return mDefaultAvailabilityMinutes;
  }

  // A default value for sla minutes
  int mDefaultSlaMinutes = 0;
  /**
   * @param pDefaultSlaMinutes the default value for ticket sla
   */
  public void setDefaultSlaMinutes (int pDefaultSlaMinutes) {
    mDefaultSlaMinutes = pDefaultSlaMinutes;
  }

  /**
   * @return the default value for ticket sla
   */
  public int getDefaultSlaMinutes () {
    return mDefaultSlaMinutes;
  }

  //-------------------------------------
  //-------------------------------------

  /**
   * @param pPhysicalOrganization - the physical organization (Site, Call Center, Warehouse, etc)
   * @return the ticket queues associated with the given physical organization
   * @throws TicketingException
   */
  public RepositoryItem [] getTicketQueuesForPhysicalOrganization (RepositoryItem pPhysicalOrganization) throws TicketingException {
    try {
      // A null physical organization is passed on as a null id rather than rejected here.
      String strRepoId = pPhysicalOrganization != null ? pPhysicalOrganization.getRepositoryId () : null;
      return getLogicalOrganizationsByPhysicalOrganization (strRepoId);
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * @param pTicketQueueName the name of the new ticket queue
   * @param pPhysicalOrganization - parent physical organization
   * @param pAddItemFlag - add the new ticket queue to the repository if true
   * @return the new ticket queue repository item
   * @throws TicketingException
   */
  public MutableRepositoryItem createQueueFromOrganization (String pTicketQueueName, 
      RepositoryItem pPhysicalOrganization, boolean pAddItemFlag) throws TicketingException {
    try {
      // Repository failures, including a duplicate-name rejection, reach callers as
      // TicketingException.
      return createTicketQueue (pTicketQueueName, pPhysicalOrganization, pAddItemFlag);
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * Returns a single-valued property from a ticket queue repository item.  Throws a TicketingException
   * if a RepositoryException occurs
   * @param pTicketQueue - the ticket queue repository item
   * @param pPropertyName - the property name (not mapped through propertyNameMap)
   * @return the single property value
   * @throws TicketingException
   */
  protected Object getSingleProperty (
      RepositoryItem pTicketQueue, 
      String pPropertyName) 
      throws TicketingException {
    try {
      
      // The name is used as given. Callers pass names already mapped through
      // getMappedPropertyName.
      return getOneProperty (pTicketQueue, pPropertyName);
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * @param pTicketQueue - the ticket queue repository item
   * @return the number of minutes an unchanged ticket can wait before being escalated
   * @throws TicketingException
   */
  public int getTicketQueueInactivityMinutes (RepositoryItem pTicketQueue) throws TicketingException {
    // A missing property value reads as 0, not as getDefaultInactivityMinutes. The cast requires
    // the stored value to be an Integer, or ClassCastException is thrown.
    Integer intResult = (Integer) getSingleProperty (pTicketQueue, getInactivityMinutesPropertyName ());
    if (intResult == null) {
      return 0;
    }
    return (int) intResult;
  }

  /**
   * @param pTicketQueue - the ticket queue repository item
   * @return the number of minutes before a new ticket can be retrieved from this queue
   * @throws TicketingException
   */
  public int getTicketQueueAvailabilityMinutes (RepositoryItem pTicketQueue) throws TicketingException {
    // As with inactivity, a null value reads as 0.
    Integer intResult = (Integer) getSingleProperty (pTicketQueue, getMappedPropertyName ("availabilityMinutes"));
    if (intResult == null) {
      return 0;
    }
    return (int) intResult;
  }

  /**
   * @param pTicketQueue - the ticket queue repository item
   * @return the sla minutes
   * @throws TicketingException
   */
  public int getTicketQueueSlaMinutes (RepositoryItem pTicketQueue) throws TicketingException {
    // As with inactivity, a null value reads as 0.
    Integer intResult = (Integer) getSingleProperty (pTicketQueue, getMappedPropertyName ("slaMinutes"));
    if (intResult == null) {
      return 0;
    }
    return (int) intResult;
  }

  /**
   * @param pTicketQueue - the ticket queue repository item
   * @return the number of minutes an idle ticket will be allocated before being de-allocated
   * @throws TicketingException
   */
  public int getTicketQueueDeallocationMinutes (RepositoryItem pTicketQueue) throws TicketingException {
    // As with inactivity, a null value reads as 0.
    Integer intResult = (Integer) getSingleProperty (pTicketQueue, getMappedPropertyName ("deallocationMinutes"));
    if (intResult == null) {
      return 0;
    }
    return (int) intResult;
  }

  /**
   * @param pTicketQueue the ticket queue repository item
   * @return the ticket queues that this ticket queue may escalate to
   * @throws TicketingException
   */
  public RepositoryItem [] getTicketQueueEscalationQueues(RepositoryItem pTicketQueue) throws TicketingException {
    // A null or empty escalation set gives the shared empty array, never null.
    Set ticketQueues = (Set) getSingleProperty(pTicketQueue, getMappedPropertyName("escalationTicketQueues"));
    if(ticketQueues == null || ticketQueues.size() == 0) {
      return EMPTY_REPOSITORY_ITEM_ARRAY;
    }
    RepositoryItem [] queues = (RepositoryItem [])ticketQueues.toArray(EMPTY_REPOSITORY_ITEM_ARRAY);
    return queues;
  }

  /**
   * Adds one escalation ticket queue to a ticket queue.
   *
   * @param pTicketQueue - the ticket queue repository item
   * @param pEscalationQueue - a ticket queue that pTicketQueue can escalate to
   * @throws TicketingException
   */
  public void addTicketQueueEscalationQueue(final RepositoryItem pTicketQueue, final RepositoryItem pEscalationQueue) throws TicketingException {
    // The read, change and update run inside doInTransaction, which doWithTransaction runs using
    // this manager's transaction manager.
    new TicketingTransactionAction () {
      protected Object doInTransaction () throws TicketingException {
        try {
          // make a mutable repository item
          MutableRepositoryItem mutableTicketQueue = RepositoryUtils.getMutableRepositoryItem(pTicketQueue);        
          // get the existing set of escalation queues
          Set ticketQueues = (Set) mutableTicketQueue.getPropertyValue(getMappedPropertyName("escalationTicketQueues"));
          // add the escalation queue
          ticketQueues.add(pEscalationQueue);

          // Only when neither the queue nor the added escalation queue is transient is the change
          // written with updateItem. Otherwise the new set member stays on the mutable item only.
          if (! (mutableTicketQueue.isTransient () || pEscalationQueue.isTransient ())) {
            // update the repository item
            getLogicalOrganizationRepository().updateItem(mutableTicketQueue);
          }
        } catch (RepositoryException e) {
          throw new TicketingException (e);
        }
        return null;
      }
    }.doWithTransaction (getTransactionManager ());

  }

  /**
   * Returns the default escalation ticket queue for a specified ticket queue.
   * @param pTicketQueue the specified ticket queue
   * @return the default escalation ticket queue for the specified ticket queue
   * @throws TicketingException
   */
  public RepositoryItem getTicketQueueDefaultEscalationTicketQueue(RepositoryItem pTicketQueue) throws TicketingException {
    return (RepositoryItem) getSingleProperty(pTicketQueue, getMappedPropertyName("defaultEscalationQueue"));
  }

  /**
   * Sets the default escalation ticket queue for a specified ticket queue.
   * The new default escalation queue must be a member of the set of queues
   * returned by getTicketQueueEscalationQueues.
   *
   * @param pTicketQueue The specified ticket queue
   * @param pDefaultEscalationQueue The new default escalation queue, to be associated with the specified ticket queue
   * @throws TicketingException
   */
  public void setTicketQueueDefaultEscalationTicketQueue(final RepositoryItem pTicketQueue,
      final RepositoryItem pDefaultEscalationQueue) throws TicketingException {      
    new TicketingTransactionAction () {
      protected Object doInTransaction () throws TicketingException {
        try {
          MutableRepositoryItem mutableTicketQueue = RepositoryUtils.getMutableRepositoryItem(pTicketQueue);
          Set ticketQueues = (Set) mutableTicketQueue.getPropertyValue(getMappedPropertyName("escalationTicketQueues"));          
          // check that our default is a member of the set
          if(!ticketQueues.contains(pDefaultEscalationQueue)) {
            throw new TicketingException("New default escalation queue " + pDefaultEscalationQueue + 
                " not in set of escalation queues for ticket queue " + pTicketQueue);            
          }
          
          mutableTicketQueue.setPropertyValue(getMappedPropertyName("defaultEscalationQueue"), pDefaultEscalationQueue);
          
          // This uses the same rule as adding an escalation queue. If either item is transient,
          // the new default is set on the mutable item but not written with updateItem.
          if (! (mutableTicketQueue.isTransient () || pDefaultEscalationQueue.isTransient ())) {
            // update the repository item
            getLogicalOrganizationRepository().updateItem(mutableTicketQueue);
          }
        } catch (RepositoryException e) {
          throw new TicketingException (e);
        }
        return null;
      }
    }.doWithTransaction (getTransactionManager ());
  }

  /**
   * Performs a RepositoryView.executeQuery () on the ticket queue repository view.
   * @see atg.repository.RepositoryView for details
   * @param pQuery
   * @param pStartingIndex
   * @param pEndingIndex
   * @param pSortDirectives
   * @return the matching ticket queues
   * @throws TicketingException
   */
  public RepositoryItem [] searchTicketQueues (Query pQuery, int pStartingIndex, int pEndingIndex, SortDirectives pSortDirectives) throws TicketingException {
    
    if (isLoggingDebug ()) {
      logDebug ("searching ticket queues: query: " + pQuery + ", startingIndex: " + pStartingIndex + ", endingIndex: " + pEndingIndex + ", sortDirectives: " + pSortDirectives);
    }
    try {
      if (isLoggingDebug ()) {
        logDebug ("searching organizations: , query: " + pQuery + ", startingIndex: " + pStartingIndex + ", endingIndex: " + pEndingIndex + ", sortDirectives: " + pSortDirectives);
      }
      RepositoryView view = getLogicalOrganizationView();
      // Index bounds and sort directives are passed to executeQuery unchanged.
      return view.executeQuery (pQuery, pStartingIndex, pEndingIndex, pSortDirectives);
   } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * Returns all ticket queues that match the specified query.
   * @see atg.repository.Repository for details
   * @param pRqlQuery
   * @param pParams
   * @return any ticket queues that match the specified query
   * @throws TicketingException
   */
  public RepositoryItem [] searchTicketQueues (String pRqlQuery, Object [] pParams) throws TicketingException {
    
    if (isLoggingDebug ()) {
      // Arrays.asList makes the parameters print element by element rather than as an array
      // reference.
      logDebug ("Searching ticket queues via RQL: rqlQuery: " + pRqlQuery + ", params: " + (pParams != null ? Arrays.asList (pParams) : null));
    }
    try {
      return searchLogicalOrganizations (pRqlQuery, pParams);
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }
  
  /**
   * @return all ticket queues
   * @throws TicketingException
   */
  public RepositoryItem [] getAllTicketQueues () throws TicketingException {
    try {
      return getAllLogicalOrganizations ();
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * @return all ticket queues
   * @throws TicketingException
   */
  public RepositoryItem [] getTicketQueues() throws TicketingException {
    try {
      return getAllLogicalOrganizations ();
    } catch (RepositoryException e) {
      throw new TicketingException (e);
    }
  }

  /**
   * @param pName the name of the ticket queue
   * @return the ticket queue with the given name
   * @throws TicketingException
   */
  public RepositoryItem getTicketQueueByName(String pName) throws TicketingException {
    try {
      return getLogicalOrganizationByName(pName);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * @param pId the ticket queue repository id
   * @return the ticket queue with the given repository id
   * @throws TicketingException
   */
  public RepositoryItem getTicketQueueById(String pId) throws TicketingException {
    try {
      // The lookup is restricted to the mapped ticketQueue item descriptor, so an id of another
      // item type does not return that item.
      return getLogicalOrganizationRepository().getItem(pId, getMappedItemName("ticketQueue"));
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
  
  //-------------------------------------
  /**
   * Get the name of the item descriptor used for queues or logical organizations
   * @return the name of the item descriptor used for queues or logical organizations
   */
  @Override
  public String getLogicalOrganizationItemDescriptorName () {
    // check the ticket queue item name first
    String ticketQueueDescriptorName = getMappedItemName ("ticketQueue");
    // A null or empty mapped ticketQueue name falls back to the parent's descriptor name.
    if (ticketQueueDescriptorName != null && ticketQueueDescriptorName.length () > 0) {
      return ticketQueueDescriptorName;
    }

    // if no ticket queue item descriptor name is configured,
    // use the parent manager behavior
    return super.getLogicalOrganizationItemDescriptorName ();
  }

  
  /**
   * @param pName the name of the logical organization to create
   * @param pPhysicalOrganization the parent physical organization
   * @param pAddItemFlag add the item to the repository if true
   * @return the new logical organization repository item
   * @throws RepositoryException
   */
  public MutableRepositoryItem createTicketQueue (
      String pName, 
      RepositoryItem pPhysicalOrganization, 
      boolean pAddItemFlag) throws RepositoryException {
    
    TransactionDemarcation td = new TransactionDemarcation ();
    TransactionManager tm = getTransactionManager ();
    try {
      // begin transaction
      td.begin (tm, 3);
      
      // don't allow a new item with a name that already exists
      if (null != getLogicalOrganizationByName (pName)) {
        throw new RepositoryException ("Logical organization named " + pName + " already exists.");
      }
      String strItemDescriptorName = getMappedItemName ("ticketQueue");
      MutableRepositoryItem mitemNew = getLogicalOrganizationRepository ().createItem (strItemDescriptorName);
      mitemNew.setPropertyValue (getNamePropertyName (), pName);
      // pPhysicalOrganization must be non-null here. Its repository id and its name are stored on
      // the new queue.
      mitemNew.setPropertyValue (getPhysicalOrganizationIdPropertyName (), pPhysicalOrganization.getRepositoryId ());
      mitemNew.setPropertyValue (getPhysicalOrganizationNamePropertyName (), pPhysicalOrganization.getPropertyValue (getPhysicalOrganizationsNamePropertyName ()));
      // With pAddItemFlag false, the item is created but not added to the repository. The caller
      // must add it to make it persistent.
      if (pAddItemFlag) {
        getLogicalOrganizationRepository ().addItem (mitemNew);
      }
      return mitemNew;
    } catch (TransactionDemarcationException e) {
      // Demarcation failures are rethrown as RepositoryException, so callers handle one checked
      // type.
      throw new RepositoryException (e);
    } finally {
      try {
        // td.end is called only when a transaction manager was configured.
        if (tm != null) {
          td.end ();
        }
      } catch (TransactionDemarcationException e) {
        // A failure to end the demarcation is logged, not thrown. It therefore does not replace
        // the returned item or an exception already in flight.
        if (isLoggingError ()) {
          logError ("Exception ending transaction", e);
        }
      }
    }
  }
    
  /**
   * @param pUser the user
   * @return the logical organizations (queues) associated with all of the physical organizations that the user participates in
   */
  public RepositoryItem [] getTicketQueuesForUser (RepositoryItem pUser) throws RepositoryException {
    // for each physical organization
    RepositoryItem [] itemsPhysical = getAllPhysicalOrganizationsForUser (pUser);
    // This returns null when the user has no physical organization array. When organizations exist
    // but none holds a ticket queue, the result is an empty array instead.
    if (itemsPhysical == null) {
      return null;
    }
    
    ArrayList alistResult = new ArrayList ();
    for (int i = 0; i < itemsPhysical.length; i++) {
      
      // add the logical organizations that are associated with that physical organization
      RepositoryItem [] itemsLogical = getLogicalOrganizationsByPhysicalOrganization (itemsPhysical [i].getRepositoryId ());

      // add the logical organizations to a list
      if (itemsLogical != null) {
        for (int j = 0; j < itemsLogical.length; j++) {
          String typeOfLogicalOrg = itemsLogical[j].getItemDescriptor().getItemDescriptorName();
          // Only return items of the correct type
          if(typeOfLogicalOrg.equals(getMappedItemName("ticketQueue"))) {
            alistResult.add (itemsLogical [j]);
          }
        }
      }
    }
    
    RepositoryItem [] itemsResults = (RepositoryItem [])alistResult.toArray (EMPTY_REPOSITORY_ITEM_ARRAY);
    
    return itemsResults;
  }
  
}
