/*
 * Stand-in for the host's handler of the errors of a repository form.
 */
package atg.repository.servlet;

public interface RepositoryEditorErrorHandler {
  boolean getFormError();

  void addFormException(Exception pException);
}
