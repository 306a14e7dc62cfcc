package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.repository.rql.RqlStatement;
import atg.service.dynamo.LangLicense;
import atg.ticketing.messages.CloseTicketMessage;
import atg.ticketing.messages.CreateTicketMessage;
import atg.ticketing.messages.ReleaseTicketMessage;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Nucleus service for ticket create, claim, release, close and search. The mutating methods
 * normalize the agent profile first and then do their work inside a TicketingTransactionAction.
 * RepositoryException is always rethrown wrapped in TicketingException.
 */
public class TicketingManager extends GenericService
  implements TicketingPipelineConstants
{
  //-------------------------------------
  // class members
  //-------------------------------------
  
  static final RepositoryItem[] EMPTY_REPOSITORY_ITEM_ARRAY = new RepositoryItem[0];
  /**
   * Loaded once when the class initializes, with the licensed default locale. All user messages in
   * this class are taken from it.
   */
  static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle("atg.ticketing.Resources", LangLicense.getLicensedDefault());
  
  //-------------------------------------

  /**
   * This is one of the main methods an application calls to create new Tickets.
   * <p>
   * An important input is the 'creation channel', which represents how the ticket was initiated, whether the customer called for help,
   * whether the website reported an error of some sort, whether the POS terminal reported something, and so on. 
   * <p>
   * Here, an optional agent may be specified, which then claims the new ticket. If the
   * *agentProfile* is null, then the ticket is left unassigned.
   * <p>
   * The pipeline configured for "createTicketPipeline", if any, is run on the new ticket, allowing
   * customization of the ticket.
   * <p>
   * If the ticket cannot be created or claimed, the new ticket is removed again.
   * @param pApplication name of the application calling this API, or if none, the current agent application.
   * @param pAgentProfile the Agent who is creating this ticket, null if the ticket is not to be assigned to
   * an Agent, 
   * @param pReason
   * @param pCreationChannel the channel through which the Ticket was originally created (phone, chat, web, and so on)
   * @param pDefaultOutboundChannel the default outbound channel for the Ticket; if null, the configured
   * default outbound channel is used
   * @throws TicketingException
   */
  public RepositoryItem createTicket(String pApplication, RepositoryItem pAgentProfile,
                                     String pReason, String pCreationChannel, String pDefaultOutboundChannel)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Creating new ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile +
               ", reason: " + pReason +
               ", creationChannel: "     + pCreationChannel +
               ", defaultOutboundChannel: " + pDefaultOutboundChannel);
      
    // From here on the normalized agentProfile is used, never pAgentProfile. It is null when the
    // ticket is to stay unassigned.
    RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    // Item types are verified only when debugCheckItemTypes is on. Otherwise a wrong item type is
    // not caught here.
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }
    // Runs before the try block, so a rejected agent throws before any ticket item exists and
    // nothing needs to be removed.
    checkAgent(agentProfile);
    //--------------------------------------------
    // Create the ticket, assign to the agent
    //--------------------------------------------
    MutableRepositoryItem mutableTicket = null;
    boolean bSuccess = false;
    try {
      mutableTicket = getTicketingRepository().createItem(getTicketItemDescriptorName());
      TicketPropertyManager propMan = getTicketPropertyManager();
      mutableTicket.setPropertyValue(propMan.getApplicationPropertyName(), pApplication);
      mutableTicket.setPropertyValue(propMan.getCreationChannelPropertyName(), pCreationChannel);
      // A new ticket always starts with no escalations and is not waiting for a pending ownership
      // change.
      mutableTicket.setPropertyValue(propMan.getEscalationCountPropertyName(), 0);
      mutableTicket.setPropertyValue(propMan.getPriorityPropertyName(), Integer.valueOf(getNewTicketPriority()));
      mutableTicket.setPropertyValue(propMan.getHasPendingOwnershipPropertyName(), Boolean.FALSE);
      mutableTicket.setPropertyValue(propMan.getCreationTimePropertyName(), new Date(System.currentTimeMillis()));
      // The due time starts at creation, so a new ticket is due at once. The two clock reads may
      // differ by a millisecond.
      mutableTicket.setPropertyValue(propMan.getDueTimePropertyName(), new Date(System.currentTimeMillis()));
      mutableTicket.setPropertyValue(getTicketPropertyManager().getEscalationLevelPropertyName(),
                                     getNewTicketEscalationLevel());
      if (pDefaultOutboundChannel != null) {
        mutableTicket.setPropertyValue(propMan.getDefaultOutboundChannelPropertyName(), pDefaultOutboundChannel);
      } else {
        mutableTicket.setPropertyValue(propMan.getDefaultOutboundChannelPropertyName(), getDefaultOutboundChannel());
      }
      // New tickets are always created as mergeable.
      mutableTicket.setPropertyValue(propMan.getMergeablePropertyName(), Boolean.TRUE);
      getTicketStatusManager().setSubStatusPropertyByName(mutableTicket,
                                                          getTicketPropertyManager().getSubStatusPropertyName(),
                                                          getNewTicketSubStatus());

      // The pipeline runs before the creation activity is added and before the first updateItem,
      // so properties it changes on the ticket are stored with it.
      String strPipelineToRun = getPipelineToRunForName("createTicketPipeline");
      if (strPipelineToRun != null) {
        TicketingPipelineParameter param = createPipelineParameter("createTicketPipeline",
                                                                   pApplication,
                                                                   mutableTicket,
                                                                   agentProfile);
        param.getAdditionalParameters().put("creationChannel", pCreationChannel);
        // The pipeline receives the caller's argument, which may be null. The resolved outbound
        // channel is already set on the ticket.
        param.getAdditionalParameters().put("defaultOutboundChannel", pDefaultOutboundChannel);
        invokeChain(strPipelineToRun, param);
      }
      // creates the "creation" activity for the ticket, before the ticket is claimed by an agent
      
      MutableRepositoryItem mTicketCreationActivity = null;
      mTicketCreationActivity = createActivity(getTicketCreationActivityItemDescriptorName(),
                                               pApplication,
                                               (agentProfile != null) ? agentProfile : null,
                                               pReason);
      // The creation activity is never marked as a push assignment.
      mTicketCreationActivity.setPropertyValue(getActivityPropertyManager().getAgentAssignmentActivityPushPropertyName(),
                                               Boolean.FALSE);
      // Added before the claim so that the creation activity comes before the assignment activity
      // that claimTicket records.
      addTicketActivity(mutableTicket, null, mTicketCreationActivity);
      getTicketingRepository().updateItem(mutableTicket);

      // claimTicket turns its own TicketingException into a null return, so a null result is the
      // only sign of a failed claim. Turning it back into an exception here is what makes the
      // finally block remove the ticket. The claim runs after updateItem, so the ticket is already
      // stored when it is assigned.
      if (agentProfile != null && null == claimTicket(pApplication,
                                                      mutableTicket,
                                                      agentProfile,
                                                      pReason, false))
      {
        throw new TicketingException(
          ResourceUtils.getUserMsgResource("failedToClaimNewTicket",
                                           "atg.ticketing.Resources",
                                           sResourceBundle));
      }

      //--------------------------------------------
      // Fire and forget notification
      //--------------------------------------------
      if (getTicketingMessageSource() != null) {
        CreateTicketMessage msg = new CreateTicketMessage();
        msg.setTicket(mutableTicket);
        msg.setAgentProfile(agentProfile);
        if (agentProfile == null) {
          // The event type tells a ticket an agent created and claimed apart from one that was
          // left unassigned.
          msg.setActivityType("CreateTicketEvent");
        } else {
          msg.setActivityType("AgentCreateTicketEvent");
        }
        msg.setReason(pReason);
        msg.setNewStatus(getNewTicketSubStatus());
        msg.setApplicationName(pApplication);
        msg.setInboundChannel(pCreationChannel);
        msg.setDefaultOutboundChannel(getDefaultOutboundChannel());
        getTicketingMessageSource().fireTicketingMessage(msg);
      }
      //--------------------------------------------
      bSuccess = true;
      return mutableTicket;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    } finally {
      // Reached on every failure after the ticket item was created: a failed pipeline, a
      // RepositoryException, or a claim that returned null. The half-built ticket is removed, and
      // a failure to remove it is not rethrown, so the original exception is the one the caller
      // sees.
      if (!bSuccess) {
        try {
          removeItem(mutableTicket);
        } catch (RepositoryException e) {
          if (bSuccess) {
            throw new TicketingException(e);
          }
        }
      }
    }
  }

  /**
   * Attempts to claim each of the given tickets, returning all tickets that
   * were successfully claimed and are now owned by the agent specified.
   * Tickets that cannot be claimed are left out of the result.
   * Returns null if no tickets are given.
   * <p>
   * This is a transactional method.
   * @param pApplication
   * @param pTickets
   * @param pAgentProfile
   * @param pReason the reason this ticket is being claimed by the designated agent
   * @throws TicketingException if an unexpected error occurs
   */
  public RepositoryItem[] claimTickets(String pApplication, final RepositoryItem[] pTickets,
                                       RepositoryItem pAgentProfile,
                                       final String pReason)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
    }
    // All claims share one transaction. A ticket that cannot be claimed is just left out, so an
    // empty array means nothing was claimed, and null is returned only when pTickets is null.
    return (RepositoryItem[]) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          if (pTickets == null) return null;
          
          ArrayList alistResult = new ArrayList();
          if (pTickets != null) {
            for (int i = 0; i < pTickets.length; i++) {
              if (null != claimTicket(pApplication,
                                      pTickets[i],
                                      agentProfile,
                                      pReason, false))
              {
                alistResult.add(pTickets[i]);
              }
            }
          }
          // Passing the typed empty array makes toArray return a RepositoryItem[], so the cast
          // holds.
          return (RepositoryItem[])
            alistResult.toArray(EMPTY_REPOSITORY_ITEM_ARRAY);
        }
      }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Attempts to claim the ticket, returning the result of the assignment of the
   * ticket to the agent specified.
   * <p>
   * This method runs in a transaction.
   * <p>
   * Returns null if the ticket cannot be claimed, for instance because it is
   * already assigned.
   * @param pApplication name of the application claiming the ticket
   * @param pTicket the ticket to claim
   * @param pAgentProfile the profile of the agent claiming the ticket
   * @param pReason the reason this ticket is being claimed by the designated agent
   * @throws TicketingException if an unexpected error occurs during claim
   */
  protected RepositoryItem claimTicket(final String pApplication,
                                       final RepositoryItem pTicket,
                                       final RepositoryItem pAgentProfile,
                                       final String pReason,
                                       boolean pIsPush)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Claiming ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile +
               ", ticket: " + pTicket);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }
    
    return (RepositoryItem)
      new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          try {
            checkAgent(agentProfile);
            RepositoryItem assigningAgent = agentProfile;
            if (assigningAgent == null) {
              assigningAgent = agentProfile;
            }
            
            // Claiming requires the ticket to be unassigned. A ticket with a current assignment is
            // rejected rather than reassigned.
            if (getCurrentAgentAssignmentForTicket(pTicket) != null) {
              throw new TicketingException(
                ResourceUtils.getUserMsgResource("cannotClaimAssignedTicket",
                                                 "atg.ticketing.Resources",
                                                 sResourceBundle,
                                                 new Object[] { pTicket }));
            }
            // The same agent is passed both as the one performing the assignment and as the new
            // owner.
            return assignTicket(pApplication, pTicket, assigningAgent, pReason, agentProfile);
          } catch (TicketingException e) {
            if (isLoggingDebug()) {
              logDebug(e);
            }
            // Only TicketingException is mapped to null, and it is logged only at debug level.
            // Runtime exceptions still leave doInTransaction. Callers such as createTicket and
            // claimTickets rely on this null instead of an exception.
            return null;
          }
        }
      }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Releases the ticket from the agent. Throws an exception if the ticket is not
   * currently assigned. Unless forced, the ticket must be owned by the agent.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pForced
   * @throws TicketingException
   */
  public RepositoryItem releaseTicket(String pApplication,
                                      final RepositoryItem pTicket,
                                      RepositoryItem pAgentProfile,
                                      final String pReason,
                                      final boolean pForced)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Releasing ticket: application: " +
               pApplication +
               ", agentProfile: " + pAgentProfile + 
               ", ticket: " + pTicket +
               ", forced: " + pForced);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }
    return (RepositoryItem) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          // Forcing skips only the ownership check. The ticket must still have a current
          // assignment.
          if (!pForced) {
            verifyTicketOwnedByAgent(pTicket, agentProfile);
          }
          if (getCurrentAgentAssignmentForTicket(pTicket) == null) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotReleaseReleasedTicket",
                                               "atg.ticketing.Resources",
                                               sResourceBundle,
                                               new Object[] { pTicket }));
          }
          // Assigning to a null agent is how a release is recorded. agentProfile is passed as the
          // agent who performs it.
          RepositoryItem newActivity = assignTicket(pApplication,
                                                    pTicket,
                                                    agentProfile,
                                                    pReason,
                                                    (RepositoryItem) null);
          // Sent inside the transaction, after the release has been recorded.
          if (getTicketingMessageSource() != null) {
            // fire and forget as a message
            ReleaseTicketMessage msg = new ReleaseTicketMessage();
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            msg.setApplicationName(pApplication);
            msg.setForced(pForced);
            msg.setActivityType("ReleaseTicketEvent");
            getTicketingMessageSource().fireTicketingMessage(msg);
          }
          return newActivity;
        }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Executes a user-specified query against the ticket view, returning the specified
   * range of results in the specified sort order.
   * @param pQuery
   * @param pStartingIndex
   * @param pEndingIndex
   * @param pSortDirectives
   * @throws TicketingException
   */
  public RepositoryItem[] searchTickets(Query pQuery, int pStartingIndex, int pEndingIndex,
                                        SortDirectives pSortDirectives)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching tickets: query: " +
               pQuery +
               ", startingIndex: " + pStartingIndex +
               ", endingIndex: " + pEndingIndex +
               ", sortDirectives: " + pSortDirectives);
    try {
      // The index range and sort directives are passed to the view unchanged.
      RepositoryItem[] itemsFound = getTicketRepositoryView().executeQuery(pQuery,
                                                                           pStartingIndex,
                                                                           pEndingIndex,
                                                                           pSortDirectives);
      return itemsFound;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }


  /**
   * Executes a user-specified query and return all items found.
   * @param pQuery
   * @throws TicketingException
   */
  public RepositoryItem[] searchTickets(Query pQuery)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching tickets: query: " +
               pQuery);
    try {
      RepositoryItem[] itemsFound = getTicketRepositoryView().executeQuery(pQuery);
      return itemsFound;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
  
  /**
   * This method allows ticket search by RQL queries. Note that the parameters are passed
   * as indexed parameters.
   * <p>
   * For instance, to issue a query for Ticket item type:
   * <pre>
   * <code><b>TicketingManager</b> ticketingMan = ...;
   * ...
   * // query for open tickets for Application "Web Store"
   * String rqlStatement =
   *   "status = ?0 and application = ?1";
   * 
   * Object[] rqlParameters = new Object[]
   *   {
   *     TicketingStatuses.OPEN, // ?0
   *     "Web Store",            // ?1
   *   };
   * 
   * RepositoryItem[] slicedTickets =
   *   ticketingMan.searchTickets(rqlStatement, rqlParameters);
   * </code>
   * </pre>
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of tickets that satisfy the rql query
   */
  public RepositoryItem[] searchTickets(String pRqlQuery, Object[] pParams)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Searching tickets via RQL: rqlQuery: " +
               pRqlQuery +
               ", params: " + (pParams != null ? Arrays.asList(pParams) : null));
    try {
      // The statement is parsed on every call. Parameters are bound by index, so pParams must
      // follow the ?0, ?1 order used in the query.
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
      return rqlStatement.executeQuery(getTicketRepositoryView(), pParams);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Gets the count of tickets that satisfy the specified query.
   * @param pCountQuery the query to search
   * @return Integer the count of objects that satisfy a query.
   * @throws TicketingException if an exception was thrown.
   */
  public int searchTicketsCountQuery(Query pCountQuery)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searchTicketsCount:" +
               " pCountQuery: " + pCountQuery);
    try {
      RepositoryView repoView = getTicketRepositoryView();
      return repoView.executeCountQuery(pCountQuery);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * Executes a user-specified query against the activity view, returning the specified
   * range of results in the specified sort order.
   * @param pQuery
   * @param pStartingIndex
   * @param pEndingIndex
   * @param pSortDirectives
   * @throws TicketingException
   */
  public RepositoryItem[] searchActivities(Query pQuery, int pStartingIndex, int pEndingIndex,
                                           SortDirectives pSortDirectives)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("searching activities: query: " +
               pQuery +
               ", startingIndex: " + pStartingIndex +
               ", endingIndex: " + pEndingIndex +
               ", sortDirectives: " + pSortDirectives);
    try {
      return getActivityRepositoryView().executeQuery(pQuery,
                                                      pStartingIndex,
                                                      pEndingIndex,
                                                      pSortDirectives);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /**
   * This method allows ticket activity search by RQL queries against the activity
   * repository view. Note that the parameters are passed as indexed parameters.
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of activities that satisfy the rql query
   */
  public RepositoryItem[] searchActivities(String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    try {
      return searchActivities(getActivityRepositoryView(), pRqlQuery, pParams);
    } catch (RepositoryException re) {
      throw new TicketingException(re);
    }
  }

  /**
   * This method runs an RQL query against the activity repository view. Note that the
   * parameters are passed as indexed parameters.
   * <p>
   * For more information on RQL, see the ATG documentation.
   * @param pRqlQuery
   * @param pParams
   * @throws TicketingException if an unexpected error occurs
   * @return the array of activities that satisfy the rql query
   */
  public RepositoryItem[] searchOutboundMessageActivities(String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    try {
      // Runs against the general activity view. Any restriction to outbound message activities has
      // to come from pRqlQuery.
      return searchActivities(getActivityRepositoryView(), pRqlQuery, pParams);
    } catch (RepositoryException re) {
      throw new TicketingException(re);
    }
  }

  /**
   * This method runs a RQL query against the given repository view.
   * @param pView
   * @param pRqlQuery
   * @param pParams
   * @return RepositoryItem[]
   * @throws TicketingException
   */
  protected RepositoryItem[] searchActivities(RepositoryView pView, String pRqlQuery, Object[] pParams)
    throws TicketingException 
  {
    if (isLoggingDebug())
      logDebug("Searching activities via RQL: rqlQuery: " +
               pRqlQuery +
               ", params: " + (pParams != null ? Arrays.asList(pParams) : null) +
               ", view: " + pView);
    try {
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
      return rqlStatement.executeQuery(pView, pParams);
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
  
  //---------------------------------------
  /**
   * Closes the ticket. The completeAllInboundFlag is only logged; the work is done
   * by the closeTicket method without that parameter.
   */
  public RepositoryItem closeTicket(String pApplication,
                                    RepositoryItem pTicket,
                                    RepositoryItem pAgentProfile,
                                    String pReason,
                                    String pSubStatus,
                                    boolean pCompleteAllInboundFlag) 
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Closing ticket:" +
               " application: " + pApplication +
               ", ticket: " + pTicket +
               ", agentProfile: " + pAgentProfile +
               ", subStatus: " + pSubStatus +
               ", completeAllInboundFlag: " + pCompleteAllInboundFlag);
    return closeTicket(pApplication, pTicket, pAgentProfile, pReason, pSubStatus);
  }

  /**
   * Closes the ticket owned by the agent. Causes the close ticket pipeline to run, if one is
   * configured, releases the ticket from its assigned agent and changes its status to the
   * given closed sub-status.
   * <pre>
   *  Throws an exception if the sub-status is not a closed one, if the ticket is not owned by the agent
   *  or if the ticket was already closed.
   *  </pre>
   * <p>
   * It also fires a CloseTicketMessage through the ticketing message source, if one is set.
   * <p>
   * This method is transactional.
   *
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pSubStatus
   * @throws TicketingException if an unexpected error occurs
   */
  public RepositoryItem closeTicket(String pApplication,
                                    final RepositoryItem pTicket,
                                    RepositoryItem pAgentProfile,
                                    final String pReason,
                                    final String pSubStatus) 
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Closing ticket: application: " +
               pApplication +
               ", ticket: " + pTicket +
               ", agentProfile: " + pAgentProfile +
               ", subStatus: " + pSubStatus);
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }
    return (RepositoryItem) new TicketingTransactionAction() {
        protected Object doInTransaction() throws TicketingException
        {
          checkAgent(agentProfile);
          // The sub-status is checked before ownership and before the pipeline, so the close
          // pipeline never sees a sub-status that is not a closed one.
          if (!getTicketStatusManager().isClosedSubStatus(pSubStatus)) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotCloseNotCloseStatus",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));
          }
          // Unlike releaseTicket, closing has no forced variant, so only the owning agent can
          // close.
          verifyTicketOwnedByAgent(pTicket, agentProfile);
          String strPipelineToRun = getPipelineToRunForName("closeTicketPipeline");
          if (strPipelineToRun != null) {
            TicketingPipelineParameter param =
              createPipelineParameter("closeTicketPipeline",
                                      pApplication,
                                      pTicket,
                                      agentProfile);
            // The pipeline gets the requested sub-status and reason under these keys. The ticket's
            // status has not been changed yet at this point.
            param.getAdditionalParameters().put("newSubStatus", pSubStatus);
            param.getAdditionalParameters().put("reason", pReason);
            invokeChain(strPipelineToRun, param);
          }
          // the current sub-status is read after the pipeline has run
          String strSubStatus =
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty(pTicket,
              getTicketPropertyManager().getSubStatusPropertyName());
          // Because the status is read after the pipeline, a pipeline that moves the ticket out of
          // an open sub-status makes the close fail here.
          if (!getTicketStatusManager().isOpenSubStatus(strSubStatus)) {
            throw new TicketingException(
              ResourceUtils.getUserMsgResource("cannotCloseClosedTicket",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));
          }
          // if owned, release from the agent:
          if (getCurrentAgentAssignmentForTicket(pTicket) != null) {
            assignTicket(pApplication, pTicket, agentProfile, pReason, (RepositoryItem) null);
          }
          RepositoryItem newActivity = changeTicketStatus(pApplication,
                                                          pTicket,
                                                          agentProfile,
                                                          pReason,
                                                          pSubStatus);

          if (getTicketingMessageSource() != null) {
            // fire and forget as a message
            CloseTicketMessage msg = new CloseTicketMessage();
            msg.setOldStatus(strSubStatus);
            msg.setNewStatus(pSubStatus);
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            msg.setReason(pReason);
            msg.setApplicationName(pApplication);
            long currentTimeInMillis = System.currentTimeMillis();
            Timestamp dueTime = (Timestamp)
              pTicket.getPropertyValue(getTicketPropertyManager().getDueTimePropertyName());
            if (dueTime != null) {
              // A positive value means the ticket closed before it was due, and a negative value
              // means it was overdue. For example, due at 10,000 ms and closed at 12,500 ms gives
              // -2,500.
              msg.setOverdueDuration(dueTime.getTime() - currentTimeInMillis);
            }
            Timestamp creationTime = (Timestamp)
              pTicket.getPropertyValue(getTicketPropertyManager().getCreationTimePropertyName());
            if (creationTime != null) {
              // Time from creation to close. For example, created at 1,000 ms and closed at 61,000
              // ms gives 60,000 ms. A single timestamp is used for both durations so that they
              // agree.
              msg.setCompletionDuration(currentTimeInMillis - creationTime.getTime());
            } else {
              // Without a creation time the completion duration stays unset, but the message is
              // still sent.
              if (isLoggingError()) {
                logError("Found ticket with null creation time.");
              }
            }
            msg.setActivityType("CloseTicketEvent");
            getTicketingMessageSource().fireTicketingMessage(msg);
          }
          return newActivity;
        }
      }.doWithTransaction(getTransactionManager());
  }
}
