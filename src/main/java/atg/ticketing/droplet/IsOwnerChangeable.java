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
 * A dynamo servlet which invokes the ticketing manager method 
 * boolean isOwnerChangeable(RepositoryItem pTicket, String pNewOwnerId)
 * and returns the output param {@value #IS_CHANGEABLE_PARAM} 
 * as a parameter with Boolean true or false.
 * <p>
 * This droplet has the input parameter {@value #TICKET_PARAM} 
 * (a {@link atg.repository.RepositoryItem} or String representing the ticket ID),
 * and  {@value #NEW_OWNER_ID} (the new owner id for whom we are checking).
 * This droplet also has the open parameter {@value #ERROR_PARAM} which is rendered 
 * on errors.
 **/
public class IsOwnerChangeable
  extends DynamoServlet
{
  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/droplet/IsOwnerChangeable.java#3 $$Change: 1174377 $";

  /** Param: the ticket to check. Type: {@link RepositoryItem} or String ticket Id */
  public static final String TICKET_PARAM = "ticket";
  /** Param: the new owner id being checked.  Type: String */
  public static final String NEW_OWNER_ID = "newOwnerId";

  /** Param: the boolean output. Possible values are Boolean.TRUE or Boolean.FALSE. */
  public static final String IS_CHANGEABLE_PARAM = "isChangeable";

  /** Oparam: rendered if output values are set */
  public static final String OUTPUT_PARAM = "output";
  /** Oparam: rendered on an error */
  public static final String ERROR_PARAM = "error";

  /** Param: rendered a parameter which contains a user-displayable error 
   * message */
  public static final String ERROR_MSG_PARAM = "errorMsg";
  /** Oparam: rendered if the ticket passed in was not found */
  public static final String TICKET_NOT_FOUND_PARAM = "notFound";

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
    // The new owner ID must be a String or absent, since any other type fails this cast. A null
    // value is passed to the manager unchanged.
    String newOwnerId = (String)pReq.getObjectParameter(NEW_OWNER_ID);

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

    try
    {
      boolean bChangeable = getTicketingManager().isOwnerChangeable(ticket, newOwnerId);
      // The result must be set before output renders so the oparam can read it.
      pReq.setParameter(IS_CHANGEABLE_PARAM, bChangeable ? Boolean.TRUE : Boolean.FALSE);
      handled = pReq.serviceLocalParameter(OUTPUT_PARAM, pReq, pRes);
      if (!handled && isLoggingDebug())
      {
        logDebug("No output param for droplet.");
      }
      return;
    }
    catch (TicketingException e)
    {
      // A failure in the manager check renders only the error oparam, never notFound.
      logError(e);
      errMsg = ResourceUtils.getUserMsgResource("GeneralError", MY_RESOURCE_NAME, sResourceBundle);
      pReq.setParameter(ERROR_MSG_PARAM, errMsg);
      handled = pReq.serviceLocalParameter(ERROR_PARAM, pReq, pRes);
      return;
    }
  }
}
