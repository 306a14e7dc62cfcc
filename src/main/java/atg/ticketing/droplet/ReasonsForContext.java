package atg.ticketing.droplet;

import atg.core.util.StringUtils;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.ticketing.ActivityReasonManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletException;

/**
 * A dynamo servlet which invokes the activity reason manager to get the list
 * of reasons for one or more contexts.
 * <p>
 * This droplet has the input parameter {@value #CONTEXT_PARAM} 
 * (a comma-delimited list of context names, or "*" for all contexts), 
 * and the parameter {@value #RETURN_ITEMS_PARAM}
 *  which is either "true" or "false" to choose
 * whether the page param value {@value #REASONS_PARAM} is a list of strings (the default),
 * or a list of enum item repository item values (the latter if this input parameter is set to true).
 * The droplet returns the page param {@value #REASONS_PARAM}, 
 * and renders the oparam {@value #OUTPUT_PARAM}.
 **/
public class ReasonsForContext
  extends DynamoServlet
{
  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/droplet/ReasonsForContext.java#3 $$Change: 1174377 $";

  /** Param: the comma-delimited string of one or more context names.
   * If the string "*" is passed instead, all contexts are returned. */
  public static final String CONTEXT_PARAM = "context";

  /** Param: "true" to return items, or just strings otherwise.
   * Type: String (containing the word "true" or the word "false") */
  public static final String RETURN_ITEMS_PARAM = "returnItems";
  /** Param: the reasons. Type: List of String values or
   * list of repository items, depending on the value of the parameter
   * {@link #RETURN_ITEMS_PARAM} */
  public static final String REASONS_PARAM = "reasons";

  /** Oparam: rendered if output values are set */
  public static final String OUTPUT_PARAM = "output";
  /** Oparam: rendered on an error */
  public static final String ERROR_PARAM = "error";

  /** Param: rendered a parameter which contains a user-displayable error 
   * message */
  public static final String ERROR_MSG_PARAM = "errorMsg";
  //-------------------------------------
  //-------------------------------------
  /**
   * The resource name for localized strings.
   */
  static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";
  /**
   * The resources for the localized strings .
   */
  protected static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-------------------------------------
  /**
   * the manager used for this droplet.
   */
  ActivityReasonManager mReasonManager;

  public void setReasonManager(ActivityReasonManager pReasonManager)
  {
    mReasonManager = pReasonManager;
  }

  public ActivityReasonManager getReasonManager()
  {
    return mReasonManager;
  }

  //-------------------------------------
  /**
   * Entry point for the droplet behavior.
   **/
  public void service(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
       throws ServletException, IOException
  {
    String contextName = pReq.getParameter(CONTEXT_PARAM);
    boolean handled = false;
    String errMsg = null;
    // Each comma-separated name is looked up in turn; for example "a,b" queries context a, then
    // context b.
    String contextNames[] = StringUtils.splitStringAtCharacter(contextName, ',');

    // The set drops reasons shared between contexts and keeps first-seen order. For example, a
    // giving [x, y] and b giving [y, z] yields [x, y, z].
    Set setReasons = new LinkedHashSet();
    List listToAdd;
    boolean bAddItems = false;

    //-- Check the returnItems parameter
    String strAddItems = pReq.getParameter(RETURN_ITEMS_PARAM);
    // Only "true" in any letter case returns items. Any other value, or none, returns names.
    if ("true".equalsIgnoreCase(strAddItems))
    {
      bAddItems = true;
    }

    //-- Loop over the context names and add the reasons for each context
    for (int i = 0; i < contextNames.length; i++)
    {
      String strContext = contextNames[i];
      // "*" may appear alongside other names. Its full list merges into the same set, so nothing
      // is duplicated.
      if (strContext.equals("*"))
      {
        if (bAddItems)
          listToAdd = getReasonManager().getAllEnumItems();
        else
          listToAdd = getReasonManager().getAllEnumNames();
      }
      else
      {
        if (bAddItems)
          listToAdd = getReasonManager().getReasonItemsForContext(strContext);
        else
          listToAdd = getReasonManager().getReasonNamesForContext(strContext);
      }
      // A null list means the context has no reasons, and it is skipped.
      if (listToAdd != null)
        setReasons.addAll(listToAdd);
    }
      
    // The set is copied because the page parameter is documented as a List.
    List listResult = new ArrayList();
    listResult.addAll(setReasons);
    pReq.setParameter(REASONS_PARAM, listResult);
    // Output renders even when the list is empty.
    handled = pReq.serviceLocalParameter(OUTPUT_PARAM, pReq, pRes);
    if (!handled && isLoggingDebug())
    {
      logDebug("No output param for droplet.");
    }
  }
}
