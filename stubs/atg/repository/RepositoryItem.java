/*
 * Stand-in for the host's repository item interface.
 */
package atg.repository;

public interface RepositoryItem {
  String getRepositoryId();

  Object getPropertyValue(String pPropertyName);

  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;

  Repository getRepository();

  boolean isTransient();

  String getItemDisplayName();
}
