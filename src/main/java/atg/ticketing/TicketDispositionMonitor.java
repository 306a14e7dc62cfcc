package atg.ticketing;

import atg.repository.RepositoryItem;

/**
 * The ticket disposition monitor is an interface designed
 * to be implemented by a users, for example a customer care agent, in order to 
 * indicate whether a ticket should be discard, i.e. 'deleted'.
 */
public interface TicketDispositionMonitor {

    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this constant. An implementing class that declares its own CLASS_VERSION hides this one
     * rather than overriding it.
     */
    public final static String CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketDispositionMonitor.java#3 $$Change: 1174377 $";

    /**
     * Whether or not to discard a ticket for this profile.
     * 
     * @param pTicket ticket RepositoryItem.
     *
     * @return true if ticket can be discarded
     */
    boolean shouldDiscard(RepositoryItem pTicket);

    /**
     * Whether or not to discard a ticket for this profile immediately.
     *
     * @param pTicket ticket RepositoryItem.
     *
     * @return true if ticket can be discarded immediately
     */
    boolean shouldDiscardImmediately(RepositoryItem pTicket);

    /**
     * Indicates whether ticket ownership can be changed.
     *
     * @param pTicket ticket RepositoryItem.
     * @param pOwnerPropertyName the current owner property type
     *
     * @return true if ticket ownership may be changed
     */
    boolean isOwnerChangeable(RepositoryItem pTicket, String pOwnerPropertyName);

}
