/*
 * Stand-in for the host's exception for a property that a bean or item does not have.
 */
package atg.beans;

public class PropertyNotFoundException extends Exception {
  public PropertyNotFoundException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
