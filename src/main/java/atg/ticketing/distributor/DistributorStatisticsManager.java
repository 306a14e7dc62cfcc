package atg.ticketing.distributor;

import atg.ticketing.TicketingException;

/**
 * Distributor statistics manager is an interface that can be implemented to manage server statistics objects for the distributor.
 * <p>
 *
**/

public  interface DistributorStatisticsManager
{

  /**
   * Reads, writes and clears ServerStatistics records keyed by server ID.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/DistributorStatisticsManager.java#3 $$Change: 1174377 $";  
  
  public ServerStatistics readServerStatistics(String pServerID)
        throws TicketingException;

  /**
   * Reads the statistics of every server.
   */
  public ServerStatistics[] readServerStatistics()
        throws TicketingException;

  public void clearServerStatistics(String pServerID)
        throws TicketingException;

  public void writeServerStatistics(ServerStatistics pServerStatistics)
        throws TicketingException;

} // end Interface DistributorStatisticsManager
