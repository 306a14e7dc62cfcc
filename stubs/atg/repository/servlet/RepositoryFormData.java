/*
 * Stand-in for the host's data of a repository form: an item's properties being edited.
 */
package atg.repository.servlet;

public interface RepositoryFormData {
  boolean getCheckForRequiredProperties();

  RepositoryEditorErrorHandler getErrorHandler();
}
