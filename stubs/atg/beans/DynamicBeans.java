/*
 * Stand-in for the host's dynamic property access: dotted property paths through repository
 * items.
 */
package atg.beans;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

public class DynamicBeans {
  public static Object getSubPropertyValue(Object pBean, String pPath) throws PropertyNotFoundException {
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value == null) {
        return null;
      }
      value = getPropertyValue(value, name);
    }
    return value;
  }

  public static void setSubPropertyValue(Object pBean, String pPath, Object pValue) throws PropertyNotFoundException {
    int idx = pPath.lastIndexOf('.');
    Object target = idx < 0 ? pBean : getSubPropertyValue(pBean, pPath.substring(0, idx));
    String name = pPath.substring(idx + 1);
    if (!(target instanceof MutableRepositoryItem)) {
      throw new PropertyNotFoundException("Cannot set " + pPath + " on " + pBean, null);
    }
    try {
      ((MutableRepositoryItem) target).setPropertyValue(name, pValue);
    } catch (IllegalArgumentException e) {
      throw new PropertyNotFoundException(e.getMessage(), e);
    }
  }

  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    // Only repository items have properties in this stub, while ATG's DynamicBeans also reads the
    // properties of ordinary JavaBeans through their getters.
    if (!(pBean instanceof RepositoryItem)) {
      throw new PropertyNotFoundException("No property " + pName + " in " + pBean, null);
    }
    try {
      return ((RepositoryItem) pBean).getPropertyValue(pName);
    } catch (IllegalArgumentException e) {
      throw new PropertyNotFoundException(e.getMessage(), e);
    }
  }
}
