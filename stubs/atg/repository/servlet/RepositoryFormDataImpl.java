/*
 * Stand-in for the host's repository form data of one item. Its values are those of the
 * RepositoryFormHashtable made over it.
 */
package atg.repository.servlet;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

public class RepositoryFormDataImpl implements RepositoryFormData {
  RepositoryItem mItem;
  RepositoryEditorErrorHandler mErrorHandler;
  RepositoryFormHashtable mValues;

  public RepositoryFormDataImpl(RepositoryItem pItem, GenericService pService, RepositoryEditorErrorHandler pErrorHandler)
    throws RepositoryException {
    mItem = pItem;
    mErrorHandler = pErrorHandler;
  }

  public boolean getCheckForRequiredProperties() {
    return true;
  }

  public RepositoryEditorErrorHandler getErrorHandler() {
    return mErrorHandler;
  }
}
