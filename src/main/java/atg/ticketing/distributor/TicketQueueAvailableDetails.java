package atg.ticketing.distributor;

import java.util.Date;

//--------------------------------------------------------------------------------
// class TicketQueueAvailableDetails
//--------------------------------------------------------------------------------

/**
 * A value object that is used to communicate ticket queue available details.
 *   
 */
public class TicketQueueAvailableDetails{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketQueueAvailableDetails.java#3 $$Change: 1174377 $";


  //-------------------------------------
  // Member variables
  //-------------------------------------

  /**
   * Ticket queue id.
   */
  protected String mTicketQueueID;


  /**
   * Get the TicketQueueID.
   *
   */
  public String getTicketQueueID(){
    return mTicketQueueID;
  } // end of getTicketQueueID()
  
  
  /**
   * Set the TicketQueueID
   *
   */
  public void setTicketQueueID(String pTicketQueueID){
    mTicketQueueID      =  pTicketQueueID;  
  } // end of setTicketQueueID()

  
  //-------------------------------------

  /**
   * The TicketQueue's available count
   */
  protected int mAvailableCount = 0;


  /**
   * Get the availble count.
   * 
   */
  public int getAvailableCount(){
    // 0 until set.
    return mAvailableCount;
  } // end of getAvailableCount()
  
  
  /**
   * Set the available count.
   *
   */
  public void setAvailableCount(int pAvailableCount){
    // Any int is accepted. No range check is made here.
    mAvailableCount       =  pAvailableCount;  
  } // end of setAvailableCount()

  
  //-------------------------------------

  /**
   * Last time the ticket queue's available count was set.
   */
  protected Date mLastUpdate;


  /**
   * Get the last update date.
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
    // Set separately from the count, so the two can disagree if only one is updated.
    mLastUpdate       =  pLastUpdate;  
  } // end of setLastUpdate()

  
  //-------------------------------------  


    public String toString() {
      StringBuffer info = new StringBuffer();
      info.append("TicketQueue <");
      // Null fields print as the text null, so the output always has three bracketed parts, e.g.
      // TicketQueue <q1> Available Count <0> Last Update Date <null>.
      if (mTicketQueueID == null) {
        info.append("null");
      } else {
        info.append(mTicketQueueID);
      }
      info.append("> Available Count <");
      info.append(mAvailableCount);
      info.append("> Last Update Date <");
      if (mLastUpdate == null) {
        info.append("null");
      } else {
        info.append(mLastUpdate);
      }
      info.append(">");
      
      return info.toString();
   } // end of toString()

} // end of class TicketQueueAvailableDetails
