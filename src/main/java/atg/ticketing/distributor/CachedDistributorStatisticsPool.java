/*
 * Keeps per-queue request, hit and miss counts for this server and persists them. The counts go
 * into one ServerStatistics object, guarded by the instance lock. writeServerStatistics stamps how
 * long the object has been collecting, hands it to the DistributorStatisticsManager, then swaps in
 * a fresh object. loadServerStatistics reads stored statistics for servers into a map keyed by
 * server ID, under the map's own lock. doStartService performs the first reset, which sets the
 * server ID and the start time that the later duration is measured from.
 */
package atg.ticketing.distributor;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.ServerName;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CachedDistributorStatisticsPool 
    extends GenericService
{
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/CachedDistributorStatisticsPool.java#3 $$Change: 1174377 $";
  
  /**
   * Reset replaces this object rather than clearing it, so a reference taken earlier from
   * getCurrentServerStatistics keeps the old counts.
   */
  protected ServerStatistics mCurrentServerStatistics = new ServerStatistics();
  
  public ServerStatistics getCurrentServerStatistics()
  {
    return mCurrentServerStatistics;
  }
  
  
  /**
   * Guarded by its own lock, not the instance lock, and bounded by
   * mMaxServerStatisticsHistorySize.
   */
  protected ArrayList mCurrentServerStatisticsHistory = new ArrayList();

  /**
   * Filled by loadServerStatistics with ServerStatistics values keyed by their server ID.
   */
  protected HashMap mServerStatistics = new HashMap();
  
  public HashMap getServerStatistics()
  {
    return mServerStatistics;
  }
  public void setServerStatistics(HashMap pServerStatistics)
  {
    mServerStatistics = pServerStatistics;
  }

  protected ServerName mServerName;
  
  public ServerName getServerName()
  {
    return mServerName;
  }
  public void setServerName(ServerName pServerName)
  {
    mServerName = pServerName;
  }
  
  protected int mMaxServerStatisticsHistorySize = 100;
  
  public int getMaxServerStatisticsHistorySize()
  {
    return mMaxServerStatisticsHistorySize;
  }
  public void setMaxServerStatisticsHistorySize(int pMaxServerStatisticsHistorySize)
  {
    mMaxServerStatisticsHistorySize = pMaxServerStatisticsHistorySize;
  }
  
  protected DistributorStatisticsManager mDistributorStatisticsManager;
  
  public DistributorStatisticsManager getDistributorStatisticsManager()
  {
    return mDistributorStatisticsManager;
  }
  public void setDistributorStatisticsManager(DistributorStatisticsManager pDistributorStatisticsManager)
  {
    mDistributorStatisticsManager = pDistributorStatisticsManager;
  }
  
  protected TicketingManager mTicketingManager;
  
  public TicketingManager getTicketingManager()
  {
    return mTicketingManager;
  }
  
  public void setTicketingManager(TicketingManager pTicketingManager)
  {
    mTicketingManager = pTicketingManager;
  }
    
  public void loadServerStatistics()
  {
    if(isLoggingDebug())
      logDebug("Loading server statistics");

    // A read failure is only logged, so the map keeps whatever entries it held before.
    synchronized(getServerStatistics()){
      try
      {
        ServerStatistics[] serverStats = getDistributorStatisticsManager().readServerStatistics();
        if (serverStats!= null)
        {
          for (int i=0; i< serverStats.length; i++)
          {
            mServerStatistics.remove(serverStats[i].mServerID); // not that there will be one
            mServerStatistics.put(serverStats[i].mServerID, serverStats[i]);
          }
        }
      }
      catch (TicketingException te)
      {
        if (isLoggingError())
          logError("Failure reading Server Statistics" , te);
      }
    }
  }
  
  public void writeServerStatistics() 
    throws TicketingException
  {
    if(isLoggingDebug())
      logDebug("writeServerStatistics");
    
    synchronized(this){
      // Duration is measured from the last reset. For example, a reset at 1000 ms and a write at
      // 61000 ms record 60000.
      mCurrentServerStatistics.setUpdateDuration(System.currentTimeMillis() - mCurrentServerStatistics.getLastUpdate().getTime());
      // If the write throws, the reset below is skipped, so these counts keep growing and go out
      // with the next write.
      getDistributorStatisticsManager().writeServerStatistics(mCurrentServerStatistics);
      
      resetCurrentServerStats();
    }      

  }
  
  public void incrementRequestCount(String pTicketQueueID, int pIncrement)
  {
    if(isLoggingDebug())
      logDebug("incrementRequestCount Queue " + pTicketQueueID + " pIncrement" + pIncrement);

    synchronized(this){
      // Each queue gets its own TicketQueueStatistics, created on first use.
      TicketQueueStatistics ticketQueueStats = mCurrentServerStatistics.getTicketQueueStatistics(pTicketQueueID);
      if ( ticketQueueStats == null )
      {
        if(isLoggingDebug())
          logDebug("incrementRequestCount TicketQueue " + pTicketQueueID + " Creating new TicketQueueStats object");
        ticketQueueStats = new TicketQueueStatistics();
        ticketQueueStats.setTicketQueueID(pTicketQueueID);
        // A new entry starts at the increment itself. Two calls for one queue, with 2 then 3,
        // leave a request count of 5.
        ticketQueueStats.setRequestCount(pIncrement);
        mCurrentServerStatistics.addTicketQueueStatistics(ticketQueueStats);      
      }
      else
      {
        if(isLoggingDebug())
          logDebug("incrementRequestCount TicketQueue " + pTicketQueueID + " Incrementing");
        ticketQueueStats.setRequestCount(ticketQueueStats.getRequestCount() + pIncrement);
      }
    }
    if(isLoggingDebug())
      logDebug("incrementRequestCount " + mCurrentServerStatistics);
  }
  
  public void incrementHitCount(String pTicketQueueID, int pIncrement)
  {
    if(isLoggingDebug())
      logDebug("incrementHitCount TicketQueue " + pTicketQueueID + " pIncrement");

    synchronized(this){
      TicketQueueStatistics ticketQueueStats = mCurrentServerStatistics.getTicketQueueStatistics(pTicketQueueID);
      // Same create-or-add pattern as incrementRequestCount, applied to the hit count.
      if ( ticketQueueStats ==null )
      {
        ticketQueueStats = new TicketQueueStatistics();
        ticketQueueStats.setTicketQueueID(pTicketQueueID);
        ticketQueueStats.setHitCount(pIncrement);
        mCurrentServerStatistics.addTicketQueueStatistics(ticketQueueStats);
      }
      else
      {
        ticketQueueStats.setHitCount(ticketQueueStats.getHitCount()+pIncrement);
      }
    }
    if(isLoggingDebug())
      logDebug("incrementHitCount " + mCurrentServerStatistics);
  }
  
  public void incrementMissCount(String pTicketQueueID, int pIncrement)
  {
    if(isLoggingDebug())
      logDebug("incrementMissCount TicketQueue " + pTicketQueueID + " pIncrement");

    synchronized(this){
      TicketQueueStatistics ticketQueueStats = mCurrentServerStatistics.getTicketQueueStatistics(pTicketQueueID);
      // Same create-or-add pattern again, applied to the miss count.
      if ( ticketQueueStats == null )
      {
        ticketQueueStats = new TicketQueueStatistics();
        ticketQueueStats.setTicketQueueID(pTicketQueueID);
        ticketQueueStats.setMissCount(pIncrement);
        mCurrentServerStatistics.addTicketQueueStatistics(ticketQueueStats);
      }
      else
      {
        ticketQueueStats.setMissCount(ticketQueueStats.getMissCount()+pIncrement);
      }
    }
    if(isLoggingDebug())
      logDebug("incrementMissCount " + mCurrentServerStatistics);
  }
  
  @Override
  public void doStartService() throws ServiceException{
    super.doStartService();
    // Sets the server ID and last-update time, both needed before the first writeServerStatistics.
    resetCurrentServerStats();
    if(isLoggingInfo())
      logInfo("CachedDistributorStatisticPool started.");
  }
  
  protected void storeAndResetCurrentStats()
  {
    synchronized (mCurrentServerStatisticsHistory)
    {
      // The stored entry is the live object. Reset replaces it instead of mutating it, so
      // increments made after the reset do not reach the stored copy.
      mCurrentServerStatisticsHistory.add(mCurrentServerStatistics);
      
      // Drops one oldest entry per add. With the default of 100, the 101st add removes index 0.
      if ( mCurrentServerStatisticsHistory.size() > getMaxServerStatisticsHistorySize() )
      {
        mCurrentServerStatisticsHistory.remove(0);
      }
    }
    resetCurrentServerStats();
  }
  
  protected void resetCurrentServerStats()
  {
    if(isLoggingDebug())
      logDebug("reseting CurrentServerStats " + mCurrentServerStatistics);
    
    // Swapping under the instance lock means each increment lands wholly in either the old object
    // or the new one.
    synchronized(this){
      mCurrentServerStatistics = new ServerStatistics();
      mCurrentServerStatistics.setServerID(getServerName().serverName());
      mCurrentServerStatistics.setLastUpdate( new Date(System.currentTimeMillis()) );
    }
    
    if(isLoggingDebug())
      logDebug("resetCurrentServerStats " + mCurrentServerStatistics);
  }
  
}
