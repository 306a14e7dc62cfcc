package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;
import atg.ticketing.messages.ChangeEscalationLevelTicketMessage;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Each public operation resolves the agent profile from a possible profile. It checks item types
 * only when debugCheckItemTypes is on, and runs its repository work inside a
 * TicketingTransactionAction. A RepositoryException is rethrown as a TicketingException.
 */
public class TicketingManager extends GenericService implements
        TicketingPipelineConstants {
    // Resource bundle for user messages
    static ResourceBundle sResourceBundle = ResourceBundle.getBundle(
            "atg.ticketing.Resources",
            LangLicense.getLicensedDefault());

    //-------------------------------------
    /**
     * Sets up the properties passed in on a new activity. All needed properties
     * are set up.
     */
    protected void setBasicActivityProperties(String pApplication,
            RepositoryItem pAgentProfile, String pReason,
            MutableRepositoryItem pActivity) throws RepositoryException,
            TicketingException {
        // Initialize the activity

        ActivityPropertyManager propMan = getActivityPropertyManager();

        // Provide the agent profile
        pActivity.setPropertyValue(propMan.getAgentProfilePropertyName(),
                pAgentProfile);

        // Set the time an activity was opened
        pActivity.setPropertyValue(propMan.getCreationTimePropertyName(),
                new Date(System.currentTimeMillis()));

        // A null reason leaves the reason property unset. Agent, creation time and application are
        // always set.
        if (pReason != null) {
            getActivityReasonManager().setEnumPropertyByName(
                    pActivity,
                    getActivityPropertyManager().getReasonPropertyName(),
                    pReason);
        }

        // Set the application
        pActivity.setPropertyValue(propMan.getApplicationPropertyName(),
                pApplication);

    }

    //-------------------------------------
    /**
     * Changes the status for the specified ticket to the specified status.
     * Creates a new activity which represents the status change which it
     * returns. The activity is filled in with the previous sub status and the
     * newly set one.
     * <p>
     * If the new substatus is the same as the one on the ticket, then the
     * substatus is not changed, and a null value will be returned.
     */
    public RepositoryItem changeTicketStatus(final String pApplication,
            final RepositoryItem pTicket, RepositoryItem pAgentProfile,
            final String pReason, final String pNewSubStatus)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Change ticket status: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newSubStatus: " + pNewSubStatus);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        // Item types are verified only in this debug mode. Otherwise the arguments are used
        // unchecked.
        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        // The anonymous action class can only capture final locals, and the parameter is
        // reassigned above, so a final copy is needed.
        final RepositoryItem agentProfile = pAgentProfile;

        // doWithTransaction returns Object, so the activity, or null, is cast back.
        RepositoryItem retVal = (RepositoryItem) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    // If the values are not changing, then just return.
                    String strExistingSubStatus = getTicketStatusManager()
                            .getSubStatusNameFromSubStatusProperty(
                                    pTicket,
                                    getTicketPropertyManager()
                                            .getSubStatusPropertyName());

                    // The reference test covers both values being null. The equals test covers
                    // equal strings held in different objects. When the substatus does not change,
                    // no activity is created and nothing is written.
                    if (strExistingSubStatus == pNewSubStatus
                            || ((strExistingSubStatus != null) && strExistingSubStatus
                                    .equals(pNewSubStatus))) {
                        if (isLoggingDebug()) {
                            logDebug("SubStatus is not changing (already "
                                    + strExistingSubStatus + " on ticket "
                                    + pTicket + "), returning.");
                        }

                        return null;
                    }

                    // The activity records the old substatus, read before the ticket is changed,
                    // and the new one. So the read above must stay ahead of the ticket update.
                    MutableRepositoryItem mitemStatusChange = createActivity(
                            getStatusChangeActivityItemDescriptorName(),
                            pApplication, agentProfile, pReason);

                    getTicketStatusManager().setSubStatusPropertyByName(
                            mitemStatusChange,
                            getActivityPropertyManager()
                                    .getStatusChangeActivityPreviousSubStatusPropertyName(),
                            strExistingSubStatus);
                    getTicketStatusManager().setSubStatusPropertyByName(
                            mitemStatusChange,
                            getActivityPropertyManager()
                                    .getStatusChangeActivityNewSubStatusPropertyName(),
                            pNewSubStatus);

                    MutableRepositoryItem mutableTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);

                    getTicketStatusManager().setSubStatusPropertyByName(
                            mutableTicket,
                            getTicketPropertyManager().getSubStatusPropertyName(),
                            pNewSubStatus);

                    // Store it
                    addTicketActivity(mutableTicket, null, mitemStatusChange);

                    // Transient tickets are only changed in memory here. They are written by
                    // saveTicket, which handles the first add.
                    if (!mutableTicket.isTransient()) {
                        getTicketingRepository().updateItem(mutableTicket);
                    }

                    return mitemStatusChange;
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
            }
        }.doWithTransaction(getTransactionManager());

        return retVal;
    }

    //-------------------------------------
    /**
     * Changes the escalation level for the specified ticket to the specified
     * escalation level. Creates a new activity item which represents the
     * escalation level change. The activity is filled in with the previous and
     * new escalation level.
     * <p>
     * If the values for the previous and new escalation levels are the same,
     * then returns null.
     */
    public RepositoryItem changeTicketEscalationLevel(
            final String pApplication, final RepositoryItem pTicket,
            RepositoryItem pAgentProfile, final String pReason,
            final String pNewEscalationLevel) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Change ticket escalation level: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newEscalationLevel: " + pNewEscalationLevel);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        RepositoryItem retVal = (RepositoryItem) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    // If the values are not changing, then just return.
                    String strExistingEscalationLevel = (String) pTicket
                            .getPropertyValue(getTicketPropertyManager()
                                    .getEscalationLevelPropertyName());

                    // As with the substatus, the reference test covers both values being null.
                    // When nothing changes, the pipeline is not run, no activity is created, the
                    // count does not change and no message is fired.
                    if (strExistingEscalationLevel == pNewEscalationLevel
                            || ((strExistingEscalationLevel != null) && strExistingEscalationLevel
                                    .equals(pNewEscalationLevel))) {
                        if (isLoggingDebug()) {
                            logDebug("Escalation level is not changing (already "
                                    + strExistingEscalationLevel
                                    + " on ticket "
                                    + pTicket
                                    + "), returning.");
                        }

                        return null;
                    }

                    // The escalation pipeline is optional, and a null name skips it. It runs
                    // before the ticket is changed, so it still sees the old escalation level on
                    // pTicket. It receives the new level and the reason under the keys
                    // "escalationLevel" and "reason".
                    String strPipelineToRun = getPipelineToRunForName("escalateTicketPipeline");

                    if (strPipelineToRun != null) {
                        TicketingPipelineParameter param = createPipelineParameter(
                                "escalateTicketPipeline", pApplication,
                                pTicket, agentProfile);

                        param.getAdditionalParameters().put(
                                "escalationLevel",
                                pNewEscalationLevel);
                        param.getAdditionalParameters().put(
                                "reason",
                                pReason);

                        invokeChain(strPipelineToRun, param);
                    }

                    MutableRepositoryItem mitemEscalationChange = createActivity(
                            getEscalationLevelChangeActivityItemDescriptorName(),
                            pApplication, agentProfile, pReason);

                    // Update the activity with the previous and the new
                    // values

                    mitemEscalationChange
                            .setPropertyValue(
                                    getActivityPropertyManager()
                                            .getEscalationChangeActivityPreviousEscalationLevelPropertyName(),
                                    strExistingEscalationLevel);
                    mitemEscalationChange
                            .setPropertyValue(
                                    getActivityPropertyManager()
                                            .getEscalationChangeActivityNewEscalationLevelPropertyName(),
                                    pNewEscalationLevel);

                    MutableRepositoryItem mitemTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);

                    mitemTicket
                            .setPropertyValue(
                                    getTicketPropertyManager()
                                            .getEscalationLevelPropertyName(),
                                    pNewEscalationLevel);

                    // A missing count is treated as zero. For example, the first escalation stores
                    // 1, and a ticket with a count of 3 stores 4.
                    Integer intExistingCount = (Integer) mitemTicket
                            .getPropertyValue(getTicketPropertyManager()
                                    .getEscalationCountPropertyName());

                    int cNew = 1;

                    if (intExistingCount != null) {
                        cNew += intExistingCount.intValue();
                    }

                    mitemTicket
                            .setPropertyValue(
                                    getTicketPropertyManager()
                                            .getEscalationCountPropertyName(),
                                    cNew);

                    addTicketActivity(mitemTicket, null, mitemEscalationChange);

                    // Transient tickets are not written here. saveTicket performs their first add.
                    if (!mitemTicket.isTransient()) {
                        getTicketingRepository().updateItem(mitemTicket);
                    }

                    // The message is only fired when a message source is configured. It is fired
                    // after the repository update, inside the transaction.
                    if (getTicketingMessageSource() != null) {
                        /*
                         * Fire a message, for the escalation level change.
                         */
                        ChangeEscalationLevelTicketMessage msg = new ChangeEscalationLevelTicketMessage();
                        msg.setOldEscalationLevel(strExistingEscalationLevel);
                        msg.setNewEscalationLevel(pNewEscalationLevel);
                        msg.setTicket(pTicket);
                        msg.setAgentProfile(agentProfile);
                        // Without an agent profile, the change is reported as a system escalation
                        // rather than an agent one.
                        if (agentProfile == null) {
                            msg.setActivityType("EscalationTicketEvent");
                        } else {
                            msg.setActivityType("AgentEscalationTicketEvent");
                        }
                        msg.setReason(pReason);
                        msg.setApplicationName(pApplication);

                        getTicketingMessageSource().fireTicketingMessage(msg);
                    }

                    return mitemEscalationChange;
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
            }
        }.doWithTransaction(getTransactionManager());

        return retVal;
    }

    //-------------------------------------
    /**
     * Gets the default escalation ticket queue for the specified ticket.
     */
    protected RepositoryItem getDefaultEscalationQueueForTicket(
            RepositoryItem pTicket) throws TicketingException {
        // First, take it from the current queue for the ticket.
        RepositoryItem ticketQueueEscalate = null;
        // The current queue's own escalation queue is used first. The configured queue name is
        // only a fallback, and null is returned when neither yields a queue.
        RepositoryItem ticketQueueCur = getCurrentQueueAssignmentForTicket(pTicket);

        if (ticketQueueCur != null) {
            ticketQueueEscalate = getTicketQueueManager()
                    .getTicketQueueDefaultEscalationTicketQueue(ticketQueueCur);
        }

        // If still null, then fall back to the named ticket queue
        String strDefaultName = getDefaultEscalationTicketQueueName();

        if ((ticketQueueEscalate == null) && (strDefaultName != null)) {
            ticketQueueEscalate = getTicketQueueManager().getTicketQueueByName(
                    strDefaultName);

            // An error is logged only when a name is configured but no queue has that name. No
            // configured name is a silent null.
            if (ticketQueueEscalate == null) {
                logError("Failed find ticket queue with the defaultEscalationTicketQueueName of "
                        + strDefaultName);
            }
        }

        return ticketQueueEscalate;
    }

    //-------------------------------------
    /**
     * Escalates the specified ticket to the default escalation queue with the
     * default escalation level.
     * <p>
     * @return true if the ticket was escalated, false if not possible to find a
     *              default escalation ticket queue or the default escalation
     *              level for the ticket.
     */
    public boolean escalateTicketToDefaultQueue(final String pApplication,
            final RepositoryItem pTicket, final RepositoryItem pAgentProfile,
            final String pReason, final String pNewEscalationLevel)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Escalate ticket to default queue: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile + ", application: "
                    + pApplication + ", newEscalationLevel: " + pNewEscalationLevel);
        }

        // Handle possible agent profiles
        final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(agentProfile);
            verifyIsTicket(pTicket);
        }

        // All three steps below run inside one transaction action. The method returns false
        // without changing anything when no escalation queue or escalation level can be
        // determined.
        Boolean boolResult = (Boolean) new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                // Determine the escalation ticket queue.
                RepositoryItem ticketQueueEscalate = getDefaultEscalationQueueForTicket(pTicket);

                if (ticketQueueEscalate == null) {
                    if (isLoggingDebug()) {
                        logDebug("No default escalation ticket queue found, returning false.");
                    }

                    return Boolean.FALSE;
                }

                String strNewEscalationLevel = pNewEscalationLevel;

                // An explicit level takes priority. The configured default is used only when none
                // is passed in.
                if (strNewEscalationLevel == null) {
                    strNewEscalationLevel = getDefaultEscalatedTicketEscalationLevel();
                }

                if (strNewEscalationLevel == null) {
                    logDebug("No new escalation level specified, and no default escalation level specified. Returning false.");
                    return Boolean.FALSE;
                }

                // Change the escalation level, then move the ticket to the
                // escalation queue and unassign it from any agent.

                changeTicketEscalationLevel(pApplication, pTicket,
                        pAgentProfile, pReason, strNewEscalationLevel);

                queueAssignTicket(pApplication, pTicket, agentProfile,
                        pReason, ticketQueueEscalate);

                // And unassign it from the agent.
                assignTicket(pApplication, pTicket, agentProfile, pReason, null);

                return Boolean.TRUE;
            }
        }.doWithTransaction(getTransactionManager());

        return boolResult;
    }

    //-------------------------------------
    /**
     * Saves the ticket (i.e., does an Repository.updateItem()), and handles the
     * case where the ticket is transient.
     */
    public void saveTicket(final RepositoryItem pTicket,
            RepositoryItem pAgentProfile) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Saving ticket: ticket: " + pTicket + ", agentProfile: "
                    + pAgentProfile);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsAgent(pAgentProfile);
            verifyIsTicket(pTicket);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                try {
                    TicketPropertyManager propMan = getTicketPropertyManager();

                    RepositoryItem itemCustomerDetails = (RepositoryItem) pTicket
                            .getPropertyValue(propMan
                                    .getCustomerDetailsPropertyName());

                    // A transient customer-details item is added before the ticket is written, so
                    // the ticket can reference a stored item.
                    if ((itemCustomerDetails != null)
                            && itemCustomerDetails.isTransient()) {
                        getTicketingRepository().addItem(
                                RepositoryUtils
                                        .getMutableRepositoryItem(itemCustomerDetails));
                    }

                    MutableRepositoryItem mitemTicket = RepositoryUtils
                            .getMutableRepositoryItem(pTicket);
                    MutableRepository repository = (MutableRepository) mitemTicket
                            .getRepository();

                    HashSet setActivitiesRestore = new HashSet();
                    List listExternalReferencesRestore = new ArrayList();

                    RepositoryItem itemQueueAssignmentActivityRestore = null;
                    RepositoryItem itemAgentAssignmentActivityRestore = null;

                    // The save pipeline runs before any write, on the mutable ticket with all its
                    // properties still attached. It is skipped when no pipeline is configured
                    // under this name.
                    String strPipelineToRun = getPipelineToRunForName("saveTicketPipeline");

                    // Run before the ticket is written out.
                    if (strPipelineToRun != null) {
                        // No application is passed in for this pipeline call.
                        TicketingPipelineParameter param = createPipelineParameter("saveTicketPipeline", null, mitemTicket, agentProfile);

                        invokeChain(strPipelineToRun, param);
                    }

                    // A transient ticket is written in two passes. The activities, external
                    // references and both assignment-activity references are detached first, so
                    // the initial add writes only the ticket itself. The ticket then exists for
                    // the items that point back to it, and everything is reattached after the add.
                    if (mitemTicket.isTransient()) {
                        /*
                         * Some properties are cleared before the initial add,
                         * and their saved values are restored after it.
                         */

                        // Clear the activities property.
                        Set setActivities = (Set) mitemTicket
                                .getPropertyValue(propMan
                                        .getActivitiesPropertyName());
                        // The saved copies are taken before clearing, because clear() empties the
                        // live collection held by the item. Without the copy, the values would be
                        // lost.
                        setActivitiesRestore.addAll(setActivities);
                        setActivities.clear();

                        // Clear the external references property.
                        List listExternalReferences = (List) mitemTicket
                                .getPropertyValue(propMan
                                        .getExternalReferencesPropertyName());
                        listExternalReferencesRestore.addAll(listExternalReferences);
                        listExternalReferences.clear();

                        // Also clear the agent assignment activity property.
                        itemAgentAssignmentActivityRestore = (RepositoryItem) mitemTicket
                                .getPropertyValue(propMan
                                        .getAgentAssignmentActivityPropertyName());
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getAgentAssignmentActivityPropertyName(),
                                        null);

                        // And the queue assignment activity property.
                        itemQueueAssignmentActivityRestore = (RepositoryItem) mitemTicket
                                .getPropertyValue(propMan
                                        .getQueueAssignmentActivityPropertyName());
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getQueueAssignmentActivityPropertyName(),
                                        null);

                        // After this add, the ticket exists in the repository and can be the
                        // target of each activity's ticket property.
                        repository.addItem(mitemTicket);

                        // Activities are a collection, so we have to add them
                        // separately
                        // and restore the collection afterwards
                        mitemTicket.setPropertyValue(propMan
                                .getActivitiesPropertyName(), setActivitiesRestore);
                        // Each activity has its ticket property set to the ticket that was just
                        // added, and is then added itself. Activities are therefore only written
                        // after their ticket.
                        addTicketReferencingItemsInCollection(
                                repository,
                                setActivitiesRestore,
                                getActivityPropertyManager()
                                        .getTicketPropertyName(), mitemTicket);

                        // Restore the other properties.
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getAgentAssignmentActivityPropertyName(),
                                        itemAgentAssignmentActivityRestore);
                        mitemTicket
                                .setPropertyValue(
                                        propMan
                                                .getQueueAssignmentActivityPropertyName(),
                                        itemQueueAssignmentActivityRestore);
                        mitemTicket.setPropertyValue(propMan
                                .getExternalReferencesPropertyName(),
                                listExternalReferencesRestore);
                        // External references are added as plain items, with no ticket
                        // back-reference set on them.
                        addItemsInCollection(repository, listExternalReferencesRestore);
                    }

                    // This runs for both new and existing tickets. For a new ticket, it stores the
                    // restored collections and assignment references on top of the stripped first
                    // add.
                    repository.updateItem(mitemTicket);
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }

    //------------------------------------
    /**
     * Does a repository add on each of items in the collection specified. It
     * adds each of the items in the collection as items to the specified
     * repository.
     */
    protected void addItemsInCollection(MutableRepository pRepository,
            Collection pCollItems) throws RepositoryException {
        // A null or empty collection adds nothing.
        if ((pCollItems == null) || (pCollItems.size() == 0)) {
            return;
        }

        Iterator iterItems = pCollItems.iterator();

        while (iterItems.hasNext()) {
            RepositoryItem itemCur = (RepositoryItem) iterItems.next();
            MutableRepositoryItem mitem = RepositoryUtils
                    .getMutableRepositoryItem(itemCur);

            pRepository.addItem(mitem);
        }

    }

    //------------------------------------
    /**
     * Does a repository add on each of items in the collection specified. It
     * adds each of the items in the collection as items to the specified
     * repository. The ticket property is set to point to the ticket on each of
     * the items added.
     */
    protected void addTicketReferencingItemsInCollection(
            MutableRepository pRepository, Collection pCollItems,
            String pTicketPropertyName, RepositoryItem pTicket)
            throws RepositoryException {
        // A null or empty collection adds nothing, and no ticket property is set.
        if ((pCollItems == null) || (pCollItems.size() == 0)) {
            return;
        }

        Iterator iterItems = pCollItems.iterator();

        while (iterItems.hasNext()) {
            MutableRepositoryItem mitem = RepositoryUtils.getMutableRepositoryItem((RepositoryItem) iterItems.next());

            // Set the ticket on this item, then add.
            mitem.setPropertyValue(pTicketPropertyName, pTicket);
            pRepository.addItem(mitem);
        }

    }

    //------------------------------------
    /**
     * Deletes the specified ticket. This method will also clear the duplicate
     * of values.
     * <p>
     * @param pTicket The ticket to delete
     */
    public void deleteTicket(final RepositoryItem pTicket,
            RepositoryItem pAgentProfile) throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Deleting ticketing: ticket: " + pTicket
                    + ", agentProfile: " + pAgentProfile);
        }

        // Handle possible agent profiles
        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsTicket(pTicket);
            verifyIsAgent(pAgentProfile);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                // The agent is checked before any related ticket is touched.
                checkAgent(agentProfile);

                try {
                    // Other tickets that list this one as related are updated first, so no stored
                    // related-tickets list still holds the deleted ticket.
                    RepositoryItem[] ticketsReverseRelated = getReverseRelatedTickets(pTicket);
                    TicketPropertyManager propMan = getTicketPropertyManager();

                    // First remove this ticket from the tickets related to it.
                    if ((ticketsReverseRelated != null)
                            && (ticketsReverseRelated.length != 0)) {
                        for (int i = 0; i < ticketsReverseRelated.length; i++) {
                            MutableRepositoryItem mitemRelatedTicketCur = RepositoryUtils
                                    .getMutableRepositoryItem(ticketsReverseRelated[i]);
                            List listRelatedTickets = (List) mitemRelatedTicketCur
                                    .getPropertyValue(propMan
                                            .getRelatedTicketsPropertyName());

                            // List.remove(Object) drops only the first match, so the loop removes
                            // every duplicate entry.
                            while (listRelatedTickets.contains(pTicket)) {
                                listRelatedTickets.remove(pTicket);
                            }

                            getTicketingRepository().updateItem(mitemRelatedTicketCur);
                        }
                    }

                    // Handle the duplicateOf reverse property, and then the
                    // originated from.

                    clearReverseProperty(pTicket,
                            propMan.getDuplicateOfTicketPropertyName());
                    clearReverseProperty(pTicket,
                            propMan.getOriginatingTicketPropertyName());

                    MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

                    getTicketingRepository().removeItem(
                            mitemTicket.getRepositoryId(),
                            mitemTicket.getItemDescriptor().getItemDescriptorName());

                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }
                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }

    //-------------------------------------
    /**
     * Merges the first ticket specified into the second ticket specified. The
     * <code>mergers</code> array is used to handle the actual moving of the
     * data from the first ticket to the second.
     */
    public void mergeTicket(final RepositoryItem pMergeTicket,
            final RepositoryItem pTargetTicket, RepositoryItem pAgentProfile)
            throws TicketingException {
        if (isLoggingDebug()) {
            logDebug("Merging tickets: mergeTicket: " + pMergeTicket
                    + ", targetTicket: " + pTargetTicket + ", agentProfile: "
                    + pAgentProfile);
        }

        pAgentProfile = getItemFromPossibleProfile(pAgentProfile);

        if (isDebugCheckItemTypes()) {
            verifyIsTicket(pMergeTicket);
            verifyIsTicket(pTargetTicket);
            verifyIsAgent(pAgentProfile);
        }

        final RepositoryItem agentProfile = pAgentProfile;

        new TicketingTransactionAction() {
            protected Object doInTransaction() throws TicketingException {
                checkAgent(agentProfile);
                // Only the ticket being merged away is checked for ownership by the agent. The
                // target ticket is not checked.
                verifyTicketOwnedByAgent(pMergeTicket, agentProfile);

                try {
                    MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTargetTicket);

                    Merger[] mergers = getTicketMergers();

                    // Merging with no mergers would only delete the merge ticket, so an empty or
                    // missing mergers array is rejected before anything is written.
                    if ((mergers == null) || (mergers.length == 0)) {
                        throw new TicketingException(ResourceUtils
                                .getUserMsgResource(
                                        "atLeastOneMergerMustBeSpecified",
                                        "atg.ticketing.Resources",
                                        sResourceBundle));
                    }

                    if (mergers != null) {
                        // Mergers run in array order, each reading the merge ticket and writing
                        // into the same mutable target.
                        for (int i = 0; i < mergers.length; i++) {
                            mergers[i].mergeInto(pMergeTicket, mitemTicket);
                        }
                    }

                    // The target is saved before the merge ticket is deleted, so the mergers read
                    // the merge ticket while it still exists. The deletion then clears references
                    // to it, using the same agent.
                    getTicketingRepository().updateItem(mitemTicket);

                    deleteTicket(pMergeTicket, agentProfile);
                } catch (RepositoryException e) {
                    throw new TicketingException(e);
                }

                return null; // doInTransaction()
            }
        }.doWithTransaction(getTransactionManager());
    }
}
