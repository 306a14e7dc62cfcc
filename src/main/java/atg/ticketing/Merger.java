package atg.ticketing;

import atg.repository.RepositoryItem;

/**
 * Merges repository items.
 */

public interface Merger {
    /**
     * Interface fields are implicitly static and final, so this version string cannot be
     * reassigned, unlike the class fields elsewhere.
     */
    public static String CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/Merger.java#3 $$Change: 1174377 $";

    /**
     * Merges items. After the merge the firstItem will contain all the information
     * from the both the firstItem and the second item.
     * @param pMasterItem The item to be merged
     * @param pMergedItem The item to merge with
     * @throws TicketingException passes repository exception.
     */
    void mergeInto(RepositoryItem pMasterItem, RepositoryItem pMergedItem) 
        throws TicketingException;
}
