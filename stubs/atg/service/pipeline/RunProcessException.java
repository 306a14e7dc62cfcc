/*
 * Stand-in for the host's exception of a pipeline chain that could not run to its end.
 */
package atg.service.pipeline;

public class RunProcessException extends Exception {
  public RunProcessException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
