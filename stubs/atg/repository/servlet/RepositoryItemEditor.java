/*
 * Stand-in for the host's editor that applies a repository form to an item.
 */
package atg.repository.servlet;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Dictionary;

public interface RepositoryItemEditor {
  void checkForRequiredProperties(RepositoryItem pItem) throws RepositoryException;

  void updateItemProperties(MutableRepositoryItem pItem, Dictionary pValues, String pComponentName) throws RepositoryException;
}
