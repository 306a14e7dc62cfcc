/*
 * Stand-in for the host's session: a naming context with its id, and whether the new-session
 * event was fired for it, which the session manager does when it binds the session.
 */
package atg.servlet.sessiontracking;

import atg.naming.NameContext;

public class SessionData implements NameContext {
  String mId;
  boolean mNewSessionEventFired;

  public SessionData(String pId) {
    mId = pId;
  }

  public String getId() {
    return mId;
  }

  public boolean isNewSessionEventFired() {
    return mNewSessionEventFired;
  }
}
