/*
 * Stand-in for the host's interface of a repository item whose properties can be set.
 */
package atg.repository;

public interface MutableRepositoryItem extends RepositoryItem {
  void setPropertyValue(String pPropertyName, Object pValue);
}
