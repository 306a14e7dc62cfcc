package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryOptions;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Performs ticketing operations inside transactions and delegates to other
 * managers to complete the functionality.
 */

public class TicketingManager extends GenericService
                              implements TicketingPipelineConstants
{
  // -------------------------------------
  /**
   * Hook to verify the agent is allowed to access tickets. By default, no
   * checks are performed.
   *
   * @param pAgentProfile The agent making the request
   */
  protected void checkAgent(final RepositoryItem pAgentProfile) throws TicketingException {
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Public operations
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Change the status of the pushable
   *
   * @param pAgentProfile The profile of the agent that is using the ticket
   * @param pTicket The ticket
   * @param pPushable The new pushable status
   */

  public void changeTicketPushableStatus(final RepositoryItem pAgentProfile,
                                         final RepositoryItem pTicket,
                                         final boolean pPushable)
                                           throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Change ticket pushable: pTicket: " + pTicket +
               ", agentProfile: " + pAgentProfile + ", pPushable: " + pPushable);
    }

    // Get the agent profile from possible profile
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    // Item types are verified only when the debug check flag is set; otherwise the arguments are
    // used unchecked.
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    // Perform the change inside a transaction - a throw will cause
    // it to roll back
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // Ownership is checked in the same transaction as the write, so a failed check stops the
        // change before anything is written.
        try {
          // Test to make sure the ticket is assigned to the agent
          verifyTicketOwnedByAgent(pTicket, agentProfile);

          // Get a mutable version of the ticket from repository
          final MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the desired pushable status
          mitemTicket.setPropertyValue(getTicketPropertyManager().getPushablePropertyName(),
                                       pPushable);

          // Update the ticket in the repository
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          // Repository failures are rethrown as TicketingException so the transaction action rolls
          // the change back.
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Change the sla base timestamp of the ticket.
   *
   * @param pAgentProfile The agent that owns the ticket
   * @param pTicket The ticket
   * @param pTimestamp The timestamp to set
   */
  public void changeSlaBaseTimestamp(final String pApplication,
                                     final RepositoryItem pAgentProfile,
                                     final RepositoryItem pTicket,
                                     final Date pTimestamp) throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Change ticket sla base: pTicket: " + pTicket + ", agentProfile: " + pAgentProfile +
              ", timestamp: " + pTimestamp);
    }

    // Get the agent profile from possible profile
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    // Perform the change inside a transaction - a throw will cause
    // it to roll back
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // As with the pushable change, ownership is verified in the same transaction before the
        // timestamp is written.
        try {
          // Test that the ticket belongs to the passed in agent
          verifyTicketOwnedByAgent(pTicket, agentProfile);

          // Get a mutable version of the ticket
          final MutableRepositoryItem mitemTicket =
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the desired property
          mitemTicket.setPropertyValue(getTicketPropertyManager().getSlaBaseTimestampPropertyName(),
                                       pTimestamp);

          // Update the ticket
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Return the id of the in progress activity of the ticket.
   *
   * @param pTicket The ticket
   * @return The activity id. Null means there was no work in progress.
   * @exception TicketingException
   */

  public String getWorkInProgress(final RepositoryItem pTicket)
    throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Get work in progress: pTicket: " + pTicket);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // A null result means the in-progress activity property is unset.
    return (String)new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // Read the property
        final String inProgressActId = (String)pTicket.getPropertyValue(getTicketPropertyManager()
                                                                          .getInProgressActivityPropertyName());
        return inProgressActId;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set the id of the work in progress
   *
   * @param pTicket The ticket
   * @param pInProgressActId The id of the activity to install
   */
  public void setWorkInProgress(final RepositoryItem pTicket, final String pInProgressActId)
                         throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Set work in progress: pTicket: " + pTicket + ", Activity Id: " + pInProgressActId);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // Use transactions
    new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        // No ownership check is made here. A null id clears the property, and getWorkInProgress
        // then returns null.
        try {
          // Get a mutable ticket reference
          final MutableRepositoryItem mitemTicket =
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          // Set the property
          mitemTicket.setPropertyValue(getTicketPropertyManager()
                                         .getInProgressActivityPropertyName(),
                                       pInProgressActId);

          // Apply the update
          getTicketingRepository().updateItem(mitemTicket);
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Utilities
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * deserialize some bytes to make an object
   */
  protected Object deserializeBytes(final byte[] pBytes)
                                       throws IOException, ClassNotFoundException {
    ByteArrayInputStream bin = null;
    try {
      bin = new ByteArrayInputStream(pBytes);
      // The constructor reads the serialization stream header at once, so an empty or truncated
      // array fails here with an IOException before readObject runs.
      final ObjectInputStream in = new ObjectInputStream(bin);
      // Only the first object in the array is read; any following bytes are ignored.
      return in.readObject();
    }
    finally {
      // Closing a byte array stream has no effect on its data; a close failure is ignored so it
      // cannot replace the result or an exception already in flight.
      if (null != bin) {
        try {
          bin.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Turn an object into a byte array
   */
  protected byte[] serializeObject(final Object pObject) throws IOException {
    ByteArrayOutputStream bout = null;
    try {
      bout = new ByteArrayOutputStream();
      final ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(pObject);
      // ObjectOutputStream buffers its output; without this flush toByteArray could miss the last
      // bytes of the object.
      out.flush();
      final byte[] arr = bout.toByteArray();
      return arr;
    }
    finally {
      // The array is already copied out by this point, so a close failure is ignored.
      if (null != bout) {
        try {
          bout.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  // Work with other tickets duplicateOf/relatedTickets
  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Clear the property on any other tickets that refer to the passed in ticket with it
   */
  protected void clearReverseProperty(final RepositoryItem pTicket, final String pPropertyName)
    throws TicketingException {
    // A null or empty query result leaves every ticket untouched.
    try {
      // Get the tickets that refer to the passed in ticket with the passed in property
      final RepositoryItem[] ticketsReverse =
        getTicketsReferingToTicketByProperty(pTicket, pPropertyName);

      // If there is anything set, clear it
      if ((null != ticketsReverse) && (0 != ticketsReverse.length)) {
        // Iterate over them
        for (int i = 0; i < ticketsReverse.length; ++i) {
          // Get a mutable version
          final MutableRepositoryItem mitemTicketCur =
            RepositoryUtils.getMutableRepositoryItem(ticketsReverse[i]);

          // Set the property to null
          mitemTicketCur.setPropertyValue(pPropertyName, null);

          // Transient items are not updated in the repository
          if (!mitemTicketCur.isTransient()) {
            // Transient items are only cleared in memory; calling updateItem on an item that was
            // never added would fail.
            getTicketingRepository().updateItem(mitemTicketCur);
          }
        }
      }
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Get the tickets that have some property refering to the passed in ticket
   *
   * @param pTicket The ticket
   * @param pPropertyName The property that refers to the ticket
   * @return The tickets that refer to this one
   * @throws TicketingException
   */
  protected RepositoryItem[] getTicketsReferingToTicketByProperty(final RepositoryItem pTicket,
                                                                  final String pPropertyName)
    throws TicketingException {
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    try {
      // Get the repo view
      final RepositoryView repoView = getTicketRepositoryView();

      // Make query builder and comparison query
      final QueryBuilder qb = repoView.getQueryBuilder();
      // Matches tickets whose pPropertyName property is compared against pTicket as a constant;
      // the same operator code is used for the queue and agent comparisons below.
      final Query query = qb.createComparisonQuery(qb.createConstantQueryExpression(pTicket),
                                                   qb.createPropertyQueryExpression(pPropertyName),
                                                   4);

      // Perform the execution
      return repoView.executeQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Get duplicate tickets
   *
   * @param pTicket The ticket
   * @return Any other tickets that are considered duplicates
   */
  public RepositoryItem[] getDuplicateTickets(final RepositoryItem pTicket)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Get duplicate tickets: " + pTicket);
    }

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    // Run the query to find other tickets that refer to this one
    final TicketPropertyManager propMan = getTicketPropertyManager();
    return getTicketsReferingToTicketByProperty(pTicket, propMan.getDuplicateOfTicketPropertyName());
  }

  /**
   * Get the tickets whose related tickets list includes the passed in ticket. It does
   * not consider the pTicket's related ticket list.
   *
   * @param pTicket The ticket
   * @return Any related tickets
   */
  protected RepositoryItem[] getReverseRelatedTickets(final RepositoryItem pTicket)
    throws TicketingException {
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
    }

    try {
      // Get the ticket property manager and repo view, not specifying a sub class
      final TicketPropertyManager propMan = getTicketPropertyManager();
      final RepositoryView repoView =
        getTicketingRepository().getView(getTicketItemDescriptorName());

      // Query builder and query includes
      final QueryBuilder qb = repoView.getQueryBuilder();
      // Matches tickets whose related tickets collection contains pTicket; pTicket's own list
      // plays no part.
      final Query query = qb.createIncludesQuery(qb.createPropertyQueryExpression(propMan.getRelatedTicketsPropertyName()),
                                                 qb.createConstantQueryExpression(pTicket));

      // Run the query
      return repoView.executeQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  // +++++++++++++++++++++++++++++++++++++++++++++++++
  // Retrieve available tickets
  // +++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * Create a query that selects all of the available tickets in a queue
   * that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pEscalationLevels The available escalation levels
   * @return The query
   * @throws RepositoryException
   */
  protected Query createAvailableTicketsQuery(final RepositoryItem pTargetTicketQueue,
                                              final String[] pEscalationLevels)
                                                throws RepositoryException {
    // Get the repo view and query builder
    final RepositoryView repoView = getTicketRepositoryView();
    final QueryBuilder qb = repoView.getQueryBuilder();

    // Get the ticket property manager
    final TicketPropertyManager propMan = getTicketPropertyManager();

    // Get the open sub statuses
    final List listOpenStatuses = getTicketStatusManager().getOpenNonPendingSubStatusCodes();

    // The list of queries that will be ANDed together
    final ArrayList listAndQuerys = new ArrayList();

    // subStatus IN ( open statuses )
    listAndQuerys.add(qb.createIncludesQuery(qb.createConstantQueryExpression(listOpenStatuses),
                                             qb.createPropertyQueryExpression(propMan.getSubStatusPropertyName())));

    // ticketQueue = ticketQueueTarget
    listAndQuerys.add(qb.createComparisonQuery(qb.createPropertyQueryExpression(propMan.getTicketQueuePropertyName()),
                                               qb.createConstantQueryExpression(pTargetTicketQueue),
                                               4));

    // owningAgent is null
    listAndQuerys.add(qb.createIsNullQuery(qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName())));

    // If escalation levels are given, filter on them
    if ((null != pEscalationLevels) && (0 < pEscalationLevels.length)) {
      // A null or empty array adds no escalation condition, so tickets at every level are
      // available.
      listAndQuerys.add(qb.createIncludesQuery(qb.createConstantQueryExpression(pEscalationLevels),
                                               qb.createPropertyQueryExpression(propMan.getEscalationLevelPropertyName())));
    }

    // Combine into an AND query
    final Query[] queriesSub = (Query[])listAndQuerys.toArray(new Query[0]);
    // Every condition must hold: open non-pending sub status, the target queue, no owning agent
    // and, if given, a listed escalation level.
    final Query queryAnd = qb.createAndQuery(queriesSub);
    return queryAnd;
  }

  /**
   * Count the available tickets in a queue that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pEscalationLevels The available escalation levels, may be null
   * @return The number of available tickets
   */
  public int retrieveTicketCount(final RepositoryItem pTargetTicketQueue,
                                 final String[] pEscalationLevels)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Retrieve ticket count: targetTicketQueue: " + pTargetTicketQueue + ", escalation levels: " +
               (pEscalationLevels != null ? Arrays.asList(pEscalationLevels) : null));
    }

    if (isDebugCheckItemTypes()) {
      verifyIsQueue(pTargetTicketQueue);
    }

    try {
      // Build and count the available tickets query
      final RepositoryView repoView = getTicketRepositoryView();
      final Query query = createAvailableTicketsQuery(pTargetTicketQueue, pEscalationLevels);
      // Counts the same query that retrieveAvailableTickets pages through, so the count and the
      // pages agree for the same arguments.
      return repoView.executeCountQuery(query);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Retrieve a range of the available tickets in a queue that match some escalation level
   *
   * @param pTargetTicketQueue The target ticket queue
   * @param pStartIndex The index of the first ticket
   * @param pCount The number of tickets
   * @param pSortDirectives The sort directives
   * @param pEscalationLevels The available escalation levels, may be null
   * @return The available tickets
   */
  public RepositoryItem[] retrieveAvailableTickets(final RepositoryItem pTargetTicketQueue,
                                                   final int pStartIndex,
                                                   final int pCount,
                                                   final SortDirectives pSortDirectives,
                                                   final String[] pEscalationLevels)
    throws TicketingException {
    if (isLoggingDebug()) {
      logDebug("Retrieve all available tickets: targetTicketQueue: " + pTargetTicketQueue +
               ", startIndex: " + pStartIndex + ", count: " + pCount +
               ", sortDirectives: " + pSortDirectives + ", escalation levels: " +
               (pEscalationLevels != null ? Arrays.asList(pEscalationLevels) : null));
    }

    if (isDebugCheckItemTypes()) {
      verifyIsQueue(pTargetTicketQueue);
    }

    try {
      // Build and run the available tickets query over the requested range
      final RepositoryView repoView = getTicketRepositoryView();
      final Query query = createAvailableTicketsQuery(pTargetTicketQueue, pEscalationLevels);
      // The end index is start plus count: start 20 with count 10 passes 20 and 30.
      return repoView.executeQuery(query, pStartIndex, pStartIndex + pCount, pSortDirectives);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /*++++++++++++++++++++++++++++++++++++++++++++++++++++=
   * retrieve my tickets
   */
  /**
   * Get all the agent's tickets.
   *
   * @param pApplication
   * @param pAgentProfile The agent's profile
   * @param pSortDirectives The sort directives, may be null
   * @param pAgentReady, true if the agent is calling getMyTickets due to pressing the
   * 'ready' button, or if the CSC might have just started. It is false if the agent simply
   * examines his ticket list.
   *
   * @exception TicketingException
   */
  public RepositoryItem[] retrieveMyTickets(final String pApplication,
                                            final RepositoryItem pAgentProfile,
                                            final SortDirectives pSortDirectives,
                                            final boolean pAgentReady)
    throws TicketingException {
    // Make query options
    final QueryOptions qo = new QueryOptions(0, -1, pSortDirectives, null);

    // Call the next variation
    return retrieveMyTickets(pApplication, pAgentProfile, pAgentReady, qo);
  }

  /**
   * Create a query that pulls up the agents tickets
   *
   * @param pAgentProfile Agent profile
   * @return The query
   */
  protected Query createMyTicketQuery(final RepositoryItem pAgentProfile)
    throws RepositoryException {
    // Get the repo view and query builder
    final RepositoryView repoView = getTicketRepositoryView();
    final QueryBuilder qb = repoView.getQueryBuilder();

    // Ticket property manager
    final TicketPropertyManager propMan = getTicketPropertyManager();

    // Open sub statuses
    getTicketStatusManager().getOpenNonPendingSubStatusCodes();

    // And querys list
    final ArrayList listAndQuerys = new ArrayList();

    // Owning agent passed in agent
    listAndQuerys.add(qb.createComparisonQuery(qb.createPropertyQueryExpression(propMan.getOwningAgentPropertyName()),
                                               qb.createConstantQueryExpression(pAgentProfile),
                                               4));

    // The ticket is not pending
    listAndQuerys.add(qb.createIsNullQuery(qb.createPropertyQueryExpression(propMan.getPendingTimePropertyName())));

    // Make an and query
    final Query[] queriesSub = (Query[])listAndQuerys.toArray(new Query[0]);
    // Both conditions must hold: the ticket is owned by the agent and its pending time is null.
    final Query queryAgent = qb.createAndQuery(queriesSub);

    // Return it
    return queryAgent;
  }

  /**
   * Get all the agent's tickets. If a retrieveMyTicketsPipeline is configured, it is
   * run after the first query and the query is then run again. Push agents also
   * receive push tickets up to their push load level.
   *
   * @param pApplication
   * @param pAgentProfile The agent's profile
   * @param pAgentReady true if the agent pressed the 'ready' button
   * @param pQueryOptions The query options
   *
   * @exception TicketingException
   */
  public RepositoryItem[] retrieveMyTickets(final String pApplication,
                                            final RepositoryItem pAgentProfile,
                                            final boolean pAgentReady,
                                            final QueryOptions pQueryOptions)
    throws TicketingException {

    if (isLoggingDebug()) {
      logDebug("Retrieve my tickets: agentProfile: " + pAgentProfile +
               ", queryOptions: " + pQueryOptions + ", agentReady: " + pAgentReady);
    }
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    // The query, the optional pipeline and the push retrieval all run in one transaction, so a
    // TicketingException from any of them rolls the whole call back.
    return (RepositoryItem[])new TicketingTransactionAction() {
      @Override
      protected Object doInTransaction() throws TicketingException {
        try {
          // Get the repo view and query
          final RepositoryView repoView = getTicketRepositoryView();
          final Query query = createMyTicketQuery(agentProfile);

          // Execute the query
          RepositoryItem[] results = repoView.executeQuery(query, pQueryOptions);

          // Get the pipeline chain to run
          final String strPipelineToRun = getPipelineToRunForName("retrieveMyTicketsPipeline");

          // If there is a pipeline
          if (null != strPipelineToRun) {
            // Create a param so the pipeline can do agent stuff
            final TicketingPipelineParameter param =
              createPipelineParameter("retrieveMyTicketsPipeline", pApplication, null, agentProfile);

            // Push the auxiliary pipeline params
            param.getAdditionalParameters().put("agentReady", pAgentReady);
            // The pipeline sees the tickets from before it ran; that array may be null.
            param.getAdditionalParameters().put("currentlyAssignedTickets", results);

            // Use the pipeline manager to run the specified pipeline passing in the pipeline param
            // object
            invokeChain(strPipelineToRun, param);
          }

          // If the chain ran, then rerun the query so that any updates are taken into account
          if (null != strPipelineToRun) {
            // The chain may have assigned or released tickets, so the list handed back must come
            // from a fresh query rather than the one passed to the pipeline.
            results = repoView.executeQuery(query, pQueryOptions);
          }

          /*
           * 	if agent is a push agent
           * 		get target push queues
           * 		get push' number(maximum number of push' for each agent )
           * 		get agent push' number
           * 		if agent push' number < push' number
           * 			get push' number - agent' push number tickets from the queue - push queues
           * 			return tickets
           */
          final Boolean isPushAgent  = (Boolean)pAgentProfile.getPropertyValue("pushAgent");

          //If agent is a push agent
          if(Boolean.TRUE.equals(isPushAgent))
          {
            //Get the queues this agent works in.
            final RepositoryItem[] ticketQueues = getTicketQueueManager().getTicketQueuesForUser(pAgentProfile);
            //Get the max number of tickets this agent works on at the same time.
            final Integer maxPushTicketsForThisAgent = (Integer)pAgentProfile.getPropertyValue("pushLoadLevel");
            int agentPushTicketCount     = 0;

            //Determine the number of tickets this agent has which count towards the push allocation quota.
            if(null != results){
              for(int ticketNum = 0; ticketNum < results.length; ticketNum++){
                // The push quota is counted only over the tickets returned by the query with
                // pQueryOptions, not over every ticket the agent owns, so a narrow range or start
                // index changes the count.
                final Boolean ticketIsPushable = (Boolean)results[ticketNum].getPropertyValue(getPushableTicketPropertyName());
                if(Boolean.TRUE.equals(ticketIsPushable)){
                  agentPushTicketCount++;
                }//if its pushable
              }//for each ticket this agent owns
            }//if agent already owns tickets

            //Now determine the number of tickets to pull from the push pool.
            int numberToGet = maxPushTicketsForThisAgent.intValue() - agentPushTicketCount;
            // Worked example: pushLoadLevel 5 with 3 pushable tickets gives 2 to fetch; with 6
            // pushable tickets the difference is -1 and is clamped to 0, so nothing is fetched.
            // pushLoadLevel must be set on a push agent because intValue() is called on it without
            // a null check.
            if(numberToGet < 0){
              numberToGet = 0;
            }

            //If the agent can take more tickets
            if(numberToGet > 0){
              //Get push tickets
              final RepositoryItem[] additionalTickets = retrievePushTickets(pApplication, pAgentProfile, ticketQueues, numberToGet);

              // A null or empty push result leaves results unchanged, including a null results.
              if(null != additionalTickets  &&  additionalTickets.length > 0){
                //If there are new tickets merge the list of push tickets in with the user's non push tickets.
                if(null == results){
                  // With no owned tickets the push tickets are returned as they are, without
                  // copying.
                  results = additionalTickets;
                }
                else{
                  // Owned tickets keep their positions and push tickets are appended after them: 4
                  // owned plus 2 push tickets give an array of 6 with the push tickets at indexes
                  // 4 and 5. The appended tickets are not sorted or ranged by pQueryOptions.
                  final RepositoryItem[] combinedResults = new RepositoryItem[ results.length + additionalTickets.length ];
                  //Front load the original tickets
                  for(int originalTicketNum = 0; originalTicketNum < results.length; originalTicketNum++){
                    combinedResults[originalTicketNum] = results[originalTicketNum];
                  }
                  //Append the newer push tickets
                  for(int additionalTicketNum = 0; additionalTicketNum < additionalTickets.length; additionalTicketNum++){
                    combinedResults[additionalTicketNum + results.length] = additionalTickets[additionalTicketNum];
                  }
                  //Done merging lists
                  results = combinedResults;
                }//if there are some push tickets to return and there are non push tickets for the user
              }//if there are push tickets in the queue
            }//if the agent can take more tickets
          }//if the agent is a push agent

          // May still be null when the query found nothing and no push tickets were added.
          return results;
        }
        catch (RepositoryException e) {
          throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }

  // =============================================
  // Internal operations to create activities and customer details
  // =============================================
  /**
   * create an activity. This doesn't add anything to the activity list
   * of the ticket. It is a misc thing.
   *
   * @param pItemType the item type, must be a valid activity item type.
   * @param pApplication The application
   * @param pAgentProfile The agent doing the work
   * @param pReason The reason
   */

  public MutableRepositoryItem createActivity(final String pItemType,
                                              final String pApplication,
                                              final RepositoryItem pAgentProfile,
                                              final String pReason)
    throws TicketingException {

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    MutableRepositoryItem mitemActivity = null;
    boolean bSuccess = false;
    try {
      // Create an activity item
      mitemActivity = getTicketingRepository().createItem(pItemType);

      // Verify it is an activity
      verifyIsActivity(mitemActivity);

      // Set basic activity properties
      setBasicActivityProperties(pApplication, agentProfile, pReason, mitemActivity);
      // Set only after every step succeeded; any exception before this, checked or not, leaves it
      // false so the finally block removes the half-built item.
      bSuccess = true;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If the create failed and the item was created, remove it
      if (!bSuccess && (null != mitemActivity)) {
        try {
          // A removal failure is ignored so the exception that caused the cleanup is the one the
          // caller sees.
          removeItem(mitemActivity);
        }
        catch (RepositoryException e) {
        }
      }
    }
    return mitemActivity;
  }

  /**
   * Create a customer details item.
   *
   * @param pApplication The application
   * @param pAgentProfile The agent profile
   * @return A new customer details item
   */
  public MutableRepositoryItem createCustomerDetails(final String pApplication,
                                                     final RepositoryItem pAgentProfile)
    throws TicketingException {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }

    MutableRepositoryItem mitemCustomerDetails = null;
    boolean bSuccess = false;
    try {
      // Create an item
      mitemCustomerDetails = getTicketingRepository().createItem(getCustomerDetailsItemDescriptorName());

      // Make sure it is right
      verifyIsCustomerDetails(mitemCustomerDetails);
      bSuccess = true;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If the create failed and the item was created, remove it
      if (!bSuccess && (null != mitemCustomerDetails)) {
        try {
          removeItem(mitemCustomerDetails);
        }
        catch (RepositoryException e) {
        }
      }
    }
    return mitemCustomerDetails;

  }

  /**
   * Create a customer details item. This sets various properties on the item.
   * In addition, if this method is provided a pOwningTicket, the owning ticket is modified
   * so that it has the CustomerDetails property. If the pOwningTicket isn't provided, then
   * the caller is responsible for setting the customerDetails property on the ticket.
   *
   * @param pApplication The application
   * @param pAgentProfile The agent profile
   * @param pOwningTicket The ticket that the customer details item will belong to. May
   * be null.
   * @return A new customer details item
   */
  public MutableRepositoryItem createCustomerDetails(final String pApplication,
                                                     final RepositoryItem pAgentProfile,
                                                     final String pFirstName,
                                                     final String pLastName,
                                                     final String pFullName,
                                                     final String pEmailAddress,
                                                     final String pPhoneNumbers,
                                                     final RepositoryItem pOwningTicket)
    throws TicketingException {

    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pOwningTicket);
    }

    // A failure while creating the item is already cleaned up inside this call, so the cleanup
    // below only covers setting the properties and linking the ticket.
    MutableRepositoryItem mitemCustomerDetails = createCustomerDetails(pApplication, pAgentProfile);
    boolean bSuccess = false;
    try {
      // Get the customer details property manager
      final CustomerDetailsPropertyManager propMan = getCustomerDetailsPropertyManager();

      // Set it
      mitemCustomerDetails.setPropertyValue(propMan.getFirstNamePropertyName(), pFirstName);
      mitemCustomerDetails.setPropertyValue(propMan.getLastNamePropertyName(), pLastName);
      mitemCustomerDetails.setPropertyValue(propMan.getFullNamePropertyName(), pFullName);
      mitemCustomerDetails.setPropertyValue(propMan.getEmailAddressPropertyName(), pEmailAddress);
      mitemCustomerDetails.setPropertyValue(propMan.getPhoneNumbersPropertyName(), pPhoneNumbers);

      // With no owning ticket the caller must set the ticket's customer details property itself.
      if (null != pOwningTicket) {
        final MutableRepositoryItem mitemTicket =
          RepositoryUtils.getMutableRepositoryItem(pOwningTicket);
        mitemTicket.setPropertyValue(getTicketPropertyManager().getCustomerDetailsPropertyName(),
                                     mitemCustomerDetails);
      }
      // Set before the return inside the try, so the finally block sees success and keeps the
      // item.
      bSuccess = true;
      return mitemCustomerDetails;
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    finally {
      // If setting the properties failed, remove the item
      if (!bSuccess) {
        try {
          removeItem(mitemCustomerDetails);
        }
        catch (RepositoryException e) {
          // The removal error is logged instead of thrown so it does not hide the original
          // failure.
          logError(e);
        }
      }
    }

  }
}
