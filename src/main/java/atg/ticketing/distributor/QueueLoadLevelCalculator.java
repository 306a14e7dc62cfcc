package atg.ticketing.distributor;

/**
 * To calculate the maximum number of tickets that can be loaded from a ticket queue
 * based on ticket queue availability and past load statistics.
 * <p>
**/

public interface QueueLoadLevelCalculator
{

  /**
   * Implementations return a ticket count. In DefaultQueueLoadLevelCalculator,
   * pUseCurrentServerStatistics picks the pool's current statistics instead of this server's entry
   * in the shared statistics map.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/QueueLoadLevelCalculator.java#3 $$Change: 1174377 $";  
  
  /**
   * Calculate the maximum number of tickets to load based on availability and ticket queue statistic usage.
   * <p>
   * The formula used is ((New Hits + New Misses) / (Total Hits + Total Misses)) * Ticket Queue Availability 
   * = Load Levels.  This allows a linear increase of load levels for servers 
   * that are not already getting a fair share of hits and misses for the ticket queue.
   */
  public int calculateQueueLoadLevel(String pTicketQueueID,
                                     boolean pUseCurrentServerStatistics);

} // end QueueLoadLevelCalculator
