/*
 * Stand-in for the host's profile tools: profile values written as text, and the merge of
 * multi-valued properties.
 */
package atg.userprofiling;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileTools extends GenericService {
  public String convertOldValueToString(PropertyUpdate pUpdate) {
    return valueToString(pUpdate.getOldValue());
  }

  public String convertNewValueToString(PropertyUpdate pUpdate) {
    return valueToString(pUpdate.getNewValue());
  }

  /**
   * An item as its repository id, a collection as the comma list of its elements.
   */
  String valueToString(Object pValue) {
    if (pValue instanceof RepositoryItem) {
      return ((RepositoryItem) pValue).getRepositoryId();
    }
    if (pValue instanceof Collection) {
      List<String> values = new ArrayList<String>();
      for (Object element : (Collection<?>) pValue) {
        values.add(valueToString(element));
      }
      return String.join(",", values);
    }
    return pValue == null ? null : pValue.toString();
  }

  /**
   * Adds the values of pSource's multi-valued property to pTarget's, leaving out those already
   * there.
   */
  public void addMultiPropertyValues(String pPropertyName, RepositoryItem pSource, MutableRepositoryItem pTarget)
    throws PropertyNotFoundException {
    Collection<Object> target = (Collection<Object>) DynamicBeans.getPropertyValue(pTarget, pPropertyName);
    Collection<?> source = (Collection<?>) DynamicBeans.getPropertyValue(pSource, pPropertyName);
    if (source != null) {
      for (Object value : source) {
        if (!target.contains(value)) {
          target.add(value);
        }
      }
    }
  }
}
