/*
 * Wraps several failures from one pipeline run in a single ticketing exception. The first array
 * element becomes the cause passed to the superclass, the whole array is kept, and
 * getExceptionMessages returns the non-null messages in array order.
 */
package atg.ticketing.pipeline;

import atg.ticketing.TicketingException;

import java.util.ArrayList;

public class PipelineErrorsTicketingException extends TicketingException {
	public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/pipeline/PipelineErrorsTicketingException.java#3 $$Change: 1174377 $";

	private static final long serialVersionUID = -4451642065580839402L;

	// ------------------------------------------------------------------------
	// PROPERTIES
	// ------------------------------------------------------------------------
	Throwable[] mExceptions;

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------

	// ------------------------------------------
	/**
	 * CONSTRUCTOR
	 *
	 * @param pExceptions An array of Exceptions
	 */
	public PipelineErrorsTicketingException(Exception[] pExceptions) {

		// The array must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		super(pExceptions[0]);

		mExceptions = pExceptions;

	}

	// ------------------------------------------
	/**
	 * Constructs a pipeline exception with the exceptions
	 */
	public PipelineErrorsTicketingException(String pMessage, Throwable[] pExceptions) {

		super(pMessage, pExceptions[0]);

		mExceptions = pExceptions;
	}
	
	// ------------------------------------------
	/**
	 * @return Throwable array of exceptions
	 */
	public Throwable[] getExceptions() {
		return mExceptions;
	}

	// ------------------------------------------
	/**
	 * @return a String array of the error messages
	 */
	public String[] getExceptionMessages() {

		// Null messages are skipped, so three exceptions where the second has no message give a
		// result of length two; toArray with a zero-length array returns a new array of that size.
		ArrayList listMessages = new ArrayList(mExceptions.length);
		for (int i = 0; i < mExceptions.length; i++) {
			if (mExceptions[i].getMessage() != null) {
				listMessages.add(mExceptions[i].getMessage());
			}
		}

		return (String[]) listMessages.toArray(new String[0]);
	}
}
