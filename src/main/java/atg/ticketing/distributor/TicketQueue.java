package atg.ticketing.distributor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//--------------------------------------------------------------------------------
// class TicketQueue
//--------------------------------------------------------------------------------

/**
 * A Value object that holds tickets pushable for a given ticket queue. 
 * Note:The TicketDetails value object is added and removed from the queue.
 *
 */
public class TicketQueue{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketQueue.java#3 $$Change: 1174377 $";


  //-------------------------------------
  // Member variables
  //-------------------------------------

  /**
   * Queue of pushable tickets in this TicketQueue
   */
  protected List mTicketQueue = new ArrayList();


  //-------------------------------------

  /**
   * Queue sorter strategy
   */
  protected QueueSorter mQueueSorter = new DefaultQueueSorter();


  /**
   * Get the sorter.
   * 
   */
  public QueueSorter getQueueSorter(){
    return mQueueSorter;
  } // end of getQueueSorter()


  /**
   * Set the queue sorter
   *
   */
  public void setQueueSorter(QueueSorter pQueueSorter){
    mQueueSorter    =  pQueueSorter;  
  } // end of setQueueSorter()
  

  //-------------------------------------

  /**
   * last successful time load happend
   */
  protected Date mLastSuccessfulLoadTime = null;

  
  /**
   * Last unsuccessful time a load happend.
   */
  protected Date mLastUnsuccessfulLoadTime = null;

  
  /**
   * Retrieve the last time a successful ticket load happend.
   *
   */
  public Date getLastSuccessLoadTime(){
    // Null until the first non-empty add.
    return mLastSuccessfulLoadTime;
  } // end of getLastSuccessLoadTime()


  /**
   * Retrieve the last time an unsuccessful ticket load happend.
   */
  public Date getLastUnsuccessLoadTime(){
    return mLastUnsuccessfulLoadTime;
  } // end of getLastUnsuccessLoadTime()
  

  //-------------------------------------------------------------------------
  // methods
  //-------------------------------------------------------------------------

  /**
   * Add a single pushable ticket for the TicketQueue.
   *
   */
  public void addTicket(TicketDetails pTicket){
    addTickets(new TicketDetails[]{pTicket});
  } // end of addTicket()


  /**
   * Add pushable tickets for the TicketQueue, each inserted through the queue sorter.
   *
   */
  public void addTickets(TicketDetails[] pTickets){
    // Every read and write of mTicketQueue locks the list itself, so adds, removes, gets and size
    // never interleave.
    synchronized(mTicketQueue){
      for(int i =0; i < pTickets.length; i++){
        // Each ticket's position is decided by the sorter's insert, not by its order in pTickets.
        getQueueSorter().insert(mTicketQueue, pTickets[i]);      
      } // end of for()

      // Record what happened.
      if( pTickets.length > 0 )   mLastSuccessfulLoadTime  = new Date( System.currentTimeMillis() );
      else                        mLastUnsuccessfulLoadTime = new Date( System.currentTimeMillis() );
    } // end of synchronized()
  } // end of addTickets()



  /**
   * Remove the TicketDetails instance to the TicketQueue by using the ticketID.
   *
   * @param pTicketID
   * @return TicketDetails or null if not found.
   */
  public TicketDetails remove(String pTicketID){
    TicketDetails ticket  =  null;

    synchronized(mTicketQueue){
       // Linear scan that removes only the first ticket whose ID matches. Returns null if none
       // match.
       for(int index =0; index < mTicketQueue.size(); index++){
         TicketDetails candidate   =  (TicketDetails)mTicketQueue.get(index);

         if(candidate.getTicketID().equals(pTicketID)){
           ticket = candidate;
           mTicketQueue.remove(index);
           break;
         } // end of if()
       } // end of for()  
     } // end of synchronized()

    return ticket;
  } // end of remove()


  /**
   * Remove the TicketDetails instance at the specified index in the TicketQueue.
   *
   * @param pIndex index to remove
   * @return TicketDetails ticket or null of the index doesn't exists.
   */
  public TicketDetails remove(int pIndex){
    TicketDetails ticket = null;

    synchronized (mTicketQueue) {
        // An out-of-range index, including a negative one, returns null instead of throwing.
        try {
          ticket = (TicketDetails) mTicketQueue.remove(pIndex);
        } catch (IndexOutOfBoundsException ie) {
            ticket = null;
        }
    }
    return ticket;
  } // end of remove()


  /**
   * Remove the TicketDetails instance that is first in the TicketQueue.
   *
   * @return TicketDetails ticket
   */
  public TicketDetails remove(){
    // On an empty queue this returns null.
    return remove(0);   
  } // end of remove()


  /**
   * Get the TicketDetails instance at the specified index in the TicketQueue.
   *
   * @return TicketDetails ticket or null if the index doesn't exists.
   */
  public TicketDetails get(int pIndex){
    // An out-of-range index yields an empty array, and so null.
    TicketDetails[] tds = get(pIndex, 1);
    if (tds.length > 0 ) {
        return tds[0];
    }
    return null;
  } // end of get()
  
  
  /**
   * Get all the TicketDetails instances at the specified index startpoint through max items;
   *
   * @return TicketDetail[] array
   */
  public TicketDetails[] get(int pIndex, int pNumToReturn){
    ArrayList tickets = new ArrayList();
    int index = pIndex;
    synchronized( mTicketQueue ){
     // Stops at the end of the list or at a null entry. E.g. with 5 tickets, get(3, 10) returns 2,
     // and pNumToReturn of 0 or less returns an empty array.
     while( tickets.size() < pNumToReturn ) {
          TicketDetails ticket = null;
          try{
             ticket   =  (TicketDetails)mTicketQueue.get(index);
          } catch( IndexOutOfBoundsException ie ) {
                break;
          } // end of catch
          if( ticket == null ) break;
          tickets.add( ticket );
          index++;
      } // end of while()
    } // end of synchronized()
    
    // The array is built under the lock, so later queue changes do not alter it.
    return(TicketDetails [])tickets.toArray(new TicketDetails[tickets.size()]);
  } // end of get()


  /**
   * Get the number of tickets in the TicketQueue.
   * 
   */
  public int size(){
    int size = 0;    
    // Read under the lock so the count matches a state between concurrent adds and removes.
    synchronized(mTicketQueue){
      size         =  mTicketQueue.size();
    } // end of synchronized

    return size;
  } // end of size()


  // .................................

  /**
   * Print some information about this object
   */

  public String toString() {
    StringBuffer info = new StringBuffer();
    info.append("Queue length <");
    info.append(size());
    info.append('>');
    return info.toString();
  } // end of toString()

} // end of class TicketQueue
