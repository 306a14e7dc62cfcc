/*
 * Stand-in for the host's repository form data of one item.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.repository.servlet;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

public class RepositoryFormDataImpl implements RepositoryFormData {
  public RepositoryFormDataImpl(RepositoryItem pItem, GenericService pService, RepositoryEditorErrorHandler pErrorHandler)
    throws RepositoryException {
    throw new UnsupportedOperationException("RepositoryFormDataImpl is not yet done");
  }

  public boolean getCheckForRequiredProperties() {
    throw new UnsupportedOperationException("RepositoryFormDataImpl is not yet done");
  }

  public RepositoryEditorErrorHandler getErrorHandler() {
    throw new UnsupportedOperationException("RepositoryFormDataImpl is not yet done");
  }
}
