/*
 * Stand-in for the host's listener to changes of the items of an item descriptor.
 */
package atg.repository;

public interface PropertiesChangedListener {
  void propertiesChanged(PropertiesChangedEvent pEvent);
}
