/*
 * Stand-in for the host's name of a component: its absolute path.
 */
package atg.nucleus.naming;

public class ComponentName {
  String mName;

  ComponentName(String pName) {
    mName = pName;
  }

  public static ComponentName getComponentName(String pName) {
    return new ComponentName(pName);
  }

  public String getName() {
    return mName;
  }
}
