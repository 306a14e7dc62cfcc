package atg.ticketing.messages;

/**
 * This class represents a "Unsuspended ticket" event.
 */
public class UnsuspendTicketMessage extends ChangeStatusTicketMessage {

	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/UnsuspendTicketMessage.java#3 $$Change: 1174377 $";

	/**
	 * The JMS type for this message.
	 */
	public static final String JMS_MESSAGE_TYPE = "atg.ticket.Unsuspend";

	/**
	 * The JMS type for global messages.
	 */
	public static final String GLOBAL_JMS_MESSAGE_TYPE = "atg.ticket.GlobalUnsuspend";

	static final long serialVersionUID = -9042988893288812318L;

	/**
	 * @see atg.ticketing.messages.TicketMessage#getJMSType()
	 */
	public String getJMSType() {
		// Global messages, also meant for supervisors, use a different type from ordinary ones.
		if (isGlobalMessage()) {
			return GLOBAL_JMS_MESSAGE_TYPE;
		}
		else {
			return JMS_MESSAGE_TYPE;
		}
	}

}
