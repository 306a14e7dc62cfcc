/*
 * Stand-in for the host's event that an item of an item descriptor was added, changed or removed.
 */
package atg.repository;

public class PropertiesChangedEvent {
  RepositoryItem mItem;

  public PropertiesChangedEvent(RepositoryItem pItem) {
    mItem = pItem;
  }
}
