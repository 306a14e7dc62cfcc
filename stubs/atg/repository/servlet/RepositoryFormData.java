/*
 * Stand-in for the host's data of a repository form: an item, the values being edited and the
 * handler of the form's errors.
 */
package atg.repository.servlet;

public interface RepositoryFormData {
  boolean getCheckForRequiredProperties();

  RepositoryEditorErrorHandler getErrorHandler();
}
