/*
 * Stand-in for the host's dictionary over a repository form's values.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.repository.servlet;

import java.util.Hashtable;

public class RepositoryFormHashtable extends Hashtable {
  public RepositoryFormHashtable(RepositoryFormData pFormData) {
    throw new UnsupportedOperationException("RepositoryFormHashtable is not yet done");
  }

  public RepositoryFormData getFormData() {
    throw new UnsupportedOperationException("RepositoryFormHashtable is not yet done");
  }

  public void setUpcaseGetAndPut(boolean pUpcase) {
    throw new UnsupportedOperationException("RepositoryFormHashtable is not yet done");
  }
}
