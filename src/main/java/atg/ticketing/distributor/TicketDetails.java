package atg.ticketing.distributor;

import java.util.Date;

//--------------------------------------------------------------------------------
// class TicketDetails
//--------------------------------------------------------------------------------

/**
 * An value object that holds information for a ticket that is pushable
 *  to Agents who have subscribed to the TicketQueue.
 *
 */
public class TicketDetails{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketDetails.java#3 $$Change: 1174377 $";


  //-------------------------------------
  // Member variables
  //-------------------------------------

  /**
   * The Ticket ID.
   */
  protected String mTicketID = null; 


  /**
   * Get the TicketID.
   *
   */
  public String getTicketID(){
    return mTicketID;
  } // end of getTicketID()
  
  
  /**
   * Set the TicketID
   *
   */
  public void setTicketID(String pTicketID){
    mTicketID      =  pTicketID;  
  } // end of setTicketID()

  
  //-------------------------------------

  /**
   * The ticket due date if available
   */
  protected Date mDueDate = null;


  /**
   * Get the due date.
   *
   */
  public Date getDueDate(){
    return mDueDate;
  } // end of getDueDate()
  
  
  /**
   * Set the due date.
   *
   */
  public void setDueDate(Date pDueDate){
    // Null means the ticket has no due date.
    mDueDate       =  pDueDate;  
  } // end of setDueDate()

  
  //-------------------------------------  
  
  /**
   * TicketQueue ID
   */
  protected String mTicketQueueID;


  /**
   * Get the ticketQueue ID.
   * 
   */
  public String getTicketQueueID(){
    return mTicketQueueID;
  } // end of getTicketQueueID()
  
  
  /**
   * Set the TicketQueue ID.
   *
   */
  public void setTicketQueueID(String pTicketQueueID){
    mTicketQueueID       =  pTicketQueueID; 
  } // end of setTicketQueueID()

  
  //-------------------------------------  
  
    public String toString() {
      StringBuffer info = new StringBuffer();
      info.append("Ticket ID <");
      // Each null field prints as the text null, so the output always has three bracketed parts,
      // e.g. Ticket ID <t1> Due Date <null> TicketQueue <q1>.
      if (mTicketID == null) {
        info.append("null");
      } else {
        info.append(mTicketID);
      }
      info.append("> Due Date <");
      if (mDueDate == null) {
        info.append("null");
      } else {
        info.append(mDueDate);
      }
      info.append("> TicketQueue <");
      if (mTicketQueueID == null) {
        info.append("null");
      } else {
        info.append(mTicketQueueID);
      }
      info.append(">");
      
      return info.toString();
  } // end of toString()

} // end of class TicketDetails
