package atg.ticketing.scheduled;

import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;

import java.util.Date;

/**
 * Periodic service that searches for suspended tickets whose pending time has been reached,
 * and unsuspends them.
 * 
 */
public class UnsuspendTicketPeriodicService extends TicketingPeriodicService {

    /**
     *  This static string is a version stamp
     * for this service.
     **/
    public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/scheduled/UnsuspendTicketPeriodicService.java#3 $$Change: 1174377 $";


    //-----------------------------------------
    // Property: Application
    //-----------------------------------------
    /**
     * Current application.
     */
    String mApplication = "unknown";

    /**
     * Set the application property.
     */
    public void setApplication(String pApplication) { mApplication = pApplication; }

    /**
     * Get the application property.
     */
    public String getApplication() { return mApplication; }

    
    //-----------------------------------------
    // Property: RQLQuery
    //-----------------------------------------
    /**
     * RQL query whose matches will be unsuspended.
     */
    String mRqlQuery = "pendingTime <= ?0 ORDER BY pendingTime";

    /**
     * Set the rqlQuery property.
     */
    public void setRqlQuery(String pRqlQuery) { mRqlQuery = pRqlQuery; }

    /**
     * Get the rqlQuery property.
     */
    public String getRqlQuery() { return mRqlQuery; }


    //-----------------------------------------
    // Property: UnsuspendReason
    //-----------------------------------------
    /**
     * Reason to give when unsuspending a ticket
     */
    String mUnsuspendReason = null;

    /**
     * Set the unsuspendReason property.
     */
    public void setUnsuspendReason(String pUnsuspendReason) { mUnsuspendReason = pUnsuspendReason; }

    /**
     * Get the unsuspendReason property.
     */
    public String getUnsuspendReason() { return mUnsuspendReason; }


    //-----------------------------------------
    // Override of TicketingPeriodicService.fetchDueItems()
    //-----------------------------------------
    /**
     * Search along the RQL query.  Query args are: 0 - current time
     */
    @Override
    protected RepositoryItem[] fetchDueItems(Object pSummaryObject)
      throws TicketingException {

        // The only query argument is ?0, bound to the current time. The default query selects
        // tickets whose pending time has passed, earliest first. A replacement query may use only
        // parameter 0.
        return getTicketingManager().searchTickets(getRqlQuery(),
            new Object[] {new Date(System.currentTimeMillis())});
    }


    //---------------------------------------------------------------------------  
    /**
     * Unsuspend a single ticket.
     */
    @Override
    protected void processDueItem(final RepositoryItem pTicket, Object pSummaryObject)
      throws TicketingException {
        // Items whose pending time is null are skipped. This matters when a custom query returns
        // tickets with no pending time. The check runs inside the item's own transaction.
        if (null != pTicket.getPropertyValue(
                getTicketingManager().getTicketPropertyManager().getPendingTimePropertyName())) {
            // The reason may be null, since unsuspendReason defaults to null. The application
            // defaults to "unknown" when not configured.
            getTicketingManager().unsuspendTicket(getApplication(), pTicket, null, getUnsuspendReason());
        }
    }
}
