/*
 * Stand-in for the host's dictionary over a repository form: it starts with the item's stored
 * property values (a value that is not set is absent). With upcaseGetAndPut, keys are taken in
 * upper case, so property names match whatever their case.
 */
package atg.repository.servlet;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Hashtable;

public class RepositoryFormHashtable extends Hashtable {
  RepositoryFormDataImpl mFormData;
  boolean mUpcaseGetAndPut;

  public RepositoryFormHashtable(RepositoryFormData pFormData) throws RepositoryException {
    mFormData = (RepositoryFormDataImpl) pFormData;
    mFormData.mValues = this;
    RepositoryItem item = mFormData.mItem;
    for (String name : item.getItemDescriptor().getPropertyNames()) {
      Object value = item.getPropertyValue(name);
      if (value != null && !RepositoryItemEditorImpl.isDerived(item, name)) {
        put(name, value);
      }
    }
  }

  public RepositoryFormData getFormData() {
    return mFormData;
  }

  public void setUpcaseGetAndPut(boolean pUpcase) {
    if (pUpcase && !mUpcaseGetAndPut) {
      Hashtable copy = new Hashtable(this);
      clear();
      mUpcaseGetAndPut = true;
      putAll(copy);
    }
    mUpcaseGetAndPut = pUpcase;
  }

  Object key(Object pKey) {
    return mUpcaseGetAndPut && pKey instanceof String ? ((String) pKey).toUpperCase() : pKey;
  }

  public synchronized Object get(Object pKey) {
    return super.get(key(pKey));
  }

  public synchronized Object put(Object pKey, Object pValue) {
    return super.put(key(pKey), pValue);
  }
}
