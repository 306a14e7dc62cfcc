/*
 * Stand-in for the host's request of a page being served: the page's parameters, those that a
 * droplet sets, and the open parameters that it renders. The page here has every open parameter;
 * rendering one records it with the parameters set by then.
 */
package atg.servlet;

import atg.nucleus.naming.ParameterName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class DynamoHttpServletRequest {
  HttpSession mSession;
  Map<String, Object> mParameters = new HashMap<String, Object>();
  Map<String, Object> mSetParameters = new LinkedHashMap<String, Object>();
  List<String> mRenderedParameters = new ArrayList<String>();

  /**
   * A request of a page that gives the droplet pParameters.
   */
  public DynamoHttpServletRequest(Map<String, ?> pParameters) {
    mParameters.putAll(pParameters);
  }

  public HttpSession getSession() {
    return mSession;
  }

  /**
   * No browser sends a locale here, so the page's locale is the JVM default.
   */
  public Locale getLocale() {
    return Locale.getDefault();
  }

  public Object getObjectParameter(String pName) {
    return mParameters.get(pName);
  }

  public Object getLocalParameter(ParameterName pName) {
    return mParameters.get(pName.getName());
  }

  public String getParameter(String pName) {
    Object value = mParameters.get(pName);
    return value == null ? null : value.toString();
  }

  public String getParameter(ParameterName pName) {
    return getParameter(pName.getName());
  }

  public void setParameter(String pName, Object pValue) {
    mParameters.put(pName, pValue);
    mSetParameters.put(pName, pValue);
  }

  public boolean serviceParameter(ParameterName pName, DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes) {
    return serviceLocalParameter(pName.getName(), pReq, pRes);
  }

  /**
   * Renders the open parameter pName: records it with the parameters set by then. True, as the
   * page has it.
   */
  public boolean serviceLocalParameter(String pName, DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes) {
    StringBuilder line = new StringBuilder(pName);
    for (Map.Entry<String, Object> entry : mSetParameters.entrySet()) {
      line.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
    }
    mRenderedParameters.add(line.toString());
    return true;
  }

  /**
   * The open parameters rendered so far, each as "name key=value ..." with the parameters set by
   * then.
   */
  public List<String> getRenderedParameters() {
    return mRenderedParameters;
  }
}
