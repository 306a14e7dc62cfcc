/*
 * Stand-in for the host's repository item. Each stored item is one instance, so it is also the
 * mutable item. It is transient until added. Reading or setting a property that its descriptor
 * lacks throws IllegalArgumentException; "id" reads the repository id unless declared. A value
 * of a stored item is stored as it is set, and a transient item of the same repository that it
 * comes to refer to, also through its collections, is added with it. An item is serialized as a
 * reference to it: its repository's name, its descriptor and its id.
 */
package atg.repository;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RepositoryItemImpl implements MutableRepositoryItem, Serializable {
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
      value = pd.mPropertyType == Set.class ? new ItemSet() : new ItemList();
      mValues.put(pPropertyName, value);
    }
    return value;
  }

  public synchronized void setPropertyValue(String pPropertyName, Object pValue) {
    RepositoryPropertyDescriptor pd = getDescriptor(pPropertyName);
    Object value = pd.convert(pValue);
    if (value != null && pd.isCollection()) {
      Collection<?> elements = (Collection<?>) value;
      value = pd.mPropertyType == Set.class ? new ItemSet() : new ItemList();
      ((Collection<Object>) value).addAll(elements);
    }
    mValues.put(pPropertyName, value);
    valueAdded();
  }

  /**
   * Adds the transient items that a stored item now refers to.
   */
  void valueAdded() {
    if (!mTransient) {
      try {
        mDescriptor.mRepository.addReferencedItems(this);
      } catch (RepositoryException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  class ItemSet extends LinkedHashSet<Object> {
    public boolean add(Object pValue) {
      boolean added = super.add(pValue);
      valueAdded();
      return added;
    }
  }

  class ItemList extends ArrayList<Object> {
    public boolean add(Object pValue) {
      boolean added = super.add(pValue);
      valueAdded();
      return added;
    }

    public void add(int pIndex, Object pValue) {
      super.add(pIndex, pValue);
      valueAdded();
    }

    public boolean addAll(Collection<?> pValues) {
      boolean added = super.addAll(pValues);
      valueAdded();
      return added;
    }
  }

  public String toString() {
    return getItemDisplayName();
  }

  Object writeReplace() throws ObjectStreamException {
    return new Reference(mDescriptor.mRepository.getRepositoryName(), mDescriptor.getItemDescriptorName(), mId);
  }

  static class Reference implements Serializable {
    String mRepositoryName;
    String mDescriptorName;
    String mId;

    Reference(String pRepositoryName, String pDescriptorName, String pId) {
      mRepositoryName = pRepositoryName;
      mDescriptorName = pDescriptorName;
      mId = pId;
    }

    Object readResolve() throws ObjectStreamException {
      try {
        return InMemoryRepository.sRepositories.get(mRepositoryName).getItem(mId, mDescriptorName);
      } catch (RepositoryException e) {
        throw new java.io.InvalidObjectException(e.getMessage());
      }
    }
  }
}
