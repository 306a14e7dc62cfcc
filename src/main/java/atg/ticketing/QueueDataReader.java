package atg.ticketing;

import atg.repository.RepositoryItem;

/**
 * This is an interface that can be implemented by a class that extracts
 * time-based information about a queue from a repository item (the
 * queue).
 */
interface QueueDataReader {

    //-------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/QueueDataReader.java#3 $$Change: 1174377 $";

    /** 
     * Extracts the SLA minutes data from the ticket or queue.
     * @param pTicket The ticket for which SLA time is evaluated.
     * @param pPropertyName The name of the property from which the value is
     * extracted from the repository item pItem. This must specify a valid (that
     * is pItem must have a property with that name and the value must have the
     * correct type) give the item and implementation of this queue data reader.
     * @param pItem An item from which the number of SLA minutes can be
     * extracted. It must be valid according to the implementation of this
     * queue data reader.
     * @param pOwner The owner.
     * @return value
     */
    Integer getSlaMinutes(RepositoryItem pTicket,
                          String pPropertyName, 
                          RepositoryItem pItem,
                          RepositoryItem pOwner);

    /** 
     * Extracts the availability minutes data from the specified
     * repository item. 
     * @param pTicket The ticket for which availability time is evaluated.
     * @param pPropertyName The name of the property from which the value is
     * extracted from the repository item pItem. This must specify a valid (that
     * is pItem must have a property with that name and the value must have the
     * correct type) give the item and implementation of this queue data reader.
     * @param pItem An item from which the number of availability minutes can be
     * extracted. It must be valid according to the implementation of this
     * queue data reader.
     * @param pOwner The owner.
     * @return value
     */
    Integer getAvailabilityMinutes(RepositoryItem pTicket,
                                   String pPropertyName, 
                                   RepositoryItem pItem,
                                   RepositoryItem pOwner);

    /** 
     * Extracts the inactivity minutes data from the specified
     * repository item. 
     * @param pTicket The ticket for which inactivity time is evaluated.
     * @param pPropertyName The name of the property from which the value is
     * extracted from the repository item pItem. This must specify a valid (that
     * is pItem must have a property with that name and the value must have the
     * correct type) give the item and implementation of this queue data reader.
     * @param pItem An item from which the number of inactivity minutes can be
     * extracted. It must be valid according to the implementation of this
     * queue data reader.
     * @param pOwner The owner.
     * @return value
     */
    Integer getInactivityMinutes(RepositoryItem pTicket,
                                 String pPropertyName, 
                                 RepositoryItem pItem,
                                 RepositoryItem pOwner);

    /** 
     * Extracts the deallocation minutes data from the specified
     * repository item. 
     * @param pTicket The ticket for which deallocation time is evaluated.
     * @param pPropertyName The name of the property from which the value is
     * extracted from the repository item pItem. This must specify a valid (that
     * is pItem must have a property with that name and the value must have the
     * correct type) give the item and implementation of this queue data reader.
     * @param pItem An item from which the number of deallocation minutes can be
     * extracted. It must be valid according to the implementation of this
     * queue data reader.
     * @param pOwner The owner.
     * @return value
     */
    Integer getDeallocationMinutes(RepositoryItem pTicket,
                                   String pPropertyName, 
                                   RepositoryItem pItem,
                                   RepositoryItem pOwner);
    
}
