/*
 * Checked exception for the ticketing code, built from a message, a nested cause, or both;
 * loadEnums in the transient managers wraps each RepositoryException in it.
 */
package atg.ticketing;

public class TicketingException extends Exception {
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketingException.java#3 $$Change: 1174377 $";
	private static final long serialVersionUID = -7029479830352401963L;
  public TicketingException(String pMessage) {
    super(pMessage);
  }
  public TicketingException(String pMessage, Throwable pNested) {
    super(pMessage, pNested);
  }
  public TicketingException(Throwable pNested) {
    super(pNested);
  }
}
