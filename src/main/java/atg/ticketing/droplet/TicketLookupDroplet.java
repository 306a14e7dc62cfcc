package atg.ticketing.droplet;

import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ComponentName;
import atg.nucleus.naming.ParameterName;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * 
 * This servlet bean searches for a ticket in one of the following ways:
 * <UL>
 * <LI>If the parameter ticketId is supplied (and searchByTicketId is true), the
 * ticket with this ID is returned if it exists.
 * <LI>If the parameters 'searchProperty' and 'value'
 * are supplied, the tickets matching this property
 * value are returned (if existing).
 * </UL>
 *
  <dl>
 * <dt>Input parameters:</dt>
 * <dd><dl>
 *     <dt>ticketId</dt>
 * <dd>if this parameter is supplied, this is assumed to be the ID of the ticket
 * which the user wishes to retrieve.  This is not used by the droplet if the searchByTicketId is set to false.
 *      <dt>searchProperty</dt>
 * <dd>if this parameter is supplied, it is assumed to be the property of the ticket that the 
 * user wishes to search on.
 *      <dt>value</dt>
 * <dd>if this parameter is supplied, it is assumed to be the value of the property that the
 * user is searching on.
 *      <dt>sortBy</dt>
 * <dd>the property by which the results of a <code>searchProperty</code> and
 * <code>value</code> search are sorted.
 *      <dt>sortAscending</dt>
 * <dd>'true' to sort the results ascending; otherwise they are sorted descending.
 *      <dt>includes</dt>
 * <dd>if supplied and 'true', this indicates that results should be returned
 * if the value in the <code>value</code> parameter is found in <code>searchProperty</code>.
 * The other possible result type (if <code>includes</code> is not true or not supplied)
 * is when the <code>value</code> parameter exactly matches the value of <code>searchProperty</code>.
 *      <dt>startIndex</dt>
 * <dd>the starting index used for computing the paging ranges.  Default is 0.
 *      <dt>numTickets</dt>
 * <dd>the number of ticketItems to return as "count".  If -1 is specified
 * for numTickets, return all results.  Default is the defaultNumTickets property.
 * </dl></dd>
 * <dt>Output parameters:</dt>
 * 
 * <dd><dl>
 *     <dt>result</dt>
 * <dd>contains the RepositoryItem matching the value of the
 * <code>ticketId</code> input parameter.  If the <code>searchProperty</code>
 * and <code>value</code> input parameters were supplied instead, contains a
 * List of RepositoryItems matching the property value.
 *      <dt>count</dt>
 * <dd>contains the number of objects in the <code>result</code> parameter.
 *      <dt>totalCount</dt>
 * <dd>if the <code>searchProperty</code> and <code>value</code> parameters are supplied,
 * contains the total number of objects which match <code>value</code>.
 *      <dt>empty</dt>
 * <dd>rendered if the searchProperty/value 
 * combination did not identify any tickets.
 *      <dt>error</dt>
 * <dd>if tried to call without required information (ticketId or searchProperty
 * and value) or error has occurred while executing query
 *      <dt>output</dt>
 * <dd>rendered when no error occurs and ticket(s) are found
 * </dl></dd>
 * <dt>Open parameters:</dt>
 * 
 * <dd><dl>
 *     <dt>nextIndex</dt>
 * <dd>if more matching results exist, this will contain the value of the
 * next index, which can be set as the value of the startIndex parameter to
 * retrieve the next set of results.
 *      <dt>previousIndex</dt>
 * <dd>the index into the results which can be used to look at the previous batch
 * of results.  Only set if startIndex is at least numTickets.
 *      <dt>startRange</dt>
 * <dd>the "human readable" index of the first item returned, i.e. startIndex + 1.
 *      <dt>endRange</dt>
 * <dd>the "human readable" index of the last item returned.
 * </dl></dd>
 * </dl>
 *
 * @RuntimeInfo
 */
