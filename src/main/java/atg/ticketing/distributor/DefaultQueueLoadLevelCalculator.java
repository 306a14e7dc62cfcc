package atg.ticketing.distributor;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * QueueLoadLevelCalculator that provides a default implementation based on the
 * current server statistics and the total server statistics for the ticket queue.
 * <p>
 * 
 * The formula used is ((New Hits + New Misses) / (Total Hits + Total Misses)) * Ticket Queue Availability 
 * = Load Levels.  This allows a linear increase of load levels for servers 
 * that are not already getting a fair share of hits and misses for the ticket queue.
 * <p>   
**/


public class DefaultQueueLoadLevelCalculator
extends GenericService
implements QueueLoadLevelCalculator
{

  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/DefaultQueueLoadLevelCalculator.java#3 $$Change: 1174377 $";  
  
   /**
   * @see #getCachedDistributorManager()
   */
  protected CachedDistributorManager mCachedDistributorManager;

  /**
   * Returns the cached distributor manager.
   *
   * @return	The cached distributor manager.
   *
   **/
   public CachedDistributorManager getCachedDistributorManager() 
   {
     return this.mCachedDistributorManager;
   }

   /**
   * Sets the cached distributor manager.
   *
   * @param	pCachedDistributorManager	The cached distributor manager.
   *
   * @beaninfo why: Cached distributor manager.
   *
   **/
   public void setCachedDistributorManager(CachedDistributorManager pCachedDistributorManager) 
   {
    this.mCachedDistributorManager = pCachedDistributorManager;
   }

  //---------------------------------------
  // QueueLoadLevelCalculator Interface
  //---------------------------------------

   public int calculateQueueLoadLevel(String pTicketQueueID,
                                     boolean pUseCurrentServerStatistics)
   {
     // Returns how many tickets this server may load from the queue: its current hits plus misses,
     // raised to a bound derived from its share of all servers' traffic times the queue's
     // availability. Returns 0 when this server has no statistics for the queue.
     if ( isLoggingDebug() )        
     {
         logDebug
           ("Calculating Ticket Queue Level - TQ: " + pTicketQueueID);
     }

     //-------------------------------
     // iterate over all the server statistics for the ticket queue id
     // and create totals
     //-------------------------------
     HashMap serverStatistics = this.getCachedDistributorManager().
             getCachedDistributorStatisticsPool().
             getServerStatistics();
     float totalHitCountPerMin = 0.0f;
     float totalRequestCountPerMin = 0.0f;
     float totalReleaseCountPerMin = 0.0f;
     float totalMissCountPerMin = 0.0f;


     String[] serverIDs = new String[serverStatistics.size()];
     Set keySet = serverStatistics.keySet();
     Iterator keyIterator = keySet.iterator();
     for (int i=0; i<serverIDs.length; i++)
     {
       serverIDs[i] = (String)keyIterator.next();
       ServerStatistics serverStats = (ServerStatistics) serverStatistics.get(serverIDs[i]);
       TicketQueueStatistics ticketQueueStats = serverStats.getTicketQueueStatistics(pTicketQueueID);
       if (ticketQueueStats!=null)
       {
         // Counts are normalized to per minute by the update duration in milliseconds. Example: 10
         // hits over 30000 ms is 10 / 0.5 = 20 per minute.
         totalHitCountPerMin+=ticketQueueStats.getHitCount() /
                                (serverStats.getUpdateDuration()/60000f);
         totalRequestCountPerMin+=ticketQueueStats.getRequestCount() /
                                (serverStats.getUpdateDuration()/60000f);
         totalReleaseCountPerMin+=ticketQueueStats.getReleaseCount() /
                                (serverStats.getUpdateDuration()/60000f);
         totalMissCountPerMin+=ticketQueueStats.getMissCount() /
                                (serverStats.getUpdateDuration()/60000f);
       } // if ticketQueueStats not null
     } // foreach server id

     //------------------------------------
     // Retrieve Current Server's Statistics
     //------------------------------------
       float currentHitCountPerMin = 0.0f;
       float currentMissCountPerMin = 0.0f;

       ServerStatistics thisServerStats = null;

       // False reads this server's entry from the shared statistics map by server name; true uses
       // the pool's current server statistics object.
       if (!pUseCurrentServerStatistics)
       {
         String serverID = this.getCachedDistributorManager().getServerName().serverName();
         thisServerStats = (ServerStatistics) serverStatistics.get(serverID);
       } // if not use current statistics
       else
       {
         thisServerStats = this.getCachedDistributorManager().
              getCachedDistributorStatisticsPool().getCurrentServerStatistics();
       } // if use current statistics
       // The current statistics have no update duration until they are written, so the time since
       // their last update stands in for it.
       long updateDuration = pUseCurrentServerStatistics
         ? System.currentTimeMillis() - thisServerStats.getLastUpdate().getTime()
         : thisServerStats.getUpdateDuration();

       TicketQueueStatistics ticketQueueStats = thisServerStats.getTicketQueueStatistics(pTicketQueueID);
       if (ticketQueueStats != null)
       {
         currentHitCountPerMin = ticketQueueStats.getHitCount() /
                           (updateDuration/60000f);
         currentMissCountPerMin = ticketQueueStats.getMissCount() / 
                           (updateDuration/60000f);

         //----------------------------------------
         // Calculate New Hits+Miss/Total Hits+Miss Request Ratio
         //----------------------------------------
         float expectedRequestRatio = 0.0f;
         // With no traffic on any server the ratio stays 0, avoiding a division by zero.
         if (totalHitCountPerMin+totalMissCountPerMin > 0.0f)
         {
           expectedRequestRatio = (currentHitCountPerMin + currentMissCountPerMin) /
                                  (totalHitCountPerMin + totalMissCountPerMin);
         }

         //---------------------------------------
         // Retrieve Ticket Queue Availability
         //---------------------------------------
         // The available count is interpreted as per minute.
         TicketQueueAvailableDetails availDetails = this.getCachedDistributorManager().getTicketQueueAvailablePool().getTicketQueueAvailable(pTicketQueueID);
         float maxLoadLevelPerMin = 0f;
         if (availDetails != null)
         {
           // No availability record leaves the bound at 0. Example: this server at 30 per minute
           // of 120 in total gives 0.25; an availability of 40 per minute gives 10 per minute, and
           // a 30000 ms duration turns that into a bound of 5.
           maxLoadLevelPerMin = availDetails.mAvailableCount * expectedRequestRatio;
         } // if available
         float maxLoadLevel = maxLoadLevelPerMin * (updateDuration/60000f);
         
         //------------------------------------
         // Calculate Current Load Level
         //------------------------------------
         int ticketQueueLoadLevel = ticketQueueStats.getHitCount() + ticketQueueStats.getMissCount();

         if ( isLoggingDebug() )        
         {
             logDebug
               ("Max Load Level: " + maxLoadLevel + 
                " Hit and Miss Total: " + 
                (ticketQueueStats.getHitCount() + ticketQueueStats.getMissCount()));
         }
         // The result is the larger of the current load and the bound: load 3 with bound 5 returns
         // 5, load 7 returns 7. The cast truncates, so a bound of 4.9 becomes 4. A bound of 0 with
         // load 0 returns 0.
         if (ticketQueueLoadLevel<maxLoadLevel)
         {
           if (maxLoadLevel < 1f && maxLoadLevel > 0f)
           {
             // A fractional positive bound rounds up to 1, so a server with a tiny share can still
             // load one ticket.
             ticketQueueLoadLevel = 1;
           }
           else
           {
             ticketQueueLoadLevel = (int)maxLoadLevel;
           }
         } // if not over level

         return ticketQueueLoadLevel;
       } // if ticketqueue stats are not null for the current server

     // Reached only when this server has no statistics for the queue.
     return 0;
   }


    public void doStartService()
      throws ServiceException
    {
      super.doStartService();

      if ( isLoggingInfo() )        
      {
        logInfo("DefaultQueueLoadCalculator started.");
      } // if logging enabled
    } //doStartService

   //---------------------------------------

} // end class
