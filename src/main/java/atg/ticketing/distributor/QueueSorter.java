package atg.ticketing.distributor;

import atg.nucleus.GenericService;

import java.util.List;

/**
 * Determines the order in which the ticket details will be selected for assignment
 * within a ticket queue.
**/

public abstract class QueueSorter
extends GenericService
{
  
  /**
   * sort and insert must agree on order, because CachedDistributorTicketPool merges candidates
   * from several queues with sort. insert returns the index where the item was placed.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/QueueSorter.java#3 $$Change: 1174377 $";  
  
  /**
   * Sorts queues.
   *
   */
  public abstract void sort(List pListToSort);

  //---------------------------------------
  public abstract int insert(List listToInsertInto,
                             TicketDetails itemToInsert);
  //---------------------------------------
 
} // end QueueSorter
