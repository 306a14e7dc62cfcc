package atg.ticketing.distributor;

import atg.nucleus.ServiceException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Sorts the ticket queues using the due date.
 * <p>
 * Used to determine the order in which the ticket details will be selected for assignment
 * within a ticket queue.  
 * <p>
 * If there is a tie on Due Date(or same null) than Sort on Ticket ID.
**/

public class DefaultQueueSorter
     extends QueueSorter
{

  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/DefaultQueueSorter.java#3 $$Change: 1174377 $";  

  //-----------------------------------------------------------------------
  /**
   * Comparator to Order Two Tickets according to DueDate
   */
  protected static class DueDateComparator implements Comparator,
                                                      Serializable
  {
  

    /**
     * Kept fixed so serialized comparators, and sorted collections holding them, stay compatible
     * when the class is recompiled.
     */
    private static final long serialVersionUID = 2405757114977526222L;

    //----------------------
    // Constructor
    //----------------------
    /**
     * Comparator to Order Two Tickets according to Due Date
     */
    protected DueDateComparator()
    {
    } // constructor DueDateComparator
    

    //----------------------
    // implements Comparator Interface
    //----------------------
    public int compare(Object pObj1, 
                       Object pObj2)
    {
        // Dated tickets come before undated ones, and earlier due dates come first. Equal dates,
        // or two undated tickets, fall back to ticket ID. IDs compare as strings, so "10" sorts
        // before "9".
        TicketDetails td1 = (TicketDetails)pObj1;
        TicketDetails td2 = (TicketDetails)pObj2;

        // If First Entry has a due time
        if (td1.getDueDate() != null)
        {
          // If first entry has due date but second does not
          if (td2.getDueDate() == null)
          {
            // If first has due date and second doesn't first higher
            return -1;
          } // if second does not have date

          // If first entry due is before second
          if (td1.getDueDate().before ( td2.getDueDate()))
          {
            return -1;
          } // if first entry first due time
            
          // If Same Due Times Return according to Ticket ID
          if (td2.getDueDate().equals (td1.getDueDate()))
          {
            return td1.getTicketID().compareTo(td2.getTicketID());
          }

          // Reached when the first due date is after the second.
          return 1;

        } // if first has datetime

        // If Second Has Datetime and first does not return second first
        if (td2.getDueDate() != null)
        {
          return 1;
        }
        return td1.getTicketID().compareTo(td2.getTicketID());
      } // method compare
    } // class DueDateComparator

    /** Comparator to Order Tickets */
    protected DueDateComparator mDueDateComparator = new DueDateComparator();

   //---------------------------------------
  //---------------------------------------
  // Implements Interface Methods
  //--------------------------------------
  
   //---------------------------------------
  /**
   * Sorts ticket queue.
   *
   */
  public void sort(List pListToSort)
    {
      // Collections.sort sorts the list in place and is stable, so elements comparing equal keep
      // their order.
      Collections.sort (pListToSort, mDueDateComparator);
    } // method sort

  
  /**
   * Inserts before the first element that would sort after the item, giving the same order as the
   * comparator, and returns the index used. Example: [due D/A, due D/C, undated/B] plus due D/B
   * lands at index 1. An item equal to an existing one goes after it. The scan is linear.
   */
  public int insert(List pSortedQueue,
                    TicketDetails pItemToInsert)
  {
    String itemTicketID = pItemToInsert.getTicketID();
    Date itemDueDate    = pItemToInsert.getDueDate();

    for (int i=0; i<pSortedQueue.size(); i++)
    {
      TicketDetails td = (TicketDetails)pSortedQueue.get(i);
      Date queueItemDueDate = td.getDueDate();
      String queueItemTicketID = td.getTicketID();

      // Go Through Comparisons
      if (queueItemDueDate != null)
      {
        // If Item and Queue Item Both have Due Date
        if (itemDueDate != null)
        {
          // FIRST: If Item To Insert is First Return Index
          if (itemDueDate.before(queueItemDueDate))
          {
            pSortedQueue.add(i,pItemToInsert);
            return i;
          } // if item first

          // SECOND: If Equal Due Date Compare Ticket ID
          if (itemDueDate.equals(queueItemDueDate))
          {
            // If Item is Smaller than Queue Item add at index
            if (itemTicketID.compareTo(queueItemTicketID) < 0)
            {
              pSortedQueue.add(i,pItemToInsert);
              return i;
            } // if item has smaller ticketid                    
          } // if equals 

        } // if item duetime not null
      }
      else
      {
        // If Item to insert has due date than insert before here
        if (itemDueDate != null)
        {
          pSortedQueue.add(i,pItemToInsert);
          return i;
        } // if item has duetime

        // If Item To Insert and QueueItem do not have due dates
        if (itemTicketID.compareTo(queueItemTicketID) < 0)
        {
          pSortedQueue.add(i,pItemToInsert);
          return i;
        } // if item ticketId first

      } // if queue item due date is null

    } // for each item in sorted queue
    
    // if we get through all cases added to the end
    pSortedQueue.add(pItemToInsert);
    // Reached when no element sorts after the item or the list is empty, so the item is appended.
    return pSortedQueue.size()-1;
    
  } // method insert

    public void doStartService()
      throws ServiceException
    {
      super.doStartService();

      if ( isLoggingInfo() )        
      {
        logInfo("DefaultQueueSorter started.");
      } // if logging enabled
    } //doStartService

  //----------------------------------------------------------------
} // end DefaultQueueSorter