public class TicketLookupDroplet extends DynamoServlet {
  public static String CLASS_VERSION =
      "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/droplet/TicketLookupDroplet.java#3 $$Change: 1174377 $";
  // ---------------------------------------------------------------------------
  // Set up constants/final data members
  // ---------------------------------------------------------------------------
  //-----------------------------------------------------------------------------
  static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";
  // Resource bundle for the user messages
  protected static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  public static final ParameterName TICKETID = ParameterName.getParameterName("ticketId");
  public static final ParameterName SEARCHPROPERTY = ParameterName.getParameterName("searchProperty");
  public static final ParameterName VALUE = ParameterName.getParameterName("value");
  public static final ParameterName SORTBY = ParameterName.getParameterName("sortBy");
  public static final ParameterName SORTASCENDING = ParameterName.getParameterName("sortAscending");
  public static final ParameterName INCLUDES = ParameterName.getParameterName("includes");
  public static final ParameterName STARTINDEX = ParameterName.getParameterName("startIndex");
  public static final ParameterName NUMTICKETS = ParameterName.getParameterName("numTickets");
  // Parameters
  public static final String ERRORMESSAGE = "errorMsg";

  public static final String RESULT = "result";
  public static final String COUNT = "count";
  public static final String TOTALCOUNT = "totalCount";
  public static final String NEXTINDEX = "nextIndex";
  public static final String PREVIOUSINDEX = "previousIndex";
  public static final String STARTRANGE = "startRange";
  public static final String ENDRANGE = "endRange";
  // Open params
  public static final String ERROR = "error";
  public static final String OUTPUT = "output";
  public static final String EMPTY = "empty";
  // Messages
  protected static final String MSG_GENERAL_ERROR = "GeneralError";
  protected static final String MSG_NO_SUCH_TICKET = "NoSuchTicket";
  protected static final String MSG_NO_PARAM_SPECIFIED = "NoParamSpecified";
  protected static final String MSG_NO_PERMISSION_FOR_TICKET = "NoPermissionForTicket";
  // Default number of tickets to retrieve.
  protected static int DEFAULT_NUM_TICKETS = 10;
  private int mDefaultNumTickets = TicketLookupDroplet.DEFAULT_NUM_TICKETS;
  // ---------------------------------------------------------------------------
  /*
   * @param <code>int</code> - number of tickets per 'batch' that the droplet
   * will return. Allows the droplet to be configured to return larger or smaller
   * sets of items.  Defaults to DEFAULT_NUM_TICKETS.
   */
  public void setDefaultNumTickets(int pDefaultNumTickets)
  { mDefaultNumTickets = pDefaultNumTickets; }
  //---------------------------------------
  /*
   * @return <code>int</code> - default number of tickets per 'batch' that the
   * droplet will return.
   */
  public int getDefaultNumTickets()
  { return mDefaultNumTickets; }
  // ---------------------------------------------------------------------------
  
  // ProfilePath
  protected ComponentName mProfilePath;
  //-------------------------------------    
  /**
   * Sets the absolute path of the profile component associated with the tickets
   * @param pProfilePath The absolute path of the profile component
   */
  public void setProfilePath(String pProfilePath) {
    if (pProfilePath != null) {
      mProfilePath = ComponentName.getComponentName(pProfilePath);
    } 
    else {
      mProfilePath = null;
    }
  }
  //-------------------------------------
  /**
   * Returns the absolute profile component path associated with this
   * @return The absolute path of the profile
   */
  public String getProfilePath() {
    if (mProfilePath != null) {
      return mProfilePath.getName();
    } 
    return null;
  }
  // OpenStates
  String[] mOpenStates;
  //-------------------------------------    
  /**
   * Sets a list of additional ticket states which will be considered to be 'open'
   * @param pOpenStates the list of open states
   */
  public void setOpenStates(String[] pOpenStates) { mOpenStates = pOpenStates; }
  //-------------------------------------
  /**
   * Returns the list of additional 'open' ticket states
   */
  public String[] getOpenStates() { return mOpenStates; }
  // ClosedStates
  String[] mClosedStates;
  //-------------------------------------    
  /**
   * Sets a list of additional ticket states which will be considered to be 'closed'
   * @param pClosedStates the list of closed states
   */
  public void setClosedStates(String[] pClosedStates) { mClosedStates = pClosedStates; }
  //-------------------------------------
  /**
   * Returns the list of additional 'closed' ticket states
   */
  public String[] getClosedStates() { return mClosedStates; }
  // ---------------------------------------------------------------------------
  /**
   * If set to true, then a supplied ticketId is used to look up the ticket,
   * else the searchProperty and value parameters are used.
   */
  boolean mSearchByTicketId = true;
  //-------------------------------------    
  /**
   * Sets whether a supplied ticketId is used to look up the ticket
   * @param pSearchByTicketId true to search by the ticketId parameter
   */
  public void setSearchByTicketId(boolean pSearchByTicketId)
  { mSearchByTicketId = pSearchByTicketId; }
  //-------------------------------------
  /**
   * Returns whether a supplied ticketId is used to look up the ticket
   */
  public boolean isSearchByTicketId()
  { return mSearchByTicketId; }
  // ---------------------------------------------------------------------------
  // A TicketingManager service injected from beanConfiguration
  TicketingManager mTicketingManager;
  // ---------------------------------------------------------------------------
    /**
     * sets the TicketingManager, which is used to access the ticket repository
     * @beaninfo description: The ticketing manager service for this component
     */
  public void setTicketingManager(TicketingManager pTicketingManager)
  { mTicketingManager = pTicketingManager; }

