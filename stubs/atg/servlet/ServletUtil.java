/*
 * Stand-in for the host's access to the request being served.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.servlet;

import atg.repository.RepositoryItem;

public class ServletUtil {
  public static DynamoHttpServletRequest getCurrentRequest() {
    throw new UnsupportedOperationException("ServletUtil is not yet done");
  }

  public static RepositoryItem getCurrentUserProfile() {
    throw new UnsupportedOperationException("ServletUtil is not yet done");
  }
}
