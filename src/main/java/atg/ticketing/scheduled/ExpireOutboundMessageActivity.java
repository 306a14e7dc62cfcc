package atg.ticketing.scheduled;

import atg.core.util.ResourceUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.ticketing.ActivityPropertyManager;
import atg.ticketing.TicketPropertyManager;
import atg.ticketing.TicketingException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This is a periodic service used for expiring OutboundMessageActivities that 
 * are past due. If the related ticket has no more outbound messages pending
 * then that ticket will be closed by this service.
 */
public class ExpireOutboundMessageActivity extends TicketingPeriodicService {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/scheduled/ExpireOutboundMessageActivity.java#3 $$Change: 1174377 $";

  /**
   * The default constructor does nothing
   */
  public ExpireOutboundMessageActivity () {
  }

  /**
   * Due date that will be compared to factor tickets to be 
   * queried.
   */
  private Date mDueDate;

  /**
   * Whether to close a ticket once it has no more pending outbound messages.
   */
  private boolean mCloseTicketOnExpiredOutboundActivities = true;

  /**
   * The reason given when closing these tickets.
   */
  private String mCloseReason = null;

  /**
   * The sub-status set when closing these tickets.
   */
  private String mCloseSubStatus = "Closed";

  /**
   * This is the name of the application closing the ticket. The name
   * is used when recording new activities.
   */
  private String mClosingApplicationName = "unknown";

  /**
   * Get the name of the application closing the ticket.
   *
   * @return String application name
   */
  public String getClosingApplicationName() {
    return mClosingApplicationName;
  }

  /**
   * Set the name of the application closing the ticket.
   * @see atg.ticketing.TicketingManager#closeTicket
   */
  public void setClosingApplicationName(String pClosingApplicationName) {
    mClosingApplicationName = pClosingApplicationName;
  }

  /**
   * Get the sub-status used when closing the ticket.
   * @see atg.ticketing.TicketingManager#closeTicket
   */
  public String getCloseSubStatus() {
    return mCloseSubStatus;
  }

  public void setCloseSubStatus(String pCloseSubStatus) {
    mCloseSubStatus = pCloseSubStatus;
  }

  /**
   * The reason specified for closing the ticket.
   *
   * @return reason ticket is being closed
   */
  public String getCloseReason() {
    return mCloseReason;
  }

  public void setCloseReason(String pCloseReason) {
    mCloseReason = pCloseReason;
  }


  /**
   * Keep track of the current duedate.
   */
  protected void setDueDate(Date pDueDate){
    mDueDate = pDueDate;
  }// setDueDate

  /**
   * Keep track of current due date.
   */
  protected Date getDueDate(){
    return mDueDate;
  }// getDueDate

  /**
   * Determine whether to close ticket if there are no more outgoing messages
   * pending. 
   */
  public boolean isCloseTicketOnExpiredOutboundActivities(){
    return mCloseTicketOnExpiredOutboundActivities;
  }// isCloseTicketOnExpiredOutboundActivities

  public void setCloseTicketOnExpiredOutboundActivities(boolean pExpire){
    mCloseTicketOnExpiredOutboundActivities = pExpire;
  }// setCloseTicketOnExpiredOutboundActivities

  /**
   * Fetches the tickets of all outbound message activities that are past
   * their due time and attached to an open ticket.
   *
   * @param pSummaryObject an object passed along from the service's doStartService()
   * method which could contain summarizing information
   * @see #processDueItem
   */
  @Override
  protected RepositoryItem[] fetchDueItems(Object pSummaryObject) throws TicketingException {

    // One timestamp is taken per run and used both in the query and in processDueItem's
    // comparisons, so both agree on "now". getDueDate() is null until this method has run.
    setDueDate(new Date(System.currentTimeMillis()));

    //deterine the correct format for this date along with an account for milliseconds
    DateFormat df = new SimpleDateFormat(
      atg.core.util.ResourceUtils.getUserMsgResource(
      "dateFormat",
      "atg.repository.RepositoryResources",
      null));
    
    //search for all outbound message activities that have pas their due date
    //and are attached to and open ticket
    RepositoryItem[] activities = getTicketingManager().searchOutboundMessageActivities(
      "ticket.subStatus.parentStatus = \"Open\" AND dueTime <= date(\"" + df.format(getDueDate()) + "\")",
      null);
      
    List items = null;

    if (activities != null ) {
      //sort out the tickets in a list
      items = new LinkedList();
      for (int ii = 0; ii < activities.length; ii++) {
        RepositoryItem outboundActivity = activities[ii];

        if (isLoggingDebug()) logDebug("fetched due activity: " + outboundActivity);
        // Tickets are added once per matching activity, so a ticket with two due activities
        // appears twice. On the second pass its due times are normally already cleared, so nothing
        // is collected and no second close happens.
        items.add(outboundActivity.getPropertyValue("ticket"));
      }//for
    }// if there are matching activities

    //make an array to pass back
    if (items != null) {
      return (RepositoryItem[]) items.toArray(new RepositoryItem[items.size()]);
    }

    // Returns null when the search returns null, and an empty array when it returns an empty
    // array.
    return null;

  }// fetchDueItems

