/*
 * Stand-in for the host's logging base class: four logging levels, of which debug is off until it
 * is switched on, written to standard error with the identifier of the logging object.
 */
package atg.nucleus.logging;

public class ApplicationLoggingImpl {
  boolean mLoggingDebug = false;

  public String getLoggingIdentifier() {
    return getClass().getName();
  }

  public boolean isLoggingDebug() { return mLoggingDebug; }
  public void setLoggingDebug(boolean pLogging) { mLoggingDebug = pLogging; }
  /**
   * Always true, with no setter, unlike ATG, where each of these levels can be switched off.
   */
  public boolean isLoggingInfo() { return true; }
  public boolean isLoggingWarning() { return true; }
  public boolean isLoggingError() { return true; }

  public void logDebug(Object pMessage) { logDebug(pMessage, null); }
  public void logDebug(Object pMessage, Throwable pThrowable) {
    if (isLoggingDebug()) log("debug", pMessage, pThrowable);
  }
  public void logInfo(Object pMessage) { logInfo(pMessage, null); }
  public void logInfo(Object pMessage, Throwable pThrowable) {
    if (isLoggingInfo()) log("info", pMessage, pThrowable);
  }
  public void logWarning(Object pMessage) { logWarning(pMessage, null); }
  public void logWarning(Object pMessage, Throwable pThrowable) {
    if (isLoggingWarning()) log("warning", pMessage, pThrowable);
  }
  public void logError(Object pMessage) { logError(pMessage, null); }
  public void logError(Object pMessage, Throwable pThrowable) {
    if (isLoggingError()) log("Error", pMessage, pThrowable);
  }

  void log(String pLevel, Object pMessage, Throwable pThrowable) {
    if (pMessage instanceof Throwable && pThrowable == null) {
      pThrowable = (Throwable) pMessage;
    }
    // Printed straight to standard error, not sent to log listeners.
    System.err.println("**** " + pLevel + "\t" + getLoggingIdentifier() + "\t" + pMessage);
    if (pThrowable != null) {
      pThrowable.printStackTrace(System.err);
    }
  }
}
