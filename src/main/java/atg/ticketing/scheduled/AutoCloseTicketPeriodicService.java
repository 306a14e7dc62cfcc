package atg.ticketing.scheduled;

import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.ticketing.ActivityPropertyManager;
import atg.ticketing.TicketPropertyManager;
import atg.ticketing.TicketQueueManager;
import atg.ticketing.TicketingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This is a periodic service used for closing inactive tickets. Each time the
 * service runs, it searches for open tickets that have been inactive longer
 * than the inactivity period of their ticket queue and closes them.
 */
public class AutoCloseTicketPeriodicService extends TicketingPeriodicService {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/scheduled/AutoCloseTicketPeriodicService.java#3 $$Change: 1174377 $";

  /**
   * The default constructor does nothing
   */
  public AutoCloseTicketPeriodicService() {
  }

  /**
   * The reason given when closing these tickets.
   */
  private String mCloseReason = "TimedOut";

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
   * Whether a ticket with pending outbound message activities is still
   * closed. Default behavior is to close the ticket.
   */
  protected boolean mCloseWithOutboundMessageActivity = true;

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
   * determine if there is an open outbound message activity to delay the
   * termination.
   */
  public boolean isCloseWithOutboundMessageActivity() {
    return mCloseWithOutboundMessageActivity;
  }

  public void setCloseWithOutboundMessageActivity(boolean pCloseWithOutboundMessageActivity) {
    mCloseWithOutboundMessageActivity = pCloseWithOutboundMessageActivity;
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

  public String getCloseReason() {
    return mCloseReason;
  }

  /**
   * The reason specified for closing the ticket.
   *
   * @param pCloseReason reason ticked is being closed
   */
  public void setCloseReason(String pCloseReason) {
    mCloseReason = pCloseReason;
  }

  /**
   * Fetches all open tickets that have been inactive longer than the
   * inactivity period of their ticket queue.
   *
   * @param pSummaryObject an object passed along from the service's doStartService()
   * method which could contain summarizing information
   * @return array of tickets
   * @see #processDueItem
   *      
   */
  @Override
  protected RepositoryItem[] fetchDueItems(Object pSummaryObject) throws TicketingException {
    RepositoryView repoView = null;
    QueryBuilder qb = null;
    RepositoryItem[] tickets = null;
    List ticketList = new ArrayList();

    try {

      TicketQueueManager tqManager = getTicketingManager().getTicketQueueManager();
      // Only queues with a positive inactivityMinutes take part. Tickets in queues with zero or no
      // limit are never auto-closed.
      RepositoryItem[] tqItems = tqManager.searchTicketQueues("inactivityMinutes > 0", null);

      if (tqItems != null && tqItems.length > 0) {

        //get the ticket repo view 
        repoView = getTicketingManager().getTicketRepositoryView();
        //get the query builder
        qb = repoView.getQueryBuilder();
        
        //for each ticket queue, create a query to search for any tickets
        //that have been inactive greater than the specified inactivity period
        for (int i=0; i < tqItems.length; i++) {
          // Each queue gets its own query because the inactivity threshold differs per queue. The
          // three conditions are ANDed: parent status Open, ticket in this queue, and
          // lastModifiedInMinutes compared with this queue's inactivityMinutes.
          Query[] queries = new Query[3];
          //query the tickets status to make sure we add only open tickets to the result set
          queries[0] = qb.createComparisonQuery(qb.createPropertyQueryExpression("subStatus.parentStatus"), qb.createConstantQueryExpression("Open"), QueryBuilder.EQUALS);
          queries[1] = qb.createComparisonQuery(qb.createPropertyQueryExpression("ticketQueue"), qb.createConstantQueryExpression(tqItems[i]), QueryBuilder.EQUALS);
          queries[2] = qb.createComparisonQuery(qb.createPropertyQueryExpression("lastModifiedInMinutes"), qb.createConstantQueryExpression(tqItems[i].getPropertyValue("inactivityMinutes")), QueryBuilder.GREATER_THAN);
          Query query = qb.createAndQuery(queries);
          // The result is reassigned on every pass. A null result for a queue adds nothing.
          tickets = getTicketingManager().searchTickets(query);
          
          //add the tickets found for this ticket queue to the result set
          if (tickets != null) {
            ticketList.addAll(Arrays.asList(tickets));
          }

        }// for
      }// if

    } catch (RepositoryException re) {
      if (isLoggingError())
        logError("Failure getting repoView", re);
      // Any repository failure aborts the whole fetch, and the tickets gathered from earlier
      // queues are not returned.
      throw new TicketingException(re);
    }

    //make an array of tickets to return
    tickets = (RepositoryItem[]) ticketList.toArray(new RepositoryItem[ticketList.size()]);
    
    // If no queue qualifies or nothing matches, an empty array is returned, never null.
    if (isLoggingDebug()) {
      for (int i = 0; i < tickets.length; i++) {
        logDebug("Ticket has exceed inactivity period " + tickets[i]);
      }
    }
    
    return tickets;
  }

  /**
   * Processes a single due item. This implementation expires the ticket's
   * pending outbound message activities and closes the ticket, unless
   * closing with outbound message activities is turned off.
   *
   * @param pTicket the due ticket
   * @param pSummaryObject an object passed along from the service's doStartService()
   * method which could contain summarizing information
   * @see #closeTicket
   * @see #fetchDueItems
   */
  @Override
  protected void processDueItem(RepositoryItem pTicket, Object pSummaryObject) 
    throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("processDueItem: " + pTicket);
    }

