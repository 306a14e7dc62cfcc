package atg.ticketing;

import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.repository.RepositoryItem;

/**
 * This class is used as an implementation of a TicketDispositionMonitor. It
 * is a helper class for the Ticketing module. The ticket disposition monitor
 * holds a setting of properties. It only allows the immediate removal, by
 * discarding the item, of an item if all the properties specified in the
 * setting are not set.
 *
 * This class can be configured in Nucleus.
 */

public class PropertyTicketDispositionMonitor
    extends ApplicationLoggingImpl
    implements TicketDispositionMonitor {

    //-------------------------------------
    // Version
    //-------------------------------------

    /** Class version string */
    public static String CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/PropertyTicketDispositionMonitor.java#3 $$Change: 1174377 $";


    //-------------------------------------
    // property: NullProperties
    //-------------------------------------

    String[] mNullProperties;

    /**
     * Setter for the null properties that must all be unset for the parameter
     * ticket for the removal of the ticket to be approved by this
     * implementation of a ticket disposition monitor.
     * @param pNullProperties The name of the properties.
     * @see #shouldDiscardImmediately
     * @beaninfo description: List of properties that must all be null for
     * shouldDiscardImmediately to return true.
     * see #getNullProperties
     */
    public void setNullProperties(String[] pNullProperties) {
        // The array is stored as given and read on each check. Null means there are no
        // restrictions.
        mNullProperties = pNullProperties;
    }

    /**
     * Get the list of null properties. 
     * @see #shouldDiscardImmediately
     * @see #setNullProperties
     * @return The list of null properties. Or null if no properties
     * need to be unset.
     */
    public String[] getNullProperties() {
        return mNullProperties;
    }

    /**
     * Always returns true.
     * @param pTicket -- not used
     */
    @Override
    public boolean shouldDiscard(RepositoryItem pTicket) { return true; }

    /** 
     * Checks whether all the properties defined through the
     * <code>NullProperties</code> property are null.  if one of them is not, the
     * method returns false, and this disposition monitor "vetoes" the
     * disposition of the ticket. If all the properties specified are null, or if
     * the property is not set, the disposition is approved.
     *
     * Note that a property with an empty string or an empty collection is not
     * considered to be null.
     *
     * @return false if the disposition is vetoes, true if the disposal method is approved
     * @see #getNullProperties
     * @see #setNullProperties
     * @param pTicket -- the ticket from which the properties must be null
     */
    @Override
    public boolean shouldDiscardImmediately(RepositoryItem pTicket) {
        String[] nullProperties = getNullProperties();
        // When no properties are configured, every ticket is approved for immediate discard.
        if (nullProperties == null)
            return true;
        // The first property with a non-null value vetoes the discard. For example, with
        // NullProperties {"owner", "notes"} and owner set, the result is false whatever notes
        // holds. An empty array approves every ticket.
        for (int i = 0; i < nullProperties.length; i++) 
            if (pTicket.getPropertyValue(nullProperties[i]) != null)
                return false;
        return true;
    }

    /**
     * Always returns true.
     * @param pTicket -- not used
     * @param pNewOwnerId -- not used
     */
    @Override
    public boolean isOwnerChangeable (RepositoryItem pTicket, String pNewOwnerId) { 
        // Owner changes are never vetoed, whatever the ticket or the new owner.
        return true; 
    }
}