  //-------------------------------------
    /**
     * returns the TicketingManager, which is used to access the ticket repository
     */
  public TicketingManager getTicketingManager()
  { return mTicketingManager; }
  //-----------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  // Service Methods
  // ---------------------------------------------------------------------------
  /**
   * Default service method.  Looks for one of two sets of params (parameter sets):
   * ticketId - if set, we will retrieve the ticket with this id
   * searchProperty AND value - will search by the property
   * Also looks for SORTBY, SORTASCENDING, STARTINDEX, NUMTICKETS
   * as described in the class description, but these are only meaningful if
   * we're doing a property search.
   * @param pReq the servlet's request
   * @param pRes the servlet's response
   * @exception ServletException if an error occurred while processing the request
   * @exception IOException if an error occurred while reading the request
   */
  public void service(
                      DynamoHttpServletRequest pReq,
                      DynamoHttpServletResponse pRes)
    throws ServletException, IOException
  {
    if (isLoggingDebug()){
      logDebug("in service.  looking for ticketId or searchProperty");
    }
    
    // Look for ticketId. If it's set, we need to retrieve just the one.
    String ticketId = (String)pReq.getLocalParameter(TICKETID);
    if (isLoggingDebug()){
      logDebug("ticketId =  " +  ticketId);
    }
    if (isSearchByTicketId() && ticketId != null) {
      if (isLoggingDebug()){
        logDebug("about to search by ticketId");
      }
      this.searchByTicketId(pReq, pRes, ticketId);
      return;
    }
    // If we're still here, it means we didn't find a ticketID.
    // So, we need to search by the property value.
    
    //  Search property is in the local parameter 'searchProperty'
    String searchProperty = (String)pReq.getLocalParameter(SEARCHPROPERTY);
    // The value we are searching for is in 'value'
    Object value = pReq.getLocalParameter(VALUE);

    if (isLoggingDebug()){
      logDebug("searchProperty = "+searchProperty);
    }
    if (isLoggingDebug()){
      logDebug("value = "+value);
    }
    if ((searchProperty == null || value == null)) {
      // We don't have a search property, which means that we're erroring
      String errMsg = ResourceUtils.getUserMsgResource("InvalidParameters", MY_RESOURCE_NAME, sResourceBundle);             
      pReq.setParameter(ERRORMESSAGE, errMsg);
      pReq.serviceLocalParameter(ERROR, pReq, pRes);      
      // nothing left to do...
      return;
    }
    // If (not search by ticket Id) or (ticketId is null and searchProperty is not null and value is not null)
    if (isLoggingDebug()){
      logDebug("about to search the searchProperty");
    }
    this.performSearch(pReq, pRes, searchProperty, value);
  }
  // -------------------------------------
  /**
   * Look for the ticket corresponding to ticketId
   * @param pReq the servlet's request
   * @param pRes the servlet's response
   * @exception ServletException if an error occurred while processing the request
   * @exception IOException if an error occurred while reading the request
   */
  
