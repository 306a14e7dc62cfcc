package atg.ticketing.distributor;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.ticketing.TicketPropertyManager;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//--------------------------------------------------------------------------------
// class TicketLoader
//--------------------------------------------------------------------------------

/**
 * A component that is responsible for handling the loading of tickets that 
 * are pushable and belong to each of the defined TicketQueues.
 
 */
public class TicketLoader extends GenericService{
  //-------------------------------------
  // Class version string

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/TicketLoader.java#3 $$Change: 1174377 $";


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
  // Methods
  //-------------------------------------

  
  /**
   * Load the tickets for the given TicketQueues, those with a due time first.
   *
   * @param pTicketQueueIDs - the ticket queue id set
   * @param pNumToLoad - number of tickets to load
   *
   * @exception TicketingException
   */
  public RepositoryItem[] loadTickets(String[] pTicketQueueIDs, int pNumToLoad) throws TicketingException{
    // td stays null until it is constructed, so the finally block skips end() if construction
    // fails.
    TransactionDemarcation td   =  null;
    // rollback is cleared only just before the return, so any exception, including a runtime one,
    // ends the demarcation with a rollback.
    boolean rollback            =  true;

    try{
      td             =  new TransactionDemarcation();
      // Both helper methods below open their own demarcation with the same mode inside this one.
      td.begin(getTicketingManager().getTransactionManager(), 3);

      if(isLoggingDebug()){
        logDebug("loadTickets: Loading <" + 
                 pNumToLoad + "> tickets for TicketQueue " +
                 Arrays.asList(pTicketQueueIDs).toString() );
      } // end of if()

      // pTicketQueueIDs must be non-null. Queue items keep its order, and an empty array gives an
      // empty queue list.
      RepositoryItem[] ticketQueueItems = new RepositoryItem[pTicketQueueIDs.length];
      for (int i = 0; i < pTicketQueueIDs.length; i++) {
          ticketQueueItems[i] = getTicketingManager().getTicketQueueManager().getTicketQueueById(pTicketQueueIDs[i]);
      }
      
      // Load all tickets with a due time set.  
      RepositoryItem[] ticketItems = loadTicketsByDueTime(ticketQueueItems, pNumToLoad);
      // Undated tickets are fetched only when dated ones don't fill the request. E.g. pNumToLoad
      // 10 with 7 dated tickets asks for 3 undated, giving at most 10.
      if (ticketItems.length < pNumToLoad) {
          // Load tickets that do not have a due time set, but only load enough to fill up pNumToLoad
          RepositoryItem[] nullDueDateTicketItems = loadTicketsNoDueTime(ticketQueueItems, (pNumToLoad - ticketItems.length));
          
          // Both queries returned, add all tickets from both queries to a list, and return the list.
          ArrayList allTicketList = new ArrayList();
          // Dated tickets come first (by due time, then id), followed by undated ones (by id).
          allTicketList.addAll(Arrays.asList(ticketItems));
          allTicketList.addAll(Arrays.asList(nullDueDateTicketItems));

          ticketItems = (RepositoryItem[]) allTicketList.toArray(new RepositoryItem[0]);
      }

      
      if(isLoggingDebug()){
        logDebug("Loaded <" + ticketItems.length + "> tickets for Queue " + Arrays.asList(pTicketQueueIDs).toString() );
      } // end of if()
      
      rollback      =  false;
      return ticketItems;
    } // end of try{}
    catch(TransactionDemarcationException tde){
      if(isLoggingError()){
        logError("Exception caught in method: " + tde);
      }      
      // Repository failures do not reach here because the helpers already wrap them in
      // TicketingException.
      throw new TicketingException(tde);
    } // end of catch()
    finally{
      try{
        if(td != null){
          // A failure while ending is only printed, so the returned items or the original
          // exception still reach the caller.
          td.end(rollback);
        } // end of if()
      } // end of try{}
      catch(TransactionDemarcationException tde){
        tde.printStackTrace();
      } // end of catch()
    } // end of finally{}

  } // end of loadTickets()
  
  // -------------------------------------
  
