/*
 * Stand-in for the host's request of a page being served.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.servlet;

import javax.servlet.http.HttpSession;

public class DynamoHttpServletRequest {
  public HttpSession getSession() {
    throw new UnsupportedOperationException("DynamoHttpServletRequest is not yet done");
  }
}
