package atg.ticketing.distributor;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.service.ServerName;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * CachedDistributorManager hands out tickets from a cached ticket pool
 * and assigns them to the requesting agent.
 *
 * <p>
 * @see atg.ticketing.distributor.DistributorManager
 */
public class CachedDistributorManager 
extends GenericService 
implements DistributorManager
{
  /**
   * Version control string
   */
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/CachedDistributorManager.java#3 $$Change: 1174377 $";
  
  /**
   * Each entry is trimmed and resolved once in doStartService; entries that are blank after
   * trimming are skipped.
   */
  String[] mScheduledServices = null;
  
  /**
   * @return Returns the scheduledServices.
   */
  public String[] getScheduledServices() {
    return mScheduledServices;
  }
  
  // Conveneince method to get ServerName for this instance
  
  protected ServerName mServerName;
  
  public ServerName getServerName()
  {
    return mServerName;
  }
  public void setServerName(ServerName pServerName)
  {
    mServerName = pServerName;
  }
  
  
  protected CachedDistributorStatisticsPool mCachedDistributorStatisticsPool;
  
  public CachedDistributorStatisticsPool getCachedDistributorStatisticsPool()
  {
    return mCachedDistributorStatisticsPool;
  }

  public void setCachedDistributorStatisticsPool(CachedDistributorStatisticsPool pCachedDistributorStatisticsPool)
  {
    mCachedDistributorStatisticsPool = pCachedDistributorStatisticsPool;
  }
  
  protected CachedDistributorTicketPool mCachedDistributorTicketPool;
  
  public CachedDistributorTicketPool getCachedDistributorTicketPool()
  {
    return mCachedDistributorTicketPool;
  }

  public void setCachedDistributorTicketPool(CachedDistributorTicketPool pCachedDistributorTicketPool)
  {
    mCachedDistributorTicketPool = pCachedDistributorTicketPool;
  }

  protected QueueLoadLevelCalculator mQueueLoadLevelCalculator;
  
  public QueueLoadLevelCalculator getQueueLoadLevelCalculator()
  {
    return mQueueLoadLevelCalculator;
  }
  
  public void setQueueLoadLevelCalculator(QueueLoadLevelCalculator pQueueLoadLevelCalculator)
  {
    mQueueLoadLevelCalculator = pQueueLoadLevelCalculator;
  }

  protected boolean mForceLoadEnabled;
  
  public boolean getForceLoadEnabled()
  {
    return mForceLoadEnabled;
  }

  public void setForceLoadEnabled(boolean pForceLoadEnabled)
  {
    mForceLoadEnabled = pForceLoadEnabled;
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

  protected TicketQueueAvailablePool mTicketQueueAvailablePool;

  public TicketQueueAvailablePool getTicketQueueAvailablePool()
  {
    return mTicketQueueAvailablePool;
  }
  public void setTicketQueueAvailablePool(TicketQueueAvailablePool pTicketQueueAvailablePool)
  {
    mTicketQueueAvailablePool = pTicketQueueAvailablePool;
  }
  
  /**
   * Sets the scheduledServices.
   * @param pScheduledServices The one or more services, written as a Nucleus path like 
   * "/path/localService" or "/moduleA:/Scheduler", to resolve after this service 
   * has started.
   */
  public void setScheduledServices(String[] pScheduledServices) {
    mScheduledServices = pScheduledServices;
  }

  /**
   * This method attempts to retrieve a ticket for a server agent from the
   * cached ticket pool and assign it.  If there are no tickets available,
   * it will return an empty list
   *
   * @param pAgent the agent to assign the ticket to
   * @param pTicketQueueIDs the ticket queues this server is prepared to process
   * @return the assigned tickets, possibly none
   * @throws TicketingException if there is a problem with the ticketing system
   */
  @Override
  public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent, 
                                              String[] pTicketQueueIDs) 
                throws TicketingException
  {
    // The single-ticket form delegates with a count of 1, so the statistics and force-load rules
    // are the same as for the batch form.
    return retrievePushTickets(pAgent,pTicketQueueIDs,1);
  }
  
  /**
   * This method attempts to retrieve N tickets for a server agent from the
   * cached ticket pool and assign them.  If there are no tickets available,
   * it will return an empty list.
   * 
   * If fewer tickets than requested are found and force loading is enabled,
   * the queues are force loaded and the pool is asked again.  Afterwards the
   * TicketQueueAvailablePool is asked to update the queues.
   *
   * @param pAgent the agent to assign the ticket to
   * @param pTicketQueueIDs the ticket queues this server is prepared to process
   * @param pNumberOfTickets the number of tickets requested
   * @return the assigned tickets, possibly none
   * @throws TicketingException if there is a problem with the ticketing system
   */
  @Override
  public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent, 
                                              String[] pTicketQueueIDs,
                                              int pNumberOfTickets) 
                throws TicketingException
  {
    // pTicketQueueIDs must not be null, because its length is read below whether or not logging is
    // on.
    if(isLoggingDebug())
      logDebug("RetrievePushTickets Agent " + pAgent + 
               " ticket queues " + Arrays.asList(pTicketQueueIDs).toString() + 
               " NoOfTickets " + pNumberOfTickets);
    // performance monitoring
    String opName = "Distributor"; 
    // Stays null unless the performance monitor is enabled; the finally block passes the same name
    // and parameter so the start and end calls match.
    String parameter = null;
    try {
      if (PerformanceMonitor.isEnabled()) {
          parameter = "RetrievePushTickets Agent: " + 
                      pAgent + ", ticket queues: " +
                      Arrays.asList(pTicketQueueIDs).toString() + 
                      ", NoOfTickets: " + pNumberOfTickets ;
          PerformanceMonitor.startOperation(opName, parameter); 
      }
      // These start as empty arrays so that a call which finds no tickets returns an empty array,
      // never null.
      String[] tickets = new String[0];
      RepositoryItem[] ticketItems = new RepositoryItem[0];
      
      // Every requested queue is charged with the full requested number. For example, 3 queues and
      // 2 tickets adds 2 to each of the 3 queues.
      for(int i=0; i < pTicketQueueIDs.length; i++)
        getCachedDistributorStatisticsPool().incrementRequestCount(pTicketQueueIDs[i],pNumberOfTickets);
          
      // Retrieve up to pNumberOfTickets
      TicketDetails[] tds = getCachedDistributorTicketPool().getTickets(pTicketQueueIDs, pNumberOfTickets);
      
      // If fewer tickets than requested are available, force load the queues
      if ( (tds.length < pNumberOfTickets) && getForceLoadEnabled() )
      {
        // The shortfall before the retry is charged as misses to every requested queue. For
        // example, asking for 5 and getting 2 adds 3 to each queue. A shortfall that remains after
        // the retry is counted again below.
        for (int i=0; i< pTicketQueueIDs.length; i++)
        {
          getCachedDistributorStatisticsPool().incrementMissCount(pTicketQueueIDs[i],
                                                                    (pNumberOfTickets-tds.length));
        }
        
        // Only queues below their load level are topped up. This call is made only when the
        // shortfall is positive.
        forceLoad(pTicketQueueIDs, (pNumberOfTickets - tds.length));
        // Try again
        TicketDetails[] tds2 = getCachedDistributorTicketPool().getTickets(pTicketQueueIDs,(pNumberOfTickets - tds.length));
        if (tds2.length > 0)
        {
          // First-pass tickets stay ahead of retry tickets in the merged array.
          ArrayList tdsList = new ArrayList();
          tdsList.addAll( Arrays.asList(tds) );
          tdsList.addAll( Arrays.asList(tds2) );
          tds = (TicketDetails[])tdsList.toArray( new TicketDetails[0]);
        }
      }
      
      // If a ticket was available, assign it
      if(tds.length > 0)
      {
        tickets = new String[tds.length];
        
        for(int i=0; i < tds.length; i++)
        {
          tickets[i] = tds[i].getTicketID();
          if(isLoggingDebug())
            logDebug("Assigning ticket to agent " + tickets[i]);
        }
        
        // Assignment runs only when at least one ticket was found. If it throws, the hit and miss
        // counts and the queue update request below are skipped.
        ticketItems = assignTicketsToAgent(pAgent,tickets);
        if(isLoggingDebug())
          logDebug("Assigned tickets to agent");
      }
      
      // Now check is hit or miss occurred

      
      for (int i=0; i< tds.length; i++)
        getCachedDistributorStatisticsPool().incrementHitCount(tds[i].getTicketQueueID(),1);
      
      // Hits were counted per ticket against the queue the ticket came from. Any remaining
      // shortfall is charged to every requested queue.
      if ((pNumberOfTickets - tds.length) > 0)
      {
        for (int i=0; i< pTicketQueueIDs.length; i++)
        {
          // The amount is the same on every pass. For example, asking for 3 and getting 1 adds 2
          // to each queue.
          int missCount = pNumberOfTickets - tds.length;
          getCachedDistributorStatisticsPool().incrementMissCount(pTicketQueueIDs[i],
                                                                missCount);
        }
      }
      
      // Now that we have driven threw all the tickets, ask the TicketQueueAvailablePool 
      // about more tickets
      getTicketQueueAvailablePool().requestTicketQueueUpdate(pTicketQueueIDs);
      
      // Return the ticket list
      if(isLoggingDebug())
        logDebug("Returning tickets " + Arrays.asList(tickets).toString());
    
      return ticketItems;
    } finally {
      // This runs on both return and exception, so the monitored operation is always closed when
      // it was opened.
      if (PerformanceMonitor.isEnabled())
          PerformanceMonitor.endOperation(opName, parameter); 
    }
  }

  @Override
  public void doStartService() throws ServiceException{
    // The superclass starts first, before any scheduled services are resolved.
    super.doStartService();
    String [] scheduledServices = getScheduledServices();
    if(scheduledServices != null){
      for(int i=0; i < scheduledServices.length; i++)
      {
        String strName = scheduledServices[i].trim();
        if(strName.length() == 0)
          continue;
        // The resolved object is not kept. A name that fails to resolve is only logged, and
        // startup continues.
        Object obj = resolveName(strName);
        if(obj == null)
          logError("Failed to resolve component " + strName);
      }
    }
    if(isLoggingInfo())
      logInfo("CachedDistributorManager started.");
  }
  
  /**
   * Tops up each queue the pool knows about to its load level, which is calculated without the
   * current server statistics. For example, a load level of 10 and a queue size of 4 loads 6.
   * Queues at or above their level are left alone.
   */
  public void refreshTicketQueueLoads() 
    throws TicketingException
  {
    // Create a list of queues that may need updating
    String[] ticketQueueIDs = getCachedDistributorTicketPool().getTicketQueueIDs();
    if(isLoggingDebug())
      logDebug("calculating queue load levels");
    for(int i=0; i < ticketQueueIDs.length; i++)
    {
      if(isLoggingDebug())
        logDebug("calculating queue load level for queue: " + ticketQueueIDs[i]);
      
      int loadLevel = calculateTicketQueueLoadLevel(ticketQueueIDs[i], false);
      int currentLoadLevel = getCachedDistributorTicketPool().getQueueSize(ticketQueueIDs[i]);
      if(loadLevel > currentLoadLevel)
      {
        if(isLoggingDebug())
          logDebug("Loading for Queue: " + ticketQueueIDs[i] + 
                   " Current: " + currentLoadLevel +
                   " Loading: " + (loadLevel - currentLoadLevel));
        getCachedDistributorTicketPool().loadTickets(ticketQueueIDs[i], 
                                                     (loadLevel - currentLoadLevel));
      }
    }
  }
  
  /**
   * With no QueueLoadLevelCalculator configured, every queue gets a load level of 1.
   */
  public int calculateTicketQueueLoadLevel(String pTicketQueueID, boolean pUseCurrentServerStatistics) 
    throws TicketingException
  {
    if(isLoggingDebug())
      logDebug("calculateQueueLoadLevel for queue: " + pTicketQueueID +
               " Use Current Stats " + pUseCurrentServerStatistics);
    
    int count = 0;
    if(getQueueLoadLevelCalculator()!=null)
      count = getQueueLoadLevelCalculator().calculateQueueLoadLevel(pTicketQueueID,pUseCurrentServerStatistics);
    else
      count = 1;
    if ( isLoggingDebug() )
      logDebug("returning load level for queue: " + count);
    
    return count;
  }
  
  /**
   * forceLoad loads the specified ticket queues up to their load level, calculated
   * from the current server statistics.
   */
  protected void forceLoad(String[] pTicketQueueIDs, int pNumToLoad)
    throws TicketingException
  {
    // Null queue IDs or a non-positive count are logged and nothing is loaded.
    if (pTicketQueueIDs == null || pNumToLoad <= 0)
    {
      if ( isLoggingError() )
        logError ("forceLoad - Invalid Args : Ticket Queue Ids <" + ((pTicketQueueIDs == null) ? "null" : Arrays.asList(pTicketQueueIDs).toString()) 
            + "> No. to load <" + pNumToLoad + ">");
      return;
    }
    
    if ( isLoggingDebug() )
      logDebug ("Forcing load of ticket queues " + Arrays.asList(pTicketQueueIDs).toString()
          + "Number to load " + pNumToLoad);
    
    // Force load the ticket queues
    for(int i=0; i<pTicketQueueIDs.length; i++)
    {
      // Unlike refreshTicketQueueLoads, this uses the current server statistics. pNumToLoad is
      // only checked and logged; the amount loaded per queue is the load level minus the queue
      // size.
      int loadLevel = calculateTicketQueueLoadLevel(pTicketQueueIDs[i], true);
      int currentLoadLevel = getCachedDistributorTicketPool().getQueueSize(pTicketQueueIDs[i]);
      if(loadLevel > currentLoadLevel)
      {
        if(isLoggingDebug())
          logDebug("Loading for Queue: " + pTicketQueueIDs[i] + 
                   " Current: " + currentLoadLevel +
                   " Loading: " + (loadLevel - currentLoadLevel));
        getCachedDistributorTicketPool().loadTickets(pTicketQueueIDs[i], 
                                                     (loadLevel - currentLoadLevel));
      }
    }
  }
  
  
  /**
   * Assigns the given tickets to the agent within a transaction and returns
   * the ticket items that were assigned.
   */
  protected RepositoryItem[] assignTicketsToAgent(RepositoryItem pAgent, String[] pTicketIDs) 
                throws TicketingException{
    if(isLoggingDebug())
      logDebug("Assign Tickets <" + Arrays.asList(pTicketIDs).toString() + "> to Agent " + pAgent);
    
    TransactionDemarcation td = null;
    // Stays true until assignment returns, so any exception, including a TicketingException or a
    // runtime exception, ends the transaction with a rollback.
    boolean rollback = true;
    
    try{
      td = new TransactionDemarcation();
      td.begin(getTicketingManager().getTransactionManager(), 3);
      
      // Assign the tickets to the agent
      ArrayList assignedTickets = new ArrayList();
      RepositoryItem[] ticketItems = getTicketingManager().assignPushableTicketsToAgent("unknown", pAgent, pTicketIDs);
      for ( int i=0; i< ticketItems.length; i++ )
        assignedTickets.add(ticketItems[i]);
      rollback = false;
      return (RepositoryItem[])assignedTickets.toArray(new RepositoryItem[0]);
    }
    catch(TransactionDemarcationException tde){
      // Demarcation failures are logged and rethrown as TicketingException.
      if ( isLoggingError() )
        logError ( "Failure assigning tickets: " + tde );
      
      throw new TicketingException(tde);
    }
    finally{
      // td is null if the constructor threw. A failure to end the transaction is only printed
      // when an exception is already in flight; a failed commit is thrown instead of the tickets.
      try{
        if(td != null)
          td.end(rollback);
      }
      catch(TransactionDemarcationException tde){
        if(!rollback)
          throw new TicketingException(tde);
        tde.printStackTrace();
      }
    }
  }
}
