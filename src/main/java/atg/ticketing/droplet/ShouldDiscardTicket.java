package atg.ticketing.droplet;

import atg.core.util.ResourceUtils;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * A dynamo servlet which invokes the ticketing manager to either call 
 * boolean shouldDiscardTransientTicket(RepositoryItem pTicket)
 *  or 
 * boolean shouldImmediatelyDiscardTransientTicket(RepositoryItem pTicket)
 * depending on the value of the {@value #IMMEDIATELY_PARAM}
 * input parameter,
 * and returns the output param {@value #IS_DISCARDABLE_PARAM} 
 * as a parameter with Boolean true or false.
 * <p>
 * This droplet has the input parameter {@value #TICKET_PARAM} 
 * (a {@link atg.repository.RepositoryItem} or String representing the ticket ID), 
 * and {@value #IMMEDIATELY_PARAM} which is the string "true" or "false" (default true).
 * This droplet also has the open parameter {@value #ERROR_PARAM} which is rendered 
 * on errors.
 **/
public class ShouldDiscardTicket
  extends DynamoServlet
{
  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/droplet/ShouldDiscardTicket.java#3 $$Change: 1174377 $";

  /** Param: the ticket to check or its Id. Type: {@link RepositoryItem} or String ticket Id */
  public static final String TICKET_PARAM = "ticket";

  /** Param: the boolean output. Possible values are Boolean.TRUE or Boolean.FALSE. */
  public static final String IS_DISCARDABLE_PARAM = "isDiscardable";

  /** Oparam: rendered if output values are set */
  public static final String OUTPUT_PARAM = "output";
  /** Oparam: rendered on an error */
  public static final String ERROR_PARAM = "error";

  /** Param: rendered a parameter which contains a user-displayable error 
   * message */
  public static final String ERROR_MSG_PARAM = "errorMsg";
  /** Oparam: rendered if the ticket passed in was not found */
  public static final String TICKET_NOT_FOUND_PARAM = "notFound";

  /** Param: boolean for "immediately" as "true" or "false", default is true */
  public static final String IMMEDIATELY_PARAM = "immediately";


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
  TicketingManager mTicketingManager;
  
  public void setTicketingManager(TicketingManager pTicketingManager)
  {
    mTicketingManager = pTicketingManager;
  }

  public TicketingManager getTicketingManager()
  {
    return mTicketingManager;
  }

  //-------------------------------------
  /**
   * Entry point for the droplet behavior.
   **/
  public void service(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
       throws ServletException, IOException
  {
    // The ticket may be a repository item or a ticket ID string. Any other type is treated as
    // missing.
    Object objTicket = pReq.getObjectParameter(TICKET_PARAM);

    RepositoryItem ticket;
    boolean handled = false;
    String errMsg = null;

    if(objTicket instanceof RepositoryItem) {
      ticket = (RepositoryItem) objTicket;
    } else if (objTicket instanceof String) {
      //-- String is the ticket ID
      try {
         // A lookup failure is logged and treated the same as an unknown ID.
         ticket = getTicketingManager().getTicketByID((String)objTicket);
      } catch (TicketingException e) {
        logError(e);
        ticket = null;
      }
      // Only the ID path gets the NoSuchTicket message. A missing or unsupported parameter falls
      // back to GeneralError below.
      if(ticket == null)
        errMsg = ResourceUtils.getUserMsgResource("NoSuchTicket", MY_RESOURCE_NAME,
                                                  sResourceBundle);
    } else {
      if(objTicket != null) {
        if(isLoggingDebug())
          logDebug("Passed in ticket that is neither a RepositoryItem nor " +
                   "a String: " + objTicket);
      }
      ticket = null;
    }

    // The ticket is resolved before the immediately parameter is read, so a missing ticket never
    // reaches either discard check.
    if(ticket == null) {
      if(isLoggingDebug())
        logDebug("Ticket parameter not found.");
      if(errMsg == null)
        errMsg = ResourceUtils.getUserMsgResource("GeneralError", MY_RESOURCE_NAME,
                                                  sResourceBundle);
      pReq.setParameter(ERROR_MSG_PARAM, errMsg);
      // errorMsg is set before either oparam renders. The error oparam is used only when the page
      // does not define notFound.
      handled = pReq.serviceLocalParameter(TICKET_NOT_FOUND_PARAM, pReq, pRes);
      if (!handled)
        handled = pReq.serviceLocalParameter(ERROR_PARAM, pReq, pRes);
      return;
    }

    //-- Check the immediately parameter
    String strImmediate = pReq.getParameter(IMMEDIATELY_PARAM);
    // When the parameter is absent the immediate check is used. Any other value that is not "true"
    // in some letter case, such as "yes", selects the deferred check.
    boolean bImmediate = true;
    if (strImmediate != null) {
      if ("true".equalsIgnoreCase(strImmediate)) {
        bImmediate = true;
      } else
        bImmediate = false;
    }

    try
    {
      boolean bDicard;
      // The flag only chooses which manager check runs; both results go to the same output
      // parameter.
      if (bImmediate) {
        bDicard = getTicketingManager().shouldImmediatelyDiscardTransientTicket(ticket);
      } else {
        bDicard = getTicketingManager().shouldDiscardTransientTicket(ticket);
      }

      // The result must be set before output renders so the oparam can read it.
      pReq.setParameter(IS_DISCARDABLE_PARAM, bDicard ? Boolean.TRUE : Boolean.FALSE);
      handled = pReq.serviceLocalParameter(OUTPUT_PARAM, pReq, pRes);
      if (!handled && isLoggingDebug())
      {
        logDebug("No output param for droplet.");
      }
      return;
    }
    catch (TicketingException e)
    {
      // A failure in either discard check renders only the error oparam, never notFound.
      logError(e);
      errMsg = ResourceUtils.getUserMsgResource("GeneralError", MY_RESOURCE_NAME, sResourceBundle);
      pReq.setParameter(ERROR_MSG_PARAM, errMsg);
      handled = pReq.serviceLocalParameter(ERROR_PARAM, pReq, pRes);
      return;
    }
  }
}