  /**
   * Processes a single due item. This implementation expires the ticket's
   * overdue outbound message activities and closes the ticket if desired
   * and no unexpired outbound message activity remains.
   *
   * @param pTicket the due ticket
   * @param pSummaryObject an object passed along from the service's doStartService()
   * method which could contain summarizing information
   * @see #closeTicket
   * @see #fetchDueItems
   */
  @Override
  protected void processDueItem(RepositoryItem pTicket, Object pSummaryObject) throws TicketingException {

    if (isLoggingDebug()) logDebug("processDueItem: " + pTicket);

    //get the ticket properties property manager
    TicketPropertyManager tpm = getTicketingManager().getTicketPropertyManager();
    ActivityPropertyManager apm = getTicketingManager().getActivityPropertyManager();

    //get any activities on the ticket
    Set activities = (Set) pTicket.getPropertyValue(tpm.getActivitiesPropertyName());

    try {
      //get the outboundMessageActivity type
      RepositoryItemDescriptor outboundMessageActivityDescriptor =
        getTicketingManager().getTicketingRepository().getItemDescriptor("outboundMessageActivity");

      //collect the overdue outbound message activities
      List overdue = new LinkedList();
      boolean haveUnexpiredActivity = false;
      //iterate and search for OMA
      Iterator ii = activities.iterator();
      while (ii.hasNext()) {
        RepositoryItem activity = (RepositoryItem) ii.next();
        if (RepositoryUtils.isTypeOfItemDesc(activity, outboundMessageActivityDescriptor)) {
          Date dueDate = (Date) activity.getPropertyValue(apm.getOutboundMessageActivityDueTimePropertyName());
          if (dueDate != null ){
            if (isLoggingDebug()) logDebug("current date: " + getDueDate() + ", due date: " + dueDate);
            // A due time at or before the captured timestamp counts as overdue. Any later due time
            // marks the ticket as still waiting and blocks closing.
            if (dueDate.compareTo(getDueDate()) <= 0) {
              overdue.add(activity);
              if (isLoggingDebug()) logDebug("found overdue activity: " + activity);
            }else{
              haveUnexpiredActivity = true;
              if (isLoggingDebug()) logDebug("Found unexpired activity: " + activity + " for ticket: " + pTicket); 
            }//if
          }// if no due date
        }// if a outbound message
      }// while

      // A ticket with no overdue activity is left untouched and not closed.
      if (overdue != null && overdue.size() > 0){

        //process each overdue message
        ii = overdue.iterator();
        while(ii.hasNext()) {
          MutableRepositoryItem activity = RepositoryUtils.getMutableRepositoryItem((RepositoryItem) ii.next());
          if (isLoggingDebug()) logDebug("Expiring overdue outbound message: " + activity);
          expireOutboundMessage(activity);
        }// while

        //now close the ticket if desired and no other outstanding outbound
        //messages
        if (!haveUnexpiredActivity && isCloseTicketOnExpiredOutboundActivities()){
          try{
            closeTicket(RepositoryUtils.getMutableRepositoryItem(pTicket));
          } catch (TicketingException te) {
            logError("Unable to close ticket: " + pTicket, te);
          }
        }// if go forth and close the ticket
      }// if there are activities to worry about

    } catch (RepositoryException re){
      // Repository lookup failures are rethrown as TicketingException.
      throw new TicketingException(re);
    }// catch
  }// processDueItem

  /**
   * This expires a due time for this outbound message activity.
   *
   * @param pMessage outbound message activity
   */
  protected void expireOutboundMessage(MutableRepositoryItem pMessage){
    try{
      pMessage.setPropertyValue("dueTime", null);
      MutableRepository repository = (MutableRepository) pMessage.getRepository();
      repository.updateItem(pMessage);
    }catch (RepositoryException re){
      logError("Error attempting to expire outbound message: " + pMessage, re);
    }
  }// expireOutboundMessage

  /**
   * This closes this ticket
   *
   * @param pTicket ticket used to close
   */
  protected void closeTicket(MutableRepositoryItem pTicket) throws TicketingException{
      getTicketingManager().closeTicket(getClosingApplicationName(),
        pTicket, null, getCloseReason(), getCloseSubStatus());
  }// closeTicket

}
