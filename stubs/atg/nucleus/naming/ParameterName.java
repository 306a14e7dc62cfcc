/*
 * Stand-in for the host's name of a page parameter.
 */
package atg.nucleus.naming;

public class ParameterName {
  String mName;

  ParameterName(String pName) {
    mName = pName;
  }

  public static ParameterName getParameterName(String pName) {
    return new ParameterName(pName);
  }

  public String getName() {
    return mName;
  }

  public String toString() {
    return mName;
  }
}
