/*
 * Stand-in for the host's item descriptor, which here is also the view over its items: those of
 * this descriptor and of its sub-types, in the order they were added. Listeners hear of every
 * add, update and remove of such an item.
 */
package atg.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemDescriptorImpl implements RepositoryItemDescriptor, RepositoryView {
  String mName;
  ItemDescriptorImpl mSuperType;
  InMemoryRepository mRepository;
  String mLastModifiedProperty;
  Map<String, RepositoryPropertyDescriptor> mProperties = new LinkedHashMap<String, RepositoryPropertyDescriptor>();
  List<PropertiesChangedListener> mListeners = new ArrayList<PropertiesChangedListener>();

  ItemDescriptorImpl(String pName, ItemDescriptorImpl pSuperType, InMemoryRepository pRepository) {
    mName = pName;
    mSuperType = pSuperType;
    mRepository = pRepository;
    if (pSuperType != null) {
      mProperties.putAll(pSuperType.mProperties);
      mLastModifiedProperty = pSuperType.mLastModifiedProperty;
    }
  }

  public String getItemDescriptorName() {
    return mName;
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor(String pPropertyName) {
    return mProperties.get(pPropertyName);
  }

  public String[] getPropertyNames() {
    return mProperties.keySet().toArray(new String[0]);
  }

  public Repository getRepository() {
    return mRepository;
  }

  public synchronized void addPropertiesChangedListener(PropertiesChangedListener pListener) {
    mListeners.add(pListener);
  }

  public synchronized void removePropertiesChangedListener(PropertiesChangedListener pListener) {
    mListeners.remove(pListener);
  }

  void firePropertiesChanged(RepositoryItem pItem) {
    for (ItemDescriptorImpl desc = this; desc != null; desc = desc.mSuperType) {
      List<PropertiesChangedListener> listeners;
      synchronized (desc) {
        listeners = new ArrayList<PropertiesChangedListener>(desc.mListeners);
      }
      for (PropertiesChangedListener listener : listeners) {
        listener.propertiesChanged(new PropertiesChangedEvent(pItem));
      }
    }
  }

  ItemDescriptorImpl getRoot() {
    return mSuperType == null ? this : mSuperType.getRoot();
  }

  //-------------------------------------
  // the view

  public QueryBuilder getQueryBuilder() {
    return new QueryBuilder();
  }

  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null);
  }

  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex) throws RepositoryException {
    return executeQuery(pQuery, pStartIndex, pEndIndex, null);
  }

  public RepositoryItem[] executeQuery(Query pQuery, QueryOptions pQueryOptions) throws RepositoryException {
    return executeQuery(pQuery, pQueryOptions.mStartIndex, pQueryOptions.mEndIndex, pQueryOptions.mSortDirectives);
  }

  /**
   * The items in [pStartIndex, pEndIndex) of the sorted matches; pEndIndex -1 means to the end.
   */
  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
    throws RepositoryException {
    RepositoryItem[] matches = RepositorySorter.sort(findMatches(pQuery), pSortDirectives);
    int end = (pEndIndex < 0 || pEndIndex > matches.length) ? matches.length : pEndIndex;
    int start = Math.max(0, pStartIndex);
    if (start >= end) {
      return null;
    }
    RepositoryItem[] result = new RepositoryItem[end - start];
    System.arraycopy(matches, start, result, 0, result.length);
    return result;
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException {
    return findMatches(pQuery).length;
  }

  RepositoryItem[] findMatches(Query pQuery) throws RepositoryException {
    List<RepositoryItem> matches = new ArrayList<RepositoryItem>();
    try {
      for (RepositoryItemImpl item : mRepository.getStoredItems(getRoot())) {
        if (RepositoryUtils.isTypeOfItemDesc(item.mDescriptor, this) && (pQuery == null || pQuery.matches(item))) {
          matches.add(item);
        }
      }
    } catch (IllegalArgumentException e) {
      throw new RepositoryException(e.getMessage(), e);
    }
    return matches.toArray(new RepositoryItem[0]);
  }

  public String toString() {
    return mName;
  }
}
