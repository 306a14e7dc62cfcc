package atg.ticketing.distributor;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.Arrays;

//--------------------------------------------------------------------------------
// class Test
//--------------------------------------------------------------------------------

/**
 * A test service for changing a ticket's pushable status and
 * retrieving pushable tickets for an agent.
 *
 */
public class Test extends GenericService{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/Test.java#3 $$Change: 1174377 $";


  //-------------------------------------
  // Properties
  //-------------------------------------

  /**
   * Property: TicketingManager
   */    
  protected TicketingManager     mTicketingManager;
  
  /**
   * Get the TicketingManager property.
   * @return the TicketingManager property.
   */   
  public TicketingManager getTicketingManager(){    
    return mTicketingManager;
  } // end of getTicketingManager()



  /**
   * Set the TicketingManager property.
   * @param pTicketingManager An instance to be set.
   */   
  public void setTicketingManager(TicketingManager pTicketingManager){    
    mTicketingManager      =  pTicketingManager;
  } // end of setTicketingManager()

  
  //-------------------------------------

  /**
   * Property: mInternalProfileRepository - the respository for agents.
   */
    protected Repository mInternalProfileRepository;
    
    public Repository getInternalProfileRepository(){
        return mInternalProfileRepository;
    } // end of getInternalProfileRepository()
    
    
    /**
     * Set the property value.
     *
     */
    public void setInternalProfileRepository(Repository pInternalProfileRepository){
        mInternalProfileRepository        =  pInternalProfileRepository;
    } // end of setInternalProfileRepository()


    // -------------------------------------    
    
    /**
     * Property: TicketQueueID - the ticket queue non-empty case
     */
  protected String mTicketQueueID;
    
    public String getTicketQueueID(){
        return mTicketQueueID;
    } // end of getTicketQueueID()
    
    
    /**
     * Set the property value.
     *
     */
    public void setTicketQueueID(String pTicketQueueID){
        mTicketQueueID        =  pTicketQueueID;
    } // end of setTicketQueueID()

    
    // -------------------------------------    
    
    /**
     * Property: PushTicketID - a pushable ticket ID
     */
  protected String mPushTicketID;
    
    public String getPushTicketID(){
        return mPushTicketID;
    } // end of getPushTicketID()
    
    
    /**
     * Set the property value.
     *
     */
    public void setPushTicketID(String pPushTicketID){
        mPushTicketID        =  pPushTicketID;
    } // end of setPushTicketID()

    
  //-------------------------------------
  // Methods
  //-------------------------------------

  
  /**
   * Change a ticket's pushable status.
   * 
   * @exception TicketingException
   */
  public void changePushTicket() throws TicketingException {
      // If no ticket has the configured ID, nothing is changed. Otherwise the ticket is marked
      // pushable, with null passed as the first argument.
      RepositoryItem ticketItem = getTicketingManager().getTicketByID(getPushTicketID());
      if (ticketItem != null) {
          getTicketingManager().changeTicketPushableStatus(null, ticketItem, true);
      }
  }
  
  // -------------------------------------
  
  /**
   * Retrieve any available pushable ticket for a specified agent.
   
   */
    public void retrievePushTicketTest(){
        try{
            RepositoryItem ticketQueue = getTicketingManager().getTicketQueueManager().getTicketQueueById(getTicketQueueID());
            RepositoryView repoView = getInternalProfileRepository().getView("agent");
            // With no view the test ends without retrieving tickets.
            if (repoView == null) {
                if ( isLoggingError() ) logError( "repoView is null" );
                return;
            }
            // The placeholder ?0 is filled from params[0].
            RqlStatement statement = RqlStatement.parseRqlStatement("id = ?0");
            Object[] params = new Object[1];
            // The agent looked up is always this fixed ID, not a configured property.
            params[0] = "svcUserAdmin";
            RepositoryItem agents[] = statement.executeQuery(repoView, params);
            // A null result ends the test without retrieving tickets. Otherwise agents[0], the
            // first match, is used.
            if (agents == null) {
                if ( isLoggingError() ) logError( "agents is null" );
                return;
            }
            // Asks for at most 1 ticket from a single-queue array built from the configured queue
            // ID, with "unknown" as the first argument.
            RepositoryItem[] tickets = getTicketingManager().retrievePushTickets("unknown", agents[0], new RepositoryItem[] { ticketQueue }, 1);
            if (isLoggingDebug()) {
                // Arrays.asList gives a readable element list for the log instead of the array's
                // identity string.
                logDebug("Pushed tickets " + Arrays.asList(tickets).toString());
            }
        } catch (RepositoryException ex) {
            if (isLoggingError()) {
                logError("Failure retieving push tickets " + ex);
            }
        } catch (TicketingException ex) {
            if (isLoggingError()) {
                logError("Failure retieving push tickets " + ex);
            }            
        }
    } // end of retrievePushTicketTest() 

} // end of class Test
