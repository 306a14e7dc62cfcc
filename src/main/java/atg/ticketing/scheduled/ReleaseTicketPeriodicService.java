package atg.ticketing.scheduled;

import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;

import java.util.Date;

/**
 * ReleaseTicketPeriodicService is a periodic service that searches through the repository for
 * tickets that have timed out and unassigns the agent from the ticket.
 *
 *
 */
public
class  ReleaseTicketPeriodicService  extends TicketingPeriodicService {
  

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/scheduled/ReleaseTicketPeriodicService.java#3 $$Change: 1174377 $";


  /**
   * Set application to something meaningful
   */
  public void setApplication(String pApplication) {
    mApplication = pApplication;
  }

  /** 
   * Get application from service configuration
   */
  public String getApplication() {
    return mApplication;
  }

  public void setRqlQuery(String pRqlQuery) {
    mRqlQuery = pRqlQuery;
  }

  public String getRqlQuery() {
    return mRqlQuery;
	}

  public void setReleaseReason(String pReleaseReason) {
    mReleaseReason = pReleaseReason;
  }

  public String getReleaseReason() {
    return mReleaseReason;
  }

  String mApplication = "unknown";

  /**
   * By default ?0 is the current time, and tickets come back with the earliest release time first.
   * A replacement query gets only that one parameter.
   */
  String mRqlQuery = "releaseTime <= ?0 ORDER BY releaseTime";

  String mReleaseReason;

  /**
   * Fetches all tickets that are due for release, running the RQL query
   * with the current time as its parameter.
   *
   * @param pSummaryObject an object passed along from the service's doStartService() 
   * method which could contain summarizing information
   * @see #processDueItem
   */
  @Override
  protected RepositoryItem[] fetchDueItems(Object pSummaryObject) 
    throws TicketingException {

    // The single-element array supplies ?0 for the configured query.
    return getTicketingManager().searchTickets(getRqlQuery(), new Object[] {new Date(System.currentTimeMillis())});

	}


  /**
   * Processes a single due item. This implementation releases the ticket
   * if it still has a release time.
   *
   * @param pTicket the due ticket
   * @param pSummaryObject an object passed along from the service's doStartService() 
   * method which could contain summarizing information

   */
  @Override
  protected void processDueItem(RepositoryItem pTicket, Object pSummaryObject) 
    throws TicketingException {

    // A ticket whose release time was cleared after the fetch is skipped.
    if (null != pTicket.getPropertyValue(getTicketingManager().getTicketPropertyManager().
                                         getReleaseTimePropertyName())){

      getTicketingManager().getCurrentAgentAssignmentForTicket(pTicket);
      
      // The application defaults to "unknown", and the release reason is null unless it is
      // configured.
      getTicketingManager().releaseTicket(getApplication(),
                                          pTicket, 
                                          null,
                                          getReleaseReason(),
                                          true);
    }
	}

}
