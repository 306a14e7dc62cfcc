/*
 * Stand-in for the host's logging base class: four logging levels that can be switched on and
 * off, written to standard error with the identifier of the logging object.
 */
package atg.nucleus.logging;

public class ApplicationLoggingImpl {
  boolean mLoggingDebug = false;
  boolean mLoggingInfo = true;
  boolean mLoggingWarning = true;
  boolean mLoggingError = true;
  String mLoggingIdentifier;

  public ApplicationLoggingImpl() {
  }

  public ApplicationLoggingImpl(String pLoggingIdentifier) {
    mLoggingIdentifier = pLoggingIdentifier;
  }

  public String getLoggingIdentifier() {
    return mLoggingIdentifier != null ? mLoggingIdentifier : getClass().getName();
  }

  public void setLoggingIdentifier(String pLoggingIdentifier) {
    mLoggingIdentifier = pLoggingIdentifier;
  }

  public boolean isLoggingDebug() { return mLoggingDebug; }
  public void setLoggingDebug(boolean pLogging) { mLoggingDebug = pLogging; }
  public boolean isLoggingInfo() { return mLoggingInfo; }
  public void setLoggingInfo(boolean pLogging) { mLoggingInfo = pLogging; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public void setLoggingWarning(boolean pLogging) { mLoggingWarning = pLogging; }
  public boolean isLoggingError() { return mLoggingError; }
  public void setLoggingError(boolean pLogging) { mLoggingError = pLogging; }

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
    System.err.println("**** " + pLevel + "\t" + getLoggingIdentifier() + "\t" + pMessage);
    if (pThrowable != null) {
      pThrowable.printStackTrace(System.err);
    }
  }
}
