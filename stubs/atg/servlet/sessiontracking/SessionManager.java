/*
 * Stand-in for the host's session manager: a naming context holding the sessions under their ids.
 * Binding a session fires its new-session event; unbinding it ends it. The pre-binding listeners
 * configured on it are told before each binding and each unbinding.
 */
package atg.servlet.sessiontracking;

import atg.naming.NameContext;
import atg.naming.NameContextBindingEvent;
import atg.naming.NameContextPreBindingListener;
import atg.nucleus.GenericService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager extends GenericService implements NameContext {
  Map<String, Object> mElements = new ConcurrentHashMap<String, Object>();
  NameContextPreBindingListener[] mNameContextPreBindingListeners = new NameContextPreBindingListener[0];

  public void setNameContextPreBindingListeners(NameContextPreBindingListener[] pListeners) {
    mNameContextPreBindingListeners = pListeners;
  }

  public void putElement(String pName, Object pElement) {
    for (NameContextPreBindingListener listener : mNameContextPreBindingListeners) {
      listener.nameContextElementPreBound(new NameContextBindingEvent(pName, pElement));
    }
    mElements.put(pName, pElement);
    if (pElement instanceof SessionData) {
      ((SessionData) pElement).mNewSessionEventFired = true;
    }
  }

  public void removeElement(String pName) {
    Object element = mElements.get(pName);
    if (element == null) {
      return;
    }
    for (NameContextPreBindingListener listener : mNameContextPreBindingListeners) {
      listener.nameContextElementPreUnbound(new NameContextBindingEvent(pName, element));
    }
    mElements.remove(pName);
  }
}
