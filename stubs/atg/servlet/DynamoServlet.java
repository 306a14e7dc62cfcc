/*
 * Stand-in for the host's servlet base of droplets: a component with GenericService's logging and
 * naming, serving a page request.
 */
package atg.servlet;

import atg.nucleus.GenericService;

import java.io.IOException;

import javax.servlet.ServletException;

public abstract class DynamoServlet extends GenericService {
  public abstract void service(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
    throws ServletException, IOException;
}
