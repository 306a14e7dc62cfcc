package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;
import atg.ticketing.messages.AssignedTicketMessage;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Service that changes ticket ownership, customer data, queue and channel. Each mutating method
 * runs its work in a TicketingTransactionAction and reports repository failures as
 * TicketingException.
 */
public class TicketingManager extends GenericService
  implements TicketingPipelineConstants {
  /*
   * Resource bundles
   */
  static ResourceBundle sResourceBundle = 
    ResourceBundle.getBundle("atg.ticketing.Resources",
                             LangLicense.getLicensedDefault());

  /**
   * Add customer details
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerProfile
   * @param pCustomerDetails
   * @throws TicketingException
   */
  public void addCustomerDetails(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 RepositoryItem pCustomerProfile,
                                 final RepositoryItem pCustomerDetails)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerProfile: " + pCustomerProfile +
                ", customerDetails: " + pCustomerDetails);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    // The customer argument is converted like the agent, so a wrapping profile and its embedded
    // item are treated alike.
    final RepositoryItem customerProfile =
      getItemFromPossibleProfile(pCustomerProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerProfile(customerProfile);
      verifyIsCustomerDetails(pCustomerDetails);
      verifyIsTicket(pTicket);
    }

    // The ownership check and the write share one transaction, so the owner cannot change between
    // them. RepositoryException is rethrown as TicketingException.
    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can add customer details to the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  // Exactly one of customer profile or customer details must be given.
	  if ((customerProfile == null && pCustomerDetails == null) ||
	      (customerProfile != null && pCustomerDetails != null))
	    throw new TicketingException(
	      ResourceUtils.getUserMsgResource("needCustomerProfileOrDetails",
                                               "atg.ticketing.Resources",
                                               sResourceBundle));

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Both properties are written every time, so the one not given is stored as null. Switching
	  // a ticket from a profile to free-form details therefore drops the profile, and the reverse
	  // drops the details.
	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getCustomerDetailsPropertyName(),
            pCustomerDetails);

	  mitemTicket.setPropertyValue( 
            getTicketPropertyManager().getUserPropertyName(),
            customerProfile);

	  // A single update persists both customer properties together.
	  getTicketingRepository().updateItem(mitemTicket);

	  return null;
        } catch (RepositoryException e) {
	  // Wraps repository failures so callers only handle TicketingException.
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }
  
  /**
   * Set customer details
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerDetails
   * @throws TicketingException
   */
  public void setCustomerDetails(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 final RepositoryItem pCustomerDetails)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Set customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerDetails: " + pCustomerDetails);

    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerDetails(pCustomerDetails);
      verifyIsTicket(pTicket);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can update the customer details on the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Only the details property is written, and the customer profile is left as it is. A null
	  // argument clears the details.
	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getCustomerDetailsPropertyName(),
            pCustomerDetails);

	  getTicketingRepository().updateItem(mitemTicket);
	  
	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set customer profile
   * @param pTicket
   * @param pAgentProfile
   * @param pCustomerProfile
   * @throws TicketingException
   */
  public void setCustomerProfile(final RepositoryItem pTicket,
                                 RepositoryItem pAgentProfile,
                                 final RepositoryItem pCustomerProfile)
                                 throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add customer details: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", customerProfile: " + pCustomerProfile);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    final RepositoryItem customerProfile =
      getItemFromPossibleProfile(pCustomerProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsAgent(agentProfile);
      verifyIsCustomerProfile(customerProfile);
      verifyIsTicket(pTicket);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          checkAgent(agentProfile);

          // 
	  // only the current owner can update the customer profile on the ticket 
	  //
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  // Only the customer profile property is written, and any customer details are left as they
	  // are.
	  mitemTicket.setPropertyValue( 
            getTicketPropertyManager().getUserPropertyName(),
            customerProfile);

	  getTicketingRepository().updateItem(mitemTicket);

	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Gets the current agent assignment for the ticket.
   * @param pTicket
   * @return RepositoryItem
   */
  public RepositoryItem getCurrentAgentAssignmentForTicket(RepositoryItem pTicket) {
    // get the agent property from the ticket
    RepositoryItem itemOwningAgent = 
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName());
    
    // With item type checks off, only the owning agent property is read and the assignment
    // activity is never consulted. So the consistency check below runs only in checked mode.
    if (!isDebugCheckItemTypes()) {
      /*
       * In this case, simply return the owning agent profile immediately.
       */
      return itemOwningAgent;
    }

    RepositoryItem itemAgentProfile = null;

    // get the agent assignment activity from the ticket
    RepositoryItem itemAgentAssignment = 
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getAgentAssignmentActivityPropertyName());
    
    if (itemAgentAssignment != null) { 
      // get the agent (agent profile) that is associated with the agent assignment
      itemAgentProfile = 
        (RepositoryItem) itemAgentAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getAgentAssignmentActivityOwningAgentPropertyName());
    }

    // Reference equality first lets two nulls pass, so a ticket with neither an owning agent nor
    // an assignment activity returns null. Otherwise a null on just one side, or two items that
    // are not equal, throws a RuntimeException rather than a TicketingException.
    if ((itemAgentProfile != itemOwningAgent) &&
        (itemAgentProfile == null || itemOwningAgent == null ||
          !itemAgentProfile.equals(itemOwningAgent))) {
      // owning agent is supposed to match assigned agent; a mismatch is reported as a runtime exception.
      throw new RuntimeException("Mismatch of agent and current agent ownership activity (" + itemAgentProfile + 
                                 " != " + itemOwningAgent + ")");
    }

    return itemAgentProfile;
  }
  
  /**
   * Checks if ticket is assigned to agent.
   * @param pTicket 
   * @return true if ticket is allocated to an agent.
   */
  public boolean isTicketAssigned(RepositoryItem pTicket) {
    // get the agent assignment activity from the ticket
    RepositoryItem itemAgentAssignment =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getAgentAssignmentActivityPropertyName());

    RepositoryItem itemAgentProfile = null;

    if (itemAgentAssignment != null) {
      // get the agent (agent profile) that is associated with the agent assignment
      itemAgentProfile =
        (RepositoryItem) itemAgentAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getAgentAssignmentActivityOwningAgentPropertyName());
      // Only the agent on the current assignment activity counts; the owning agent property is not
      // read. A ticket with no activity, or an activity with no agent, is unassigned.
      if (itemAgentProfile == null) {
        return false;
      }
      else {
        return true;
      }
    }
    return false;
  }  

  /**
   * Gets the current queue assignment for the ticket.
   * @param pTicket
   * @return RepositoryItem
   */
  public RepositoryItem getCurrentQueueAssignmentForTicket(RepositoryItem pTicket) {
    // get the ticket queue property from the ticket
    RepositoryItem ticketQueue =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName());

    // With item type checks off, the ticket queue property is returned without comparing it to the
    // queue assignment activity.
    if (!isDebugCheckItemTypes()) {
      /*
       * Return the simple queue property quickly.
       */
      return ticketQueue;
    }

    RepositoryItem itemQueueProfile = null;

    // get the queue assignment activity from the ticket
    RepositoryItem itemQueueAssignment =
      (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                getQueueAssignmentActivityPropertyName());

    if (itemQueueAssignment != null) {
      // get the queue that is associated with the queue assignment
      itemQueueProfile =
        (RepositoryItem) itemQueueAssignment.getPropertyValue(getActivityPropertyManager().
                                                              getQueueAssignmentActivityTicketQueuePropertyName());
    }

    // Same rule as for agents: both null returns null, and a null on one side or unequal items
    // throws a RuntimeException.
    if ((itemQueueProfile != ticketQueue) &&
        (itemQueueProfile == null || ticketQueue == null ||
          !itemQueueProfile.equals(ticketQueue))) {
      // ticket queue is supposed to match queue assignment's queue; a mismatch is reported as a runtime exception.
      throw new RuntimeException("Mismatch of queue and current queue ownership activity (" + itemQueueProfile + 
                                 " != " + ticketQueue + ")");
    }

    return itemQueueProfile;    
  }

  /**
   * Assign ticket to agent and create activity item
   * @param pApplication
   * @param pTicket
   * @param pAssigningAgent
   * @param pReason
   * @param pAgentProfile (the new owner)
   * @return RepositoryItem
   * @throws TicketingException
   */
  protected RepositoryItem assignTicket(final String pApplication,
                                        final RepositoryItem pTicket,
                                        RepositoryItem pAssigningAgent,
                                        final String pReason,
                                        RepositoryItem pAgentProfile)
                                        throws TicketingException
  {
    // Unlike the public methods, this one does not convert profiles to agents, so callers must
    // pass agent items. The type checks run on the raw arguments.
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(pAgentProfile);
      verifyIsAgent(pAssigningAgent);
    }

    if (isLoggingDebug())
      logDebug("assignTicket(application: " + pApplication +
                ", ticket: " + pTicket + ", assigningAgent: " +
                pAssigningAgent + ", reason: " + pReason +
                ", agentProfile: " + pAgentProfile + ")");
    
    // Final copy so the anonymous transaction action can capture the new owner.
    final RepositoryItem agentProfile = pAgentProfile;

    return (RepositoryItem)
           new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          // get the agent assignment activity from the ticket (if it exists)
          RepositoryItem itemAgentAssignmentExisting = 
            (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().
                                                      getAgentAssignmentActivityPropertyName());

	  MutableRepositoryItem mutableTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          MutableRepositoryItem mitemAgentAssignmentExisting = null;

          // if we are allocated, get a mutable copy of the existing assignment
          if (itemAgentAssignmentExisting != null) {
	    mitemAgentAssignmentExisting =
              RepositoryUtils.getMutableRepositoryItem(itemAgentAssignmentExisting);
          }

          // mark outstanding as completed
          if (itemAgentAssignmentExisting != null) {
	    mitemAgentAssignmentExisting.setPropertyValue(getActivityPropertyManager().
                                                          getAgentAssignmentActivityCompletionTimePropertyName(),
                                                          new Date(System.currentTimeMillis()));
          }

          // userId starts as the previous owner's id. It stays that way for an unassign, so the
          // message names who lost the ticket. For an assign it is replaced with the new agent's
          // id below.
          RepositoryItem owningAgent = (RepositoryItem) mutableTicket.
            getPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName());
          String userId = null;
          if (owningAgent != null)
            userId = owningAgent.getRepositoryId();
          // Always overwritten by one of the two branches below, either "Unassigned" or
          // "Assigned".
          String eventType = "";
          MutableRepositoryItem mutableAgentAssignment = null;

	  // A null agent profile means unassign: the assignment activity, the owner and the release
	  // time are all cleared together, and the method returns null.
	  if (agentProfile == null) {
            // we are "unassigning"
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getAgentAssignmentActivityPropertyName(), null);
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getOwningAgentPropertyName(), null);
            mutableTicket.setPropertyValue(getTicketPropertyManager().
                                           getReleaseTimePropertyName(), null);
            getTicketingRepository().updateItem(mutableTicket);
            eventType = "Unassigned";
	  } else {
            // we are assigning
	    // create activity
	    mutableAgentAssignment = createActivity(getAgentAssignmentActivityItemDescriptorName(), 
						            pApplication,
                                                    pAssigningAgent,
							    pReason);

	    // store activity-specific properties
	    mutableAgentAssignment.setPropertyValue( 
              getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName(),
              agentProfile);
	    mutableAgentAssignment.setPropertyValue( 
              getActivityPropertyManager().getAgentAssignmentActivityPushPropertyName(),
              Boolean.FALSE);

	    //  update ticket
	    mutableTicket.setPropertyValue(getTicketPropertyManager().getAgentAssignmentActivityPropertyName(),
                                           mutableAgentAssignment);

	    mutableTicket.setPropertyValue(getTicketPropertyManager().getOwningAgentPropertyName(),
                                           agentProfile);

            userId = agentProfile.getRepositoryId();

            // The release delay comes from the ticket's current queue. In checked mode this lookup
            // can throw a RuntimeException if the queue property and the queue activity disagree.
            int minutesRelease =
              getDeallocationMinutesFromQueue(
                getCurrentQueueAssignmentForTicket(mutableTicket),
                pApplication, 
                mutableTicket,
                agentProfile);

	    // The release time is now plus minutesRelease minutes. For example, 30 minutes gives now +
	    // 1,800,000 ms. The long literals make the product be computed in long, so large minute
	    // counts do not overflow int. Zero or a negative value clears the release time instead.
	    if (minutesRelease > 0)
	      mutableTicket.setPropertyValue(getTicketPropertyManager().getReleaseTimePropertyName(),
                                             new Date(System.currentTimeMillis() +
                                                 1000l * 60l * minutesRelease));
	    else
	      mutableTicket.setPropertyValue(getTicketPropertyManager().getReleaseTimePropertyName(), 
                                             null);

	    // add the assignment activity to the ticket
            addTicketActivity(mutableTicket, null, mutableAgentAssignment);

	    // persist the completion time of the previous assignment
            if (mitemAgentAssignmentExisting != null) {
              // The previous assignment's completion time, stamped above, is written here in the
              // assign branch before the ticket itself is updated.
              getTicketingRepository().updateItem(mitemAgentAssignmentExisting);
	    }
            eventType = "Assigned";
            getTicketingRepository().updateItem(mutableTicket);
	  }

          /*
           * Send the assignment message.
           */
          if (getTicketingMessageSource() != null) {
            // The message is fired inside the transaction, after the repository updates. For an
            // unassign, the agent profile on it is null.
            AssignedTicketMessage msg = new AssignedTicketMessage();
            msg.setTicket(mutableTicket);
            msg.setAgentProfile(agentProfile);
            msg.setApplicationName(pApplication);
            msg.setActivityType("AssignmentTicketEvent");
            msg.setType(eventType);
            msg.setUserId(userId);

            getTicketingMessageSource().fireTicketingMessage(msg);
          }
	  return mutableAgentAssignment;
	} catch (RepositoryException e) {
	     throw new TicketingException(e);
        }
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Sets ticket queue assingment and creates activity item
   * while updating the dueTime.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pQueue
   * @throws TicketingException
   */
  public void setTicketQueueAssignment(final String pApplication,
                                       final RepositoryItem pTicket,
                                       RepositoryItem pAgentProfile,
                                       final String pReason,
                                       final RepositoryItem pQueue) 
                                       throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Setting ticket queue assignment: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", queue: " + pQueue);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
      verifyIsQueue(pQueue);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        // Runs inside the transaction so the agent check and the queue change happen together.
        // RepositoryException is not caught here because queueAssignTicket already wraps it.
        checkAgent(agentProfile);

        String strSubStatus = 
          getTicketStatusManager().getSubStatusNameFromSubStatusProperty(
            pTicket,
            getTicketPropertyManager().getSubStatusPropertyName());

        // make sure the ticket is open and not pending
        if (!getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) {
	  throw new TicketingException(
            ResourceUtils.getUserMsgResource("notClaimingNotOpenStatus",
                                             "atg.ticketing.Resources",
                                             sResourceBundle,
                                             new Object[] {strSubStatus}));
        }
          
   	// queue assign the ticket
        queueAssignTicket(pApplication, pTicket, agentProfile, pReason, pQueue);
        return null;
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Queue assigns ticket and creates activity item.
   * @param pApplication
   * @param pTicket
   * @param pAgentProfile
   * @param pReason
   * @param pQueue
   * @return RepositoryItem
   * @throws TicketingException
   */
  public RepositoryItem queueAssignTicket(final String pApplication,
                                          final RepositoryItem pTicket,
                                          final RepositoryItem pAgentProfile,
                                          final String pReason,
                                          final RepositoryItem pQueue) 
                                          throws TicketingException
  {
    return (RepositoryItem)
           new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          MutableRepositoryItem mitemQueueAssignment = null;

          /*
           * Fetch the existing queue assignment (which may be null)
           */
          RepositoryItem itemQueueAssignmentExisting =
            (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName());

          // Clearing an already cleared queue is a no-op: nothing is written and no activity is
          // created.
          if ((pQueue == null) && (itemQueueAssignmentExisting == null)) {
            /*
             * If the new queue is null and we are currently not assigned, then
             * we don't need to clear the queue assignment.
             */
            if (isLoggingDebug())
              logDebug("Not clearing queue assignment of ticket " +
                        pTicket + " because it is already cleared");

            return null;
          }

          /*
           * If the new queue is the same as the current queue, there is
           * nothing to do. This check is done inside the transaction.
           */
          if ((pQueue != null) && (itemQueueAssignmentExisting != null) &&
              pQueue.equals(getCurrentQueueAssignmentForTicket(pTicket))) {

            if (isLoggingDebug()) {
              logDebug("Not queue assigning ticket " + pTicket + 
                       " because it is already assigned to the queue " +
                       pQueue);
            }

            // The ticket is already in this queue, so it returns null without stamping the old
            // activity or creating a new one. In checked mode the comparison above can itself
            // throw on a queue and activity mismatch.
            return null;
          }

          // mark outstanding as completed
          if (itemQueueAssignmentExisting != null) {
	    // The open queue assignment is completed and saved even when the new queue is null, so the
	    // history shows when the ticket left its last queue.
	    MutableRepositoryItem mutableQueueAssignmentExisting = RepositoryUtils.
                                                      getMutableRepositoryItem(itemQueueAssignmentExisting);

	    mutableQueueAssignmentExisting.setPropertyValue(
              getActivityPropertyManager().getQueueAssignmentActivityCompletionTimePropertyName(),
                new Date(System.currentTimeMillis()));

	    // this is the repository call to update our outstanding item
	    getTicketingRepository().updateItem(mutableQueueAssignmentExisting);
          }

          MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

          /*
           * First, handle the special case where the new queue is null.
           */
          if (pQueue == null) {
            /*
             * Clear the queue assignment and the ticket queue.
             */
            mitemTicket.setPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName(), null);

            // Only the assignment and the queue are cleared. The due time and SLA values from the
            // previous queue stay on the ticket.
            mitemTicket.setPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName(), null);
          } else {
            mitemQueueAssignment = 
              createActivity(getQueueAssignmentActivityItemDescriptorName(), 
                             pApplication,
                             pAgentProfile,
                             pReason);

            mitemQueueAssignment.setPropertyValue(getActivityPropertyManager().
                                                  getQueueAssignmentActivityTicketQueuePropertyName(), pQueue);

            int minutesSla = 
              getSlaMinutesFromQueue(pQueue, pApplication, pTicket, pAgentProfile);
            // The SLA minutes are recorded on the activity even when they are zero and no due time
            // is set.
            mitemQueueAssignment.setPropertyValue(getActivityPropertyManager().
                                                  getQueueAssignmentActivitySlaMinutesPropertyName(), minutesSla);

	    // update ticket
            mitemTicket.setPropertyValue(getTicketPropertyManager().getQueueAssignmentActivityPropertyName(), 
                                         mitemQueueAssignment);

            mitemTicket.setPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName(), pQueue);

            Date slaBase = (Date)
              mitemTicket.getPropertyValue(getTicketPropertyManager().getSlaBaseTimestampPropertyName());

            if (slaBase != null && minutesSla != 0) {
	      // The due time is measured from the SLA base timestamp, not from now. For example, 120
	      // SLA minutes gives slaBase + 7,200,000 ms. With no base timestamp, or zero minutes, the
	      // existing due time is left unchanged rather than cleared.
	      Date dateDue = new Date(slaBase.getTime() + 1000l * 60l * minutesSla);
              mitemTicket.setPropertyValue(getTicketPropertyManager().getDueTimePropertyName(), dateDue);
            }

            // Only a real queue assignment is added to the ticket's activities; clearing the queue
            // adds none.
            addTicketActivity(mitemTicket, null, mitemQueueAssignment);
          }

          getTicketingRepository().updateItem(mitemTicket);

          return mitemQueueAssignment;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Set the default channel on the ticket.
   * @param pTicket
   * @param pAgentProfile
   * @param pDefaultChannel
   * @throws TicketingException
   */
  public void setDefaultChannel(final RepositoryItem pTicket,
                                RepositoryItem pAgentProfile,
                                final String pDefaultChannel) 
                                throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Setting default channgel: ticket: " +
                pTicket + ", agentProfile: " + pAgentProfile +
                ", defaultChannel: " + pDefaultChannel);
    
    /*
     * Convert the agent profile to the embedded agent in case the given
     * repository item is actually a profile.
     */
    final RepositoryItem agentProfile =
      getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes()) {
      /*
       * Validate the types.
       */
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    new TicketingTransactionAction() {
      protected Object doInTransaction() throws TicketingException {
        try {
          // Only ownership is checked here; checkAgent is not called, unlike the customer setters.
          verifyTicketOwnedByAgent(pTicket, agentProfile);

	  MutableRepositoryItem mitemTicket = 
            RepositoryUtils.getMutableRepositoryItem(pTicket);

	  mitemTicket.setPropertyValue(
            getTicketPropertyManager().getDefaultOutboundChannelPropertyName(),
            pDefaultChannel);

	  getTicketingRepository().updateItem(mitemTicket);
  	  return null;
        } catch (RepositoryException e) {
	  throw new TicketingException(e);
	}
      }
    }.doWithTransaction(getTransactionManager());
  }
}
