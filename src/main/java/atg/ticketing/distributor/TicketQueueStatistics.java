package atg.ticketing.distributor;

// Class that contains basic request statistics
// kept for each ticket queue.

public class TicketQueueStatistics {
	//---------------------------------------------------------------------------
	// class version string

	/** Class version string **/
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketQueueStatistics.java#3 $$Change: 1174377 $";
	
	//---------------------------------------------------------------------------
	// property: ticketQueueID

	/** ID of the ticket queue these details belong to **/
	protected String mTicketQueueID;

	/** Get ID of the ticket queue these details belong to **/
	public String getTicketQueueID() {
		return mTicketQueueID;
	}

	/** Set ID of the ticket queue these details belong to **/
	public void setTicketQueueID(String pTicketQueueID) {
		mTicketQueueID = pTicketQueueID;
	}
	
	//-------------------

	/**
	 * The number of times the ticket queue has been polled for
	 * available tickets.
	 */
	protected int mRequestCount = 0;

	/**
	 * Get the number of times the ticket queue has been polled for available
	 * tickets.
	 */
	public int getRequestCount() {
		// Every counter starts at 0, and nothing in this class increments it. Callers read and
		// then set it back, and the class does no locking, so concurrent updates must be guarded
		// by the caller.
		return mRequestCount;
	}

	/**
	 * Set the number of times the ticket queue has been polled for available
	 * tickets.
	 */
	public void setRequestCount(int pRequestCount) {
		// Plain stores with no range check. A negative value is kept as given.
		mRequestCount = pRequestCount;
	}

	//-------------------

	/**
	 * The hit count for the ticket queue.
	 */
	protected int mHitCount = 0;

	/**
	 * Get the hit count for the ticket queue.
	 */
	public int getHitCount() {
		return mHitCount;
	}

	/** 
	 * Set the hit count for the ticket queue.
	 */
	public void setHitCount(int pHitCount) {
		mHitCount = pHitCount;
	}

	//-------------------

	/**
	 * The miss count for the ticket queue.
	 */
	protected int mMissCount = 0;

	/**
	 * Get the miss count for the ticket queue.
	 */
	public int getMissCount() {
		return mMissCount;
	}

	/**
	 * Set the miss count for the ticket queue.
	 */
	public void setMissCount(int pMissCount) {
		mMissCount = pMissCount;
	}

	//-------------------
	/**
	 * The number of tickets released to the ticket queue.
	 */

	protected int mReleaseCount = 0;

	/**
	 * Get the number of tickets released to the ticket queue
	 */
	public int getReleaseCount() {
		return mReleaseCount;
	}

	/**
	 * Set the number of tickets released to the ticket queue
	 */
	public void setReleaseCount(int pReleaseCount) {
		mReleaseCount = pReleaseCount;
	}
		
	//-------------------
	
	/**
	 * Returns the statistics of the ticket queue as a string
	 */
	@Override
	public String toString() {
		// Example: ID q1 with counts 3, 2, 1, 0 gives "ticket queue ID <q1> Request Count <3> Hit
		// Count <2> Miss Count <1> Release Count <0>". A null ID prints as "null".
		StringBuffer pInfo = new StringBuffer();

		pInfo.append("ticket queue ID <");
		pInfo.append(mTicketQueueID);
		pInfo.append("> Request Count <");
		pInfo.append(mRequestCount);
		pInfo.append("> Hit Count <");
		pInfo.append(mHitCount);
		pInfo.append("> Miss Count <");
		pInfo.append(mMissCount);
		pInfo.append("> Release Count <");
		pInfo.append(mReleaseCount);
		pInfo.append(">");
		
		return pInfo.toString();
	}
}
