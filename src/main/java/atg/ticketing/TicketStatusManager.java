package atg.ticketing;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A TicketStatusManager is an object that manages status and substatus
 * information for the ticketing system.
 * @beaninfo
 *     description: manages status and substatus information for the ticketing
 * system
 */
public class TicketStatusManager extends RepositoryEnumerationManager {

  /**
   * Defaults for the substatus enum descriptor, its name property, the parent status property and
   * the well-known substatus names. Each can be overridden through its setter.
   */
  public TicketStatusManager() {
    setEnumItemDescriptorName("subStatus");
    setEnumNamePropertyName("subStatusName");
    mParentStatusPropertyName = "parentStatus";
    mClosedSubStatusName = "Closed";
    mClosedAsDuplicateSubStatusName = "ClosedAsDuplicate";
    mRestoredSubStatusName = "Restored";
    mOpenSubStatusName = "Open";
    mReOpenedSubStatusName = "ReOpened";
    mPendingSubStatusName = "Pending";
    mArchivePendingSubStatusName = "ArchivePending";
    mConfirmedClosedSubStatusName = "ConfirmedClosed";
  }

  // ------------------------------------------------------------------------
  // Constants
  // ------------------------------------------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketStatusManager.java#3 $$Change: 1174377 $";
  /**
   * Key for the pending substatus-to-status map inside a reload cache map.
   * initializeReloadCacheMap, cacheEnumItem and applyReloadCacheMap must all use this same key.
   */
  protected static final String KEY_SUB_STATUS_TO_STATUS_MAP = "atg.ticketing.TicketStatusManager.subStatusToStatusMap";

  // ------------------------------------------------------------------------
  // Properties
  // ------------------------------------------------------------------------
  Map mSubStatusNameToStatusNameMap = new LinkedHashMap();
  /**
   * Compared with equals against the parentStatus values stored on substatus items, so these must
   * match the stored text exactly.
   */
  String mOpenStatusName = "Open";
  String mClosedStatusName = "Closed";
  String mArchivedStatusName = "Archived";
  /**
   * Iteration order matters: populateEnums gives each entry its position as its repository id. The
   * first entry gets "0", the third gets "2".
   */
  Map mInitialSubStatusToStatus = new LinkedHashMap();
  String mParentStatusPropertyName;
  String mClosedSubStatusName;
  String mClosedAsDuplicateSubStatusName;
  String mRestoredSubStatusName;
  String mOpenSubStatusName;
  String mReOpenedSubStatusName;
  String mPendingSubStatusName;
  String mArchivePendingSubStatusName;
  String mConfirmedClosedSubStatusName;


  /**
  *  Set the name for the 'closed' substatus.
  *
  * @beaninfo
  *        description: The name for the 'closed' substatus
  */
  public void setClosedSubStatusName(String pClosedSubStatusName) {
    mClosedSubStatusName = pClosedSubStatusName;
  }

  /**
  *  Get the name for the 'closed' substatus.
  */
  public String getClosedSubStatusName() {
    return mClosedSubStatusName;
  }

  /**
   *  Set the name for the 'closed as a duplicate' substatus.
   *
   * @beaninfo
   *        description: The name for the 'closed as a duplicate' substatus
   */
  public void setClosedAsDuplicateSubStatusName(String pClosedAsDuplicateSubStatusName) {
    mClosedAsDuplicateSubStatusName = pClosedAsDuplicateSubStatusName;
  }

  /**
   *  Get the name for the 'closed as a duplicate' substatus.
   */
  public String getClosedAsDuplicateSubStatusName() {
    return mClosedAsDuplicateSubStatusName;
  }


  /**
   *  Set the name for the 'restored' substatus.
   *
   * @beaninfo
   *        description: The name for the 'restored' substatus
   */
  public void setRestoredSubStatusName(String pRestoredSubStatusName) {
    mRestoredSubStatusName = pRestoredSubStatusName;
  }

  /**
   *  Get the name for the 'restored' substatus.
   */
  public String getRestoredSubStatusName() {
    return mRestoredSubStatusName;
  }

  /**
  *  Set the name for the 'open' substatus.
  *
  * @beaninfo
  *        description: The name for the 'open' substatus
  */
  public void setOpenSubStatusName(String pOpenSubStatusName) {
    mOpenSubStatusName = pOpenSubStatusName;
  }

  /**
  *  Get the name for the 'open' substatus.
  */
  public String getOpenSubStatusName() {
    return mOpenSubStatusName;
  }


