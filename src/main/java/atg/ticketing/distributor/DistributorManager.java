package atg.ticketing.distributor;

import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;

/**
 * Interface that also outlines the way distributors can interact
 * with and retrieve tickets from the ticketing manager.
 *   
 * <p>
 * @beaninfo     description: Interface that also outlines the way distributors can interact with and retrieve tickets from the ticketing manager.
**/

public interface DistributorManager
{

  /**
   * Implementations return ticket items for an agent, drawn from the given queue IDs.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/DistributorManager.java#3 $$Change: 1174377 $";  
  
  /**
   * Shorthand for the three-argument form. DirectAccessDistributorManager treats it as a request
   * for one ticket and reassigns what it returns to the agent.
   */
  public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent,
                                              String[] pTicketQueueIDs)
                         throws TicketingException;
    
  //----------------------------------------
   /**
    * The agent, ticket queue ids and number of tickets are passed in.
    * The appropriate set of tickets are returned.
    */
    public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent,
                                                String[] pTicketQueueIDs,
                                                int pNumberOfTickets)
                           throws TicketingException;
                           
} // end Interface DistributorManager
