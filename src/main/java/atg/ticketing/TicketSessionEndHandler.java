package atg.ticketing;

import atg.nucleus.NucleusNameResolver;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

/**
 * An object that is capable of retrieving the tickets for a session,
 * and modifying a ticket repository item by removing session-specific values.
 *
 * 
 */
public interface TicketSessionEndHandler {
  /**
   * Fields declared in an interface are implicitly public, static and final. This string is
   * therefore a constant shared by every implementation.
   */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketSessionEndHandler.java#3 $$Change: 1174377 $";
  
  /**
   * @param pSessionId the web session id
   * @param pComponentNameResolver a component name resolver, from which services can be retrieved
   *        through calls to resolveName().
   * @return the tickets associated with web session
   */
  RepositoryItem[] getTicketsForSession (
      String pSessionId, 
      NucleusNameResolver pComponentNameResolver);
  
  /**
   * Modify a ticket repository item, "physically", but do not "logically"
   * update the ticket. In other words, strip out any properties
   * from the ticket item as appropriate, but don't worry about
   * the revision counter.
   *
   * @param pTicket the ticket repository item to modify
   */
  void prepareTicketForUpdate (MutableRepositoryItem pTicket);
}
