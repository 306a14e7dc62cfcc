/*
 * Serves reason enumeration items from the ticketing repository without reloading from a database,
 * taking the list from the inherited initial reason-to-description map, whose values are read as
 * "id:text". getAllItemsOfType fetches the stored item for each listed id, and loadEnums, when it
 * finds none, calls populateEnums, fetches again and builds and installs a fresh cache from the
 * result.
 */
package atg.ticketing;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransientActivityReasonManager extends ActivityReasonManager {

  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TransientActivityReasonManager.java#2 $$Change: 1180345 $";

  @Override
  public synchronized void reloadCacheIfNeeded() {
    // do nothing - we dont need to reload from a database
  }
  
  @Override
  RepositoryItem[] getAllItemsOfType(String pItemDescriptorName)
  throws RepositoryException {

    Iterator iterEntries =
      getInitialReasonToDescriptionMap().entrySet().iterator();
    ArrayList<RepositoryItem> items = new ArrayList<RepositoryItem>();
    while (iterEntries.hasNext()) {
      Map.Entry entryCur = (Map.Entry) (iterEntries.next());
      // Each value must contain a colon: "12:Some text" gives id 12 and fetches item "12", while a
      // value without a colon throws IllegalArgumentException naming key and value.
      String strName = ((String) (entryCur.getKey())).trim();
      String strRest = (String) (entryCur.getValue());
      int idxColon = strRest.indexOf(":");
      if (idxColon == -1) {
        throw new IllegalArgumentException(strName + ":" + strRest);
      }
      String strId = strRest.substring(0, idxColon);
      Integer intId = null;
      if (strId.trim().length() > 0) {
        // The untrimmed text is parsed, so a non-numeric or space-padded id such as " 12" throws
        // NumberFormatException.
        intId = Integer.valueOf(strId);
      }
      // A blank id leaves the repository to choose one, so there is no id to look it up by.
      if (intId == null) {
        continue;
      }
      strRest.substring(idxColon + 1);
      RepositoryItem itemReason =
        getTicketingRepository().getItem(intId.toString(),
                                                 getEnumItemDescriptorName());
      // Listed ids with no stored item are skipped, so the array can be shorter than the map.
      if (itemReason != null) {
        items.add(itemReason);
      }
    }
    return items.toArray(new RepositoryItem[0]);
  }
  
  @Override
  public synchronized void loadEnums() throws TicketingException {
    try {
      RepositoryItem[] itemsEnum = getAllItemsOfType(getEnumItemDescriptorName());
      // If items are already stored, the cache is left untouched; only an empty lookup leads to
      // populateEnums, a second lookup and a full cache rebuild.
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
