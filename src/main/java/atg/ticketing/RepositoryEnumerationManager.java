/*
 * Caches the items of one repository item type, keyed by their name property, and keeps a
 * name-to-item map plus item and name lists in matching order. Every public getter first calls
 * reloadCacheIfNeeded, which reloads once reloadMillis have passed since the last load, or after
 * the descriptor's change listener has called queueCacheReload. loadEnums builds new collections
 * in a scratch map inside a transaction and swaps them in only after every item has been cached.
 * If the query finds no items, it calls the populateEnums hook and queries again, for at most
 * three passes. doStartService attaches the listener and does the first load, and doStopService
 * detaches the listener.
 */
package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.ItemDescriptorImpl;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.dynamo.LangLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.transaction.TransactionManager;

/**
 * Caches the items of an enumeration item type (e.g. sub-statuses) by name,
 * reloading them periodically or when the item descriptor changes.
 */
public class RepositoryEnumerationManager
extends GenericService
{

  //=========================================
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/RepositoryEnumerationManager.java#3 $$Change: 1174377 $";
             
  /////////////////////////////////////////////////////////////////////////
  ///   cache control params/vars                                     ////
  /////////////////////////////////////////////////////////////////////////
  protected static final String KEY_NAME_TO_ITEM_MAP =
    "atg.ticketing.RepositoryEnumerationmanager.nameToItem";
  /**
   * Key in the reload scratch map for the list of cached items, in the order the query returned
   * them.
   */
  protected static final String KEY_ITEM_LIST =
    "atg.ticketing.RepositoryEnumerationmanager.itemList";
  /**
   * Key for the list of names, kept in step with the item list so that index i of each refers to
   * the same item.
   */
  protected static final String KEY_NAME_LIST =
    "atg.ticketing.RepositoryEnumerationmanager.nameList";

  /////////////////////////////////////////////////////////////////////////
  ///   localized messages                                            ////
  /////////////////////////////////////////////////////////////////////////
  static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";

  /** Resource bundle */
  static ResourceBundle sResourceBundle = ResourceBundle.
    getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  /**
   * Bundle name used by getLocalizedResourceBundle(Locale) whenever mLocalizedResourceBundle is
   * null.
   */
  static final String LOCALIZATION_RESOURCE_BUNDLE = "atg.ticketing.TicketingTemplateResources";

  /**
   * When set, this name replaces LOCALIZATION_RESOURCE_BUNDLE for every localized lookup.
   */
  protected String mLocalizedResourceBundle = null;

  public String getLocalizedResourceBundle () { return mLocalizedResourceBundle; }
  public void setLocalizedResourceBundle (String pLocalizedResourceBundle) { mLocalizedResourceBundle = pLocalizedResourceBundle; }

  /**
   * Return resource bundle object to retrieve localized strings.
   * @param pLocale null means JRE default locale
   */
  public ResourceBundle getLocalizedResourceBundle (Locale pLocale) 
  {
    String resourceBundleName = LOCALIZATION_RESOURCE_BUNDLE;
    if (mLocalizedResourceBundle != null) {
            resourceBundleName = mLocalizedResourceBundle;
    }
    
    if (null == pLocale) {
      return ResourceUtils.getBundle (resourceBundleName);
    } else {
      return ResourceUtils.getBundle (resourceBundleName, pLocale);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////
  ///   properties                                                    ////
  /////////////////////////////////////////////////////////////////////////
  
  /////////////////////////////////////////////////////////////////////////
  ///   enumProperty stuff                                            ////
  ///////////////////////////////////////////////////////////////////////// 
  
  /**
   * enum item descriptor name, e.g., 'subStatus'
   */
  String mEnumItemDescriptorName = "subStatus";
  /**
   * doStopService reads this name again to remove the listener, so the listener is removed from
   * whichever descriptor it names at stop time.
   */
  public void setEnumItemDescriptorName (String pEnumItemDescriptorName) { mEnumItemDescriptorName = pEnumItemDescriptorName; }
  public String getEnumItemDescriptorName () { return mEnumItemDescriptorName; }

  /**
   * enum item string property name, e.g., 'subStatusName'
   */
  String mEnumNamePropertyName = "subStatusName";
  /**
   * The value of this property becomes the map key and the name-list entry. cacheEnumItem casts it
   * to String, so any other type fails the load.
   */
  public void setEnumNamePropertyName (String pEnumNamePropertyName) { mEnumNamePropertyName = pEnumNamePropertyName; }
  public String getEnumNamePropertyName () { return mEnumNamePropertyName; }

  /**
   * TicketingRepository
   */
  MutableRepository mTicketingRepository;
  public void setTicketingRepository (MutableRepository pTicketingRepository) { mTicketingRepository = pTicketingRepository; }
  public MutableRepository getTicketingRepository () { return mTicketingRepository; }

  /**
   * TransactionManager
   */
  TransactionManager mTransactionManager;
  public TransactionManager getTransactionManager () { return mTransactionManager; }
  public void setTransactionManager (TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }


  /**
   * RQL query used to select the enumeration items.
   */
  String mEnumerationQueryRQL = "ALL";
  /**
   * Parsed again on every load and run with an empty parameter array. The default "ALL" selects
   * every item of the descriptor.
   */
  public void setEnumerationQueryRQL (String pEnumerationQueryRQL) { mEnumerationQueryRQL = pEnumerationQueryRQL; }
  public String getEnumerationQueryRQL () { return mEnumerationQueryRQL; }

  /**
   * gets enumeration item by name
   */
  public synchronized RepositoryItem getEnumItemForName (String pEnum)
  {
    // Can run a full reload before the lookup. Returns null when no cached item has that name.
    reloadCacheIfNeeded();
    return (RepositoryItem) mEnumNameToEnumItemMap.get (pEnum);
  }

  /**
   * extracts the enum name from the enum item
   */
  public String getEnumName (RepositoryItem pItem)
  {
    // Reads the property straight from the item without touching the cache; pItem must not be
    // null.
    return (String) pItem.getPropertyValue (getEnumNamePropertyName());
  }

  /**
   * gets the enum name by property name/value of an item
   */
  public String getEnumNameFromEnumProperty (RepositoryItem pItem, String pPropertyName)
  {
    // The named property is expected to hold the enumeration item itself, not its name. An unset
    // property yields null.
    RepositoryItem itemEnum = (RepositoryItem) pItem.getPropertyValue (pPropertyName);
    if (itemEnum == null) {
      return null;
    }
    return (String) itemEnum.getPropertyValue (getEnumNamePropertyName());
    
  }
  
  /**
   * sets a (mutable) repository item's enum property to the cached enum item with the given name.
   */
  public synchronized void setEnumPropertyByName (MutableRepositoryItem pItem, String pPropertyName, String pEnum) throws TicketingException
  {
    // Reloads first so that an enumeration item added since the last load can be found.
    reloadCacheIfNeeded();
    // A null name clears the property instead of failing the lookup.
    if (pEnum == null) {
      pItem.setPropertyValue (pPropertyName, null);
    }
    else {
      // An unknown name throws before pItem is touched, so the property keeps its old value.
      RepositoryItem itemEnum = (RepositoryItem) mEnumNameToEnumItemMap.get (pEnum);
      if (itemEnum == null) {
        throw new TicketingException ("Unknown sub-status '"+pEnum+"'");
      }
      pItem.setPropertyValue (pPropertyName, itemEnum);
    }
  }

  /**
   * Queries for and returns all items of the enumeration item type
   */
  RepositoryItem[] getAllItemsOfType (String pItemDescriptorName) throws RepositoryException
  {
    // The view comes from the descriptor name passed in, while the RQL text comes from
    // enumerationQueryRQL.
    RepositoryView repoView = getTicketingRepository().getView (pItemDescriptorName);
    RqlStatement rqlStatement = RqlStatement.parseRqlStatement (getEnumerationQueryRQL());
    RepositoryItem itemsResult[] = rqlStatement.executeQuery(repoView, new Object[0]);

    // A null result is turned into an empty array, so loadEnums can test the length without a null
    // check.
    if (itemsResult == null) {
      return new RepositoryItem[0];
    }
    return itemsResult;
  }

  /**
   * Live cache, insertion-ordered like the query result. A reload replaces the whole map instead
   * of changing it in place.
   */
  Map mEnumNameToEnumItemMap = new LinkedHashMap();
  /**
   * Set only while populateEnums runs. The finally block clears it even when populating throws.
   */
  boolean mPopulating = false;

  /**
   * Populate subclass-custom enumerations
   */
  synchronized void populateEnums ()
    throws RepositoryException, TicketingException
  {
  }

  /**
   * Loads the enums from the repository, caching them as a name-to-RepositoryItem map
   */
  public synchronized void loadEnums ()
    throws TicketingException
  {
   // Result of each transaction pass: TRUE means the type was empty and populateEnums ran, so the
   // loop queries again.
   Boolean bReload = Boolean.TRUE;
    int attempts = 0;
    // attempts++ < 3 allows three passes. If populateEnums adds nothing, each of passes 1 to 3
    // finds zero items and returns TRUE. The loop then ends with the old cache in place and
    // mLastLoadedTime unchanged, so the next getter tries again.
    while (Boolean.TRUE.equals(bReload) && attempts++ < 3) 
    {
      // Each pass runs its query, and any populating, in its own transaction.
      bReload = (Boolean) new TicketingTransactionAction ()
       {
         protected Object doInTransaction ()
           throws TicketingException
         {
           try {
             RepositoryItem itemsEnum[] = getAllItemsOfType (
                     getEnumItemDescriptorName());      
             // An empty type is handed to the populateEnums hook, which does nothing in this
             // class.
             if (itemsEnum.length == 0) {
               mPopulating = true;
               try {
                   populateEnums();
               } finally {
                   mPopulating = false;
               }
             
               // force a reload after populating
               return Boolean.TRUE;
             }
           
          
             // Cache all state to reload by swapping out the new-cache only if reload is successful. 
             Map cacheMap = new HashMap ();
           
             // Initialize values
             initializeReloadCacheMap (cacheMap);         
           
             // Each item goes into the scratch collections through cacheEnumItem. A subclass can
             // override it, together with initializeReloadCacheMap, to cache more per-item state.
             for (int i = 0; i < itemsEnum.length; i++)
             {
               cacheEnumItem (itemsEnum[i], cacheMap);
             }
   
             // The live fields change only here. A RepositoryException thrown earlier leaves the
             // previous cache intact.
             applyReloadCacheMap (cacheMap);
           } catch (RepositoryException e) {
             // The repository failure propagates as a TicketingException, and the load timestamp
             // is not advanced.
             throw new TicketingException (e);
           }
           // The timestamp is set only after a successful swap, which restarts the reloadMillis
           // window.
           mLastLoadedTime = System.currentTimeMillis();
           return Boolean.FALSE;
         }
       }.doWithTransaction (getTransactionManager());
    }
  }

  /**
   * Creates new empty collections for each reload. An override must keep these three keys, because
   * cacheEnumItem and applyReloadCacheMap read them.
   */
  protected void initializeReloadCacheMap (Map pMap)
  {
    pMap.put (KEY_NAME_TO_ITEM_MAP, new LinkedHashMap ());
    pMap.put (KEY_ITEM_LIST, new ArrayList ());
    pMap.put (KEY_NAME_LIST, new ArrayList ());
  }

  /**
   * The lists are wrapped as unmodifiable, so callers of getAllEnumItems and getAllEnumNames
   * cannot alter the cache. The map is assigned as built.
   */
  protected void applyReloadCacheMap (Map pCacheMap)
  {
    mEnumNameToEnumItemMap = (Map) pCacheMap.get (KEY_NAME_TO_ITEM_MAP);
    mItemList = Collections.unmodifiableList ((List) pCacheMap.get (KEY_ITEM_LIST));
    mNameList = Collections.unmodifiableList ((List) pCacheMap.get (KEY_NAME_LIST));
  }
  
  /**
   * Writes only into the scratch map, never into the live fields.
   */
  protected void cacheEnumItem (RepositoryItem pItem, Map pCacheMap)
    throws RepositoryException, TicketingException
  {
    Map enumNameToItemMap = (Map) pCacheMap.get (KEY_NAME_TO_ITEM_MAP);
    String strName = (String) pItem.getPropertyValue (getEnumNamePropertyName());
    // Items with the same name: the later one replaces the earlier in the map, but both stay in
    // the lists.
    enumNameToItemMap.put (strName, pItem);

    List listItems = (List) pCacheMap.get (KEY_ITEM_LIST);
    listItems.add (pItem);
    List listNames = (List) pCacheMap.get (KEY_NAME_LIST);
    listNames.add (strName);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //   queued-reload on repository change
  ///////////////////////////////////////////////////////////////////////////////////////////////

  class EnumCacheInvalidatingPropertiesChangeListener 
    implements PropertiesChangedListener
  {
    /**
     * Any property change on the descriptor only marks the cache stale. The reload happens on the
     * next getter call.
     */
    public void propertiesChanged(PropertiesChangedEvent pEvent)
    {
      queueCacheReload();
    }
  }
  
  /**
   * doStartService check for enums
   */    
  public void doStartService ()
    throws ServiceException
  {
    super.doStartService();

    // queue reload when enum items change.
    try {
      // The listener is attached only when the descriptor is an ItemDescriptorImpl. Otherwise the
      // cache refreshes only on the reloadMillis timer.
      RepositoryItemDescriptor itemDesc = getTicketingRepository().getItemDescriptor (getEnumItemDescriptorName());
      if (itemDesc instanceof ItemDescriptorImpl) {
        ((ItemDescriptorImpl)itemDesc).addPropertiesChangedListener (mPropertiesChangedListener);
      }
    }
    catch (RepositoryException e) {
      // A lookup failure is logged, and startup still goes on to the initial load.
      logError (e);
    }

    try {
      // If the initial load fails, it is logged and mLastLoadedTime stays 0, so the first getter
      // call retries the load.
      loadEnums();
    }
    catch (TicketingException e) {
      logError (e);
    }
  }
  
  /**
   * stop impl
   */
  public void doStopService ()
    throws ServiceException
  {
    super.doStopService();

    // remove enum listener
    try {
      // Looks up the same descriptor as doStartService and removes the same listener instance.
      RepositoryItemDescriptor itemDesc = getTicketingRepository().getItemDescriptor (getEnumItemDescriptorName());
      if (itemDesc instanceof ItemDescriptorImpl) {
        ((ItemDescriptorImpl)itemDesc).removePropertiesChangedListener (mPropertiesChangedListener);
      }
    }
    catch (RepositoryException e) {
      logError (e);
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //  synchronized cache management
  ///////////////////////////////////////////////////////////////////////////////////////////////

  long mReloadMillis = 300000;
  /**
   * Maximum age of the cache in milliseconds; the default of 300000 is five minutes.
   */
  public void setReloadMillis (long pReloadMillis) { mReloadMillis = pReloadMillis; }
  public long getReloadMillis () { return mReloadMillis; }

  /**
   * Time of the last successful load, in epoch milliseconds. It starts at 0, which forces a load
   * on first use.
   */
  long mLastLoadedTime;
  /**
   * After queueCacheReload this reports a time before the epoch until the next load succeeds.
   */
  public Date getLastLoadedTime () { return new Date (mLastLoadedTime); }

  /**
   * One listener instance per manager, so the object removed in doStopService is the one added in
   * doStartService.
   */
  PropertiesChangedListener mPropertiesChangedListener = new EnumCacheInvalidatingPropertiesChangeListener ();

  /**
   * Both lists stay empty until the first successful load.
   */
  List mItemList = Collections.unmodifiableList (new ArrayList());
  List mNameList = Collections.unmodifiableList (new ArrayList());

  public synchronized void queueCacheReload ()
  {
    // Integer.MIN_VALUE widens to -2147483648 ms. Adding the default 300000 still gives a time
    // long past, so the next reloadCacheIfNeeded reloads.
    mLastLoadedTime = Integer.MIN_VALUE;
  }

  public synchronized void reloadCacheIfNeeded ()
  {
    try
    {
      // Example: with a load at time t and the default 300000 ms, a reload happens on the first
      // call after t + 300000.
      if (System.currentTimeMillis() > mLastLoadedTime + getReloadMillis())
      {
        loadEnums();
      }
    }
    catch (TicketingException e)
    {
      // A failed reload is only logged, and callers keep getting the previous cache.
      logError(e);
    }
  }
 
  /**
   * Returns the list of RepositoryItems that represent each enum
   * @return The list of RepositoryItems that represent each enum
   */
  public synchronized List getAllEnumItems ()
  {
    // The list is unmodifiable and is replaced, not changed, by a later reload, so a caller's
    // reference stays a fixed snapshot.
    reloadCacheIfNeeded();
    return mItemList;
  }

  /**
   * Returns the list of Strings that represent each enum name
   * @return The list of Strings that represent each enum name
   */
  public synchronized List getAllEnumNames ()
  {
    // Same order as getAllEnumItems, so index i of each list refers to the same enumeration item.
    reloadCacheIfNeeded();
    return mNameList;
  }

  // True while populateEnums is running.
  protected boolean isPopulating ()
  {
    return mPopulating;
  }

  public String getLocalizedDescription (String pDescriptionId, Locale pLocale) {
    // The locale may be null, in which case the bundle is looked up without a locale argument.
    ResourceBundle resourceBundle = getLocalizedResourceBundle (pLocale);
    
    String localizedDescription = null;
    // With no bundle, the key itself is returned as the description.
    if (null == resourceBundle) {
      return pDescriptionId;
    }
    
    try {
      localizedDescription = resourceBundle.getString (pDescriptionId);
      return localizedDescription;
    } 
    catch (MissingResourceException exc) {
      // A missing key is logged, and the key is returned as the fallback text.
      logError ("ERROR: Unable to load resource from File:"
                        +resourceBundle
                        +", Locale:"+pLocale
                        +", ResourceLookupKey:"+pDescriptionId
                        +", Exception:"+exc);
      return pDescriptionId;
    }
 
  }    
  
}
