package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;
import atg.ticketing.messages.ReassignTicketMessage;
import atg.ticketing.messages.ReopenTicketMessage;
import atg.ticketing.messages.SuspendTicketMessage;
import atg.ticketing.messages.UnsuspendTicketMessage;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * TicketingManager is at the core of the Ticketing Framework. It is used to open, update,
 * assign, and close tickets.
 */
public class TicketingManager 
  extends GenericService
  implements TicketingPipelineConstants
{
  //------------------------------------------------------------------------------
  // STATIC MEMBERS
  //------------------------------------------------------------------------------
  
  static ResourceBundle sResourceBundle = 
    ResourceBundle.getBundle
      ("atg.ticketing.Resources",
       LangLicense.getLicensedDefault());

  public void reopenTicket 
    (final String          pApplication, 
     RepositoryItem        pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
        logDebug
          ("Reopen ticket: ticket: " + pTicket + ", application: " + pApplication + ", " +
           "agentProfile: " + pAgentProfile + ", reason: " + pReason);
    }

    
    // Declared final so the transaction action below can use it.
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    // Item-type checks run only when debug checking is on. Otherwise the arguments go straight
    // into the transaction.
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    // This final copy lets the anonymous transaction action refer to the ticket, since pTicket
    // itself is not final here.
    final RepositoryItem ticket = pTicket;
    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          checkAgent (agentProfile);
          
          RepositoryItem itemAgentAssigning = agentProfile;
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (ticket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only tickets with a closed sub-status can be reopened. Anything else is rejected
          // before the status is touched.
          if (!getTicketStatusManager().isClosedSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotReopenOpenTicket", "atg.ticketing.Resources", sResourceBundle));
          }
          String strReopenedStatusName = getTicketStatusManager().getReOpenedSubStatusName();
          changeTicketStatus(pApplication, pTicket, itemAgentAssigning, pReason, strReopenedStatusName);
          // After the status change, the SLA base timestamp is set to the current time.
          changeSlaBaseTimestamp
            (pApplication, pAgentProfile, pTicket, new Date (System.currentTimeMillis()));
          // With no agent, the ticket is reopened without an assignment, and the message below is
          // marked as a non-agent reopen.
          if (agentProfile != null) {
            assignTicket 
              (pApplication, ticket, itemAgentAssigning, pReason, agentProfile);
          }
          
          TicketingMessageSource messageSource = getTicketingMessageSource();
          // Messages are sent only when a message source is configured. The status and assignment
          // changes above do not depend on it.
          if (messageSource != null) {
            ReopenTicketMessage msg = new ReopenTicketMessage();
            msg.setOldStatus(strSubStatus);
            msg.setNewStatus(strReopenedStatusName);
            msg.setTicket(pTicket);
            msg.setAgentProfile(agentProfile);
            if (agentProfile == null) {
              msg.setActivityType("ReopenTicketEvent");
            } else {
              msg.setActivityType("AgentReopenTicketEvent");
            }
            msg.setReason(pReason);
            msg.setApplicationName(pApplication);
            msg.setInboundChannel((String)pTicket.getPropertyValue(getTicketPropertyManager().getCreationChannelPropertyName()));
            
            List items = (List)pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesByDatePropertyName());
            // The first entry of the activities-by-date list is read as the most recent activity.
            // Its owner and queue become the last-assigned user and group ids on the reopen
            // message.
            RepositoryItem latestActivity = (RepositoryItem)items.get(0);
            // Get last agent
            String owningAgentPropertyName = getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName();
            // Not every activity type has an owning-agent property. Reading a missing one throws
            // IllegalArgumentException, and the user id is then left unset instead of failing the
            // reopen.
            try {
              RepositoryItem owningAgentProperty = (RepositoryItem)latestActivity.getPropertyValue(owningAgentPropertyName);
              if (owningAgentProperty != null) {
                msg.setLastAssignedUserId(owningAgentProperty.getRepositoryId());
              }
            }
            catch(IllegalArgumentException iae) {
              //property not found
            }
            //Get last group
            String ticketQueuePropertyName = getActivityPropertyManager().getQueueAssignmentActivityTicketQueuePropertyName();
            // The queue property follows the same rule: when the latest activity has none, the
            // group id stays unset.
            try {
              RepositoryItem ticketQueueProperty = (RepositoryItem)latestActivity.getPropertyValue(ticketQueuePropertyName);
              if (ticketQueueProperty != null) {
                msg.setLastAssignedGroupId(ticketQueueProperty.getRepositoryId());
              }
            }
            catch(IllegalArgumentException iae) {
              //property not found
            }
            messageSource.fireTicketingMessage(msg);
          }
          
          return null;
        }
      };
    action.doWithTransaction (getTransactionManager());
  }

  public RepositoryItem suspendTicket 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason,
     final boolean         pPendingOwnershipFlag,
     final Date            pPendingDateTime)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Suspend ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", pendingOwnershipFlag: " + pPendingOwnershipFlag +
         ", pendingDateTime: " + pPendingDateTime + ", application: " + pApplication);
    }

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }

    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          // RepositoryException is wrapped because doInTransaction may only throw
          // TicketingException.
          try {          
            checkAgent (agentProfile);
            verifyTicketOwnedByAgent (pTicket, agentProfile);
            
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
  
            // Only an open sub-status that is not already pending can be suspended. Closed or
            // pending tickets are rejected before anything is changed.
            if (!getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotSuspendClosedTicket", "atg.ticketing.Resources", sResourceBundle));
            }
                 
            MutableRepositoryItem mitemTicket = 
              RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            // A null pending time leaves any pending time already stored unchanged.
            if (pPendingDateTime != null) {
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getPendingTimePropertyName(), pPendingDateTime);
            }
            
            // The flag is set only when an agent is known. A null agent with the flag true leaves
            // the flag unset and the ticket neither unassigned nor marked.
            if (pPendingOwnershipFlag && agentProfile != null) {
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getHasPendingOwnershipPropertyName(), 
                 Boolean.TRUE);
            }
            
            // When the agent does not keep ownership, a current owner is removed by assigning to a
            // null target. A ticket with no owner is left as it is.
            if (!pPendingOwnershipFlag) {
              RepositoryItem itemCurrentOwner = getCurrentAgentAssignmentForTicket (mitemTicket);
              if (itemCurrentOwner != null) {
                assignTicket (pApplication, mitemTicket, agentProfile, pReason, null);
              }
            }
            
            String strNewSubStatusName = getTicketStatusManager().getPendingSubStatusName();
            // The status change runs after the ownership changes, and its result is what
            // suspendTicket returns. updateItem then persists the pending time and flag set on the
            // mutable copy.
            RepositoryItem itemTkt = changeTicketStatus(pApplication, mitemTicket, agentProfile, pReason, strNewSubStatusName); 
            getTicketingRepository().updateItem(mitemTicket);
            TicketingMessageSource messageSource = getTicketingMessageSource();
            if (messageSource != null) {
              SuspendTicketMessage msg = new SuspendTicketMessage();
              msg.setOldStatus(strSubStatus);
              msg.setNewStatus(strNewSubStatusName);
              msg.setTicket(pTicket);
              msg.setAgentProfile(agentProfile);
              msg.setPendingTime(pPendingDateTime);
              msg.setPendingOwnership(pPendingOwnershipFlag);
              msg.setReason(pReason);
              msg.setApplicationName(pApplication);
              msg.setType("Suspend");
              msg.setActivityType("StatusTicketEvent");
              messageSource.fireTicketingMessage(msg);
            }
            return itemTkt;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    return (RepositoryItem) action.doWithTransaction (getTransactionManager());
  }

  public void unsuspendTicket 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Unsuspend ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication);
    }
        
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsTicket(pTicket);
      verifyIsAgent(agentProfile);
    }
    
    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          try {
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
            if (!getTicketStatusManager().isPendingSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotUnsuspendNonPendingTicket", "atg.ticketing.Resources", sResourceBundle));
            }
            
            MutableRepositoryItem mitemTicket = 
              RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            // The pending time is cleared on every unsuspend, whichever sub-status is restored
            // below.
            mitemTicket.setPropertyValue
              (getTicketPropertyManager().getPendingTimePropertyName(), null);
            
              // Restore the sub-status the ticket had before its last status change
              RepositoryItem[] itemStatusChanges = retrieveStatusChangeActivities (mitemTicket);
              if (itemStatusChanges.length > 0) {
                // The last status-change activity is taken as the change that moved the ticket
                // into pending, so its previous sub-status is the one restored.
                RepositoryItem itemStatusChange = itemStatusChanges[itemStatusChanges.length - 1];
                String strOldSubStatus = 
                getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                  (itemStatusChange, 
                   getActivityPropertyManager().getStatusChangeActivityPreviousSubStatusPropertyName());
                // If that activity recorded no previous sub-status, the configured unsuspended
                // sub-status is used, just as for a ticket with no status-change activities.
                if (strOldSubStatus != null) {
                  changeTicketStatus(pApplication, pTicket, agentProfile, pReason, strOldSubStatus);
                }
                else {
                  changeTicketStatus
                    (pApplication, pTicket, agentProfile, pReason, getUnsuspendedTicketSubStatus());
                }
              }
              else {
                // No status change activities: fall back to the configured unsuspended sub-status
                changeTicketStatus
                  (pApplication, pTicket, agentProfile, pReason, getUnsuspendedTicketSubStatus());
            }
              
            // Pending ownership is set by suspendTicket, which then does not unassign the owner.
            // The flag is cleared here even when no agent is given, so a later suspend and
            // unsuspend start from the ordinary path.
            if (Boolean.TRUE.equals 
                (mitemTicket.getPropertyValue
                   (getTicketPropertyManager().getHasPendingOwnershipPropertyName()))) {
              if (agentProfile != null) {
                RepositoryItem itemCurrentOwner = getCurrentAgentAssignmentForTicket (pTicket);
                // An agent who kept ownership while pending is not assigned to the ticket a second
                // time.
                if (!agentProfile.equals(itemCurrentOwner)) {
                  assignTicket 
                    (pApplication, pTicket, agentProfile, pReason, agentProfile);
                }
              }
              mitemTicket.setPropertyValue
                (getTicketPropertyManager().getHasPendingOwnershipPropertyName(), Boolean.FALSE);
            }
            else if (agentProfile != null) {
              // Without pending ownership, the owner may have been removed on suspend, so the
              // unsuspending agent takes the ticket.
              assignTicket (pApplication, mitemTicket, agentProfile, pReason, agentProfile);
            }
            // This persists the cleared pending time and pending-ownership flag set on the mutable
            // copy.
            getTicketingRepository().updateItem(mitemTicket);
            TicketingMessageSource messageSource = getTicketingMessageSource();
            if (messageSource != null) {
              UnsuspendTicketMessage msg = new UnsuspendTicketMessage();
              msg.setOldStatus(strSubStatus);
              // The message carries the configured unsuspended sub-status as the new status.
              msg.setNewStatus(getUnsuspendedTicketSubStatus());
              msg.setTicket(pTicket);
              msg.setAgentProfile(agentProfile);
              msg.setReason(pReason);
              msg.setApplicationName(pApplication);
              msg.setType("Unsuspend");
              msg.setActivityType("StatusTicketEvent");
              messageSource.fireTicketingMessage(msg);
            }
            
            return null;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    action.doWithTransaction(getTransactionManager());
  }

  public RepositoryItem reassignTicket 
    (final String         pApplication, 
     final RepositoryItem pTicket, 
     RepositoryItem       pAgentProfile, 
     final String         pReason,
     final RepositoryItem pTargetTicketQueue,
     final RepositoryItem pTargetAgentProfile)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Reassign ticket: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication + ", targetAgentProfile: " + pTargetAgentProfile + 
         ", targetTicketQueue: " + pTargetTicketQueue);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsAgent(pTargetAgentProfile);
      verifyIsQueue(pTargetTicketQueue);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          // The acting agent is checked inside the transaction, before the target arguments are
          // validated.
          checkAgent (agentProfile);
          
          // At least one target is required. When both are given, the ticket is moved to the queue
          // first and then assigned to the agent.
          if (pTargetTicketQueue == null && pTargetAgentProfile == null) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("mustSpecifyProfileOrQueue", "atg.ticketing.Resources", sResourceBundle));
          }
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only tickets with an open sub-status can be reassigned.
          if (!getTicketStatusManager().isOpenSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotReassignNonOpenTicket", "atg.ticketing.Resources", sResourceBundle));
          }
          
          // This is read before any reassignment, so the message carries the queue the ticket was
          // in beforehand.
          RepositoryItem initialAgentGroup = (RepositoryItem)pTicket.getPropertyValue(getTicketPropertyManager().getTicketQueuePropertyName());
          
          if (pTargetTicketQueue != null) {
            queueAssignTicket(pApplication, pTicket, agentProfile, pReason, pTargetTicketQueue);
          }
          // This runs even when only a queue is given, in which case the target agent passed on is
          // null. Its result is the method's return value.
          RepositoryItem itemAct =  assignTicket(pApplication, pTicket, agentProfile, pReason, pTargetAgentProfile); 
          
          TicketingMessageSource messageSource = getTicketingMessageSource();
          if (messageSource != null) {
            ReassignTicketMessage msg = new ReassignTicketMessage();
            msg.setTicket(pTicket);
            msg.setInitialAgentGroup(initialAgentGroup);
            msg.setAgentProfile(agentProfile);
            msg.setTargetAgent(pTargetAgentProfile);
            msg.setTargetQueue(pTargetTicketQueue);
            msg.setApplicationName(pApplication);
            msg.setActivityType("ReassignTicketEvent");
            messageSource.fireTicketingMessage(msg);
          }
          
          return itemAct;
        }
      };
    return (RepositoryItem) action.doWithTransaction (getTransactionManager());
  }

  public void markTicketArchived 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Mark ticket archived: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          checkAgent (agentProfile);
          
          String strSubStatus = 
            getTicketStatusManager().getSubStatusNameFromSubStatusProperty
              (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
          
          // Only closed tickets can be archived, and the current sub-status is put into the error
          // text. The ticket moves to the archive-pending sub-status, not directly to archived.
          if (!getTicketStatusManager().isClosedSubStatus(strSubStatus)) {
            throw new TicketingException
              (ResourceUtils.getUserMsgResource
                 ("cannotArchiveNotClosedStatus", "atg.ticketing.Resources", sResourceBundle,
                  new Object [] { strSubStatus }));
          }
          
          try {
            RepositoryUtils.getMutableRepositoryItem(pTicket);
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
          
          changeTicketStatus
            (pApplication, pTicket, agentProfile, pReason, 
             getTicketStatusManager().getArchivePendingSubStatusName());
          
          return null;
        }
      };
    action.doWithTransaction (getTransactionManager());
  }


  public void markTicketRestored 
    (final String          pApplication, 
     final RepositoryItem  pTicket, 
     RepositoryItem        pAgentProfile,
     final String          pReason,
     final String          pNewSubStatus)
    throws TicketingException
  {
    if (isLoggingDebug()) {
      logDebug
        ("Mark ticket restored: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + 
         ", application: " + pApplication +
         ", reason: " + pReason +
         ", newSubStatus: " + pNewSubStatus);
    }
    
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
    if (isDebugCheckItemTypes()) {
      verifyIsAgent(agentProfile);
      verifyIsTicket(pTicket);
    }

    TicketingTransactionAction action = 
      new TicketingTransactionAction () {
        protected Object doInTransaction ()
          throws TicketingException
        {
          try {          
            checkAgent (agentProfile);
          
            String strSubStatus = 
              getTicketStatusManager().getSubStatusNameFromSubStatusProperty
                (pTicket, getTicketPropertyManager().getSubStatusPropertyName());
            
            // Restoring is allowed only from an archived sub-status. pNewSubStatus is then applied
            // as given.
            if (!getTicketStatusManager().isArchivedSubStatus(strSubStatus)) {
              throw new TicketingException
                (ResourceUtils.getUserMsgResource
                   ("cannotRestoreNotArchivedStatus", "atg.ticketing.Resources", sResourceBundle,
                    new Object [] { strSubStatus }));
            }
            
            RepositoryUtils.getMutableRepositoryItem(pTicket);
            
            changeTicketStatus 
              (pApplication, pTicket, agentProfile, pReason, pNewSubStatus);
            
            return null;
          }
          catch (RepositoryException re) {
            throw new TicketingException (re);
          }
        }
      };
    action.doWithTransaction (getTransactionManager());
  }

  //-----------------------------------
  public RepositoryItem getTicketByID 
    (String pTicketID)
    throws TicketingException
  {
    try {
      return getTicketingRepository().getItem
        (pTicketID, getTicketItemDescriptorName());
    }
    catch (RepositoryException re) {
      // Repository failures are rethrown as TicketingException, so callers handle a single checked
      // exception type.
      throw new TicketingException (re);
    }
  }
}
