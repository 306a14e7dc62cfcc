/*
 * Stand-in for the host's user profile: a wrapper around the profile item, its data source.
 */
package atg.userprofiling;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

public class Profile implements MutableRepositoryItem {
  RepositoryItem mDataSource;

  public Profile(RepositoryItem pDataSource) {
    mDataSource = pDataSource;
  }

  public RepositoryItem getDataSource() {
    return mDataSource;
  }

  public String getRepositoryId() {
    return mDataSource.getRepositoryId();
  }

  public Object getPropertyValue(String pPropertyName) {
    return mDataSource.getPropertyValue(pPropertyName);
  }

  public void setPropertyValue(String pPropertyName, Object pValue) {
    ((MutableRepositoryItem) mDataSource).setPropertyValue(pPropertyName, pValue);
  }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mDataSource.getItemDescriptor();
  }

  public Repository getRepository() {
    return mDataSource.getRepository();
  }

  public boolean isTransient() {
    return mDataSource.isTransient();
  }

  public String getItemDisplayName() {
    return mDataSource.getItemDisplayName();
  }
}
