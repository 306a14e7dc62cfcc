package atg.ticketing.messages;

import atg.repository.RepositoryItem;

/**
 * Unassign event. Besides the base fields it carries the previously assigned agent, which is null
 * when the ticket had none.
 */
public class UnassignTicketMessage extends TicketMessage {

	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/UnassignTicketMessage.java#3 $$Change: 1174377 $";

	/**
	 * The JMS type name for this message.
	 */
	public static final String JMS_MESSAGE_TYPE = "atg.ticket.Unassign";

	/**
	 * The JMS type for global messages.
	 */
	public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalUnassign";

	/**
	 * Fixed serialization id. Changing it stops older serialized messages from being read.
	 */
	static final long serialVersionUID = -9042901777833754049L;

	//-------------------------------------
	// PROPERTIES
	//-------------------------------------

	//---------------------------------------
	/**
	 * Type-specific property: A profile item for the agent who had previously
	 * been assigned to the ticket. Will be null in cases where there was no
	 * previously assigned agent.
	 **/
	private RepositoryItem mLastUser = null;

	//-------------------------------------
	// METHODS
	//-------------------------------------

	public String getJMSType() {
		if (isGlobalMessage()) {
			return GLOBAL_JMS_MESSAGE_TYPE;
		}
		else {
			return JMS_MESSAGE_TYPE;
		}
	}

	//-------------------------------------
	/**
	 * Set previous lastUser item (will be null if none).
	 * 
	 * @param pLastUser
	 */
	public void setLastUser(RepositoryItem pLastUser) {
		this.mLastUser = pLastUser;
	}

	/**
	 * Get previous lastUser item (will be null if none).
	 * 
	 * @return lastUser The user.
	 **/
	public RepositoryItem getLastUser() {
		return this.mLastUser;
	}

	/**
	 * Convenience method to obtain the ID of the lastUser. Returns the
	 * repository ID of the agent which had previously been assigned to the
	 * ticket. Returns null if no agent had been previously assigned.
	 */
	public String obtainLastUserId() {
		// No previous agent gives null rather than an exception, so callers must handle a null id.
		if (mLastUser == null) {
			return null;
		}
		return mLastUser.getRepositoryId();
	}
}
