package atg.ticketing.distributor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//--------------------------------------------------------------------------------
// class ServerStatistics
//--------------------------------------------------------------------------------

/**
 * A value object that holds information for a remote server.
 *
 */
public class ServerStatistics{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/ServerStatistics.java#3 $$Change: 1174377 $";


  //-------------------------------------
  // Member variables
  //-------------------------------------
  
  /**
   * The ID of the remote server.
   */
  protected String mServerID;


  /**
   * Get the server ID.
   *
   */
  public String getServerID(){
    return mServerID;
  } // end of getServerID()
  
  
  /**
   * Set the server ID
   *
   */
  public void setServerID(String pServerID){
    mServerID      =  pServerID;  
  } // end of setServerID()

  
  //-------------------------------------

  /**
   * The amount of milliseconds taken by the server for the update of its values. 
   */
  protected long mUpdateDuration;


  /**
   * Get the update duration.
   *
   */
  public long getUpdateDuration(){
    return mUpdateDuration;
  } // end of getUpdateDuration()
  
  
  /**
   * Set the update duration.
   *
   */
  public void setUpdateDuration(long pUpdateDuration){
    mUpdateDuration       =  pUpdateDuration; 
  } // end of setUpdateDuration()

  
  //-------------------------------------

  /**
   * Last time the values were updated by this server.
   */
  protected Date mLastUpdate;


  /**
   * Get the last Update date.
   * 
   */
  public Date getLastUpdate(){
    return mLastUpdate;
  } // end of getLastUpdate()
  
  
  /**
   * Set the last update date.
   *
   */
  public void setLastUpdate(Date pLastUpdate){
    mLastUpdate       =  pLastUpdate;  
  } // end of setLastUpdate()

  
  //-------------------------------------

  /**
   * Holds the last updated information for the queue statistics for this server.
   */
  protected Map mTicketQueueStatisticsMap = new HashMap();


  /**
   * Get the ticket queue statistics map.
   *
   */
  public Map getTicketQueueStatisticsMap(){
    return mTicketQueueStatisticsMap;
  } // end of getTicketQueueStatisticsMap()
  
  
  /**
   * Set the ticket queue statistics map.
   *
   */
  public void setTicketQueueStatisticsMap(Map pTicketQueueStatisticsMap){
    // A null map is accepted. Lookups then return null and adds and sets do nothing.
    mTicketQueueStatisticsMap      =  pTicketQueueStatisticsMap; 
  } // end of setTicketQueueStatisticsMap()


  /**
   * Get the TicketQueueStatistics object from this object's map.
   *
   */
  public TicketQueueStatistics getTicketQueueStatistics(String pTicketQueueID){
    // Returns null both when the map has been set to null and when no entry exists for
    // pTicketQueueID, so callers cannot tell the two cases apart.
    if(getTicketQueueStatisticsMap() != null){
      return (TicketQueueStatistics)getTicketQueueStatisticsMap().get(pTicketQueueID);       
    }
    else{
      return null;
    }
  } // end of getTicketQueueStatistics()
  
  
  /**
   * Add a TicketQueueStatistics object to this object's map.
   *
   */
  public void addTicketQueueStatistics(TicketQueueStatistics pTicketQueue){
    if(getTicketQueueStatisticsMap() != null){
      // Locking on the current map object makes the check and the put below one step for any
      // callers that lock the same map.
      synchronized(getTicketQueueStatisticsMap()){
        // Keeps the first entry stored for a queue ID, so a later add with the same ID is ignored.
        // Use setTicketQueueStatistics to replace an entry.
        if(getTicketQueueStatisticsMap().get(pTicketQueue.getTicketQueueID()) == null){   
          getTicketQueueStatisticsMap().put(pTicketQueue.getTicketQueueID(), pTicketQueue);
        }
      }
    }            
  } // end of addTicketQueueStatistics()
  
    
  /**
   * Set a TicketQueueStatistics object to this object's map.
   *
   */  
  public void setTicketQueueStatistics(TicketQueueStatistics pTicketQueueStatistics){
    if(getTicketQueueStatisticsMap() != null){
      // Unlike add, this replaces any entry already held for the queue ID. With a null map nothing
      // is stored.
      getTicketQueueStatisticsMap().remove(pTicketQueueStatistics.mTicketQueueID);
      getTicketQueueStatisticsMap().put(pTicketQueueStatistics.mTicketQueueID, pTicketQueueStatistics);
    }
  } // end of setTicketQueueStatistics()
  
  //-------------------------------------
  
  public String toString() {
    StringBuffer info = new StringBuffer();
    info.append("Server ID <");
    info.append(mServerID);
    info.append("> Update Duration <");
    info.append(mUpdateDuration);
    info.append("> Last updated <");
    if (mLastUpdate == null) {
      info.append("null");
    } else {
      info.append(mLastUpdate);
    }
    info.append("> Ticket Queue Stats len <");
    // A null map is reported as length 0, the same as an empty map.
    if (mTicketQueueStatisticsMap == null) {
      info.append("0");
    } else {
      info.append(mTicketQueueStatisticsMap.size());
    }
    info.append(">");
    
    return info.toString();
  } // end of toString()  
  

} // end of class ServerStatistics
