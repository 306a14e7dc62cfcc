package atg.ticketing.pipeline;

/**
 * Classes implement this interface to use these names unqualified, as CheckForRequiredProperties
 * does with TICKET_PARAM_NAME and DICTIONARY_PARAM_NAME. The pipeline names identify components,
 * and the parameter names are keys in a pipeline parameter's additional parameters. Each string
 * must equal the name used where the value is configured or stored, so changing a value here
 * breaks the lookup without a compile error. Interface fields are implicitly public static final,
 * so the entries without modifiers are constants too.
 */
public interface TicketingPipelineConstants {
	
	/**
	 * The class version string.
	 */
	public final static String CLASS_VERSION =
		"$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/pipeline/TicketingPipelineConstants.java#3 $$Change: 1174377 $";

	//---------------------------------------------------------------------------
	/**
	 * Name of the "CreateTicketPipeline" component
	 */
	public final static String CREATE_TICKET_PIPELINE = "createTicketPipeline";

	//---------------------------------------------------------------------------
	/**
	 * Name of the "SaveTicketPipeline" component
	 */
	public final static String SAVE_TICKET_PIPELINE = "saveTicketPipeline";

	//---------------------------------------------------------------------------
	/** 
	 * Name of the "CloseTicketPipeline" component
	 */
	public final static String CLOSE_TICKET_PIPELINE = "closeTicketPipeline";

	//---------------------------------------------------------------------------
	/**
	 * Name of the "RetrieveMyTicketsPipeline" component
	 */
	public final static String RETRIEVE_MY_TICKETS_PIPELINE = "retrieveMyTicketsPipeline";

	// ---------------------------------------
	/**
	 * Name of the "retrievePushTicketsPipeline" component.
	 */
	public final static String RETRIEVE_PUSH_TICKETS_PIPELINE = "retrievePushTicketsPipeline";

	// ---------------------------------------
	/**
	 * Name of the "EscalateTicketPipeline" component.
	 */
	public final static String ESCALATE_TICKET_PIPELINE = "escalateTicketPipeline";

	// ---------------------------------------
	/**
	 * Name of the "hasOpenInboundMessagesActivityPipeline" component.
	 */
	public final static String HAS_OPEN_INBOUND_MESSSAGE_ACTIVITY_PIPELINE = "hasOpenInboundMessagesActivityPipeline";

	// ---------------------------------------
	/**
	 * Name of the "closeOpenInboundMessagesActivityPipeline" component.
	 */
	public final static String CLOSE_OPEN_INBOUND_MESSSAGE_ACTIVITY_PIPELINE = "closeOpenInboundMessagesActivityPipeline";

	//---------------------------------------------------------------------------
	/** 
	 * Name of the "defaultOutboundChannel" parameter
	 */
	public final static String PARAM_DEFAULT_OUTBOUND_CHANNEL = "defaultOutboundChannel";

	//---------------------------------------------------------------------------
	/** 
	 * Name of the "creationChannel" parameter
	 */
	public final static String PARAM_CREATION_CHANNEL = "creationChannel";

	public final static String UPDATE_ACTION_PIPELINE = "updateActionPipeline";

	// ------------------------------------------------------------------------
	// Parameter Names
	// ------------------------------------------------------------------------
	/** Name of the ticket parameter */
	String TICKET_PARAM_NAME = "ticket";
	/** Name of the acting agent parameter */
	String ACTING_AGENT_PARAM_NAME = "actingAgent";
	/** Name of the dictionary parameter */
	String DICTIONARY_PARAM_NAME = "dictionary";

	/** The name of the parameter which contains the agent's ready-state */
	String PARAM_AGENT_READY = "agentReady";

	/** The name of the parameter which contains the ticket's sub-status */
	String PARAM_SUB_STATUS = "newSubStatus";

	/** The name of the parameter which holds the boolean */
	String PARAM_COMPLETE_ALL_INBOUND = "completeAllInboundFlag";

	/** The name of the parameter which holds the reason for an escalation */
	String PARAM_REASON = "reason";

	/** The name of the parameter which holds the priority of the escalation */
	String PARAM_ESCALATION_LEVEL = "escalationLevel";
	
	/** The name of the parameter for currently assigned tickets */
	String PARAM_CURRENTLY_ASSIGNED_TICKETS = "currentlyAssignedTickets";
	
	/** The name of the parameter for open inbound message and chat activities */
	String PARAM_HAS_OPEN_INBOUND_MESSSAGE_ACTIVITY = "hasOpenInboundMessageActivity";

	/** The name of the parameter for the ticket queue IDs to use with retrieving ticket from push queues */
	String PARAM_PUSH_TICKET_QUEUES = "ticketQueueIDs";

	/** The name of the parameter for the number of tickets to retrieve */
	String PARAM_NUMBER_PUSH_TICKETS = "numberOfTickets";

	/** The name of the parameter to store any ticket retrieved */
	String PARAM_ASSIGNED_PUSH_TICKETS = "assignedPushTickets";

}
