/*
 * Stand-in for the host's event of an element bound or unbound in a naming context.
 */
package atg.naming;

public class NameContextBindingEvent {
  String mName;
  Object mElement;

  public NameContextBindingEvent(String pName, Object pElement) {
    mName = pName;
    mElement = pElement;
  }

  public String getName() {
    return mName;
  }

  public Object getElement() {
    return mElement;
  }
}
