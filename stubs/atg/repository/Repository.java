/*
 * Stand-in for the host's repository interface.
 */
package atg.repository;

/**
 * Only four of the host's methods.
 */
public interface Repository {
  String getRepositoryName();

  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;

  RepositoryItemDescriptor getItemDescriptor(String pDescriptorName) throws RepositoryException;

  RepositoryView getView(String pDescriptorName) throws RepositoryException;
}
