package atg.ticketing;

import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.repository.ItemDescriptorImpl;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Populates and keeps a cache of the name to reason and name to reason items.
 */
public class ActivityReasonManager
  extends RepositoryEnumerationManager
{
  // ------------------------------------
  
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ActivityReasonManager.java#3 $$Change: 1174377 $";
  
  // ------------------------------------
  
  /** Key to store and retrieve contextNameToReasonsMap reload cache data. */
  protected static final String KEY_CONTEXT_NAME_TO_REASON_NAMES_MAP =
    "atg.ticketing.ActivityReasonManager.contextNameToReasonNamesMap";

  static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";

  /**
   * Loaded once when the class is initialised, using the licensed default locale. If the bundle is
   * missing, class initialisation fails.
   */
  static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, 
                                                                   LangLicense.getLicensedDefault());
  
  /** Zero length array. */
  static final String[] EMPTY_STRING_ARRAY = new String[0];
  
  /** Map of reason names to an optional id and a description. */
  Map mInitialReasonToDescriptionMap;
  
  /** Reason description property name. */
  String mDescriptionPropertyName;

  /** Map of context names to list of reason names. */
  Map mContextNameToReasonsMap;

  /** Reason repository id property name. */
  String mReasonIdPropertyName;

  /** Map of context names to comman seperated list of reason names. */
  Map mInitialContextToReasonListMap;
  
  /** Manager for reason contexts. */
  ReasonContextManager mReasonContextManager;
  
  // ------------------------------------

  //-------------------------------------
  // constructors
  //-------------------------------------
  /**
  * Constructor
  */
  public ActivityReasonManager() {
	super();
	// These defaults are set in the constructor so that configured setters, which run later, can
	// replace them.
	setEnumItemDescriptorName("reason");
	setEnumNamePropertyName("reasonName");
	
	// A LinkedHashMap keeps the configured order, so reasons are created in the order they are
	// listed.
	mInitialReasonToDescriptionMap = new LinkedHashMap();
	
	mDescriptionPropertyName = "description";
	
	mContextNameToReasonsMap = new LinkedHashMap();
	
	mReasonIdPropertyName = "id";
	
	mInitialContextToReasonListMap = new LinkedHashMap();
  }
  
  //-------------------------------------
  
  /**
   * Sets the value of the descriptionPropertyName.
   * 
   * @param pDescriptionPropertyName value to set
   */
  public void setDescriptionPropertyName (String pDescriptionPropertyName) {
    mDescriptionPropertyName = pDescriptionPropertyName;
  }

  /**
   * Gets the name of the descriptionPropertyName property.
   * 
   * @return the name of the descriptionPropertyName property
   */
  public String getDescriptionPropertyName () {
    return mDescriptionPropertyName;
  }

  /**
   * Sets the initial reason names and description map.
   * 
   * @param pInitialReasonToDescriptionMap value to set
   */
  public void setInitialReasonToDescriptionMap (Map pInitialReasonToDescriptionMap) {
    mInitialReasonToDescriptionMap = pInitialReasonToDescriptionMap;
  }

  /**
   * Gets the initial reason names and description map.
   * 
   * @return the initial reason names and description map
   */
  public Map getInitialReasonToDescriptionMap () {
    return mInitialReasonToDescriptionMap;
  }
  
  /**
   * Get the map from context name to reason names.
   * 
   * @return the get map from context name to reason names
   */
  public Map getContextNameToReasonNamesMap () {
    return mContextNameToReasonsMap;
  }

  /**
   * Sets the map from context names to lists of reason names.
   * 
   * @param pInitialContextToReasonListMap value to set
   */
  public void setInitialContextToReasonListMap (Map pInitialContextToReasonListMap) {
    mInitialContextToReasonListMap = pInitialContextToReasonListMap;
  }
  
  /**
   * Gets the map from context names to lists of reason names.
   * 
   * @return the map from context names to lists of reason names
   */
  public Map getInitialContextToReasonListMap () {
    return mInitialContextToReasonListMap;
  }

  /**
   * Sets the reason context manager.
   * 
   * @param pReasonContextManager value to set
   */
  public void setReasonContextManager (ReasonContextManager pReasonContextManager) {
    mReasonContextManager = pReasonContextManager;
  }
  
  /**
   * Get the reason context manager.
   * 
   * @return the reason context manager
   */
  public ReasonContextManager getReasonContextManager () {
    return mReasonContextManager;
  }
  
  /**
   * Sets the name of the reasonIdPropertyName property.
   * 
   * @param pReasonIdPropertyName value to set
   */
  public void setReasonIdPropertyName (String pReasonIdPropertyName) {
    mReasonIdPropertyName = pReasonIdPropertyName;
  }
  
  /**
   * Gets the name of the reasonIdPropertyName property.
   * 
   * @return the name of the reasonIdPropertyName property
   */
  public String getReasonIdPropertyName () {
    return mReasonIdPropertyName;
  }

  /**
   * Sets the name of the reasonNamePropertyName property.
   * 
   * @param pReasonNamePropertyName value to set
   */
  public void setReasonNamePropertyName (String pReasonNamePropertyName) {
    setEnumNamePropertyName(pReasonNamePropertyName);
  }
    
  /**
   * Gets the name of the reasonNamePropertyName property.
   * 
   * @return the name of the reasonNamePropertyName property
   */
  public String getReasonNamePropertyName () {
    return getEnumNamePropertyName();
  }
  
  //-------------------------------------
  // Cache load/reload methods
  //-------------------------------------
  /**
   * Use initial list of reason properties to create reason items in repository.
   * Use initial list of reason names per reason context property to add reasons to particular reason contexts.
   * 
   * @throws RepositoryException if there was a repository problem
   */
  synchronized void populateEnums () throws RepositoryException, TicketingException {
    
    // Each value has the form "id:description", split at the first colon. For example "12:Billing
    // question" gives id 12, and ":Other" gives a null id so the repository picks one.
    // Descriptions may contain further colons. The key is trimmed; the description is not.
    Iterator iterEntries = getInitialReasonToDescriptionMap().entrySet().iterator();
    Map.Entry entryCur;
    int i = 0;
    int idxColon;
    String[] reasons;
    String strRest;
    String strName, strDescription, strReasonName;
    String strId;
    String strContextName;
    String strReasonNames;
    Integer intId;
    RepositoryItem itemReason;
    Map mapNameToReason = new HashMap();
    
    // Iterate over the map we read in from properties we were configured with.
    while (iterEntries.hasNext()) {
      entryCur = (Map.Entry) iterEntries.next();
      strName = ((String)entryCur.getKey()).trim();
      strRest = (String)entryCur.getValue();
      idxColon = strRest.indexOf(":");
      
      // See if we have id and description
      if (idxColon == -1) {
        // A value without a colon stops the whole population. The message names the bad key and
        // value.
        throw new IllegalArgumentException(strName + ":" + strRest);
      }
      
      // Do we have an id?
      strId = strRest.substring(0, idxColon);
      intId = null;
      if (strId.trim().length() > 0) {
        // The id text is checked for blanks only after trimming but is parsed untrimmed, so " 12"
        // throws NumberFormatException.
        intId = Integer.valueOf(strId);
      }
      
      // Get description.
      strDescription = strRest.substring(idxColon + 1);
      
      // Create the description item.
      itemReason = createReason(intId, strName, strDescription);
      mapNameToReason.put(strName, itemReason);
      i++;
    }
    
    // Iterate over the name to reason names list property.
    iterEntries = getInitialContextToReasonListMap().entrySet().iterator();
    while (iterEntries.hasNext()) {
      entryCur = (Map.Entry) iterEntries.next();
      strContextName = (String)entryCur.getKey();
      strReasonNames = (String)entryCur.getValue();
      // A context with an empty or null list is skipped, so its stored reasons are left untouched.
      if (!StringUtils.isEmpty(strReasonNames)) {
        // Split on comma
        reasons = StringUtils.splitStringAtCharacter(strReasonNames, ',');

        // Now create context
        RepositoryItem itemContext = getReasonContextManager().getContextByName(strContextName, true);
        MutableRepositoryItem mitemContext = RepositoryUtils.getMutableRepositoryItem(itemContext);

        // Now build up a list of reasons that we can assign to the context.
        ArrayList listReasons = new ArrayList();
        
        for (int j=0; j < reasons.length; j++) {
          
          // Names are trimmed, so "a, b" works. Empty pieces from ",," or a trailing comma are
          // ignored.
          strReasonName = reasons[j].trim();
          
          if (!StringUtils.isEmpty(strReasonName)) {
            // Only reasons created in this same run can be referenced. Reasons already in the
            // repository are not looked up by name here.
            itemReason = (RepositoryItem)mapNameToReason.get(strReasonName);
            if (itemReason == null) {
              logError("Error, did not find reason " + strReasonName + 
                       " in list of initial reasons.");
            }
            else {
              listReasons.add(itemReason);
            }
          }
        }
        
        // This replaces the context's whole reasons list rather than appending to it.
        mitemContext.setPropertyValue(getReasonContextManager().getReasonsPropertyName()
                                    , listReasons);
        ((MutableRepository)mitemContext.getRepository()).updateItem(mitemContext);
      }
    }
  }

  /**
   * Add an empty map to the cacheMap so that contextNameToReasonsMap
   * can be populated properly in cacheEnumItem.
   * 
   * {@inheritDoc}
   */
  protected void initializeReloadCacheMap (Map pMap) {
    super.initializeReloadCacheMap(pMap);
    // Each reload builds into a fresh map, which applyReloadCacheMap then swaps in whole.
    pMap.put(KEY_CONTEXT_NAME_TO_REASON_NAMES_MAP, new LinkedHashMap());
  }
  
  /**
   * Get the contextNameToReasonsMap we populated in cacheEnumItem.
   * 
   * {@inheritDoc}
   */
  protected void applyReloadCacheMap (Map pCacheMap) {
    super.applyReloadCacheMap(pCacheMap);
    // The new map replaces the old one in a single assignment. The synchronized getters read
    // whichever map is current.
    mContextNameToReasonsMap = (Map)pCacheMap.get(KEY_CONTEXT_NAME_TO_REASON_NAMES_MAP);
  }
  
  /**
   * Check for assignments of reasons to context of this enum item
   * and add enum names to the contextNameToReasonsMap.
   * 
   * {@inheritDoc}
   */
  protected void cacheEnumItem (RepositoryItem pItem, Map pCacheMap) 
      throws RepositoryException, TicketingException {
    super.cacheEnumItem(pItem, pCacheMap);
    
    Map mapContextNameToReasons = (Map)pCacheMap.get(KEY_CONTEXT_NAME_TO_REASON_NAMES_MAP);

    // If the map has a length of zero then this is the first item and we shoule be building
    // up the entire map.
    RepositoryItem itemsAllContexts[];
    RepositoryItem itemContext;
    String strContextName;
    String strReasonName;
    Iterator iterReasons;
    RepositoryItem itemReason;
    // The context map is built once per reload, on the first cached item, because it is empty
    // then. If no context has a reasons list, it stays empty and the contexts are fetched again
    // for each item.
    if (mapContextNameToReasons.size() == 0) {

      itemsAllContexts = getReasonContextManager().getAllContexts();
      
      if (itemsAllContexts != null) {
        for (int i=0; i < itemsAllContexts.length; i++) {
          itemContext = itemsAllContexts[i];
          strContextName = (String)itemContext.getPropertyValue(getReasonContextManager().getNamePropertyName());

          // Now build up a list of reasons names for the cache (we might change this to reason items).
          List listReasons = (List)itemContext.getPropertyValue(getReasonContextManager().getReasonsPropertyName());
          List alistNames = new ArrayList();
          
          // A context whose reasons property is null gets no entry, so lookups for it return an
          // empty list. A context with an empty list gets an empty entry.
          if (listReasons != null) {
            iterReasons = listReasons.iterator();
            while (iterReasons.hasNext()) {
              itemReason = (RepositoryItem)iterReasons.next();
              if (itemReason != null) {
                strReasonName = (String)itemReason.getPropertyValue(getEnumNamePropertyName());
        
                alistNames.add(strReasonName);
              }
              else {
                if (isLoggingError()) {
                  logError("The " + strContextName +
                           " reason context included a null value in its reasons list");
                }
              }
            }

            mapContextNameToReasons.put(strContextName, alistNames);
          }
        }
      }
    }
  }
  
  //-------------------------------------
  // getters
  //-------------------------------------
  
  /**
   * Get a list of reason names for the reason context name.
   * 
   * @param pContext to find reason names for
   * 
   * @return list of reason names
   */
  public synchronized List getReasonNamesForContext (String pContext) {
    // An unknown context gives the shared immutable empty list. A known one gives a read-only view
    // of the cached list.
    List listResult = (List)getContextNameToReasonNamesMap().get(pContext);
    
    if (listResult == null) {
      return Collections.EMPTY_LIST;
    }
    else {
      return Collections.unmodifiableList(listResult);
    }
  }
  
  /**
   * Get a list of reason items for the context name.
   * 
   * @param pContext to find reason items for
   * 
   * @return list of reason items
   */
  public synchronized List getReasonItemsForContext (String pContext) {
    // Names that no longer resolve to a cached reason are dropped, so the result can be shorter
    // than the name list. The returned list is a new one on each call.
    List listName = (List)getContextNameToReasonNamesMap().get(pContext);
    
    if (listName == null) {
      return Collections.EMPTY_LIST;
    }
    else {
      List listResult = new ArrayList(listName.size());
      RepositoryItem item;
      
      for (int i=0; i < listName.size(); i++) {
        item = getEnumItemForName((String)listName.get(i));
        
        if (item != null) {
          listResult.add(item);
        }
      }
      
      return listResult;
    }
  }

  //-------------------------------------
  // create/update/delete methods
  //-------------------------------------
  /**
   * Create a new reason using the name and description passed in.
   * 
   * Adds item to repository.
   * 
   * @param pRepositoryId to use as id in given id not null
   * @param pName of reason to create
   * @param pDescription of reason to create
   * @return newly created reason item
   * @throws TicketingException 
   */
  public synchronized MutableRepositoryItem createReason (final Integer pRepositoryId
                                                        , final String pName
                                                        , final String pDescription) 
                               throws TicketingException {

    
    // The duplicate-name check and the first reload request are skipped while populating. A reload
    // is queued after every add.
    return (MutableRepositoryItem) new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          if (!isPopulating()) {
            queueCacheReload();
            
            // Make sure it doesn't already exist
            RepositoryItem enumExisting = getEnumItemForName(pName);
            
            if (enumExisting != null) {
              throw new TicketingException("Reason named " + pName + " already exists");
            }

          }
    
          MutableRepositoryItem mitemSubStatusNew;
  
          // The item id is the decimal string of the given id, for example 12 becomes "12".
          // getReasonById and deleteReason look items up by that string.
          if (pRepositoryId != null) {
            // We use a string id that is the same as the pRepositoryId for a nice 
            // 1-1 relationship.
            mitemSubStatusNew = getTicketingRepository().createItem(pRepositoryId.toString(), getEnumItemDescriptorName());
          }
          else {
            mitemSubStatusNew = getTicketingRepository().createItem(getEnumItemDescriptorName());
          }
          
          mitemSubStatusNew.setPropertyValue(getEnumNamePropertyName(), pName);
          mitemSubStatusNew.setPropertyValue(getDescriptionPropertyName(), pDescription);
  
          getTicketingRepository().addItem(mitemSubStatusNew);

          queueCacheReload();
          
          return mitemSubStatusNew;
        }

        catch (RepositoryException e) {
          // Repository errors are wrapped so the transaction action only sees TicketingException.
          throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Delete a reason with the id passed in.
   * Queue cache reload.
   * 
   * @param pReasonId of reason to delete
   * @throws TicketingException 
   */
  public void deleteReason (final Integer pReasonId)
                            throws TicketingException {

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
            // A null id throws NullPointerException before the repository is touched.
            getTicketingRepository().removeItem(pReasonId.toString(), 
                                                getEnumItemDescriptorName());          
            queueCacheReload();

            return null;
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }
  
  //-------------------------------------

  /**
   * Get the known context names.
   * 
   * @return array of known context names.
   */
  public synchronized String[] getKnownContextNames () {
    // The cache is reloaded first so queued changes show. Names come back in the cached map's
    // order.
    reloadCacheIfNeeded();

    ArrayList listContext = new ArrayList(mContextNameToReasonsMap.size());

    Iterator iterKeys = mContextNameToReasonsMap.keySet().iterator();
    
    while (iterKeys.hasNext()) {
      listContext.add(iterKeys.next());
    }
    
    // A zero-length array makes toArray return String[]. An empty map gives an empty array.
    return (String[])listContext.toArray(EMPTY_STRING_ARRAY);
  }

  //-------------------------------------
  // getters
  //-------------------------------------
  /**
   * Get reason item for pId.
   * 
   * @param pId to find reason item for
   * @return reason item found or null
   * @throws TicketingException 
   */
  public RepositoryItem getReasonById (Integer pId) throws TicketingException {
    try {
      // A null id throws NullPointerException.
      return getTicketingRepository().getItem(pId.toString(), getEnumItemDescriptorName());
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
    
  //-------------------------------------
  // ServiceAdapter methods
  //-------------------------------------
  // doStartService 

  /**
   * {@inheritDoc}
   */
  public void doStartService() throws ServiceException
  {
    super.doStartService();
    
    try {
      RepositoryItemDescriptor itemDescContext = getReasonContextManager().getContextItemDescriptor();
  
      // The listener is attached only when the descriptor is an ItemDescriptorImpl; other
      // descriptors report no property changes here. Errors are logged and startup continues.
      if (itemDescContext instanceof ItemDescriptorImpl) {
        ((ItemDescriptorImpl) itemDescContext).addPropertiesChangedListener(mPropertiesChangedListener);
      }
    } catch (RepositoryException e) {
      logError(e);
    }
      
  }
  // doStopService 
  
  /**
   * {@inheritDoc}
   */
  public void doStopService() throws ServiceException
  { 
    super.doStopService();
    
    try {
      // Removes the same listener that doStartService added.
      RepositoryItemDescriptor itemDescContext = getReasonContextManager().getContextItemDescriptor();
      
      if (itemDescContext instanceof ItemDescriptorImpl) {
        ((ItemDescriptorImpl) itemDescContext).removePropertiesChangedListener(mPropertiesChangedListener);
      }
    } catch (RepositoryException e) {
      logError(e);
    }
  }

}
