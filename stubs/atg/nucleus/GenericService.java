/*
 * Stand-in for the host's component base class: logging, naming, name resolution relative to the
 * component's folder, and the start and stop hooks that the container calls.
 */
package atg.nucleus;

import atg.nucleus.logging.ApplicationLoggingImpl;

public class GenericService extends ApplicationLoggingImpl {
  Nucleus mNucleus;
  String mAbsoluteName;
  boolean mRunning;

  public Nucleus getNucleus() {
    return mNucleus;
  }

  public String getAbsoluteName() {
    return mAbsoluteName;
  }

  public String getLoggingIdentifier() {
    return mAbsoluteName != null ? mAbsoluteName : super.getLoggingIdentifier();
  }

  public boolean isRunning() {
    return mRunning;
  }

  /**
   * Resolves a component path, absolute or relative to this component's folder.
   */
  public Object resolveName(String pName) {
    if (mNucleus == null) {
      return null;
    }
    return mNucleus.resolveName(Nucleus.absolutePath(mAbsoluteName, pName));
  }

  public void doStartService() throws ServiceException {
  }

  public void doStopService() throws ServiceException {
  }

  void startService(Nucleus pNucleus, String pAbsoluteName) throws ServiceException {
    mNucleus = pNucleus;
    mAbsoluteName = pAbsoluteName;
    doStartService();
    mRunning = true;
  }

  void stopService() throws ServiceException {
    if (mRunning) {
      mRunning = false;
      doStopService();
    }
  }
}
