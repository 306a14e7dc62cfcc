/*
 * Stand-in for the host's editor that applies a repository form to an item: each value that
 * differs from the item's is converted to the property's type and set; an empty string clears
 * the property.
 */
package atg.repository.servlet;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;

public class RepositoryItemEditorImpl implements RepositoryItemEditor {
  RepositoryFormDataImpl mFormData;

  public RepositoryItemEditorImpl(RepositoryFormData pFormData) {
    mFormData = (RepositoryFormDataImpl) pFormData;
  }

  /**
   * Reports each required property that the form leaves empty.
   */
  public void checkForRequiredProperties(RepositoryItem pItem) throws RepositoryException {
    RepositoryItemDescriptor desc = pItem.getItemDescriptor();
    for (String name : desc.getPropertyNames()) {
      Object value = mFormData.mValues.get(name);
      if (desc.getPropertyDescriptor(name).isRequired() && (value == null || "".equals(value))) {
        mFormData.getErrorHandler().addFormException(
          new RepositoryException("A value for the required property " + name + " is missing."));
      }
    }
  }

  public void updateItemProperties(MutableRepositoryItem pItem, Dictionary pValues, String pComponentName)
    throws RepositoryException {
    RepositoryItemDescriptor desc = pItem.getItemDescriptor();
    for (String name : desc.getPropertyNames()) {
      if (isDerived(pItem, name)) {
        continue;
      }
      Enumeration keys = pValues.keys();
      while (keys.hasMoreElements()) {
        Object key = keys.nextElement();
        if (name.equalsIgnoreCase(String.valueOf(key))) {
          Object value = convert(desc.getPropertyDescriptor(name), pValues.get(key));
          Object current = pItem.getPropertyValue(name);
          if (value == null ? current != null : !value.equals(current)) {
            pItem.setPropertyValue(name, value);
          }
        }
      }
    }
  }

  static boolean isDerived(RepositoryItem pItem, String pName) throws RepositoryException {
    return !pItem.getItemDescriptor().getPropertyDescriptor(pName).isWritable();
  }

  Object convert(RepositoryPropertyDescriptor pDescriptor, Object pValue) throws RepositoryException {
    if (!(pValue instanceof String)) {
      return pValue;
    }
    String text = ((String) pValue).trim();
    Class type = pDescriptor.getPropertyType();
    if (text.length() == 0) return null;
    if (type == Integer.class) return Integer.valueOf(text);
    if (type == Long.class) return Long.valueOf(text);
    if (type == Double.class) return Double.valueOf(text);
    if (type == Boolean.class) return Boolean.valueOf(text);
    if (type == Timestamp.class) return Timestamp.valueOf(text);
    if (type == Date.class) return new Date(Timestamp.valueOf(text).getTime());
    if (type == RepositoryItem.class) {
      RepositoryItemDescriptor itemDesc = pDescriptor.getPropertyItemDescriptor();
      return itemDesc.getRepository().getItem(text, itemDesc.getItemDescriptorName());
    }
    return text;
  }
}
