/*
 * Stand-in for the host's access to the request being served on this thread. No user signs in
 * here, so there is no current user profile.
 */
package atg.servlet;

import atg.repository.RepositoryItem;

public class ServletUtil {
  static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<DynamoHttpServletRequest>();

  public static DynamoHttpServletRequest getCurrentRequest() {
    return sCurrentRequest.get();
  }

  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) {
    sCurrentRequest.set(pRequest);
  }

  public static RepositoryItem getCurrentUserProfile() {
    return null;
  }
}