  /**
  *  Set the name for the 'confirmedClosed' substatus.
  *
  * @beaninfo
  *        description: The name for the 'confirmedClosed' substatus
  */
  public void setConfirmedClosedSubStatusName(String pConfirmedClosedSubStatusName) {
    mConfirmedClosedSubStatusName = pConfirmedClosedSubStatusName;
  }

  /**
  *  Get the name for the 'confirmedClosed' substatus.
  */
  public String getConfirmedClosedSubStatusName() {
    return mConfirmedClosedSubStatusName;
  }

  /**
   *  name of property on subStatus descriptor that identifies parent status.
   *
   * @beaninfo
   *        description: The name of the substatus' parent status property.
   */
  public void setParentStatusPropertyName(String pParentStatusPropertyName) {
    mParentStatusPropertyName = pParentStatusPropertyName;
  }

  /**
   *  name of property on subStatus descriptor that identifies parent status.
   */
  public String getParentStatusPropertyName() {
    return mParentStatusPropertyName;
  }


  /**
   *  map of subStatus names to parent status names (cached)
   */
  public Map getSubStatusNameToStatusNameMap() {
    // Returns the live cached map, not a copy. A reload replaces the whole map, so a reference
    // kept by a caller goes on showing the earlier contents.
    return mSubStatusNameToStatusNameMap;
  }

  /**
   * Set the name of the open status.
   *
   * @beaninfo
   *        description: The name of the open status.
   */
  public void setOpenStatusName(String pOpenStatusName) {
    mOpenStatusName = pOpenStatusName;
  }

  /**
   *  Get the name of the open status.
   */
  public String getOpenStatusName() {
    return mOpenStatusName;
  }

  /**
   * Set the name of the closed status.
   *
   * @beaninfo
   *        description: The name of the closed status.
   */
  public void setClosedStatusName(String pClosedStatusName) {
    mClosedStatusName = pClosedStatusName;
  }

  /**
   *  Get the name of the closed status.
   */
  public String getClosedStatusName() {
    return mClosedStatusName;
  }

  /**
   * Set the name of the archived status.
   *
   * @beaninfo
   *        description: The name of the archived status.
   */
  public void setArchivedStatusName(String pArchivedStatusName) {
    mArchivedStatusName = pArchivedStatusName;
  }

  /**
   *  Get the name of the archived status.
   */
  public String getArchivedStatusName() {
    return mArchivedStatusName;
  }


  /**
   * A map of (at least most of) the possible sub statuses the system might
   * support, mapped to their corresponding primary statuses.
   * These are used to populate the enum table.
   *
   * @beaninfo
   *       description: map mapping initial substatuses to status
   */
  public void setInitialSubStatusToStatus(Map pInitialSubStatusToStatus) {
    // The map is stored as given. Its iteration order decides the ids that populateEnums assigns.
    mInitialSubStatusToStatus = pInitialSubStatusToStatus;
  }

  /**
   * A map of (at least most of) the possible sub statuses the system might
   * support, mapped to their corresponding primary statuses.
   */
  public Map getInitialSubStatusToStatus() {
    return mInitialSubStatusToStatus;
  }

  /**
  *  Set the name for the 'ReOpened' substatus. This is the substatus used
  * when the ticket is reopened.
  *
  * @beaninfo
  *        description: The name for the 'ReOpened' substatus
  */
  public void setReOpenedSubStatusName(String pReOpenedSubStatusName) {
    mReOpenedSubStatusName = pReOpenedSubStatusName;
  }

  /**
  *  Get the name for the 'ReOpened' substatus.
  */
  public String getReOpenedSubStatusName() {
    return mReOpenedSubStatusName;
  }

  /**
   *  Set the name for the "Pending" substatus.
   *
   * @beaninfo
   *        description: The name for the 'Pending' substatus
   */
  public void setPendingSubStatusName(String pPendingSubStatusName) {
    mPendingSubStatusName = pPendingSubStatusName;
  }

  /**
   *  Get the name for the "Pending" substatus.
   */
  public String getPendingSubStatusName() {
    return mPendingSubStatusName;
  }

  /**
   *  Set the name for the "ArchivePending" substatus.
   *
   * @beaninfo
   *        description: The name for the 'ArchivePending' substatus
   */
  public void setArchivePendingSubStatusName(String pArchivePendingSubStatusName) {
    mArchivePendingSubStatusName = pArchivePendingSubStatusName;
  }

  /**
   *  Get the name for the "ArchivePending" substatus.
   */
  public String getArchivePendingSubStatusName() {
    return mArchivePendingSubStatusName;
  }

