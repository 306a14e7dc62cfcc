package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.repository.servlet.RepositoryEditorErrorHandler;
import atg.repository.servlet.RepositoryFormData;
import atg.repository.servlet.RepositoryFormDataImpl;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryItemEditor;
import atg.repository.servlet.RepositoryItemEditorImpl;
import atg.repository.servlet.StoringRepositoryEditorErrorHandler;
import atg.service.dynamo.LangLicense;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.ResourceBundle;

/**
 * Service for ticket queries, push-ticket assignment, dictionary-based editing of tickets and
 * actions, per-queue timing lookups, and discard decisions for transient tickets. Several
 * operations run inside TicketingTransactionAction so that their repository work shares one
 * transaction.
 */
public class TicketingManager extends GenericService
    implements TicketingPipelineConstants
  {
  /**
   * Loaded once for the class in the licensed default locale. It supplies the agentNotTicketOwner
   * message.
   */
  static ResourceBundle sResourceBundle = ResourceBundle.getBundle("atg.ticketing.Resources", LangLicense.getLicensedDefault());


  /**
   * Off unless configured. While false, verifyTicketOwnedByAgent never throws an ownership error.
   */
  boolean mEnforceOwningAgentChecks = false;

  /**
   * This method is invoked to retrieve the count of tickets assigned to
   * a given agent.
   * @param pAgentProfile the agent profile.
   * @return the number of tickets assigned to the agent.
   * @exception TicketingException if an error happens at the repository level.
   */

  public int retrieveMyTicketsCount (final String pApplication, RepositoryItem pAgentProfile)
			  throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Retrieve my tickets: agentProfile: " + pAgentProfile);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    // The count query runs inside a transaction, and any RepositoryException is rethrown as a
    // TicketingException. The boxed result is unboxed when the method returns.
    Integer retval = (Integer)new TicketingTransactionAction (){
      @SuppressWarnings("unchecked")
      protected Object doInTransaction() throws TicketingException
	{
	try{
      RepositoryView repoView    = getTicketRepositoryView();
      Query query                = createMyTicketQuery (agentProfile);
      int results                = repoView.executeCountQuery(query);
      return results;
	}
	catch(RepositoryException e)
	  {
	  throw new TicketingException(e);
	  }
	}
      }.doWithTransaction(getTransactionManager());
    return retval;
    }
  

  /**
   * This method is invoked to retrieve pending pushable tickets. It actually
   * just starts the retrieve push tickets pipeline.
   * @param pAgentProfile the agent to retrieve tickets for.
   * @param pTicketQueues the ticket queues that have the ticket we are going
   * to retrieve.
   * @param pNumberRequested the number of tickets to retrieve.
   * @return an array of tickets that have been retrieved.
   */

   public RepositoryItem[] retrievePushTickets (final String pApplication, 
                                                RepositoryItem pAgentProfile,
                                                final RepositoryItem[] pTicketQueues,
                                                final int pNumberRequested)
     throws TicketingException 
    {
    if(isLoggingDebug())
      logDebug("Retrieve push tickets: agentProfile: " + pAgentProfile + 
                             ", Ticket Queues: " + ((pTicketQueues == null) ? "null" : Arrays.asList(pTicketQueues).toString()) +
                             ", Number requested: " + pNumberRequested);

    if ((pTicketQueues == null) || (pAgentProfile == null))
      {
      if(isLoggingError())
        logError("Retrieve push ticket failed. An agent and list of ticket queues must be specified " +
                 "Agent " + pAgentProfile + " Ticket queues " + ((pTicketQueues != null)?"was not":"was") + " null");
      }


    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem[])new TicketingTransactionAction (){
      protected Object doInTransaction() throws TicketingException
	{
	// Starts as an empty array so that callers never get null back, even when no pipeline is
	// configured for this name.
	RepositoryItem[] assignedTickets = new RepositoryItem[0];

	String strPipelineToRun = getPipelineToRunForName ("retrievePushTicketsPipeline");

	if (strPipelineToRun != null)
	  {
	  TicketingPipelineParameter param = createPipelineParameter ("retrievePushTicketsPipeline", pApplication, null, agentProfile);

	  // The chain is given the queue items under "ticketQueueIDs" and the wanted count under
	  // "numberOfTickets". It is expected to place its result under "assignedPushTickets".
	  param.getAdditionalParameters().put ("ticketQueueIDs", pTicketQueues);
	  param.getAdditionalParameters().put ("numberOfTickets", new Integer (pNumberRequested));

	  invokeChain (strPipelineToRun, param);

	  assignedTickets = (RepositoryItem[])param.getAdditionalParameters().get ("assignedPushTickets");
	  // A chain that sets no result is treated as having assigned nothing.
	  if (assignedTickets == null)
	    assignedTickets = new RepositoryItem[0];
	  }

	return assignedTickets;
	}
      }.doWithTransaction(getTransactionManager());
    }

  /**
   * This method is invoked to assign pushable tickets to an agent. Tickets
   * that already have an owning agent are skipped.
   * @param pAgentProfile the agent to assign the tickets to.
   * @param pTicketIDs the ids of the tickets to assign.
   * @return an array of the tickets that were assigned.
   * @exception TicketingException if an error happens at the repository level
   * or no agent or tickets are given.
   */

  public RepositoryItem[] assignPushableTicketsToAgent (final String pApplication,
                                                        final RepositoryItem pAgentProfile,
                                                        final String[] pTicketIDs)
    throws TicketingException
    {
    // An empty id array passes this test and yields an empty result. Only a null agent or a null
    // id array reaches the error and exception below.
    if ((pTicketIDs != null) && (pAgentProfile != null))
      {
      RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

      if (isDebugCheckItemTypes())
        verifyIsAgent(agentProfile);

      if(isLoggingDebug())
        logDebug("Assign Tickets <" + Arrays.asList(pTicketIDs).toString() + "> to Agent " + pAgentProfile);

      return (RepositoryItem[])new TicketingTransactionAction (){
        protected Object doInTransaction() throws TicketingException
          {
          try
            {
            ArrayList<RepositoryItem> assignedTickets = new ArrayList<RepositoryItem>();
            MutableRepository ticketingRepository = getTicketingRepository();
            TicketPropertyManager propManager     = getTicketPropertyManager();
            // The tickets are fetched for update inside the same transaction as the owner check
            // and the reassignment that follow.
            MutableRepositoryItem[] ticketItems   = ticketingRepository.getItemsForUpdate(pTicketIDs,
                                                                                          getTicketItemDescriptorName());

            for (int i = 0; i < ticketItems.length; i++)
              {
              RepositoryItem item = (RepositoryItem)ticketItems[i].getPropertyValue(propManager.getOwningAgentPropertyName());

              logDebug("Assigning Ticket " + ticketItems[i].getRepositoryId() + " to agent");

              // Only tickets with no owning agent are assigned. Tickets that already have an owner
              // are left unchanged and are left out of the returned array, so the result can be
              // shorter than the id list.
              if (item == null)
                {
                reassignTicket(pApplication, ticketItems[i], null, null, null, pAgentProfile);
                // Each newly assigned ticket has its loaded flag cleared right after the
                // reassignment.
                ticketItems[i].setPropertyValue(propManager.getLoadedPropertyName(), Boolean.FALSE);
                assignedTickets.add(ticketItems[i]);
                }
              else if (isLoggingDebug())
                logDebug("Ticket " + ticketItems[i].getRepositoryId() + " already assigned to agent " +
                         item.getRepositoryId() + "/" + item.getItemDisplayName());
              }

            return assignedTickets.toArray(new RepositoryItem[0]);
            }
          catch (RepositoryException re)
            {
            if (isLoggingError())
              logError("Failure assigning tickets: " + re);
            throw new TicketingException(re);
            }
          }
        }.doWithTransaction(getTransactionManager());
      }

    if (isLoggingError())
      logError("assignPushableTicketsToAgent - Invalid Args : <" + pAgentProfile + "> <" +
               ((pTicketIDs == null) ? "null" : Arrays.asList(pTicketIDs).toString()) + ">");

    throw new TicketingException("No agent or tickets defined");
    }

  /**
   * Helper method to create a query to find the tickets in a ticket queue.
   * @param pTicketQueue the ticket queue.
   * @return a query that can be used to locate the tickets in the given
   * queue.
   */

  protected Query createQueueTicketQuery (RepositoryItem pTicketQueue)
    throws RepositoryException
    {
    RepositoryView repoView = getTicketRepositoryView();

    QueryBuilder qb                        = repoView.getQueryBuilder();
    TicketPropertyManager propMan          = getTicketPropertyManager();

    Query queryQueue =
        qb.createComparisonQuery
        (qb.createPropertyQueryExpression (propMan.getTicketQueuePropertyName()),
         qb.createConstantQueryExpression(pTicketQueue),
         4);

    return (queryQueue);
    }



  /**
   * This method is invoked to retrieve the tickets of a ticket queue.
   * @param pTargetTicketQueue the queue of tickets requested.
   * @param pStartIndex the index to start returning tickets for.
   * @param pCount the number of ticket to return, or -1 for all.
   * @param pSortDirectives the sort directives to use to sort the tickets.
   * @return an array of tickets that belong to the queue specified.
   * @exception TicketingException if an error happens at the repository level.
   */

  @SuppressWarnings("unchecked")
  public RepositoryItem[] retrieveAllTickets (RepositoryItem pTargetTicketQueue, int pStartIndex, int pCount, SortDirectives pSortDirectives)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Retrieve all tickets: targetTicketQueue: " + pTargetTicketQueue + ", startIndex: " + pStartIndex +
                ", count: " + pCount + ", sortDirectives: " + pSortDirectives);


    if (isDebugCheckItemTypes())
      verifyIsQueue(pTargetTicketQueue);

    try
      {
      RepositoryView repoView    = getTicketRepositoryView();
      Query query                = createQueueTicketQuery (pTargetTicketQueue);
      // executeQuery takes an end index, not a length, so the count is turned into one. With start
      // 20 and count 10, the end is 30 and items 20 to 29 come back. -1 is passed through
      // unchanged to mean no end limit.
      int count                  = (pCount == -1) ? -1 : pStartIndex + pCount;
      return (repoView.executeQuery (query, pStartIndex, count, pSortDirectives));
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to obtain an update dictionary for a ticket. This
   * can be used to build the input for a ticket update by a UI. The UI will
   * just populate the dictionary and then call applyTicketUpdateDictionary to
   * pass the changed back to the ticket ticketing manager.
   * @param pTicket the ticket to generate the dictionary for.
   * @param pErrorHandler an error handler to use in constructing the
   * dictionary.
   * @return the dictionary to use for updating the item.
   * <DD>java.util.Dictionary
   * @exception TicketingException if an error happens at the repository level.
   */

  public Dictionary getUpdateDictionaryForTicket (RepositoryItem pTicket, RepositoryEditorErrorHandler pErrorHandler)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Get update dictionary for ticket: ticket: " + pTicket + ", errorHandler: " + pErrorHandler);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    try
      {
      RepositoryEditorErrorHandler errorHandler;

      errorHandler = pErrorHandler;
      // Without a caller-supplied handler, errors are still collected by a storing handler named
      // after this component, so the later getFormError checks have something to read.
      if (errorHandler == null)
        errorHandler = new StoringRepositoryEditorErrorHandler (getAbsoluteName());


      RepositoryFormData formData = new RepositoryFormDataImpl (pTicket, this, errorHandler);
      RepositoryFormHashtable hashtable = new RepositoryFormHashtable (formData);

      // Keys are upper-cased on both get and put, so "subject" and "SUBJECT" reach the same entry.
      hashtable.setUpcaseGetAndPut (true);
      return (hashtable);
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to update a ticket.
   * @param pTicket the ticket to update.
   * @param pUpdateDictionary the dictionary obtained from the getUpdateDictionaryForTicket
   * method.
   * @return true if the ticket was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  public boolean applyTicketUpdateDictionary (RepositoryItem pTicket, Dictionary pUpdateDictionary)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Apply update dictionary to ticket: ticket: " + pTicket + ", updateDictionary: " + pUpdateDictionary);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    try
      {
      // Only a dictionary made by getUpdateDictionaryForTicket works here. Any other Dictionary
      // fails this cast with a ClassCastException.
      RepositoryFormHashtable hashtable = (RepositoryFormHashtable)pUpdateDictionary;
      RepositoryFormData formData       = hashtable.getFormData();
      RepositoryItemEditor itemEditor   = createRepositoryItemEditor (formData);
      MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem(pTicket);

      // Required properties are checked before any property is written. If this fails, the method
      // returns false and the ticket is left untouched.
      if (formData.getCheckForRequiredProperties())
        itemEditor.checkForRequiredProperties (mitem);

      if (formData.getErrorHandler().getFormError())
        return (false);

      itemEditor.updateItemProperties (mitem, hashtable, getAbsoluteName());

      // Transient items are not written back to the repository. The changes stay only on the item
      // itself.
      if (!mitem.isTransient())
        getTicketingRepository().updateItem (mitem);

      // This catches errors reported while the properties were being set. updateItem has already
      // run at this point, so returning false does not undo the write.
      if (formData.getErrorHandler().getFormError())
        return (false);

      return (true);
      }
    catch (RepositoryException e)
      {
      throw new TicketingException (e);
      }
    }

  /**
   * This method is invoked to obtain an update dictionary for an action. This
   * can be used to build the input for an action update by a UI. The UI will
   * just populate the dictionary and then call applyActionUpdateDictionary to
   * pass the changed back to the ticket ticketing manager.
   * @param pAction the action to generate the dictionary for.
   * @param pErrorHandler an error handler to use in constructing the
   * dictionary.
   * @return the dictionary to use for updating the item.
   * <DD>java.util.Dictionary
   * @exception TicketingException if an error happens at the repository level.
   */

  public Dictionary createActionUpdateDictionary (RepositoryItem pAction, RepositoryEditorErrorHandler pErrorHandler)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Get update dictionary for action: " + pAction + ", errorHandler: " + pErrorHandler);

    RepositoryEditorErrorHandler errorHandler;

    try
      {
      errorHandler = pErrorHandler;
      if (errorHandler == null)
        errorHandler = new StoringRepositoryEditorErrorHandler (getAbsoluteName());

      RepositoryFormData formData = new RepositoryFormDataImpl (pAction, this, errorHandler);
      RepositoryFormHashtable hashtable = new RepositoryFormHashtable (formData);

      // Same case-folding of keys as the ticket dictionary.
      hashtable.setUpcaseGetAndPut (true);

      return (hashtable);
      }
    catch (RepositoryException re)
      {
      throw new TicketingException (re);
      }
    }

  /**
   * This method is invoked to update an action.
   * @param pAction the action to update.
   * @param pUpdateDictionary the dictionary obtained from the createActionUpdateDictionary
   * method.
   * @return true if the action was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  public boolean applyActionUpdateDictionary (String pApplication, RepositoryItem pAgent, RepositoryItem pAction, Dictionary pUpdateDictionary)
    throws TicketingException
    {
    if(isLoggingDebug())
      logDebug ("Apply action update dictionary to action: " + pAction + ", updateDictionary: " + pUpdateDictionary);

    // Only the agent is type-checked here. The action itself is not verified.
    if (isDebugCheckItemTypes())
      verifyIsAgent(pAgent);

    // The action and the dictionary are placed in the parameter so that the update chain run by
    // applyUpdateDictionary can read them.
    TicketingPipelineParameter param = createPipelineParameter ("updateActionPipeline", pApplication, null, pAgent);

    param.getAdditionalParameters().put ("action", pAction);
    param.getAdditionalParameters().put ("dictionary", pUpdateDictionary);

    return (applyUpdateDictionary (pAction, pUpdateDictionary, "updateActionPipeline", param));

    }

  /**
   * This method is invoked to update a ticket or action.
   * @param pItem the ticket or action to update.
   * @param pUpdateDictionary the dictionary obtained from the getUpdateDictionaryForTicket
   * or createActionUpdateDictionary methods.
   * @param pPipelineName the pipeline to invoke.
   * @param pPipelineParameter the pipeline parameter to pass to the pipeline
   * @return true if the item was updated.
   * <DD>boolean
   * @exception TicketingException if an error happens at the repository level.
   */

  protected boolean applyUpdateDictionary (RepositoryItem pItem, Dictionary pUpdateDictionary,
                                           String pPipelineName, TicketingPipelineParameter pPipelineParameter)
    throws TicketingException
    {
    try
      {
      // Only a dictionary from getUpdateDictionaryForTicket or createActionUpdateDictionary works
      // here. Any other Dictionary fails this cast.
      RepositoryFormHashtable hashtable = (RepositoryFormHashtable)pUpdateDictionary;
      RepositoryFormData formData       = hashtable.getFormData();
      RepositoryItemEditor itemEditor   = createRepositoryItemEditor (formData);
      MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem(pItem);

      logDebug ("piplineName: " + pPipelineName);

      // When a pipeline name is given, the required-property check is skipped and the chain runs
      // before the properties are applied. If the name maps to no chain, nothing is invoked, but
      // the update still goes ahead.
      if (pPipelineName != null)
      	{
        String pipelineName = getPipelineToRunForName(pPipelineName);

	logDebug ("getPipelineToRunForName: " + pPipelineName + " is: " + pipelineName);

        if (pipelineName != null)
          {
    	  logDebug ("invoking pipline named: " + pipelineName);
          invokeChain (pipelineName, pPipelineParameter);
          }
    	else
          logDebug ("Can't get pipeline chain for null pipeline");
      	}
      else if (formData.getCheckForRequiredProperties())
        {
        itemEditor.checkForRequiredProperties (mitem);

        if (formData.getErrorHandler().getFormError())
          return (false);
        }

      itemEditor.updateItemProperties (mitem, hashtable, getAbsoluteName());

      // As in applyTicketUpdateDictionary, transient items are changed in place only. The error
      // check after the write does not roll the update back.
      if (!mitem.isTransient())
        getTicketingRepository().updateItem (mitem);

      if (formData.getErrorHandler().getFormError())
        return (false);

      return (true);
      }
    catch (RepositoryException re)
      {
      throw new TicketingException (re);
      }
    }

  /**
   * This method creates the repository item editor to use in the
   * getUpdateDictionary/applyUpdateDictionary sequence of calls.
   * The default implementation creates a RepositoryItemEditor.
   * This allows you to substitute your own RepositoryItemEditor
   */

  protected RepositoryItemEditor createRepositoryItemEditor (RepositoryFormData pData)
    {
    // An override hook. Subclasses can return their own editor, and both update paths pick it up.
    return (new RepositoryItemEditorImpl (pData));
    }

  /**
   * This method lets the registered QueueDataReaders
   * get the availability minutes for a ticket.
   * It returns the first non-null value found, which should be the
   * value the first QueueDataReader (last registered) could find.
   * <p>
   * If a value isn't found then the ticket queue repository item is used.
   */
  protected int getAvailabilityMinutesFromQueue (RepositoryItem pQueue,
                                                 String pApplication,
                                                 RepositoryItem pTicket,
                                                 RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      // Readers are asked from the last array entry back to the first, and the loop stops at the
      // first non-null answer. With readers [A, B, C], if C returns null and B returns 30, the
      // result is 30 and A is never asked. The same order is used by the SLA, deallocation and
      // inactivity lookups below.
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getAvailabilityMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getAvailabilityMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    // This is reached when no reader gave a value, including when the reader array is null or
    // empty. It then falls back to the queue item's own setting, or to 0 when there is no queue.
    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueAvailabilityMinutes(pQueue);
    else
      return 0;
    }


  protected int getSlaMinutesFromQueue (RepositoryItem pQueue,
				            String pApplication,
                                            RepositoryItem pTicket,
                                            RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getSlaMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getSlaMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueSlaMinutes(pQueue);
    else
      return 0;
    }


  protected int getDeallocationMinutesFromQueue (RepositoryItem pQueue,
					         String pApplication,
                                                 RepositoryItem pTicket,
                                                 RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getDeallocationMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getDeallocationMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueDeallocationMinutes(pQueue);
    else
      return 0;
    }


  protected int getInactivityMinutesFromQueue (RepositoryItem pQueue,
					       String pApplication,
                                               RepositoryItem pTicket,
                                               RepositoryItem pAgent)
    throws TicketingException
    {
    Integer minutes = null;
    QueueDataReader[] gdr = getQueueDataReaders();

    if (gdr != null)
      {
      for (int ii = gdr.length-1; (minutes == null) && (ii >= 0); ii--)
	{
    	minutes = gdr[ii].getInactivityMinutes(pQueue, pApplication, pTicket, pAgent);

	if(isLoggingDebug())
          logDebug("getInactivityMinutesFromQueue(), queueDataReader[" + ii + "] = " + gdr[ii] + " minutes = " + minutes);
	}
      }

    if (minutes != null)
      return minutes.intValue();

    if (pQueue != null)
      return getTicketQueueManager().getTicketQueueInactivityMinutes(pQueue);
    else
      return 0;
    }

  /**
   * This method checks to see if an agent is the owner of a ticket
   * @param pTicket the ticket to check
   * @param pAgent the agent that could be the ticket owner
   * @return true if the agent owns the ticket, false otherwise
   */

  protected boolean isOwningAgent (RepositoryItem pTicket, RepositoryItem pAgent)
    {
    RepositoryItem itemAgent;

    itemAgent = getCurrentAgentAssignmentForTicket (pTicket);

    // The identity test also covers both values being null, so a null agent counts as owning a
    // ticket with no current assignment.
    if (pAgent == itemAgent)
      return (true);

    if (pAgent != null)
      if (pAgent.equals(itemAgent))
        return (true);

    return (false);
    }

  /**
   * This method verifies that a ticket can be manipulated by an agent. When
   * owning agent checks are enforced, an exception is thrown if the agent
   * does not own the ticket.
   * @param pTicket the ticket to determine if the agent has access to.
   * @param pAgentProfile the agent that wants to access the ticket.
   * @exception TicketingException the exception thrown when the agent doesn't
   * have access.
   */

  void verifyTicketOwnedByAgent (RepositoryItem pTicket, RepositoryItem pAgentProfile)
    throws TicketingException
    {
    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    // The check only throws when enforcement is switched on and an agent is given. A null agent
    // always passes, and with the default false flag nothing is ever rejected here.
    if ((mEnforceOwningAgentChecks) && (pAgentProfile != null) && (!isOwningAgent (pTicket, pAgentProfile)))
      throw new TicketingException (ResourceUtils.getUserMsgResource("agentNotTicketOwner",
              "atg.ticketing.Resources", sResourceBundle, new Object[]
              {pAgentProfile, pTicket}));
    }

  /**
   * This method is invoked to see if a ticket should be discarded.
   * @param pTicket The ticket to check.
   * @return true if the ticket should be discarded.
   */

  public boolean shouldDiscardTransientTicket (final RepositoryItem pTicket)
    throws TicketingException
    {
    if (isLoggingDebug())
      logDebug ("Should discard transient ticket: ticket: " + pTicket);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    // The Boolean produced inside the transaction is unboxed for the caller.
    return (((Boolean)new TicketingTransactionAction()
      {
      protected Object doInTransaction() throws TicketingException
        {
        TicketDispositionMonitor[] disposers;

        disposers = getTicketDispositionMonitors();

        // Every monitor must agree to discard, and the first one that says no ends the loop with
        // FALSE. With no monitors, or a null array, the ticket is discarded.
        if (disposers != null)
          {
          for (int i = 0; i < disposers.length; i++)
            {
            if (!disposers[i].shouldDiscard (pTicket))
              return (Boolean.FALSE);
            }
          }
        return (Boolean.TRUE);
        }
      }.doWithTransaction(getTransactionManager())));
    }

  /**
   * This method is invoked to see if a ticket should be immediately discarded.
   * @param pTicket The ticket to check.
   * @return true if the ticket should be discarded.
   */

  public boolean shouldImmediatelyDiscardTransientTicket (final RepositoryItem pTicket)
    throws TicketingException
    {
    if (isLoggingDebug())
      logDebug ("Should discard transient ticket: ticket: " + pTicket);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);

    return (((Boolean)new TicketingTransactionAction()
      {
      protected Object doInTransaction() throws TicketingException
        {
        TicketDispositionMonitor[] disposers;

        disposers = getTicketDispositionMonitors();

        // Same rule as shouldDiscardTransientTicket, but each monitor is asked
        // shouldDiscardImmediately instead.
        if (disposers != null)
          {
          for (int i = 0; i < disposers.length; i++)
            {
            if (!disposers[i].shouldDiscardImmediately (pTicket))
              return (Boolean.FALSE);
            }
          }
        return (Boolean.TRUE);
        }
      }.doWithTransaction(getTransactionManager())));
    }
  }
