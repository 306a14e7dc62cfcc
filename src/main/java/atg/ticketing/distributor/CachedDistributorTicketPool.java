package atg.ticketing.distributor;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/** 
 *  Pool that keeps a cache of ticket details for each ticket queue.
 *  <p>
 *  @beaninfo     description:  Pool that keeps a cache of ticket details for each ticket queue.
**/

public class CachedDistributorTicketPool
extends GenericService
{

  /**
   * All access to mTicketQueueQueues in this class is synchronized on the map itself. A plain
   * HashMap is not safe for concurrent use, so any new access path must take the same lock.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/CachedDistributorTicketPool.java#3 $$Change: 1174377 $";  
  
  //---------------------------------------
  /** ticket queue queues that contain the ticket details */
  protected HashMap mTicketQueueQueues = new HashMap();
  
  protected TicketingManager mTicketingManager;
   /**
   * TicketingManager defines the API to support and manage tickets.
   * @return TicketingManager
   *
   */ 
   public TicketingManager getTicketingManager() 
   {
     return mTicketingManager;
   } // getTicketingManager()       
        
   /**
   * TicketingManager defines the API to support and manage tickets.
   * @param pTicketingManager
   * @beaninfo why: TicketingManager defines the API to support and manage tickets.
   *
   */
   public void setTicketingManager(TicketingManager pTicketingManager) 
   {
     mTicketingManager = pTicketingManager;
   } // setTicketingManager()
   
  //---------------------------------------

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
  /**
   * @see #getQueueSorter()
   */
   protected QueueSorter mQueueSorter;


  /**
   * Get queue sorter.
   * @return the queue sorter
   *
   **/
   public QueueSorter getQueueSorter()
   {
     return mQueueSorter;
   }

  /**
   * Set queue sorter.
   * @param pQueueSorter
   * @beaninfo why: Queue Sorter used to sort all items placed into all queues
   *
   **/
   public void setQueueSorter(QueueSorter pQueueSorter)
   {
     mQueueSorter = pQueueSorter;
   }

  //---------------------------------------
  /**
   * @see #getTicketLoader()
   */
  protected TicketLoader mTicketLoader;

  /**
   * Returns the ticket loader.
   *
   * @return	The ticket loader.
   *
   */
   public TicketLoader getTicketLoader()
   {
     return mTicketLoader;
   }

    /**
   * Sets the ticket loader.
   *
   * @param	pTicketLoader	The ticket loader.
   *
   * @beaninfo why: Ticket Loader takes request for tickets from the ticket queues.
   *
   */
   public void setTicketLoader(TicketLoader pTicketLoader)
   {
     mTicketLoader = pTicketLoader;
   }


  //---------------------------------------
  //---------------------------------------
  // Methods
  //---------------------------------------

   public void loadTickets (String pTicketQueueID,
                           int    pNumToLoad)
    throws TicketingException

    {
      // Loads up to pNumToLoad tickets for one queue, flags them as loaded in the repository and
      // caches their details, all in one transaction. rollback stays true until the last step, so
      // any exception, checked or not, rolls the repository changes back in the finally block.
      TransactionDemarcation td      = null;
      boolean                rollback = true;

      try
      {
        td = new TransactionDemarcation();
        // transaction mode 3
        td.begin (getTicketingManager().getTransactionManager(),
                  3);

        if ( isLoggingDebug() )
        {
          logDebug
          ("loadTickets: Loading <" + pNumToLoad + "> tickets for " +
           "TicketQueue " + pTicketQueueID);
        }

        //--------------------------------
        // Load tickets from the repository
        //----------------------------------
        RepositoryItem[] ticketItems = getTicketLoader().loadTickets
                             (new String[] {pTicketQueueID}, pNumToLoad);

        // Sized to what the loader actually returned, which can be fewer than pNumToLoad or none.
        // An empty result still creates the queue entry below.
        TicketDetails[] ticketDetails = new TicketDetails[ticketItems.length];

        if ( isLoggingDebug() )
        {
          logDebug
          ("Loaded <" + ticketItems.length + "> tickets for Queue " + pTicketQueueID);
        }
        for (int i=0; i<ticketItems.length; i++)
        {
          MutableRepositoryItem ticketItem = RepositoryUtils.getMutableRepositoryItem(ticketItems[i]);
          // These property writes happen inside the transaction begun above, so they persist only
          // if td.end commits.
          ticketItem.setPropertyValue(getTicketingManager().getTicketPropertyManager().getLoadedPropertyName(), Boolean.TRUE);
          // Record the loaded timestamp
          ticketItem.setPropertyValue(getTicketingManager().getTicketPropertyManager().getLoadedTimestampPropertyName(),new Date(System.currentTimeMillis()));
          ticketDetails[i] = new TicketDetails();
          // The due date may be null; the default sorter places undated tickets after all dated
          // ones.
          ticketDetails[i].setDueDate((Date)ticketItems[i].getPropertyValue(getTicketingManager().getTicketPropertyManager().getDueTimePropertyName()));
          // Stamping the queue ID is what lets getTickets find the queue to remove the ticket from
          // later.
          ticketDetails[i].setTicketID(ticketItems[i].getRepositoryId());
          ticketDetails[i].setTicketQueueID(pTicketQueueID);
          if ( isLoggingDebug() )
          {
            logDebug
            ("Loaded ticket <" + ticketDetails[i].getTicketID() + ">");
          }
        } // for num tickets

        if ( isLoggingDebug() )
        {
          logDebug
          ("Storing " + ticketDetails.length + " ticket details");
        }

        //------------------------------------
        //  After we have the items, place ticket details into the ticket queues
        //------------------------------------
        synchronized (mTicketQueueQueues)
        {
          // Retrieve Ticket Queue
          TicketQueue ticketQueueQueue = (TicketQueue) 
                      mTicketQueueQueues.get(pTicketQueueID);

          // If Not Found Create It for this TicketQueueID
          if (ticketQueueQueue == null)
          {
            // Created inside the lock so two concurrent loads for the same ID cannot each install
            // a separate queue and lose one set of tickets. New queues share this pool's sorter,
            // so their order matches the sort applied in getTickets.
            ticketQueueQueue = new TicketQueue();
            ticketQueueQueue.setQueueSorter(this.getQueueSorter());
            mTicketQueueQueues.put (pTicketQueueID,ticketQueueQueue);
          } // if queue is null
          
          if ( isLoggingDebug() )        
          {
            logDebug
            ("Adding " + ticketDetails.length + " ticket details to queue");
          }

          // Place tickets into ticket queue
          ticketQueueQueue.addTickets (ticketDetails);                      
        } // sync ticketqueues
        if ( isLoggingDebug() )        
        {
          logDebug
          ("Stored " + ticketDetails.length + " ticket details");
        }

        // Only reached when every step succeeded; this is what makes the finally block commit.
        rollback = false;
      } // try
      catch (RepositoryException re)
      {
        if ( isLoggingError() )
        {
          logError("Exception caught in method loadTickets: " + re);
        }
        // Repository and demarcation failures are wrapped so callers only deal with
        // TicketingException.
        throw new TicketingException(re);
      } // catch repository except
      catch (TransactionDemarcationException tde)
      {
        if ( isLoggingError() )
        {
          logError("Exception caught in method loadTickets: " + tde);
        }
        throw new TicketingException(tde);
      } // catch transaction demarcation except
      finally
      {
        try
        {
          if (td != null)
          {
            td.end (rollback);
          } // if td specified
        } // try end tx
        catch (TransactionDemarcationException tde)
        {
          // A failed commit is thrown. Otherwise it is only printed, so it never replaces an
          // exception already propagating from the try block.
          if (!rollback)
          {
            throw new TicketingException(tde);
          }
          tde.printStackTrace();
        } // catch
      } // finally
    } // method loadTickets

  ///---------------------------------------

  /**
   * Get TicketDetails for the given Ticket Queues.
   */
   public TicketDetails[] getTickets (String[] pTicketQueueIDs,
                                     int      pNumToGet)
    {
      // Takes up to pNumToGet tickets across the given queues in sorter order and removes them
      // from the cache. Queue IDs not yet cached get an empty queue and contribute nothing.
      // Example: pNumToGet 2, queue A yields 2 candidates and B yields 2; the 4 are sorted
      // together, and the first 2 are returned and removed from whichever queue holds them.
      TicketDetails[] ticketDetails;

      if ( isLoggingDebug() )
      {
        logDebug("getTickets entering synchronized block");
      }
      // Synchronize all of the method's actions in a single block to avoid interleaving 
      // get tickets with other get tickets or load tickets.
      //

      // Synchronize on Ticket Queues Collection
      synchronized (mTicketQueueQueues)
      {
        if ( isLoggingDebug() )        
        {
          logDebug
          ("getTickets Get " + pNumToGet + " tickets for TicketQueues "
              + Arrays.asList(pTicketQueueIDs).toString());
        }
        //-----------------------------------
        // Get all the matching tickets
        //-----------------------------------
        ArrayList allTicketDetails = new ArrayList();
        for (int i=0; i<pTicketQueueIDs.length; i++)
        {
          TicketQueue ticketQueue = (TicketQueue)mTicketQueueQueues.get(pTicketQueueIDs[i]);
          // if ticket queue not found 
          if (ticketQueue == null)
          {
            if ( isLoggingDebug() )        
            {
              logDebug
              ("Queue does not exist for ticket queue " + pTicketQueueIDs[i]);
            }

            //--------------------------------------
            // Create empty ticket queue if not existing and add it
            //--------------------------------------

            ticketQueue = new TicketQueue();
            ticketQueue.setQueueSorter(this.getQueueSorter());
            mTicketQueueQueues.put (pTicketQueueIDs[i],ticketQueue);
          } // if queue is null
          else
          {
            // If Ticket Queue found 
            TicketDetails[] tds = ticketQueue.get (0,pNumToGet);
            if ( isLoggingDebug() )        
            {
              logDebug
              ("Found " + tds.length + " tickets in queue " + pTicketQueueIDs[i]);
            }

            // Collect all Matching Details
            for (int j=0; j<tds.length; j++)
            {
              allTicketDetails.add(tds[j]);
            } // for tds length

          } // if ticketQueue not null

        } // for ticketqueueids

        //-------------------------------
        // Sort List According to Queue Sorter
        //-------------------------------
        this.getQueueSorter().sort(allTicketDetails);

        //--------------------------------
        // Select the appropriate Number of Sorted Tickets
        // and remove them from the ticket queue
        //--------------------------------
        ArrayList selectedTicketDetails = new ArrayList();
        // Stops at the smaller of pNumToGet and the number of candidates found.
        for (int i=0; i<pNumToGet && i<allTicketDetails.size(); i++)
        {
          TicketDetails td = (TicketDetails) allTicketDetails.get(i);
          selectedTicketDetails.add(td);
          // Never null: every detail was stamped in loadTickets with the key its queue is stored
          // under, and this class never removes map entries.
          TicketQueue ticketQueue = (TicketQueue) mTicketQueueQueues.get(td.getTicketQueueID());
          ticketQueue.remove(td.getTicketID());
        } // for top k tickets in all list
        if ( isLoggingDebug() )        
        {
          logDebug
          ("Returning " + selectedTicketDetails.size() + 
           " selected tickets");
        }
        // The zero-length array argument yields a correctly typed TicketDetails[]; it is empty
        // when no queue had tickets.
        ticketDetails = (TicketDetails[])selectedTicketDetails.toArray(new TicketDetails[0]);
      } // synchronized (mTicketQueueQueues)

      return ticketDetails;
      } // method getTickets


  //-------------------------------------
  /**
   * Get the size of an individual queue in the cache pool
   */
   public int getQueueSize (String pTicketQueueID)
   {
     synchronized (mTicketQueueQueues)
     {
       TicketQueue ticketQueue = (TicketQueue) mTicketQueueQueues.get
                                 (pTicketQueueID);
       
       // If Ticket Queue is Null return 0
       if (ticketQueue == null)
       {
         // Unknown queues report 0 without being added to the map, unlike getTickets.
         return 0;
       } // if ticket queue is null

       return ticketQueue.size();
     } // sync on ticket queues
   } // method getQueueSize
   
  //-------------------------------------
   /**
    * Retrieves TicketQueue given the ticketQueueID 
    */
   public TicketQueue retrieveQueue(String pTicketQueueID)
   {
     synchronized (mTicketQueueQueues)
     {
       // Returns null for an unknown ID. The lock covers only the lookup; the returned queue is
       // the cached instance itself, so callers that use it later do so outside this lock.
       return (TicketQueue)mTicketQueueQueues.get(pTicketQueueID);
     }
   }
  //-------------------------------------
   /**
    * Retrieve Array of ticket queue ids
    */
   public String[] getTicketQueueIDs()
   {
     synchronized (mTicketQueueQueues)
     {
       // The array is built under the lock, so it is a snapshot. It includes queues that
       // getTickets created empty.
       Set keySet = mTicketQueueQueues.keySet();
       return (String[])keySet.toArray(new String[0]);
     }
   }
     //---------------------------------------
  //---------------------------------------
  // Service Methods
  //---------------------------------------

    public void doStartService()
      throws ServiceException
    {
      super.doStartService();

      if ( isLoggingInfo() )        
      {
        logInfo("CachedDistributorTicketPool started.");
      } // if logging enabled
    } //doStartService

  //---------------------------------------
  //---------------------------------------

} // end class
