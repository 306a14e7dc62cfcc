package atg.ticketing.distributor;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Distributes tickets directly from the ticket queues.
 * <p>
 * 
 * Can configure the {@link TicketLoader} to use to get tickets from the ticketing
 * manager.
 *   
 * <p>
 * @beaninfo     description: Distributes tickets directly from the ticket queues.
**/

public class DirectAccessDistributorManager
extends GenericService 
implements DistributorManager
{

  /**
   * Every request goes straight to the ticket loader; this class keeps no ticket details between
   * calls.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/DirectAccessDistributorManager.java#3 $$Change: 1174377 $";  
  
  //-------------------------------------
  ////  Properties
  //-------------------------------------

  /**
   * @see #getScheduledServices
   */
  String[] mScheduledServices = null;

  /**
   * Returns scheduled services
   */
  public String[] getScheduledServices()
  {
    return mScheduledServices;
  } // getScheduledServices
  
  //---------------------------------------
  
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
   * Sets scheduled services
   */
  public void setScheduledServices
  (String[] pScheduledServices)
  {
    mScheduledServices = pScheduledServices;
  } // setScheduledServices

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
   **/
   public TicketLoader getTicketLoader() 
   {
     return this.mTicketLoader;
   }
  //---------------------------------------
  /**
   * Sets the ticket loader.
   *
   * @param	pTicketLoader	The ticket loader.
   *
   * @beaninfo why: The Ticket Loader loads tickets from the ticket queues.
   *
   **/
   public void setTicketLoader(TicketLoader pTicketLoader) 
   {
     this.mTicketLoader = pTicketLoader;
   }

  //---------------------------------------
  //---------------------------------------
  // Implements Interface Methods
  //--------------------------------------

   /**
    * The agent and ticket queue ids are passed in.
    * The appropriate set of tickets are returned.
    */
    public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent,
                                                String[] pTicketQueueIDs)
                           throws TicketingException
                           
    {
      // The two-argument form asks for a single ticket.
      return retrievePushTickets(pAgent,pTicketQueueIDs,1);
    } // method retrievePushTickets
    
  //----------------------------------------
   /**
    * The agent, ticket queue ids and number of tickets are passed in.
    * The appropriate set of tickets are returned.
    */
    public RepositoryItem[] retrievePushTickets(RepositoryItem pAgent,
                                                String[] pTicketQueueIDs,
                                                int pNumberOfTickets)
                           throws TicketingException
                           
    {
     // Loading and reassignment open no transaction here; they run in whatever transaction the
     // caller has, if any. Each ticket the loader returns is reassigned to pAgent in turn.
     if (isLoggingDebug())
     {
         logDebug("RetrievePushTickets Agent " + pAgent + " ticket queues " + Arrays.asList(pTicketQueueIDs).toString() +  " NoOfTickets " + pNumberOfTickets);
     }
       
      RepositoryItem[] ticketItems = null;

      //------------------------------
      // Use the ticket loader to get the tickets.
      //------------------------------      
      ticketItems = this.getTicketLoader().loadTickets(pTicketQueueIDs,pNumberOfTickets);

      for (int i=0; i<ticketItems.length; i++)
      {        
        //----------------------------------
        // Reassign each loaded ticket to the agent
        //----------------------------------
         getTicketingManager().reassignTicket("unknown",ticketItems[i],null,null,null,pAgent);
      }
      
      // The loader's array is returned as is, so its length reflects what was loaded, not
      // pNumberOfTickets.
      return ticketItems;
    } //method retrievePushTickets

   //---------------------------------------
     public void doStartService()
       throws ServiceException
     {
       super.doStartService();

       //----------------------------------
       // Resolve Services
       //----------------------------------
       String[] scheduledServices = getScheduledServices();

       //---------------------------------- 
       // Resolve Scheduled Services if not null
       //----------------------------------
       if (scheduledServices != null)
       {
          //----------------------------------
          // Resolve Scheduled Service Components
          // Remove spaces
          //---------------------------------- 
          for (int i=0; i<scheduledServices.length; i++)
          {
            // Names are trimmed and blank entries skipped, so stray spaces or empty elements in
            // the configuration do no harm.
            String strName = scheduledServices[i].trim();
            if (strName.length() == 0)
            {
              continue;
            }
            // The resolved object is not kept; the call is made only to resolve each component
            // during startup. A name that fails to resolve is logged and startup continues.
            Object obj = resolveName(strName);
            if (null == obj)
            {
              logError("Failed to resolve component " + strName);
            }
          } // for scheduled services
       } // if scheduled services

      if ( isLoggingInfo() )        
      {
        logInfo("DirectAccessDistributorManager started.");
      } // if logging enabled
     }
   //----------------------------------------
   //----------------------------------------
   // Protected Interface
  //---------------------------------------
  //---------------------------------------
   /**
    * Assign Tickets to Agent
    */
  protected RepositoryItem[] assignTicketsToAgent (RepositoryItem pAgent,
                                                  String[] pTicketIDs)
    throws TicketingException
   {
   	 // Runs its own transaction around the assignment. The result holds whatever
   	 // assignPushableTicketsToAgent returned, in the same order, copied into a new array.
   	 if (isLoggingDebug())
     {
         logDebug("Assign Tickets <" + Arrays.asList(pTicketIDs).toString() + "> to Agent " +
                  pAgent);
     }
      TransactionDemarcation td      = null;
      boolean                rollback = true;

      try
      {
        td = new TransactionDemarcation();
        // transaction mode 3
        td.begin (getTicketingManager().getTransactionManager(),
                  3);

        //--------------------------------------------
        // Attempt to assign all the pushable tickets
        //--------------------------------------------

        ArrayList assignedTickets = new ArrayList();
        RepositoryItem[] ticketItems = getTicketingManager().assignPushableTicketsToAgent("unknown",pAgent,pTicketIDs);

        for (int i=0; i<ticketItems.length; i++)
        {
          assignedTickets.add(ticketItems[i]);
        } // for each assigned ticket item

        // Set only after the assignment returned, so any exception, including a TicketingException
        // from the manager, leaves rollback true and the finally block rolls back.
        rollback = false;

        // The finally block still runs after this return, committing the transaction once the
        // array is built.
        return (RepositoryItem[])assignedTickets.toArray(new RepositoryItem[0]);
      } // try

      catch (TransactionDemarcationException tde)
      {
        if ( isLoggingError() )        
        {
          logError("Failure assigning tickets: " + tde);
        }
        throw new TicketingException(tde);
      } // catch tx demarcation except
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
          // A failed commit is thrown instead of the tickets. Otherwise it is printed, so it
          // cannot replace an exception already leaving the try block.
          if (!rollback)
          {
            throw new TicketingException(tde);
          }
          tde.printStackTrace();
        } // catch
      } // finally
    } // method assignTicketsToAgent

   //---------------------------------------
   //---------------------------------------
} // end DirectAccessDistributorManager