  /**
   * Load the tickets for the given TicketQueues with a due date.
   *
   * @param pTicketQueues
   * @param pNumToLoad
   *
   */
  public RepositoryItem[] loadTicketsByDueTime(RepositoryItem[] pTicketQueues, int pNumToLoad) throws TicketingException{
    TransactionDemarcation td   =  null;
    boolean rollback            =  true;

    try{
      td             =  new TransactionDemarcation();
      td.begin(getTicketingManager().getTransactionManager(), 3);

      if(isLoggingDebug()){
        logDebug("loadTickets: Loading <" + 
                 pNumToLoad + "> tickets for TicketQueue " +
                 Arrays.asList(pTicketQueues).toString() );
      } // end of if()

      RepositoryItem[] ticketItems = null;

      RepositoryView repoView = getTicketingManager().getTicketRepositoryView();
      QueryBuilder qb = repoView.getQueryBuilder(); 
      TicketPropertyManager propMan = getTicketingManager().getTicketPropertyManager();
      // Used as the constant set for the includes query, so only these sub status codes match.
      List listOpenStatuses = getTicketingManager().getTicketStatusManager()
                                                   .getOpenNonPendingSubStatusCodes();

      // Build a compound AND query that will load all the tickets that meet the following conditions:
      //
      //        * the sub status is open but is not pending
      //        * the ticket belongs to one ot the ticket queues specified by pTicketQueues
      //        * the ticket's loaded property is compared against false
      //        * no agent owns the ticket
      //        * the ticket's due time is set

      ArrayList listAndQuerys = new ArrayList(); 

      listAndQuerys.add(qb.createIncludesQuery(
          qb.createConstantQueryExpression(listOpenStatuses), 
          qb.createPropertyQueryExpression(propMan.getSubStatusPropertyName())));      
        
      // ticket queue
      listAndQuerys.add(qb.createIncludesQuery(
        qb.createConstantQueryExpression(pTicketQueues),
        qb.createPropertyQueryExpression(propMan.getTicketQueuePropertyName())));

      // loaded flag
      listAndQuerys.add(qb.createComparisonQuery(
        qb.createConstantQueryExpression(Boolean.FALSE), 
        qb.createPropertyQueryExpression(propMan.getLoadedPropertyName()), 
        QueryBuilder.EQUALS)); 

      // owning agent is null
      listAndQuerys.add(qb.createIsNullQuery(
        qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName())));

      // due time is NOT null (has a value)
      listAndQuerys.add(qb.createNotQuery(qb.createIsNullQuery(
        qb.createPropertyQueryExpression(propMan.getDueTimePropertyName()))));

      // All five conditions must hold for a ticket to match.
      Query[] queriesSub = (Query[]) listAndQuerys.toArray(new Query[0]);
      Query queryAnd = qb.createAndQuery(queriesSub);
      
      // sort by due time, then ID ascending.
      SortDirectives sortDirectives = new SortDirectives();
      sortDirectives.addDirective(new SortDirective(
          getTicketingManager().getTicketPropertyManager().getDueTimePropertyName(),
          SortDirective.DIR_ASCENDING));
      // The id directive orders tickets that share a due time, so repeated loads return them in
      // the same order.
      sortDirectives.addDirective(new SortDirective(
          "id",
          1, false));

      // With the start at 0, this asks for at most pNumToLoad of the sorted matches.
      ticketItems = getTicketingManager().searchTickets(queryAnd, 0, pNumToLoad, sortDirectives);

      // A null result becomes an empty array so callers can read length and build lists without a
      // null check.
      if (ticketItems == null ) ticketItems = new RepositoryItem[0];
      
      if(isLoggingDebug()){
          logDebug("Loaded <" + ticketItems.length + "> tickets with due date for Queue " + Arrays.asList(pTicketQueues).toString() );
      }
      
      rollback      =  false;
      return ticketItems;
    } // end of try{}
    catch(RepositoryException tde){
      if(isLoggingError()){
        logError("Exception caught in method: " + tde);
      }      
      throw new TicketingException(tde);
    } // end of catch()
    catch(TransactionDemarcationException tde){
      if(isLoggingError()){
        logError("Exception caught in method: " + tde);
      }      
      throw new TicketingException(tde);
    } // end of catch()
    finally{
      try{
        if(td != null){
          td.end(rollback);
        } // end of if()
      } // end of try{}
      catch(TransactionDemarcationException tde){
        tde.printStackTrace();
      } // end of catch()
    } // end of finally{}
  } // end of loadTicketsByDueTime();
  
  // -------------------------------------
  
  /**
   * Load the tickets for the given TicketQueues without a due date.
   *
   * @param pTicketQueues
   * @param pNumToLoad
   *
   */
  protected RepositoryItem[] loadTicketsNoDueTime( RepositoryItem[] pTicketQueues,
          int pNumToLoad ) throws TicketingException
  {
    TransactionDemarcation td   =  null;
    boolean rollback            =  true;

    try{
      td             =  new TransactionDemarcation();
      td.begin(getTicketingManager().getTransactionManager(), 3);

      if(isLoggingDebug()){
        logDebug("loadTickets: Loading <" + 
                 pNumToLoad + "> tickets for TicketQueue " +
                 Arrays.asList(pTicketQueues).toString() );
      } // end of if()

      RepositoryItem[] ticketItems = null;

      RepositoryView repoView = getTicketingManager().getTicketRepositoryView();
      QueryBuilder qb = repoView.getQueryBuilder(); 
      TicketPropertyManager propMan = getTicketingManager().getTicketPropertyManager();
      List listOpenStatuses = getTicketingManager().getTicketStatusManager()
                                                   .getOpenNonPendingSubStatusCodes();

      // Build a compound AND query that will load all the tickets that meet the following conditions:
      //
      //        * the sub status is open but is not pending
      //        * the ticket belongs to one ot the ticket queues specified by pTicketQueues
      //        * the ticket's loaded property is compared against false
      //        * no agent owns the ticket
      //        * the ticket's due time is null

      ArrayList listAndQuerys = new ArrayList(); 

      // Same conditions as the dated query, except that the due time must be null.
      listAndQuerys.add(qb.createIncludesQuery(
          qb.createConstantQueryExpression(listOpenStatuses), 
          qb.createPropertyQueryExpression(propMan.getSubStatusPropertyName())));      
        
      // ticket queue
      listAndQuerys.add(qb.createIncludesQuery(
        qb.createConstantQueryExpression(pTicketQueues),
        qb.createPropertyQueryExpression(propMan.getTicketQueuePropertyName())));

      // loaded flag
      listAndQuerys.add(qb.createComparisonQuery(
        qb.createConstantQueryExpression(Boolean.FALSE), 
        qb.createPropertyQueryExpression(propMan.getLoadedPropertyName()), 
        QueryBuilder.EQUALS));

      // owning agent is null
      listAndQuerys.add(qb.createIsNullQuery(
        qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName())));

      // due time is null
      listAndQuerys.add(qb.createIsNullQuery(
        qb.createPropertyQueryExpression(
          propMan.getDueTimePropertyName())));

      Query[] queriesSub = (Query[]) listAndQuerys.toArray(new Query[0]);
      Query queryAnd = qb.createAndQuery(queriesSub);

      // sort by id ascending
      SortDirectives sortDirectives = new SortDirectives();
      // All matches have a null due time, so id alone sets the order.
      sortDirectives.addDirective(new SortDirective(
          "id",
          1, false));

      ticketItems = getTicketingManager().searchTickets(queryAnd, 0, pNumToLoad, sortDirectives);

      // Normalised to an empty array so loadTickets can append it without a null check.
      if (ticketItems == null) {
          ticketItems = new RepositoryItem[0];
      }
      
      if(isLoggingDebug()) {
          logDebug("Loaded <" + ticketItems.length + "> tickets with no due date for Queue " + Arrays.asList(pTicketQueues).toString() );
      }
      
      rollback      =  false;
      return ticketItems;
    } // end of try{}
    catch(RepositoryException tde){
      if(isLoggingError()){
        logError("Exception caught in method: " + tde);
      }      
      throw new TicketingException(tde);
    } // end of catch()
    catch(TransactionDemarcationException tde){
      if(isLoggingError()){
        logError("Exception caught in method: " + tde);
      }      
      throw new TicketingException(tde);
    } // end of catch()
    finally{
      try{
        if(td != null){
          td.end(rollback);
        } // end of if()
      } // end of try{}
      catch(TransactionDemarcationException tde){
        tde.printStackTrace();
      } // end of catch()
    } // end of finally{}
  } // end of loadTicketsNoDueTime()
  
  // -------------------------------------

  /**
   * Start the service and log that it has started.
   *
   * @exception ServiceException
   */
  public void doStartService() throws ServiceException{

    // The parent start runs first so the service is started before the message is logged.
    super.doStartService();


    if(isLoggingInfo()){
      logInfo("Distributor TicketLoader started.");
    } // end of if()

  } // end of doStartService()
  
  // -------------------------------------

} // end of class TicketLoader
