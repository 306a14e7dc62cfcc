/*
 * Stand-in for the host's error handler that keeps the form errors.
 */
package atg.repository.servlet;

import java.util.ArrayList;
import java.util.List;

public class StoringRepositoryEditorErrorHandler implements RepositoryEditorErrorHandler {
  List<Exception> mFormExceptions = new ArrayList<Exception>();

  public StoringRepositoryEditorErrorHandler(String pComponentName) {
  }

  public boolean getFormError() {
    return !mFormExceptions.isEmpty();
  }

  public void addFormException(Exception pException) {
    mFormExceptions.add(pException);
  }

  public List<Exception> getFormExceptions() {
    return mFormExceptions;
  }
}
