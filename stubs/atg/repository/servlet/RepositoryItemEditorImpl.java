/*
 * Stand-in for the host's editor that applies a repository form to an item.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.repository.servlet;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Dictionary;

public class RepositoryItemEditorImpl implements RepositoryItemEditor {
  public RepositoryItemEditorImpl(RepositoryFormData pFormData) {
  }

  public void checkForRequiredProperties(RepositoryItem pItem) throws RepositoryException {
    throw new UnsupportedOperationException("RepositoryItemEditorImpl is not yet done");
  }

  public void updateItemProperties(MutableRepositoryItem pItem, Dictionary pValues, String pComponentName)
    throws RepositoryException {
    throw new UnsupportedOperationException("RepositoryItemEditorImpl is not yet done");
  }
}
