/*
 * Stand-in for the host's checked repository exception.
 */
package atg.repository;

public class RepositoryException extends Exception {
  public RepositoryException(String pMessage) {
    super(pMessage);
  }

  public RepositoryException(Throwable pCause) {
    super(pCause);
  }

  public RepositoryException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
