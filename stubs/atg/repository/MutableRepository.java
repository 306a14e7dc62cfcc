/*
 * Stand-in for the host's interface of a repository whose items can be created and changed.
 */
package atg.repository;

public interface MutableRepository extends Repository {
  MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;

  MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;

  RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  void updateItem(MutableRepositoryItem pItem) throws RepositoryException;

  void removeItem(String pId, String pDescriptorName) throws RepositoryException;

  MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;

  MutableRepositoryItem[] getItemsForUpdate(String[] pIds, String pDescriptorName) throws RepositoryException;
}
