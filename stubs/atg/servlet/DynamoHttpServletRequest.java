/*
 * Stand-in for the host's request of a page being served.
 */
package atg.servlet;

import javax.servlet.http.HttpSession;

public class DynamoHttpServletRequest {
  HttpSession mSession;

  public HttpSession getSession() {
    return mSession;
  }
}
