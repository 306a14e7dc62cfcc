/*
 * Stand-in for the host's repository helpers.
 */
package atg.repository;

public class RepositoryUtils {
  /**
   * The stored item is the mutable one.
   */
  public static MutableRepositoryItem getMutableRepositoryItem(RepositoryItem pItem) throws RepositoryException {
    return (MutableRepositoryItem) pItem;
  }

  /**
   * True when pItem's descriptor is pTarget or one of its sub-types.
   */
  public static boolean isTypeOfItemDesc(RepositoryItem pItem, RepositoryItemDescriptor pTarget) throws RepositoryException {
    return isTypeOfItemDesc(pItem.getItemDescriptor(), pTarget);
  }

  /**
   * True when pDescriptor is pTarget or one of its sub-types.
   */
  public static boolean isTypeOfItemDesc(RepositoryItemDescriptor pDescriptor, RepositoryItemDescriptor pTarget) {
    for (RepositoryItemDescriptor desc = pDescriptor; desc != null;
         desc = desc instanceof ItemDescriptorImpl ? ((ItemDescriptorImpl) desc).mSuperType : null) {
      if (desc == pTarget) {
        return true;
      }
    }
    return false;
  }
}