  /**
   * Get the status name given a subStatusName.
   */
  public synchronized String getStatusForSubStatus(String pSubStatus) {
    // Looked up in the cached substatus to status map rather than the repository.
    String strStatus = (String) (getSubStatusNameToStatusNameMap().get(pSubStatus));
    // Null when the substatus is not in the cache. The is*SubStatus checks then return false,
    // because equals(null) is false.
    return strStatus;
  }

  /**
   * Get the repository substatus item.
   */
  public RepositoryItem getSubStatusForStatusName(String pSubStatus) {
    return getEnumItemForName(pSubStatus);
  }
  
  /**
   * Get the substatus name given a subStatus item.
   */
  public String getSubStatusName(RepositoryItem pItem) {
    return getEnumName(pItem);
  }

  /**
   * Get the substatus name held in a substatus property of an item.
   */
  public String getSubStatusNameFromSubStatusProperty(RepositoryItem pItem, String pPropertyName) {
    return getEnumNameFromEnumProperty(pItem, pPropertyName);
  }

  /**
   * Set a property of an item to a given substatus name.
   */
  public synchronized void setSubStatusPropertyByName(MutableRepositoryItem pItem, String pPropertyName, String pSubStatus)
      throws TicketingException {
    setEnumPropertyByName(pItem, pPropertyName, pSubStatus);
  }

  /**
   * Is a certain substatus an open substatus?
   */
  public boolean isOpenSubStatus(String pSubStatus) {
    String strStatus = getStatusForSubStatus(pSubStatus);
    // An unknown substatus maps to null, so it is never reported as open.
    return getOpenStatusName().equals(strStatus);
  }

  /**
   * Is a certain substatus a non-Pending open substatus?
   */
  public boolean isOpenNonPendingSubStatus(String pSubStatus) {
    String strStatus = getStatusForSubStatus(pSubStatus);
    if (!(getOpenStatusName().equals(strStatus))) {
      return false;
    }
    // Pending has the open status as its parent but is still excluded here.
    if (pSubStatus.equals(getPendingSubStatusName())) {
      return false;
    }
    return true;
  }

  /**
   * Is a certain substatus a pending substatus?
   */
  public boolean isPendingSubStatus(String pSubStatus) {
    // Guards the equals call. A null pending name simply makes every substatus non-pending.
    if (pSubStatus == null) {
      return false;
    }
    if (pSubStatus.equals(getPendingSubStatusName())) {
      return true;
    }
    return false;
  }

  /**
   * Is a certain substatus a closed substatus?
   */
  public boolean isClosedSubStatus(String pSubStatus) {
    String strStatus = getStatusForSubStatus(pSubStatus);
    return getClosedStatusName().equals(strStatus);
  }

  /**
   * Is a certain substatus an archived substatus?
   */
  public boolean isArchivedSubStatus(String pSubStatus) {
    String strStatus = getStatusForSubStatus(pSubStatus);
    if (!(getArchivedStatusName().equals(strStatus))) {
      return false;
    }
    return true;
  }

  /**
   * Populate enum item table with initial enum values.
   */
  synchronized void populateEnums() throws RepositoryException {
    // Ids are positions in iteration order: 0, 1, 2 and so on. The transient subclass looks items
    // up by these same ids.
    Iterator iterEntries = getInitialSubStatusToStatus().entrySet().iterator();
    int i = 0;
    while (iterEntries.hasNext()) {
      Map.Entry entryCur = (Map.Entry) (iterEntries.next());
      String strSubStatusName = (String) (entryCur.getKey());
      String strParentStatus = (String) (entryCur.getValue());
      // The item is created with an explicit id, so ids depend only on the order of entries in the
      // initial map.
      MutableRepositoryItem mitemSubStatusNew = getTicketingRepository().createItem(
          Integer.valueOf(i).toString(), getEnumItemDescriptorName());
      mitemSubStatusNew.setPropertyValue(getEnumNamePropertyName(),
          strSubStatusName);
      mitemSubStatusNew.setPropertyValue(getParentStatusPropertyName(),
          strParentStatus);
      // The item exists in the repository only after addItem. createItem alone does not store it.
      getTicketingRepository().addItem(mitemSubStatusNew);
      i++;
    }
  }

  // ---------------------------------------
  /**
   * Initializes the cache map so that we can build up that cache without
   * locking.
   */
  protected void initializeReloadCacheMap(Map pMap) {
    // A fresh map is built beside the live one, so readers keep the old mapping until
    // applyReloadCacheMap swaps it in.
    super.initializeReloadCacheMap(pMap);
    pMap.put(KEY_SUB_STATUS_TO_STATUS_MAP, new LinkedHashMap());
  }