    //attempt to close the ticket
    try {

      //get the ticket properties property manager
      TicketPropertyManager tpm = getTicketingManager().getTicketPropertyManager();
      ActivityPropertyManager apm = getTicketingManager().getActivityPropertyManager();

      //get any activities on the ticket
      Set activities = (Set) pTicket.getPropertyValue(tpm.getActivitiesPropertyName());

      //get the outboundMessageActivity type
      RepositoryItemDescriptor outboundMessageActivityDescriptor =
        getTicketingManager().getTicketingRepository().getItemDescriptor(
          getTicketingManager().getOutboundMessageActivityItemDescriptorName());

      //collect the matching outbound message activities
      List overdue = new LinkedList();
      //iterate and search for OMA
      Iterator i = activities.iterator();
      // Only outbound message activities that have a due time are inspected. Those without one are
      // ignored and never keep a ticket open.
      while (i.hasNext()) {
        RepositoryItem activity = (RepositoryItem) i.next();
        if (RepositoryUtils.isTypeOfItemDesc(activity, outboundMessageActivityDescriptor)) {
          Date dueDate = (Date) activity.getPropertyValue(apm.getOutboundMessageActivityDueTimePropertyName());
          if (dueDate != null){
            if (isLoggingDebug()){
              logDebug("current date: " + new Date(System.currentTimeMillis()) + ", due date: " + dueDate);
            }
            // The current time is read again for each activity. Activities due at or after that
            // moment go into overdue, and those due earlier are only logged.
            if (dueDate.compareTo(new Date(System.currentTimeMillis())) >= 0) {
              overdue.add(activity);
              if (isLoggingDebug()) logDebug("found overdue activity: " + activity);     
            } else {
              if (isLoggingDebug()) logDebug("Found unexpired activity: " + activity + " for ticket: " + pTicket);        
            }                   
          }// if no due time
        }// if a outbound message activity
      }// while tere are more activities

      // When nothing was collected, the ticket is closed directly, whatever
      // isCloseWithOutboundMessageActivity says.
      if (overdue != null && overdue.size() > 0) {
        //figure out what to do with the message
        if ( isCloseWithOutboundMessageActivity()) {
          // Due times are cleared before the ticket is closed. A failed update is only logged
          // inside expireOutboundMessage, so closing still goes ahead.
          Iterator ii = overdue.iterator();
          while (ii.hasNext()) {
            MutableRepositoryItem activity = RepositoryUtils.getMutableRepositoryItem((RepositoryItem) ii.next());
            if (isLoggingDebug()) logDebug("Expiring overdue outbound message: " + activity);
            expireOutboundMessage(activity);
          }// while

          //now close the ticket
          closeTicket(RepositoryUtils.getMutableRepositoryItem(pTicket));
        } else {
          //do nothing
          if (isLoggingDebug()) {
              // With the flag off, neither the ticket nor its activities are changed. While the
              // ticket stays inactive, the next run fetches it again.
              logDebug("Don't close the ticket because there is an unexpired outbound activity on it");
          } 
        }

      } else {         
        //close the ticket
        closeTicket(RepositoryUtils.getMutableRepositoryItem(pTicket));
      }//else
    } catch (TicketingException te) {
        // A failed close is logged and not passed to the caller.
        logError("Unable to close ticket: " + pTicket, te);
    } catch (RepositoryException re){
      // Failures looking up the item descriptor or a mutable item are rethrown as
      // TicketingException.
      throw new TicketingException(re);
    }
  }// processDueItem

  /**
   * This expires a due time for this outbound message activity.
   *
   * @param pMessage outbound message activity
   */
  protected void expireOutboundMessage(MutableRepositoryItem pMessage){
    try{
      // A null dueTime makes the dueDate check above skip this activity on later runs.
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
      // The close reason defaults to "TimedOut" and the sub-status to "Closed", both configurable
      // through the setters.
      getTicketingManager().closeTicket(getClosingApplicationName(), 
        pTicket, null, getCloseReason(), getCloseSubStatus());
  }// closeTicket
}
