/*
 * Stand-in for the host's base of derivation methods: the derivation that a method computes, the
 * property it derives, and the names it reports.
 */
package atg.repository.dp;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItemImpl;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.List;

public abstract class DerivationMethodImpl {
  Derivation mDerivation;

  public void setName(String pName) {
  }

  public void setDisplayName(String pDisplayName) {
  }

  public void setShortDescription(String pShortDescription) {
  }

  public Derivation getDerivation() {
    return mDerivation;
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor() {
    return mDerivation.getPropertyDescriptor();
  }

  /**
   * The derived value of pBean's property as it is returned; here the value itself.
   */
  protected Object wrap(Object pBean, Object pValue) {
    return pValue;
  }

  public abstract Object derivePropertyValue(RepositoryItemImpl pItem) throws RepositoryException;

  /**
   * The errors of the derivation, as exceptions; empty when it is valid.
   */
  public abstract List validate();
}