  // ---------------------------------------
  /**
   * Applies the cache map that was built up.
   */
  protected void applyReloadCacheMap(Map pCacheMap) {
    super.applyReloadCacheMap(pCacheMap);
    // The map reference is replaced as a whole rather than changed in place. A reader sees either
    // the old map or the new one, never a half-built one.
    mSubStatusNameToStatusNameMap = (Map) (pCacheMap
        .get(KEY_SUB_STATUS_TO_STATUS_MAP));
  }

  // ---------------------------------------
  /**
   * Update the cache maps for this enumeration item.
   */
  protected void cacheEnumItem(RepositoryItem pItem, Map pCacheMap)
      throws RepositoryException, TicketingException {
    // pCacheMap must already have gone through initializeReloadCacheMap, or the map lookup below
    // yields null.
    super.cacheEnumItem(pItem, pCacheMap);
    Map subStatusToStatusMap = (Map) (pCacheMap
        .get(KEY_SUB_STATUS_TO_STATUS_MAP));

    String strName = (String) (pItem.getPropertyValue(getEnumNamePropertyName()));
    String strParentName = (String) (pItem
        .getPropertyValue(getParentStatusPropertyName()));
    // If two items share a name, the later one wins. A missing parent is stored as null.
    subStatusToStatusMap.put(strName, strParentName);
  }

  // ---------------------------
  /**
   * returns a list of substatus names that are children of a given status name.
   */
  public synchronized List getSubStatusNamesForStatus(String pStatus) {
    // A new list on each call, in the cache's insertion order. A status with no children gives an
    // empty list.
    ArrayList alist = new ArrayList();
    Iterator iterEntries = mSubStatusNameToStatusNameMap.entrySet().iterator();
    while (iterEntries.hasNext()) {
      Map.Entry entryCur = (Map.Entry) (iterEntries.next());
      if (pStatus.equals(entryCur.getValue())) {
        alist.add(entryCur.getKey());
      }
    }
    return alist;
  }

  // ---------------------------
  /**
   * returns a list of substatus codes that are children of a given status name.
   */
  public synchronized List getSubStatusCodesForStatus(String pStatus) {
    ArrayList alist = new ArrayList();
    Iterator iterEntries = mSubStatusNameToStatusNameMap.entrySet().iterator();
    while (iterEntries.hasNext()) {
      Map.Entry entryCur = (Map.Entry) (iterEntries.next());
      if (pStatus.equals(entryCur.getValue())) {
        // A code is the repository id of the enum item with that substatus name.
        RepositoryItem itemCur = getEnumItemForName((String) (entryCur
            .getKey()));
        alist.add(itemCur.getRepositoryId());
      }
    }
    return alist;
  }

  // --------------------------------------

  /**
   * returns a list of substatus names that are children of 'open'
   */
  public List getOpenSubStatusNames() {
    return getSubStatusNamesForStatus(getOpenStatusName());
  }

  // --------------------------------------

  /**
   * returns a list of substatus names that are children of 'closed'
   */
  public List getClosedSubStatusNames() {
    return getSubStatusNamesForStatus(getClosedStatusName());
  }

  // --------------------------------------

  /**
   * returns a list of substatus names that are children of 'archived'
   */
  public List getArchivedSubStatusNames() {
    return getSubStatusNamesForStatus(getArchivedStatusName());
  }

  // --------------------------------------

  /**
   * returns a list of substatus names that are children of 'open', without
   * the 'pending' substatus
   */
  public List getOpenNonPendingSubStatusNames() {
    List listResult = getSubStatusNamesForStatus(getOpenStatusName());
    // remove(Object) drops the pending name if it is present and does nothing otherwise. The list
    // is a fresh copy, so the cache is not touched.
    listResult.remove(getPendingSubStatusName());
    return listResult;
  }

  // --------------------------------------

  /**
   * returns a list of substatus codes that are children of 'open', without
   * the code of the 'pending' substatus
   */
  public List getOpenNonPendingSubStatusCodes() {
    List listResult = getSubStatusCodesForStatus(getOpenStatusName());
    // The pending item may not exist. The null check then leaves the list unchanged.
    RepositoryItem itemCur = getEnumItemForName(getPendingSubStatusName());
    if (itemCur != null) {
      // getRepositoryId returns an object, so remove(Object) is chosen, not remove(int index).
      listResult.remove(itemCur.getRepositoryId());
    }
    return listResult;
  }

  // --------------------------------------

  /**
   * returns a list of substatus codes that are children of 'open'.
   */
  public List getOpenSubStatusCodes() {
    return getSubStatusCodesForStatus(getOpenStatusName());
  }

}
