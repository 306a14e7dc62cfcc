/*
 * Serves ticket substatus items from the ticketing repository, relying on populateEnums giving
 * them ids "0", "1", ... in the iteration order of the initial substatus-to-status map.
 * getAllItemsOfType fetches those ids back, and loadEnums populates and caches them only when none
 * are found, filling the substatus-to-status name map.
 */
package atg.ticketing;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransientTicketStatusManager extends TicketStatusManager {

  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TransientTicketStatusManager.java#2 $$Change: 1180345 $";

  @Override
  public synchronized void reloadCacheIfNeeded() {
    // do nothing - we dont need to reload from a database
  }
  
  @Override
  RepositoryItem[] getAllItemsOfType(String pItemDescriptorName)
  throws RepositoryException {
    Iterator iterEntries = getInitialSubStatusToStatus().entrySet().iterator();
    ArrayList<RepositoryItem> items = new ArrayList<RepositoryItem>();
    // The counter mirrors populateEnums: a map with Open and Closed entries leads to lookups of
    // ids "0" and "1", and missing ids are skipped.
    int i = 0;
    while (iterEntries.hasNext()) {
      Map.Entry entryCur = (Map.Entry) (iterEntries.next());
            
      RepositoryItem itemReason =
        getTicketingRepository().getItem(String.valueOf(i),
                                         getEnumItemDescriptorName());
      if (itemReason != null) {
        items.add(itemReason);
      }
      i++;
    }
    return items.toArray(new RepositoryItem[0]);
  }
  
  @Override
  public synchronized void loadEnums() throws TicketingException {
    try {
      RepositoryItem[] itemsEnum = getAllItemsOfType(getEnumItemDescriptorName());
      // When items already exist the cached maps stay as they are; otherwise applyReloadCacheMap
      // swaps in the rebuilt substatus-to-status map.
      if (itemsEnum.length == 0) {
        populateEnums();
        itemsEnum = getAllItemsOfType(getEnumItemDescriptorName());
        Map cacheMap = new HashMap();
        initializeReloadCacheMap(cacheMap);
        for (int i = 0; i < itemsEnum.length; ++i) {
          cacheEnumItem(itemsEnum[i], cacheMap);
        }
        applyReloadCacheMap(cacheMap);
      }
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

}
