/*
 * Stand-in for the host's error handler that keeps the form errors.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.repository.servlet;

public class StoringRepositoryEditorErrorHandler implements RepositoryEditorErrorHandler {
  public StoringRepositoryEditorErrorHandler(String pComponentName) {
  }

  public boolean getFormError() {
    throw new UnsupportedOperationException("StoringRepositoryEditorErrorHandler is not yet done");
  }
}
