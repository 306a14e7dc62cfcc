/*
 * Stand-in for the host's derivation of a repository property: the method registered under the
 * name that the repository definition gives, and the property expressions it is computed from.
 * A method class registers itself by name, from its static block, when it is loaded.
 */
package atg.repository.dp;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Derivation {
  static final Map<String, Class> sMethods = new ConcurrentHashMap<String, Class>();

  RepositoryPropertyDescriptor mPropertyDescriptor;
  DerivationMethodImpl mMethod;
  List<PropertyExpression> mExpressions = new ArrayList<PropertyExpression>();

  public static void registerDerivationMethod(String pName, Class pMethodClass) {
    sMethods.put(pName, pMethodClass);
  }

  /**
   * The derivation of pProperty, a property of pDescriptor, by the method registered as
   * pMethodName from the properties that pExpressions name.
   */
  public Derivation(RepositoryPropertyDescriptor pProperty, RepositoryItemDescriptor pDescriptor,
                    String pMethodName, List<String> pExpressions) throws RepositoryException {
    Class methodClass = sMethods.get(pMethodName);
    if (methodClass == null) {
      throw new RepositoryException("Unknown derivation method " + pMethodName + " of " + pProperty);
    }
    try {
      mMethod = (DerivationMethodImpl) methodClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RepositoryException("Cannot create derivation method " + pMethodName, e);
    }
    mMethod.mDerivation = this;
    mPropertyDescriptor = pProperty;
    for (String expression : pExpressions) {
      mExpressions.add(new PropertyExpression(pDescriptor, expression));
    }
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor() {
    return mPropertyDescriptor;
  }

  public DerivationMethodImpl getMethod() {
    return mMethod;
  }

  public List getExpressionList() {
    return mExpressions;
  }

  /**
   * The expressions are plain properties, so depth first they are the same list.
   */
  public List getDepthFirstExpressionList() throws RepositoryException {
    return mExpressions;
  }
}
