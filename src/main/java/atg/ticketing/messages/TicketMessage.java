package atg.ticketing.messages;

import atg.repository.RepositoryItem;
import atg.ticketing.TicketPropertyManager;

import java.io.Serializable;

/**
 * Base of all ticketing event messages. Instances are fired whole as the JMS object payload, so
 * every field goes through Java serialization. Subclasses choose their JMS type in getJMSType,
 * mostly from the global flag.
 */
public abstract class TicketMessage implements Serializable {

	//---------------------------------------------------------------------------
	// CONSTANTS
	//---------------------------------------------------------------------------

	/** Class version string */
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/TicketMessage.java#3 $$Change: 1174377 $";

	//---------------------------------------------------------------------------
	// PROPERTIES
	//---------------------------------------------------------------------------

	//---------------------------------------
	/**
	 * The Ticket affected by this message
	 **/
	private RepositoryItem mTicket = null;

	//---------------------------------------
	/**
	 * The Agent affected by this message
	 **/
	private RepositoryItem mAgentProfile = null;

	//---------------------------------------
	/**
	 * Application name.
	 */
	private String mApplicationName = "";

	//---------------------------------------
	/**
	 * Flag which if "true" causes this message to be delivered to
	 * supervisors as well. Defaults to false.
	 **/
	boolean mGlobalMessage = false;

	//---------------------------------------
	/**
	 * Profile item which is sometimes different from "agentProfile"
	 **/
	RepositoryItem mProfile = null;

	//---------------------------------------
	/**
	 * Placeholder for holding a session id.
	 **/
	String mSessionId = null;

	// The activity type
	String mActivityType;

	//---------------------------------------------------------------------------
	// METHODS
	//---------------------------------------------------------------------------

	//---------------------------------------
	/**
	 * Get the JMSType for this particular message type
	 * 
	 * @return The JMSType for this message
	 **/
	public abstract String getJMSType();

	//-------------------------------------
	/**
	 * Sets whether this message should be broadcast to supervisors as well.
	 **/
	public void setGlobalMessage(boolean pGlobalMessage) {
		// Each subclass's getJMSType reads this flag, so set it before the message is fired. It
		// selects the type that supervisors also receive.
		this.mGlobalMessage = pGlobalMessage;
	}

	/**
	 * Gets whether this message should be broadcast to supervisors as well. By
	 * default, returns false.
	 **/
	public boolean isGlobalMessage() {
		return mGlobalMessage;
	}

	//---------------------------------------
	/**
	 * Set the related ticket.
	 * 
	 * @param pTicket
	 */
	public void setTicket(RepositoryItem pTicket) {
		mTicket = pTicket;
	}

	//-------------------------------------
	/**
	 * Get the related ticket.
	 * 
	 * @return The ticket.
	 **/
	public RepositoryItem getTicket() {
		return this.mTicket;
	}

	//-------------------------------------
	/**
	 * Set the related agent profile.
	 * 
	 * @param pAgentProfile
	 */
	public void setAgentProfile(RepositoryItem pAgentProfile) {
		mAgentProfile = pAgentProfile;
	}

	//-------------------------------------
	/**
	 * Get the related agent profile.
	 * 
	 * @return The agent profile.
	 **/
	public RepositoryItem getAgentProfile() {
		return this.mAgentProfile;
	}

	//---------------------------------------
	/**
	 * Set the related profile (can be anything)
	 * 
	 * @param pProfile
	 */
	public void setProfile(RepositoryItem pProfile) {
		this.mProfile = pProfile;
	}

	//-------------------------------------
	/**
	 * Get the related profile.
	 * 
	 * @return The profile
	 **/
	public RepositoryItem getProfile() {
		return this.mProfile;
	}

	//---------------------------------------
	/**
	 * Set the session id.
	 * 
	 * @param pSessionId
	 */
	public void setSessionId(String pSessionId) {
		this.mSessionId = pSessionId;
	}

	//-------------------------------------
	/**
	 * Get the related session id.
	 * 
	 * @return The session id.
	 **/
	public String getSessionId() {
		return this.mSessionId;
	}

	/**
	 * @return String
	 */
	public String getApplicationName() {
		return mApplicationName;
	}

	/**
	 * @param applicationName
	 */
	public void setApplicationName(String applicationName) {
		mApplicationName = applicationName;
	}

	/**
	 * Returns the ticket queue id for this ticket, or null if there is no
	 * current ticket queue set.
	 * 
	 * @param pTicketPropertyManager is where we go to find the property name of the ticketQueue property
	 *        for a ticket repository item.
	 */
	public String obtainTicketQueueId(TicketPropertyManager pTicketPropertyManager) {
		// The ticket must be set, or this throws NullPointerException. The queue property must
		// hold a RepositoryItem or null, and null yields a null id.
		RepositoryItem ticketQueue = (RepositoryItem) mTicket.getPropertyValue(pTicketPropertyManager.getTicketQueuePropertyName());
		if (ticketQueue == null) {
			return null;
		}
		return ticketQueue.getRepositoryId();
	}

	/**
	 * @return String activityType for ticket
	 */
	public String getActivityType() {
		return mActivityType;
	}

	/**
	 * @param pActivityType
	 */
	public void setActivityType(String pActivityType) {
		this.mActivityType = pActivityType;
	}

	/**
	 * Returns the id of the agent profile, or of the ticket's owning agent
	 * if there is no agent profile.
	 * 
	 * @return String
	 */
	public String getUserId() {
		// The agent profile wins. Only when it is null is the ticket's "owningAgent" read, and
		// then the ticket must be set or this throws NullPointerException. Returns null when
		// neither gives an agent.
		RepositoryItem user = mAgentProfile;
		if (user == null) {
			user = (RepositoryItem) mTicket.getPropertyValue("owningAgent");
		}
		return user == null ? null : user.getRepositoryId();
	}
}
