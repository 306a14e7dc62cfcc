/*
 * Stand-in for the host's expression of a derivation: a property of the item whose property is
 * derived.
 */
package atg.repository.dp;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

public class PropertyExpression {
  RepositoryItemDescriptor mItemDescriptor;
  String mPropertyName;
  RepositoryPropertyDescriptor mPropertyDescriptor;

  PropertyExpression(RepositoryItemDescriptor pItemDescriptor, String pPropertyName) {
    mItemDescriptor = pItemDescriptor;
    mPropertyName = pPropertyName;
  }

  /**
   * Finds the descriptor of the property.
   */
  public void resolve() throws RepositoryException {
    mPropertyDescriptor = mItemDescriptor.getPropertyDescriptor(mPropertyName);
    if (mPropertyDescriptor == null) {
      throw new RepositoryException("No property " + mPropertyName + " in " + mItemDescriptor.getItemDescriptorName());
    }
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor() {
    return mPropertyDescriptor;
  }

  public boolean references(RepositoryPropertyDescriptor pProperty) {
    return mPropertyDescriptor == pProperty;
  }

  /**
   * The value of the property of pBean, an item.
   */
  public Object evaluate(Object pBean) {
    return ((RepositoryItem) pBean).getPropertyValue(mPropertyName);
  }

  public String toString() {
    return mPropertyName;
  }
}
