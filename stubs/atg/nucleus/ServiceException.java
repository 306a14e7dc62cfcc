/*
 * Stand-in for the host's exception thrown when a component cannot start or stop.
 */
package atg.nucleus;

public class ServiceException extends Exception {
  public ServiceException(String pMessage) {
    super(pMessage);
  }

  public ServiceException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
