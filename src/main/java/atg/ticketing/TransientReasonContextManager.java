package atg.ticketing;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransientReasonContextManager extends ReasonContextManager {

  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TransientReasonContextManager.java#2 $$Change: 1180345 $";
  
  /**
   * Holds the ids of context items this manager created. getContextByName is synchronized, so two
   * callers cannot both create an item for the same name.
   */
  private final Map<String, Integer> mNameToIdMap = new ConcurrentHashMap<String, Integer>();

  /**
   * getNameToIdMap - Get name to id mapping.
   * 
   * @return Map, the name to id map.
   */
  public Map<String, Integer> getNameToIdMap() {
    return mNameToIdMap;
  }

  @Override
  public synchronized RepositoryItem getContextByName(final String pName,
                                         final boolean pCreate)
      throws TicketingException {
    /*
     * Look up the context item by its remembered id; if none is found and
     * creation is requested, create a new item and remember its id.
     */
    return (MutableRepositoryItem) new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction()
          throws TicketingException {
        try {
          // An unknown name, or a remembered id whose item is gone, falls through to the create
          // path.
          Integer id = getNameToIdMap().get(pName);
          if (id != null) {
            // The remembered integer id is turned back into the string id used by the repository.
            RepositoryItem item = getRepository().getItem(id.toString(), getContextItemDescriptorName());
            if (item != null) {
              return item;
            }
          }
          // Lookup only: nothing is created and the result is null.
          if (!pCreate) {
            return null;
          }
          MutableRepositoryItem mitemNew = getRepository().createItem(getContextItemDescriptorName());
          mitemNew.setPropertyValue(getNamePropertyName(), pName);
          getRepository().addItem(mitemNew);
          // The repository id must be numeric text, or new Integer throws NumberFormatException.
          getNameToIdMap().put(pName, new Integer(mitemNew.getRepositoryId()));
          return mitemNew;
        }
        catch (RepositoryException e) {
          // Wrapped so that the caller sees only TicketingException.
          throw new TicketingException(e);
        }

      }
    }.doWithTransaction(getTransactionManager());
  }

}
