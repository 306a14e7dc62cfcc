package atg.ticketing.distributor;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.ticketing.TicketPropertyManager;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Caches the available-ticket count for each ticket queue. Callers queue IDs with
 * requestTicketQueueUpdate, and loadAvailableDetails() then recounts that whole batch at once.
 */
public class TicketQueueAvailablePool extends GenericService {
	//---------------------------------------------------------------------------
	// class version string

	/** Class version string **/
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketQueueAvailablePool.java#3 $$Change: 1174377 $";

	//---------------------------------------------------------------------------
	// property: ticketingManager

	/** A reference to the TicketingManager to use **/
	protected TicketingManager mTicketingManager;

	/** Get reference to TicketingManager to use **/
	public TicketingManager getTicketingManager() {
		return mTicketingManager;
	}

	/** Set reference to TicketingManager to use **/
	public void setTicketingManager(TicketingManager pTicketingManager) {
		mTicketingManager = pTicketingManager;
	}

	//-----------------------------------------------------------------------------

	protected HashMap mTicketQueueAvailableDetails = 
		new HashMap();

	/**
	 * Pending queue IDs, each held at most once. Writers lock on this pool, and
	 * loadAvailableDetails() swaps in a new list once it has taken its snapshot.
	 */
	protected ArrayList mTicketQueuesToUpdateList = new ArrayList();
	//-----------------------------------------------------------------------------
	
	/**
	 * Load availability details for all ticket queues requested for update
	 */
	public void loadAvailableDetails() {
		if(isLoggingDebug()) {
			logDebug("Loading tickets available statistics");
		}
		
		String[] ticketQueueIDs = null;
		// Copy the IDs and replace the list in one locked step. IDs requested while the batch runs
		// go to the next batch, and the slow repository counts run outside the lock.
		synchronized(this){
			ticketQueueIDs = new String[mTicketQueuesToUpdateList.size()];
			ticketQueueIDs = (String[]) mTicketQueuesToUpdateList.toArray(ticketQueueIDs);
			mTicketQueuesToUpdateList = new ArrayList();
		}

		// Iterate over all ticketQueues in list
		for (int nCount = 0; nCount < ticketQueueIDs.length; nCount++) {
			loadAvailableDetails(ticketQueueIDs[nCount]);
		}
		
	} 

	/**
	 * Load availability details for the specified ticket queue
	 * 
	 * @param pTicketQueueID Ticket queue ID to load details for
	 */
	protected void loadAvailableDetails(String pTicketQueueID) {
		if(isLoggingDebug()) {
			logDebug("Loading tickets available statistics for OG: " + pTicketQueueID);
		}

		try {

			// The count is queried before the map lock is taken, so readers are not blocked by the
			// repository query.
			int count = countQueryAvailableTickets(pTicketQueueID);
			if(isLoggingDebug()) {
				logDebug(count + " available tickets for OG: " + pTicketQueueID);
			}

			
			// An existing details object is updated in place, so a caller already holding it from
			// getTicketQueueAvailable sees the new count and time.
			synchronized(mTicketQueueAvailableDetails) {
				TicketQueueAvailableDetails details = 
					(TicketQueueAvailableDetails) mTicketQueueAvailableDetails.get(pTicketQueueID);
				
				if (details == null) {
					// Create a new set of statistics for the ticket queue
					details = new TicketQueueAvailableDetails();
					details.setTicketQueueID(pTicketQueueID);
					details.setAvailableCount(count);
					details.setLastUpdate(new Date(System.currentTimeMillis()));
					mTicketQueueAvailableDetails.put(pTicketQueueID,details);
				} else {
					details.setAvailableCount(count);
					details.setLastUpdate(new Date(System.currentTimeMillis()));
				} 
			}
		} catch (RepositoryException re) {
			// On failure the earlier count and timestamp stay as they were, and the ID is not
			// re-queued. The queue is only refreshed when someone requests it again.
			if(isLoggingError()) {
				logError(
						"Failure retrieving available tickets for ticket queue " + 
						pTicketQueueID,re);
			}

		} catch (TicketingException te) {
			if(isLoggingError()) {
				logError("Ticketing Failure retrieving available tickets for ticket queue " + 
						pTicketQueueID,te);
			}
		}
		
		

	}  


