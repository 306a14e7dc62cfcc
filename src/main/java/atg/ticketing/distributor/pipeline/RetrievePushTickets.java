package atg.ticketing.distributor.pipeline;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import atg.ticketing.distributor.DistributorManager;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;

import java.util.Arrays;

/**
 * Retrieves push tickets for the acting agent from the distributor
 * 
 */
public class RetrievePushTickets extends GenericService 
implements PipelineProcessor,TicketingPipelineConstants {
	//---------------------------------------------------------------------------
	// class version string

	/** Class version string **/
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/pipeline/RetrievePushTickets.java#3 $$Change: 1174377 $";

	/**
	 * The only code listed in getRetCodes. runProcess returns 0 instead when it has errors and
	 * stopOnError is set.
	 */
	protected static final int SUCCESS = 1;

	/**
	 * Property to determine if the pipeline chain should continue if an 
	 * error occurs
	 * @beaninfo
	 *		attribute: visualBeanBox false
	 *		description: Controls whether pipeline stops when an error occurs
	 */
	private boolean mStopOnError = true;

	//---------------------------------------------------------------------------
	// property: distributor Manager

	/** Reference to the DistributorManager to use **/
	protected DistributorManager mDistributorManager;

	/** Get reference to DistributorManager that is to be used **/
	public DistributorManager getDistributorManager() {
		return mDistributorManager;
	}

	/** Set reference to DistributorManager that is to be used **/
	public void setDistributorManager(DistributorManager pDistributorManager) {
		mDistributorManager = pDistributorManager;
	}


	/**
	 * Use StopOnError property to indicate if pipeline supposed to stop when an
	 * error occurs
	 */
	public boolean isStopOnError() {
		return mStopOnError;
	}

	public void setStopOnError(boolean pStopOnError) {
		mStopOnError = pStopOnError;
	}

	//---------------------------------------------------------------------------

	/**
	 * Retrieves the push tickets for the agent; returns 0 to stop the
	 * pipeline on errors when stopOnError is set
	 */
	public int runProcess(Object pParam, PipelineResult pResult)
	throws Exception {
		if(isLoggingDebug()) {
			logDebug("runProcess");
		}
		
		TicketingPipelineParameter pipelineParam = 
			(TicketingPipelineParameter) pParam;

		boolean errors = retrievePushTickets(pipelineParam);
		// When stopOnError is false, errors still return SUCCESS. The chain then carries on, and
		// "assignedPushTickets" may not have been set.
		int returnValue = ((errors == true) && (isStopOnError() == true)) ? 
				0 : SUCCESS;

		if(isLoggingDebug()) {
			logDebug("returning: " + returnValue);
		}

		return returnValue;
	}	

	/**
	 * Return an array of pipeline return codes = {SUCCESS}
	 */
	public int[] getRetCodes() {
		return new int[] { SUCCESS };
	}
	
	/**
	 * Retrieves the requested number of push tickets for the acting agent
	 * from the ticket queues recorded with the pipeline parameters, and stores
	 * them in the pipeline parameters
	 * @param pParameter Pipeline parameters holding the agent, the ticket
	 * 	queues and the number of tickets to retrieve
	 * 
	 * @return true if errors occurred that require the pipeline to stop, 
	 * (See property setting stopOnError) false if a successful execution
	 * of the pipeline.
	 */
	protected boolean retrievePushTickets(TicketingPipelineParameter pParameter) 
	throws RepositoryException {
		if(isLoggingDebug()) {
			logDebug("retrievePushTickets: Parameter: " + pParameter);
		}
		
		// Every failure, including a wrong type under an additional-parameter key, is caught below
		// and reported as true. No exception leaves this method.
		try {
			// Get the agent
			RepositoryItem agent = pParameter.getActingAgent();

			// True means an error; false means the tickets were retrieved.
			if (agent==null) {
				if(isLoggingError()) {
					logError("Cannot retrieve tickets for an unknown agent");
				}
				return true;
			}

			// Get the ticket queues of the agent
			RepositoryItem[] ticketQueues = 
				(RepositoryItem[]) pParameter.getAdditionalParameters().get("ticketQueueIDs");

			if (ticketQueues == null) {
				if(isLoggingError()) {
					logError(
							"Cannot retrieve tickets agent that does not belong " +
							"to any ticket queues. Agent: " + agent);
				}
				return true;			
			}
			
			// An empty queue array is not rejected. It passes an empty ID array to the
			// distributor.
			String[] ticketQueueIDs = new String[ticketQueues.length];
			
			for(int nCount = 0 ; nCount < ticketQueueIDs.length ; nCount ++){
				ticketQueueIDs[nCount] = ticketQueues[nCount].getRepositoryId();
			}
			
			// Get the number of tickets to retrieve from the pipeline parameters
			Integer numberToRetrieve = 
				(Integer) pParameter.getAdditionalParameters().get("numberOfTickets");

			// Must be an Integer. A missing key stops here, before the distributor is called.
			if (numberToRetrieve == null) {
				if(isLoggingError()) {
					logError("Don't know how many tickets to retrieve for TQs: " + 
							Arrays.asList(ticketQueueIDs).toString() + " Agent: " + agent);
				}
				return true;
			}

			if(isLoggingDebug()) {
				logDebug("Agent: " + agent + " For TQs: " + Arrays.asList(ticketQueueIDs).toString() + 
				" Number to retrieve: " + numberToRetrieve);
			}
			
			RepositoryItem[] ticketItems = 
				getDistributorManager().retrievePushTickets(
						agent, 
						ticketQueueIDs, 
						numberToRetrieve.intValue());
				
			// Stored even when the result is null, and it replaces any value left by an earlier
			// processor.
			pParameter.getAdditionalParameters().put("assignedPushTickets",ticketItems);

			// A null result is stored as is but not logged.
			if(isLoggingDebug() && (ticketItems != null)) {
				for (int nCount = 0 ; nCount < ticketItems.length ; nCount ++) {
					logDebug("Retrieved ticket <" + ticketItems[nCount] + "> for Agent <" + agent + ">");
				}
			}
		} catch (Exception ex) {
			if(isLoggingError()) {
				logError("Failure processing retrieveMyTickets request", ex);
			}
			return true;
		}

		return false;
	}	
	
	/**
	 * Returns a string containing a representation of a repository item
	 * @param pItem Item to dump values from
	 */
	protected String logRepositoryItem(RepositoryItem pItem) {
		// Builds one line per property, such as "Ticket property <status> Value <open>". A null
		// item or a missing descriptor gives an empty string. Any exception is swallowed, so the
		// text may be cut short.
		StringBuffer buffer = new StringBuffer();
		try {
			if(pItem != null) {
				RepositoryItemDescriptor descriptor = pItem.getItemDescriptor();
				String displayName = pItem.getItemDisplayName();

				if(descriptor != null) {
					String[] propertyNames = descriptor.getPropertyNames();
					if(propertyNames != null) {
						for(int nCount = 0; nCount < propertyNames.length ; nCount ++) {
							buffer.append(displayName);
							buffer.append(" property <");
							buffer.append(propertyNames[nCount]);
							buffer.append("> Value <");
							buffer.append(pItem.getPropertyValue(propertyNames[nCount]));
							buffer.append(">\n");
						}
					}
				}
			}
		} catch(Exception ex) {
		}
		
		return buffer.toString();
		
	}
	
	@Override
	public void doStartService() throws ServiceException {
		super.doStartService();
		if (isLoggingInfo()) {
			logInfo("RetrievePushTickets started.");
		}
	}
}