  protected void searchByTicketId(DynamoHttpServletRequest pReq,
                                  DynamoHttpServletResponse pRes,
                                  String ticketId)
    throws ServletException, IOException {
    try {
      if (isLoggingDebug()) {
        logDebug("ticketId = " + ticketId);
      };
      RepositoryItem ticket =
        getTicketingManager().getTicketByID(ticketId);
      if (ticket == null) {
        // Could not find the ticket.  Error.
        String errMsg = ResourceUtils.getUserMsgResource(MSG_NO_SUCH_TICKET,
                                                         MY_RESOURCE_NAME, sResourceBundle);
        pReq.setParameter(ERRORMESSAGE, errMsg);
        pReq.serviceLocalParameter(ERROR, pReq, pRes);
      } 
      else {
        // Got the ticket. Set it as a parameter and return it
        pReq.setParameter(RESULT, ticket);
        // Set the count
        pReq.setParameter(COUNT, 1);
        // RENDER the output
        pReq.serviceLocalParameter(OUTPUT, pReq, pRes);

      }
    } // end try
    catch (TicketingException e) {
      if (isLoggingError()) {
        logError(e);
      }
      String errMsg = ResourceUtils.getUserMsgResource(MSG_GENERAL_ERROR,
                                                       MY_RESOURCE_NAME, sResourceBundle);
      pReq.setParameter(ERRORMESSAGE, errMsg);
      pReq.serviceLocalParameter(ERROR, pReq, pRes);
    }
  } // end SearchByTicketId()
  // ---------------------------------------------------------------------------
  /**
   * Search for tickets which match pPropertyName:pValue, and return
   * an indexed set of appropriate repository items.
   * @param pReq the servlet's request
   * The following ParameterNames are expected (optional*) to be in pReq:
   * SORTBY* : the property to sort by
   * SORTASCENDING*: "true" to sort ascending, else descending
   * STARTINDEX*: the index into the list of all possible results
   * NUMTICKETS*: the total number of results to return
   * @param pRes the servlet's response
   * @param pPropertyName the property to be searching on  for
   * @param pValue the value of the property we are looking for
   * @exception ServletException if an error occurred while processing the request
   * @exception IOException if an error occurred while reading the request
   */
  protected void performSearch(DynamoHttpServletRequest pReq,
                               DynamoHttpServletResponse pRes,
                               String pPropertyName, Object pValue)
    throws ServletException, IOException {
    try {
      // Get all of the optional properties from the request, and set them to local vars
      boolean sortAscending = true;
      List<RepositoryItem> tickets = null;
      String startIndex = pReq.getParameter(STARTINDEX); 
      String numTickets = pReq.getParameter(NUMTICKETS);
      String sortBy = pReq.getParameter(SORTBY);
      String sortParam = pReq.getParameter(SORTASCENDING);  
      if (sortParam == null || sortParam.equals("false")) {
        sortAscending = false;
      }
      int startIndexInt;
      if (startIndex != null && !startIndex.equals("")) {
        startIndexInt = Integer.parseInt(startIndex);
      }
      else {
        startIndexInt = 0;
      }
      int numTicketsInt = 0;
      int numTicketsRequested;
      if (numTickets != null && !numTickets.equals("")) {
        numTicketsRequested = Integer.parseInt(numTickets);
      }
      else {
        numTicketsRequested = getDefaultNumTickets();
      }
      if (numTicketsRequested != -1){
        numTicketsInt = numTicketsRequested + 1;
      }
      else {
        numTicketsInt = numTicketsRequested;
      }    
      // totalTickets represents the total number of results which
      // matched the given query.  There may have been more than
      // numTicketsInt returned.
      int totalTickets = 0;
      // Get the query builder from the repository 
      RepositoryView repoView = 
        getTicketingManager().getTicketRepositoryView();
      QueryBuilder qb = repoView.getQueryBuilder();        
      Query query =
          this.generateQuery(pReq, pRes, qb, pPropertyName,
                             pValue);
      SortDirectives sortDirectives = new SortDirectives();
      if (sortBy != null) {
        sortDirectives.addDirective(new SortDirective(sortBy, sortAscending ?
            SortDirective.DIR_ASCENDING : SortDirective.DIR_DESCENDING));
      }
      // The range is [startIndex, startIndex + numTicketsInt), or to the end for -1
      RepositoryItem[] ticketArray = repoView.executeQuery(query, startIndexInt,
          numTicketsInt == -1 ? -1 : startIndexInt + numTicketsInt, sortDirectives);
      if (ticketArray != null) {
        tickets = new ArrayList(Arrays.asList(ticketArray));
        totalTickets = repoView.executeCountQuery(query);
      } 
      boolean gotAllTicketsRequested = false;
      if (tickets != null  && tickets.size() > 0) {
        // If we want ALL tickets, return them all
        if (numTicketsRequested == -1) {
          // No "nextIndex" - this is the last
          pReq.setParameter(ENDRANGE, (startIndexInt + tickets.size()));
          pReq.setParameter(STARTRANGE, (startIndexInt + 1));
          pReq.setParameter(COUNT, tickets.size());
          pReq.setParameter(RESULT, tickets);
        } 
        else {
          // We have received tickets, but they may not be all we have to
          // process.  That is, if tickets.size() > numTicketsRequested, then there
          // are more tickets to come.
          int startRange = 	startIndexInt + numTicketsRequested;
          if (tickets.size() > numTicketsRequested) {
            // We got everything.  There are more to get.
            gotAllTicketsRequested = true;
            pReq.setParameter(NEXTINDEX, startRange);
            pReq.setParameter(ENDRANGE, startRange);
          } 
          else {
            pReq.setParameter(ENDRANGE, (startIndexInt + tickets.size()));
          }
          pReq.setParameter(STARTRANGE, (startIndexInt + 1));
          int endLastRange = startIndexInt - numTicketsRequested ;
          if (endLastRange > -1) {
            pReq.setParameter(PREVIOUSINDEX, endLastRange);	
          }
          if (gotAllTicketsRequested) {
            pReq.setParameter(COUNT, numTicketsRequested);
            // Remove the last ticket (the one that we retrieved but aren't
            // returning because we're only returning the max numTickets as
            // requested
            tickets.remove(tickets.size() -1);
            pReq.setParameter(RESULT, tickets);
          } 
          else {
            pReq.setParameter(COUNT, tickets.size());
            pReq.setParameter(RESULT, tickets);
          }
        }
        Integer totTickets = new Integer(totalTickets);
        pReq.setParameter(TOTALCOUNT, totTickets);
        // RENDER the output
        pReq.serviceLocalParameter(OUTPUT, pReq, pRes);
      } 
      else {
        // RENDER the 'empty' oparam
        pReq.serviceLocalParameter(EMPTY, pReq, pRes);
      }
    } // end try
    catch (RepositoryException e) {
      // Something went wrong at the repository level.  Log some info
      if (isLoggingError()) {
        logError(e);
      }
      // Set an error
      String errMsg = ResourceUtils.getUserMsgResource(MSG_GENERAL_ERROR,
                                                       MY_RESOURCE_NAME, sResourceBundle);
      pReq.setParameter(ERRORMESSAGE, errMsg);
      // Render the 'error' param, so, any JSPs that use this droplet
      // to generate output know that something went wrong.
      pReq.serviceLocalParameter(ERROR, pReq, pRes);
    }      // end performSearch

  }
  /**
   * Generate the Query based on the request parameters.
   */
  protected Query generateQuery(DynamoHttpServletRequest pReq,
                                DynamoHttpServletResponse pRes,
                                QueryBuilder pQueryBuilder,
                                String pPropertyName, Object pValue)
    throws RepositoryException {
    Query returnQuery = null;
    String includesParam = pReq.getParameter(INCLUDES);
    boolean includesQuery = false;
    if (includesParam != null && includesParam.equals("true")) {
      includesQuery = true;
    }
    // If we are doing an includes query, we need to use a different
    // query than if we are doing an equals query.
    if (includesQuery) {
      // The property must include the value.
      returnQuery = pQueryBuilder.createIncludesQuery(
        pQueryBuilder.createPropertyQueryExpression(pPropertyName),
        pQueryBuilder.createConstantQueryExpression(pValue));
    } 
    else {
      // The includes param is not set, or is set to false.  So, do
      // a straight equals case.
      returnQuery = pQueryBuilder.createComparisonQuery(
        pQueryBuilder.createConstantQueryExpression(pValue),
        pQueryBuilder.createPropertyQueryExpression(pPropertyName), pQueryBuilder.EQUALS);
    }
    return returnQuery;
  }
}  // end of class