	/**
	* For the ticket queue passed in, count how many open, not loaded
	* tickets without an owning agent are in the queue.
	*
	* @param pTicketQueueID ID of ticket queue for queries
	* 
	* @exception RepositoryException if repository operation fails
	* @exception TicketingException if ticket manager operation fails
	* 
	* @return The number of available tickets in the specified ticket queue
	*/
	protected int countQueryAvailableTickets(String pTicketQueueID) throws RepositoryException, TicketingException {
		// get the ticket queue item
		RepositoryItem ticketQueueItem = 
			getTicketingManager().getTicketQueueManager().getTicketQueueById(pTicketQueueID);

		// get the querybuilder and property manager
		RepositoryView repoView = 
			getTicketingManager().getTicketRepositoryView();

		QueryBuilder qb = repoView.getQueryBuilder();
		TicketPropertyManager propMan = 
			getTicketingManager().getTicketPropertyManager();
		// get the open sub-statuses
		List listOpenStatuses = 
			getTicketingManager().getTicketStatusManager().getOpenNonPendingSubStatusCodes();
			
		// define the queries

		// open status
		ArrayList listAndQuerys = new ArrayList();
		// A ticket counts only if its sub-status is one of the open, non-pending codes.
		listAndQuerys.add(
			qb.createIncludesQuery(
				qb.createConstantQueryExpression(listOpenStatuses),
				qb.createPropertyQueryExpression(
					propMan.getSubStatusPropertyName())));  


		// ticket queue
		listAndQuerys.add(
			qb.createComparisonQuery(
				qb.createPropertyQueryExpression(
						propMan.getTicketQueuePropertyName()),
				qb.createConstantQueryExpression(ticketQueueItem),
				QueryBuilder.EQUALS));

		// and not loaded
		listAndQuerys.add(
			qb.createComparisonQuery(
				qb.createConstantQueryExpression(Boolean.FALSE),
				qb.createPropertyQueryExpression(
					propMan.getLoadedPropertyName()),
				QueryBuilder.EQUALS));

		// and no owning agent
		listAndQuerys.add(
			qb.createIsNullQuery(
				qb.createPropertyQueryExpression(
					propMan.getOwningAgentPropertyName())));


		// And together all the queries and execute it
		Query[] queriesSub = (Query[]) listAndQuerys.toArray(new Query[0]);
		// All four conditions must hold: open sub-status, this queue, not loaded, no owning agent.
		Query queryAnd = qb.createAndQuery(queriesSub);
		
		int count = getTicketingManager().searchTicketsCountQuery(queryAnd);

		return count;
	}
	
	/**
	 * Counts on the caller's thread, then reads the cache. Returns null if the count failed and
	 * the queue was never loaded before.
	 */
	public TicketQueueAvailableDetails forceTicketQueueUpdate(String pTicketQueueID) {
		loadAvailableDetails(pTicketQueueID);
		return getTicketQueueAvailable(pTicketQueueID);
	}
	
	public void requestTicketQueueUpdate(String pTicketQueueID) {
		requestTicketQueueUpdate(new String[]{pTicketQueueID});
	}
	
	/**
	 * IDs already pending are skipped, so repeated requests cost one count per batch. A null array
	 * throws at .length.
	 */
	public void requestTicketQueueUpdate(String[] pTicketQueueIDs) {
		synchronized(this){
			for(int nCount = 0 ; nCount < pTicketQueueIDs.length ; nCount ++){
				if(!mTicketQueuesToUpdateList.contains(pTicketQueueIDs[nCount])){
					mTicketQueuesToUpdateList.add(pTicketQueueIDs[nCount]);
				}
			}
		}
	}
	
	/**
	 * Null until the queue has been loaded at least once.
	 */
	public TicketQueueAvailableDetails getTicketQueueAvailable(String pTicketQueueID){
		TicketQueueAvailableDetails details = null;
		synchronized(mTicketQueueAvailableDetails){
			details = (TicketQueueAvailableDetails) mTicketQueueAvailableDetails.get(pTicketQueueID);
		}
		return details;
	}
	
	@Override
	public void doStartService() throws ServiceException {
		super.doStartService();
		if (isLoggingInfo()) {
			logInfo("TicketQueueAvailablePool started.");
		}
	}
}
