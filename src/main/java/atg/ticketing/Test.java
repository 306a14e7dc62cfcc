package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.userprofiling.ProfileTools;

import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;

    /**
     * Nucleus component that drives the ticketing API from fixture data: an agent found by login
     * "agent", an organization named "dummyOrg" and a queue named "dummyQueue". Most operations
     * act on the current ticket and do nothing when it is null, so they can be invoked one at a
     * time in any order.
     */
    public class Test extends GenericService {
        public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/Test.java#3 $$Change: 1174377 $";

        /**
         * The repositories and managers below are null until set through their setters, and the
         * methods dereference them without checking.
         */
        MutableRepository mAgentRepository; 
        String m_strAgentItemDescriptorName = "user";

        MutableRepository mOrganizationRepository; 
        String m_strOrganizationItemDescriptorName = "organization";

        TicketingManager m_manager;

        ProfileTools mProfileTools;

        RepositoryItem mCurrentTicket;

        Dictionary mActionUpdateDictionary;

        Dictionary mTicketUpdateDictionary;

        ProfileTools mAgentProfileTools;

        TicketQueueManager mTicketQueueManager;

        public void setAgentRepository(MutableRepository pAgentRepository) {
            mAgentRepository = pAgentRepository;
        }

        public MutableRepository getAgentRepository() {
            return mAgentRepository;
        }

        public void setAgentItemDescriptorName(String pAgentItemDescriptorName) {
            m_strAgentItemDescriptorName = pAgentItemDescriptorName;
        }

        public String getAgentItemDescriptorName() {
            return m_strAgentItemDescriptorName;
        }

        public void setOrganizationRepository(MutableRepository pOrganizationRepository) {
            mOrganizationRepository = pOrganizationRepository;
        }

        public MutableRepository getOrganizationRepository() {
            return mOrganizationRepository;
        }

        public void setOrganizationItemDescriptorName(String pOrganizationItemDescriptorName) {
            m_strOrganizationItemDescriptorName = pOrganizationItemDescriptorName;
        }

        public String getOrganizationItemDescriptorName() {
            return m_strOrganizationItemDescriptorName;
        }

        public void setTicketingManager(TicketingManager pTicketingManager) {
            m_manager = pTicketingManager;
        }

        public TicketingManager getTicketingManager() {
            return m_manager;
        }

        public void setAgentProfileTools(ProfileTools pAgentProfileTools) {
            mAgentProfileTools = pAgentProfileTools;
        }
        
        public ProfileTools getAgentProfileTools() {
            return mAgentProfileTools;
        }

        public void setCurrentTicket(RepositoryItem pCurrentTicket) {
            mCurrentTicket = pCurrentTicket;
        }

        public RepositoryItem getCurrentTicket() {
            return mCurrentTicket;
        }

        /**
         * A missing ticket counts as transient, so callers treat "no ticket" the same as a ticket
         * not yet stored.
         */
        public boolean isCurrentTicketTransient() {
            if(getCurrentTicket() == null) {
                return true;
            }
            return getCurrentTicket().isTransient();
        }

        public void setTicketQueueManager(TicketQueueManager pTicketQueueManager) {
            mTicketQueueManager = pTicketQueueManager;
        }

        public TicketQueueManager getTicketQueueManager() {
            return mTicketQueueManager;
        }

        public Dictionary getActionUpdateDictionary() {
            return mActionUpdateDictionary;
        }

        public void setActionUpdateDictionary(Dictionary pDict) {
            mActionUpdateDictionary = pDict;
        }

        public Dictionary getTicketUpdateDictionary() {
            return mTicketUpdateDictionary;
        }

        public void setTicketUpdateDictionary(Dictionary pDict) {
            mTicketUpdateDictionary = pDict;
        }

        /**
         * Creates the agent that getDummyAgent looks up by login. Calling this twice adds a second
         * item with the same login, and getDummyAgent then returns whichever the query lists
         * first.
         */
        public void createDummyAgent() throws RepositoryException {
            MutableRepositoryItem mitemAgentNew = 
                getAgentRepository().createItem(getAgentItemDescriptorName());
            mitemAgentNew.setPropertyValue("login", "agent");
            mitemAgentNew.setPropertyValue("firstName", "Andy");
            mitemAgentNew.setPropertyValue("password", "secret");

            getAgentRepository().addItem(mitemAgentNew);
        }

        /**
         * Returns null when no item has login "agent". Callers pass that null straight on as the
         * agent argument.
         */
        public RepositoryItem getDummyAgent() throws RepositoryException {
            RepositoryView repoView = getAgentRepository().getView(getAgentItemDescriptorName());
            QueryBuilder qb = repoView.getQueryBuilder();

            Query query =                 
                qb.createComparisonQuery(qb.createPropertyQueryExpression("login"),
                                         qb.createConstantQueryExpression("agent"),
                                         QueryBuilder.EQUALS);
            RepositoryItem [] itemAgents = repoView.executeQuery(query);
            // Both a null array and an empty array mean no match.
            if(itemAgents != null && itemAgents.length != 0) {
                return itemAgents[0];
            }

            return null;
        }

        /**
         * Uses the same queue name that createDummyTicketQueue creates.
         */
        public RepositoryItem getDummyTicketQueue() throws TicketingException, RepositoryException {
            return getTicketQueueManager().getTicketQueueByName("dummyQueue");
        }

        public void createDummyOrganization() throws RepositoryException {
            MutableRepositoryItem mitemOrganizationNew = 
                getOrganizationRepository().createItem(getOrganizationItemDescriptorName());
            mitemOrganizationNew.setPropertyValue("name", "dummyOrg");
            mitemOrganizationNew.setPropertyValue("description", "Dummy Organization");

            getOrganizationRepository().addItem(mitemOrganizationNew);
        }

        /**
         * Reuses an existing fixture organization, or creates one if none exists.
         */
        public void createDummyTicketQueue() throws RepositoryException, TicketingException {
            RepositoryItem orgDummy = getDummyOrganization();
            if(orgDummy == null) {
                createDummyOrganization();
            }

            // The second lookup picks up the item just added. If it is still not found, no queue
            // is created and no error is raised.
            orgDummy = getDummyOrganization();
            if(orgDummy != null) {
                getTicketQueueManager().createQueueFromOrganization("dummyQueue", 
                                                                    orgDummy, 
                                                                    true);
            }
        }

        public RepositoryItem getDummyOrganization() throws RepositoryException {
            RepositoryView repoView = getOrganizationRepository().getView(getOrganizationItemDescriptorName());
            QueryBuilder qb = repoView.getQueryBuilder();

            Query query =                 
                qb.createComparisonQuery(qb.createPropertyQueryExpression("name"),
                                         qb.createConstantQueryExpression("dummyOrg"),
                                         QueryBuilder.EQUALS);
            RepositoryItem [] itemOrganizations = repoView.executeQuery(query);
            if(itemOrganizations != null && itemOrganizations.length != 0) {
                return itemOrganizations[0];
            }

            return null;
        }

        /**
         * Adds a problem category with the given name to the ticketing repository.
         */
        public void createDummyProblemCategory(String pName) throws RepositoryException {
            MutableRepositoryItem mitemCategoryNew = 
                getTicketingManager().getTicketingRepository().createItem("problemCategory");
            mitemCategoryNew.setPropertyValue("name", pName);

            getTicketingManager().getTicketingRepository().addItem(mitemCategoryNew);
        }

        public void createOutboundActivity() throws TicketingException, RepositoryException {
            RepositoryItem ticket = getCurrentTicket();
            if(ticket != null) {

                TicketingManager tm = getTicketingManager();
                tm.getActivityPropertyManager();

                MutableRepositoryItem activity = 
                    tm.createActivity("outboundMessageActivity",
                                      "unknown", getDummyAgent(), null);

                activity.setPropertyValue("application", "unknown");
                // One Date is captured so that dueTime, body and subject all show the same
                // instant.
                java.util.Date date = new java.util.Date();
                activity.setPropertyValue("dueTime", date);
                activity.setPropertyValue("body", "Date was: " + date);
                activity.setPropertyValue("subject", "Date was: " + date);
        
                tm.addTicketActivity(ticket, null, activity);
            } else {
                logError("no ticket for createOutboundActivity()");
            }
        } 

        /**
         * Runs a full lifecycle on a fresh ticket that is never made current. The agent is looked
         * up again at each step. The escalation change is applied before the first save, then the
         * status changes, queue assignment, reopen with a null agent, and close follow in that
         * order.
         */
        public void createTicketMisc() throws RepositoryException, TicketingException {                   
            RepositoryItem itemTicket = 
                getTicketingManager().createTicket("unknown", getDummyAgent(), null, 
                                                   "unknown", "unknown");

            Dictionary dictChanges = 
                getTicketingManager().getUpdateDictionaryForTicket(itemTicket, null);
            // The change is only held in the dictionary until applyTicketUpdateDictionary runs.
            dictChanges.put("escalationLevel", "Tier1");
            getTicketingManager().applyTicketUpdateDictionary(itemTicket, dictChanges);
        
            getTicketingManager().saveTicket(itemTicket, getDummyAgent());
        
            getTicketingManager().changeTicketStatus("unknown", itemTicket, getDummyAgent(),
                                                     "Closed",
                                                     "ClosedByCustomer");

            getTicketingManager().setTicketQueueAssignment("unknown", itemTicket, getDummyAgent(), 
                                                           "NeedHelp", getDummyTicketQueue());

            getTicketingManager().changeTicketStatus("unknown", itemTicket, null,
                                                     "TooBusy",
                                                     "ReOpened");

            getTicketingManager().closeTicket("unknown", itemTicket, getDummyAgent(), 
                                              "ProblemResolved", 
                                              "Closed");
        }                   

        /**
         * Replaces the current ticket. The previous one is not saved here.
         */
        public void createTicket() throws RepositoryException, TicketingException {
            RepositoryItem itemTicket = 
                getTicketingManager().createTicket("unknown", getDummyAgent(), null, 
                                                   "unknown", "unknown");

            setCurrentTicket(itemTicket);
        }                   

        public void createTicketNullAgent() throws RepositoryException, TicketingException {                   
            RepositoryItem itemTicket = 
                getTicketingManager().createTicket("unknown", null, null, 
                                                   "unknown", "unknown");

            setCurrentTicket(itemTicket);
        }                   

        /**
         * No null check: whatever the current ticket is, null included, is passed to saveTicket.
         */
        public void currentTicketSave() throws TicketingException, RepositoryException {
            getTicketingManager().saveTicket(getCurrentTicket(), getDummyAgent());
        }

        public void currentTicketAssignQueue() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().setTicketQueueAssignment("unknown", getCurrentTicket(), getDummyAgent(), 
                                                               "TooBusy", getDummyTicketQueue());
            }
        }

        public void currentTicketClose() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().closeTicket("unknown", getCurrentTicket(), getDummyAgent(), 
                                                  "ProblemResolved", 
                                                  "Closed");
            }
        }

        public void currentTicketReopen() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().reopenTicket("unknown", getCurrentTicket(), getDummyAgent(), 
                                                   "NeedHelp");
            }
        }

        public void currentTicketDelete() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().deleteTicket(getCurrentTicket(), getDummyAgent());
            }
        }

        public void currentTicketRelease() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().releaseTicket("unknown", getCurrentTicket(), 
                                                    getDummyAgent(), 
                                                    "TooBusy",
                                                    false);
            }
        }

        public void currentTicketClaim() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().claimTicket("unknown", getCurrentTicket(), 
                                                  getDummyAgent(),
                                                  "NeedsManagerApproval",
                                                  false);
            }
        }

        /**
         * Passes the same null type as getCurrentTicketActivities, so the count and the list cover
         * the same activities.
         */
        public int getCurrentTicketActivityCount() throws TicketingException {
            return getCurrentActivitiesCountByType(null);
        }

        public void currentTicketSuspend() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().suspendTicket("unknown", getCurrentTicket(),
                                                    getDummyAgent(),
                                                    "Waiting", 
                                                    true,
                                                    new Date(System.currentTimeMillis() + 30000));
            }
        }

        public void currentTicketUnsuspend() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().unsuspendTicket("unknown", getCurrentTicket(),
                                                      getDummyAgent(),
                                                      "NeedHelp");
            }
        }

        public void currentTicketAddNote() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().addWorkNote("unknown", getCurrentTicket(),
                                                  getDummyAgent(),
                                                  "Error", true, "This is my lovely work note.");
            }
        }

        public java.util.List getCurrentTicketActivities() throws TicketingException {
            return getCurrentActivitiesByType(null);
        }

        /**
         * Returns null, never an empty list, when there is no ticket or no activity. A
         * TicketingException is logged here and then rethrown.
         */
        public java.util.List getCurrentActivitiesByType(String pType) throws TicketingException {
            try {
                if(getCurrentTicket() == null) {
                    return null;
                }
        
                RepositoryItem [] items = 
                    getTicketingManager().retrieveTicketActivitiesOfType(getCurrentTicket(),
                                                                         pType);                 
                if(items == null || items.length == 0) {
                    return null;
                }

                // Copying into an ArrayList gives callers a resizable list, unlike the fixed-size
                // view from Arrays.asList.
                java.util.List listResult = new java.util.ArrayList();
                listResult.addAll(java.util.Arrays.asList(items));

                return listResult;
            } catch (TicketingException e) {
                logError(e);
                throw e;
            }
        }

        /**
         * Returns 0 for no ticket and for no activities. Any failure other than TicketingException
         * is logged and swallowed and also yields 0, so 0 alone does not show that the lookup
         * succeeded.
         */
        public int getCurrentActivitiesCountByType(String pType) throws TicketingException {
            try {
                if(getCurrentTicket() == null) {
                    return 0;
                }
        
                RepositoryItem [] items = 
                    getTicketingManager().retrieveTicketActivitiesOfType(getCurrentTicket(),
                                                                         pType);                 
                if(items == null || items.length == 0) {
                    return 0;
                }

                return items.length;
            } catch (TicketingException e) {
                logError(e);
                throw e;
            } catch (Throwable e) {
                logError(e);
            }
            
            return 0;
        }

        /**
         * Returns 0 when the queue does not exist and -1 when the count call throws; otherwise it
         * returns the count. The queue is looked up once for the check and again for the count.
         */
        public int getDummyQueueTicketCount() throws RepositoryException, TicketingException {
            if(getDummyTicketQueue() == null) {
                return 0;
            }

            try {
                return getTicketingManager().retrieveTicketCount(getDummyTicketQueue(), null);
            } catch (Throwable e) {
                logError(e);
            }

            return -1;
        }

        public int getFoo() {
            return 0;
        }

        /**
         * Any failure, including a ClassCastException when the property is not an item, is logged
         * and turns into null.
         */
        public RepositoryItem getCurrentTicketCustomerProfile() {
            if(getCurrentTicket() == null) {
                return null;
            }

            try {
                return (RepositoryItem)getCurrentTicket().getPropertyValue(getTicketingManager().getTicketPropertyManager().
                                                                           getUserPropertyName());
            } catch (Throwable e) {
                logError(e);
            }

            return null;
        }

        public RepositoryItem getCurrentTicketCustomerDetails() {
            if(getCurrentTicket() == null) {
                return null;
            }

            try {
                return (RepositoryItem)getCurrentTicket().getPropertyValue(getTicketingManager().getTicketPropertyManager().
                                                                           getCustomerDetailsPropertyName());
            } catch (Throwable e) {
                logError(e);
            }

            return null;
        }

        public RepositoryItem getCurrentTicketTicketQueue() throws TicketingException {
            if(getCurrentTicket() != null) {
                return getTicketingManager().getCurrentQueueAssignmentForTicket(getCurrentTicket());
            }
            return null;
        }

        public RepositoryItem getCurrentTicketOwningAgent() throws TicketingException {
            if(getCurrentTicket() != null) {
                return getTicketingManager().getCurrentAgentAssignmentForTicket(getCurrentTicket());
            }
            return null;        
        }

        /**
         * Returns null when there is no current ticket.
         */
        public String getCurrentTicketSubStatus() {
            if(getCurrentTicket() != null) {
                return getTicketingManager().getTicketStatusManager().
                    getSubStatusNameFromSubStatusProperty(getCurrentTicket(),
                                                          getTicketingManager().getTicketPropertyManager().getSubStatusPropertyName());
            }
            
            return null;
        }

        public void setCurrentTicketSubStatus(String pSubStatus) throws TicketingException,
                                                                        RepositoryException {
            if(getCurrentTicket() != null) {
                getTicketingManager().changeTicketStatus("unknown", getCurrentTicket(),
                                                         getDummyAgent(), 
                                                         "NeedHelp",
                                                         pSubStatus);
            }
        }

        /**
         * The status is derived from the sub-status, so a null sub-status, or no ticket at all,
         * yields null.
         */
        public String getCurrentTicketStatus() throws TicketingException{
            String strSubStatus = getCurrentTicketSubStatus();
            if(strSubStatus != null) {
                return getTicketingManager().getTicketStatusManager().
                    getStatusForSubStatus(strSubStatus);
            }

            return null;
        }

        /**
         * Returns one item-descriptor name per activity, in list order, with duplicates kept.
         * Returns null when there are no activities.
         */
        public java.util.List getCurrentTicketActivityTypes() throws TicketingException, RepositoryException {
            java.util.List listActivities = getCurrentActivitiesByType(null);

            if(listActivities == null || listActivities.size() == 0) {
                return null;
            }

            java.util.List listResult = new java.util.ArrayList();
            Iterator iterActivities = listActivities.iterator();
            while(iterActivities.hasNext()) {
                RepositoryItem itemCur = (RepositoryItem) iterActivities.next();
                listResult.add(itemCur.getItemDescriptor().getItemDescriptorName());
            }

            return listResult;
        }

        /**
         * Creates a ticket first when none is current, so the dictionary is always built for an
         * existing ticket.
         */
        public void createUpdateDictionaryForCurrentAction() throws RepositoryException, TicketingException {
            if(getCurrentTicket() == null) {
                createTicket();
            }

            RepositoryItem item = getCurrentTicket();

            Dictionary dict = getTicketingManager().createActionUpdateDictionary(item, null);

            setActionUpdateDictionary(dict);
        }

        /**
         * No null checks: this applies whatever dictionary was last stored, which is null if none
         * was created.
         */
        public void applyUpdateDictionaryForCurrentAction() throws RepositoryException, TicketingException {
            getTicketingManager().applyActionUpdateDictionary("Test",
                                                              getDummyAgent(), 
                                                              getCurrentTicket(),
                                                              getActionUpdateDictionary());
        }

        public void createUpdateDictionaryForCurrentTicket() throws RepositoryException, TicketingException {
            if(getCurrentTicket() == null) {
                createTicket();
            }

            RepositoryItem item = getCurrentTicket();

            Dictionary dict = getTicketingManager().getUpdateDictionaryForTicket(item, null);

            // The result goes into the ticket update dictionary, which the ticket apply method reads.
            setTicketUpdateDictionary(dict);
        }

        public void applyUpdateDictionaryForCurrentTicket() throws RepositoryException, TicketingException {
            getTicketingManager().applyTicketUpdateDictionary(getCurrentTicket(),
                                                              getTicketUpdateDictionary());
        }

        /**
         * The item is added to the repository that created it. The cast assumes that repository is
         * mutable.
         */
        public RepositoryItem createCustomerDetails() throws TicketingException, RepositoryException {
            MutableRepositoryItem mitem = 
                getTicketingManager().createCustomerDetails("unknown", getDummyAgent(), "John", "Public",
                                                            "John Q. Public", "john@public.com", 
                                                            "617-555-1212", null);
            ((MutableRepository)mitem.getRepository()).addItem(mitem);
            return mitem;
        }

        /**
         * Returns null when the fixture agent is missing, which is distinct from an empty result
         * returned by retrieveMyTickets.
         */
        public RepositoryItem [] getDummyAgentTickets() throws TicketingException, RepositoryException {

            if(getDummyAgent() == null) {
                return null;
            }

            return getTicketingManager().retrieveMyTickets("unknown", getDummyAgent(),
                                                           (SortDirectives)null, false);
        }

        /**
         * Claims the current ticket for a new agent item that is created but
         * never added to the repository.
         */
        public void makeTransientProfileOwner() throws TicketingException, RepositoryException {
            if(getCurrentTicket() != null) {
                MutableRepositoryItem mitemAgentNew = 
                    getAgentRepository().createItem(getAgentItemDescriptorName());
                // The millisecond suffix gives each call its own login. Two calls within the same
                // millisecond would still share one.
                mitemAgentNew.setPropertyValue("login", "ephemeris" + System.currentTimeMillis());
                mitemAgentNew.setPropertyValue("firstName", "Ephemeral");
                mitemAgentNew.setPropertyValue("password", "secret");

                getTicketingManager().claimTicket("unknown", getCurrentTicket(),
                                                  mitemAgentNew, 
                                                  "NeedHelp",
                                                  false);
            }
        }
                                                  
        public String getCurrentTicketId() {
            if(getCurrentTicket() != null) {
                return getCurrentTicket().getRepositoryId();
            }

            return null;
        }

        /**
         * A null, empty or whitespace-only id clears the current ticket. An id that matches no
         * item also leaves it null.
         */
        public void setCurrentTicketId(String pId) 
                throws RepositoryException {

            if(pId == null || pId.trim().length() == 0) {
                setCurrentTicket(null);
            } else {
                Repository repo = getTicketingManager().getTicketingRepository();
                // The id is passed untrimmed; trimming is used only for the emptiness check. For
                // example, " 123 " is looked up as " 123 ".
                setCurrentTicket(repo.getItem(pId, getTicketingManager().getTicketItemDescriptorName()));
            }
        }

        public void currentTicketAddExternalReference() throws RepositoryException, TicketingException {
            if(getCurrentTicket() != null) {
                getTicketingManager().addExternalReference(getCurrentTicket(), getDummyAgent(),
                                                           "http://www.vendor.example/",
                                                           "my lovely external reference");
            }
        }

        public String getCurrentTicketExternalTicketId() {
            if(getCurrentTicket() == null) {
                return null;
            }

            // The cast requires the property to hold a String. Unlike the customer getters, a
            // ClassCastException here is not caught.
            return (String)getCurrentTicket().
                getPropertyValue(getTicketingManager().getTicketPropertyManager().getExternalTicketIdPropertyName());
        }

        public String getCurrentTicketExternalTicketSystem() {
            if(getCurrentTicket() == null) {
                return null;
            }
            
            return (String)getCurrentTicket().
                getPropertyValue(getTicketingManager().getTicketPropertyManager().
                                 getExternalTicketSystemPropertyName());
        }

        public String getCurrentTicketDisplayId() {
            if(getCurrentTicket() == null) {
                return null;
            }
            
            return (String)getCurrentTicket().
                getPropertyValue(getTicketingManager().getTicketPropertyManager().getDisplayIdPropertyName());
        }

        public void currentTicketSetExternalTicket() throws RepositoryException, TicketingException {
            if(getCurrentTicket() != null) {
                getTicketingManager().setExternalTicket(getCurrentTicket(), "externalSystem", 
                                                        "myExternalTicket");
            }
        }

        public void currentTicketClearExternalTicket() throws RepositoryException, TicketingException {
            if(getCurrentTicket() != null) {
                // Passing null for both the system and the id clears the external ticket.
                getTicketingManager().setExternalTicket(getCurrentTicket(), null, null);
            }
        }

        /**
         * Creates and saves a new ticket with an external ticket id, leaving the current ticket
         * unchanged. Errors are logged and then rethrown.
         */
        public Object peterTest() throws TicketingException, RepositoryException {
            try {
                TicketingManager tm = getTicketingManager();

                RepositoryItem userItem = getDummyAgent();

                RepositoryItem ticket = 
                    tm.createTicket("unknown", userItem, null,
                                    "unknown", "unknown");
                tm.setExternalTicket(ticket, "unknown", "blahblah");
                tm.saveTicket(ticket, userItem);

                return ticket;
            } catch (TicketingException e) {
                logError(e);
                throw e;
            } catch (RepositoryException e) {
                logError(e);
                throw e;
            }
        }

        /**
         * Creates and saves a ticket with a null agent throughout. The current ticket is left
         * unchanged.
         */
        public Object nitinTest() throws TicketingException, RepositoryException {
            RepositoryItem ticketNew = 
                getTicketingManager().createTicket("unknown", null, null, 
                                                   "unknown", "unknown");
            getTicketingManager().saveTicket(ticketNew, null);

            return ticketNew;
        }

    }
