/*
 * Stand-in for the host's repository item. Each stored item is one instance, so it is also the
 * mutable item. It is transient until added. Reading or setting a property that its descriptor
 * lacks throws IllegalArgumentException; "id" reads the repository id unless declared.
 */
package atg.repository;

import java.util.HashMap;
import java.util.Map;

public class RepositoryItemImpl implements MutableRepositoryItem {
  String mId;
  ItemDescriptorImpl mDescriptor;
  boolean mTransient = true;
  boolean mRemoved;
  Map<String, Object> mValues = new HashMap<String, Object>();

  RepositoryItemImpl(String pId, ItemDescriptorImpl pDescriptor) {
    mId = pId;
    mDescriptor = pDescriptor;
  }

  public String getRepositoryId() {
    return mId;
  }

  public RepositoryItemDescriptor getItemDescriptor() {
    return mDescriptor;
  }

  public Repository getRepository() {
    return mDescriptor.mRepository;
  }

  public boolean isTransient() {
    return mTransient;
  }

  public String getItemDisplayName() {
    return mDescriptor.getItemDescriptorName() + ":" + mId;
  }

  RepositoryPropertyDescriptor getDescriptor(String pPropertyName) {
    RepositoryPropertyDescriptor pd = mDescriptor.getPropertyDescriptor(pPropertyName);
    if (pd == null) {
      throw new IllegalArgumentException("No property " + pPropertyName + " in " + mDescriptor.getItemDescriptorName());
    }
    return pd;
  }

  public synchronized Object getPropertyValue(String pPropertyName) {
    if ("id".equals(pPropertyName) && mDescriptor.getPropertyDescriptor("id") == null) {
      return mId;
    }
    RepositoryPropertyDescriptor pd = getDescriptor(pPropertyName);
    if (pd.mDerivationMethod != null) {
      return pd.derive(this);
    }
    Object value = mValues.get(pPropertyName);
    if (value == null && pd.isCollection()) {
      value = pd.emptyCollection();
      mValues.put(pPropertyName, value);
    }
    return value;
  }

  public synchronized void setPropertyValue(String pPropertyName, Object pValue) {
    mValues.put(pPropertyName, getDescriptor(pPropertyName).convert(pValue));
  }

  public String toString() {
    return getItemDisplayName();
  }
}
