package atg.ticketing.pipeline;

import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;

/**
 * Failure tied to one property of one item, so the caller can attach the message to that field.
 * Neither the item nor the property name is checked for null.
 */
public class PipelinePropertyTicketingException extends TicketingException {

	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/pipeline/PipelinePropertyTicketingException.java#3 $$Change: 1174377 $";

	private static final long serialVersionUID = 3428687422013620821L;

	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------
	String mPropertyName;

	RepositoryItem mItem;

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	// ------------------------------------------
	/**
	 * Constructs a pipeline exception for the given item and property.
	 *
	 */
	public PipelinePropertyTicketingException(RepositoryItem pItem,
			String pPropertyName, String pMessage) {
		// No cause is kept. Use the four-argument form when wrapping another exception.
		super(pMessage);
		mItem = pItem;
		mPropertyName = pPropertyName;
	}

	// ------------------------------------------
	/**
	 * Constructs a pipeline exception for the given item and property with
	 * the supplied root cause.
	 *
	 * @param pItem
	 *            the item that caused the error
	 * @param pPropertyName
	 *            the item property that caused the error
	 * @param pMessage
	 *            An exception message.
	 * @param pCause
	 *            The ultimate cause of this TicketingException
	 */
	public PipelinePropertyTicketingException(RepositoryItem pItem,
			String pPropertyName, String pMessage, Throwable pCause) {
		// The cause is passed to the superclass, while the item and property name stay here for
		// the caller.
		super(pMessage, pCause);
		mItem = pItem;
		mPropertyName = pPropertyName;
	}

	// ------------------------------------------
	/**
	 * @return RepositoryItem
	 */
	public RepositoryItem getItem() {
		return mItem;
	}

	// ------------------------------------------
	/**
	 * @return String
	 */
	public String getPropertyName() {
		return mPropertyName;
	}
}
