package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.SortDirectives;
import atg.repository.servlet.PossibleValues;
import atg.service.dynamo.LangLicense;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.ticketing.pipeline.PipelineErrorsTicketingException;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import atg.userprofiling.Profile;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Provides main point of interaction between the ticketing system and the applications that are using it.  This class 
 * provides:
 * <UL>
 * <LI>validation of the item types handed to the ticketing system
 * <LI>transactional ticket queries and manipulation
 * <LI>various APIs to add information to a ticket such as creating activities of interest e.g worknote
 * <LI>invocation of the ticketing pipeline chains
 * </UL>
 */
public class TicketingManager extends GenericService implements TicketingPipelineConstants {
	
	/**
	 * The bundle is loaded once per class, using the licensed default locale. Every user message
	 * in this class is looked up from it.
	 */
	static ResourceBundle sResourceBundle = ResourceBundle.getBundle("atg.ticketing.Resources",
			LangLicense.getLicensedDefault());

	/**
	 * The ticket possible-values methods read this field directly, not through a getter.
	 */
	String mTicketItemDescriptorName = "ticket";

	/**
	 * The activity type and application possible-values methods read this field directly.
	 */
	String mBaseActivityItemDescriptorName = "ticketActivity";
	
	/**
	 * Returns the customer profile referenced by the user property of the given ticket.
	 */
	public RepositoryItem getTicketOwner(RepositoryItem pTicket) {
		// The value is cast without a type check. An unset user property gives null.
		return (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getUserPropertyName());	
	}// -- RepositoryItem getTicketOwner(RepositoryItem)

	/**
	 * Returns <code>true</code> if the owner of the given ticket can be changed.  This method lets pluggable ticket
	 * disposition monitors veto on any possible ticket owner changes.  If any monitor refuses the change, this method
	 * returns <code>false</code>.  Otherwise, it returns
	 * <code>true</code>.
	 * This is an convenience method for clients that do not wish to write their own transactional method.
	 * This method ensures that the result is transactionally consistent.
	 * 
	 * @param pTicket the ticket for which we want to know if an owner change event is allowed.
	 * @param pNewOwnerId the id for the new owner.
	 * 
	 * @return <code>true</code> if the owner of the given ticket can be changed and <code>false</code> if it cannot. 
	 * @throws TicketingException if item type checking is on and the item is not a ticket.
	 */
	public boolean isOwnerChangeable(final RepositoryItem pTicket, final String pNewOwnerId) throws TicketingException {

		if (isLoggingDebug())
			logDebug("can ticket owner be changed: ticket: " + pTicket);
		
		// The type check runs before the transaction starts and only when item type checking is
		// on. With it off, a wrong item type reaches the monitors unchecked.
		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
		
		// Monitors are asked in array order, and the first refusal returns false without asking
		// the rest. A null monitor array, or no refusals, gives true. All the answers come from
		// one transactional action, so they see a consistent view.
		return ((Boolean) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				TicketDispositionMonitor[] disposers = getTicketDispositionMonitors();
				if (disposers != null) {
					for (int i = 0; i < disposers.length; i++) {
						if (!disposers[i].isOwnerChangeable(pTicket, pNewOwnerId))
							return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isOwnerChangeable(RepositoryItem, String)

	/**
	 * Verifies that the given ticket is an item of type ticket. Throws a TicketingException if this is not the case
	 * and a TicketingException if there are repository errors.
	 */
	protected void verifyIsTicket(RepositoryItem pTicket) throws TicketingException {
		try {

			// A null ticket passes without error. Items whose descriptor is a subtype of the
			// ticket descriptor also pass.
			if (pTicket != null
					&& !RepositoryUtils.isTypeOfItemDesc(pTicket.getItemDescriptor(), getTicketItemDescriptor()))
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemNotTicket",
						"atg.ticketing.Resources", sResourceBundle, new Object[] { pTicket }));
		} catch (RepositoryException e) {
			throw new TicketingException(e);
		}
	}// -- void verifyIsTicket(RepositoryItem)

	/**
	 * Confirms that the given 'owningAgent' property on the AgentAssignmentActivity is of item type agent.
	 */
	protected void verifyIsAgent(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the owningAgent property's declared item type on the agent
		// assignment activity descriptor, so it follows the repository definition.
		validateType(getAgentAssignmentActivityItemDescriptorName(), getActivityPropertyManager().getAgentAssignmentActivityOwningAgentPropertyName(), pItem);
	}// -- void verifyIsAgent(RepositoryItem)

	/**
	 * Confirms that the given 'ticketQueue' property on the QueueAssignmentActivity is of item type queue.
	 */
	protected void verifyIsQueue(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the ticketQueue property's declared item type on the queue
		// assignment activity descriptor.
		validateType(getQueueAssignmentActivityItemDescriptorName(), getActivityPropertyManager().getQueueAssignmentActivityTicketQueuePropertyName(), pItem);
	}// -- void verifyIsQueue(RepositoryItem)

	/**
	 * Confirms that the given 'user' property on the opigirnal ticket is of item type customerProfile.
	 */
	protected void verifyIsCustomerProfile(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the declared item type of the ticket's user property.
		validateType(getTicketItemDescriptorName(), getTicketPropertyManager().getUserPropertyName(), pItem);
	}// -- void verifyIsCustomerProfile(RepositoryItem)

	/**
	 * Confirms that the given 'customerDetails' property on the opigirnal ticket is of item type customerDetails.
	 */
	protected void verifyIsCustomerDetails(RepositoryItem pItem) throws TicketingException {
		// The allowed type comes from the declared item type of the ticket's customerDetails
		// property.
		validateType(getTicketItemDescriptorName(), getTicketPropertyManager().getCustomerDetailsPropertyName(), pItem);
	}// -- void verifyIsCustomerDetails(RepositoryItem)

	/**
	 * Confirms that the given item is an activity.
	 */
	protected void verifyIsActivity(RepositoryItem pItem) throws TicketingException {
		try {

			// A null item passes. Any subtype of the base activity descriptor counts as an
			// activity.
			if (pItem != null && !RepositoryUtils.isTypeOfItemDesc(pItem.getItemDescriptor(), getBaseActivityItemDescriptor()))
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemNotActivity",
						"atg.ticketing.Resources", sResourceBundle, new Object[] { pItem }));
		} catch (RepositoryException e) {
			throw new TicketingException(e);
		}
	} // -- void verifyIsActivity(RepositoryItem)

	/**
	 * Internal routine that makes sure the given item is the correct type for the given property on the
	 * given item descriptor.
	 * @param pReferringItemItemDescriptorName the item descriptor name of the referring property
	 * @param pPropertyName the property name
	 * @param pItemToValidate the item to validate
	 * @throws atg.ticketing.TicketingException if there is a problem validating theget item type
	 */
	protected void validateType(String pReferringItemItemDescriptorName, String pPropertyName, RepositoryItem pItemToValidate) throws TicketingException {

		// A null item is accepted with no checks at all. Callers that need a value must test for
		// null themselves.
		if (pItemToValidate != null) {
			
			// get the item descriptor of the referring item
			RepositoryItemDescriptor rid = null;
			try {
				rid = getTicketingRepository().getItemDescriptor(pReferringItemItemDescriptorName);
			} catch (RepositoryException re) {
				throw new TicketingException(ResourceUtils.getUserMsgResource("cannotGetItemDescriptorFor", "atg.ticketing.Resources", sResourceBundle, new Object[] { pReferringItemItemDescriptorName }), re);
			}
			
			if (isLoggingDebug()) {
				logDebug("pReferringItemItemDescriptorName = " + pReferringItemItemDescriptorName + " pPropertyName = " + pPropertyName + " pItemToValidate = " + pItemToValidate + " refferring item's itemDescriptor = " + rid);
			}
			
			// The repository may return null for an unknown descriptor name instead of throwing.
			// Both outcomes end in a TicketingException.
			if (rid == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("itemDescriptorNotFound", "atg.ticketing.Resources", sResourceBundle, new Object[] { pReferringItemItemDescriptorName }));

			// find the property descriptor of the property on the referring item
			RepositoryPropertyDescriptor rpd = (RepositoryPropertyDescriptor) rid.getPropertyDescriptor(pPropertyName);

			if (isLoggingDebug()) {
				logDebug("property descriptor of referring item's property: " + pPropertyName + " is: " + rpd);
			}

			if (rpd == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("noPropertyInItemdescriptor", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName, pReferringItemItemDescriptorName }));

			// get the item descriptor of the type of item the property
			// references
			// (e.g. this is the item type the property allows)
			RepositoryItemDescriptor pid = rpd.getPropertyItemDescriptor();

			// A null here means the property holds a plain value rather than a reference to
			// another item, so there is no item type to compare against.
			if (pid == null)
				throw new TicketingException(ResourceUtils.getUserMsgResource("propertyNotItemType", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName }));

			// find the item descriptor of the referenced item
			RepositoryItemDescriptor refrid = null;
			try {
				refrid = pItemToValidate.getItemDescriptor();

				// The check is against the type the property declares, not a fixed descriptor. A
				// subtype of the declared type is accepted.
				if (!RepositoryUtils.isTypeOfItemDesc(refrid, pid))
					throw new TicketingException(ResourceUtils.getUserMsgResource("incompatibleItemDescriptor", "atg.ticketing.Resources", sResourceBundle, new Object[] { refrid.getItemDescriptorName(), pPropertyName, pReferringItemItemDescriptorName }));
			} catch (RepositoryException re) {
				// This catch only wraps RepositoryException. The incompatibility
				// TicketingException thrown above is not a RepositoryException, so it passes
				// through unwrapped.
				throw new TicketingException(ResourceUtils.getUserMsgResource("getReasonPropertyName", "atg.ticketing.Resources", sResourceBundle, new Object[] { pPropertyName, rid.getItemDescriptorName() }), re);
			}
		}
	}// -- void validateType(String, String, RepositoryItem)

	/**
	 * Creates the parameter to the pipeline.  Clients can override this to define their own parameter.
	 * 
	 * @param pChainName the name of the chain to execute.
	 * @param pApplication the application to which the action is related.
	 * @param pTicket the target ticket of the action.
	 * @param pActingAgent the agent who is acting.
	 * 
	 * @return the created pipeline parameter.
	 */
	protected TicketingPipelineParameter createPipelineParameter(String pChainName, String pApplication, RepositoryItem pTicket, 
			RepositoryItem pActingAgent) {
		return new TicketingPipelineParameter(this, pApplication, pTicket, pActingAgent);
	}// -- TicketingPipelineParameter createPipelineParameter(String, String, RepositoryItem, RepositoryItem)
	
	/**
	 * Returns the pipeline chain to run for the given name.  The chainToRunMap is queries to find the name of the chain
	 * to run.  Also, the returned chain is validated to make sure the chain can be found.
	 * 
	 * @param pChainName the name with which we can find the chain to run.
	 * 
	 * @return the chain to run or <code>null</code> if the one with which we allow chain runs cannot be found.
	 */
	public String getPipelineToRunForName(String pChainName) {
		// find the chain to run
		String strChainToRun = (String) getChainToRunMap().get(pChainName);
		
		// we have a chain to run.  validate that the chain can actually be found.
		if (strChainToRun != null) {
			// A configured chain name is dropped when there is no pipeline manager or the manager
			// does not know the chain. A missing chain is then treated the same as an unmapped
			// name: null, meaning nothing to run.
			if (getTicketingPipelineManager() == null || !getTicketingPipelineManager().chainExists(strChainToRun)) {
				if (isLoggingWarning()) logWarning("Not running chain " + strChainToRun + " for name " + pChainName + " because it could not be found");
				strChainToRun = null;
			}
		}
		else {
			// An unmapped name is normal configuration, so it is only logged at debug level. A
			// mapped but missing chain is logged as a warning.
			if (isLoggingDebug()) logDebug("Not running chain " + pChainName + ", no associated pipeline found in property 'chainToRunMap'");
		}
		
		return strChainToRun;
	}// -- String getPipelineToRunForName(String)
	
	/**
	 * Invokes the chain with the given parameter.  An exception is thrown if one of the pipeline links leaves errors
	 * on the pipeline result; the error exceptions are then carried by a PipelineErrorsTicketingException.
	 * Exceptions that are thrown by the pipeline manager when executing the chain are of type RunProcessException.
	 * If the cause of such an exception is a TicketingException, that cause is re-thrown.
	 * 
	 * @param pChainToRun the name of the chain in the pipeline manager.
	 * @param pPipelineParameter the pipeline parameter to pass to the chain.
	 * 
	 * @throws TicketingException if the pipeline does not run successfully.
	 */
	public void invokeChain(String pChainToRun, TicketingPipelineParameter pPipelineParameter) throws TicketingException {
		if (isLoggingDebug()) logDebug("Invoking pipeline chain " + pChainToRun);
		try {
			PipelineResult result = getTicketingPipelineManager().runProcess(pChainToRun, pPipelineParameter);
			
			// A chain can finish without throwing and still leave errors on its result. Those
			// errors are collected from the parameter and carried by a
			// PipelineErrorsTicketingException, so a failed link never looks like success.
			if (result.hasErrors()) 
				throw new PipelineErrorsTicketingException(ResourceUtils.getUserMsgResource("errorExtractingPipeline", "atg.ticketing.Resources", sResourceBundle, new Object[] { pChainToRun }), pPipelineParameter.extractErrorExceptions(result));
		}
		catch (RunProcessException e) {
			// Only a TicketingException cause is rethrown as itself, so callers see the same
			// exception a pipeline link threw. Any other cause is wrapped around the
			// RunProcessException itself, which keeps the whole cause chain.
			if (e.getCause() instanceof TicketingException)
				throw (TicketingException)e.getCause();
			// not a TicketingException, just wrap whatever the exception is
			throw new TicketingException(e);
		}		
	} //-- void invokeChain(String, TicketingPipelineParameter) throws TicketingException

	/**
	 * A utility method that can be used by clients to remove an item
	 */
	protected void removeItem(RepositoryItem pItem) throws RepositoryException {
		((MutableRepository) pItem.getRepository()).removeItem(pItem.getRepositoryId(), pItem.getItemDescriptor().getItemDescriptorName());
	}// -- void removeItem(RepositoryItem)
	
	/**
	 * Returns the item given to it if the given item is not a profile.  If the item is a profile, this
	 * method returns the data source repository item of the profile.
	 * 
	 * @param pItemOrProfile the item or profile to test.
	 * 
	 * @return the item if it is not a profile or the data item if the item is a profile
	 */
	protected RepositoryItem getItemFromPossibleProfile(RepositoryItem pItemOrProfile) {
		// A Profile is a wrapper, so it is swapped for its data source item. Type checks and
		// stored references then see the underlying repository item.
		if (pItemOrProfile instanceof Profile)
			return ((Profile) pItemOrProfile).getDataSource();

		return pItemOrProfile;
	}// -- RepositoryItem getItemFromPossibleProfile(RepositoryItem)

	///////////////////////////////////////////////////////////////////
	//  convenience methods for getting the possible values of one  //
	//  only values for certain protperties.  The number of          //
	//  convenience methods should be kept small.  Clients use the  //
	// getPossibleValues method directly.                          //
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the possible values for the parentStatus property on the
	 * subStatus item
	 */
	public List getPossibleSubStatusParentStatusValues() {
		// Raw property values are used rather than codes, and they are sorted by parentStatus.
		return getPossibleValues(null, "subStatus", "parentStatus", false, null);
	}// -- List getPossibleSubStatusParentStatusValues()

	/**
	 * Returns the possible values for the type property on the
	 * activity item
	 */
	public List getPossibleTicketActivityTypeValues() {
		// The base activity descriptor is queried, so the values cover every activity subtype that
		// shares the "type" property.
		return getPossibleValues(null,  mBaseActivityItemDescriptorName, "type", false, null);
	}// -- List getPossibleTicketActivityTypeValues()

	/**
	 * Returns the possible values for the application property on the
	 * activity item
	 */
	public List getPossibleTicketActivityApplicationValues() {
		return getPossibleValues(null, mBaseActivityItemDescriptorName, "application", false, null);
	}// -- List getPossibleTicketActivityApplicationValues()
	
	/**
	 * Returns the possible values for the application property on the ticket item
	 */
	public List getPossibleTicketApplicationValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "application", false, null);
	}// -- List getPossibleTicketApplicationValues()	

	/**
	 * Returns the possible values for the creationChannel property on the ticket item
	 */
	public List getPossibleTicketCreationChannelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "creationChannel", false,
				null);
	}// -- List getPossibleTicketCreationChannelValues()

	/**
	 * Returns the possible values for the defaultOutboundChannel property on the ticket item
	 */
	public List getPossibleTicketDefaultOutboundChannelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "defaultOutboundChannel",
				false, null);
	}// -- List getPossibleTicketDefaultOutboundChannelValues()

	/**
	 * Returns the possible values for the escalationLevel property on the ticket item
	 */
	public List getPossibleTicketEscalationLevelValues() {
		return getPossibleValues(null, mTicketItemDescriptorName, "escalationLevel", false,
				null);
	}// -- List getPossibleTicketEscalationLevelValues()

	/**
	 * Returns the possible values for the chanell property on the outbound message activity.
	 */
	public List getPossibleOutboundMessageActivityChannelValues() {
		// The "outboundMessageActivity" descriptor is named literally here, not through a
		// configurable property.
		return getPossibleValues(null, "outboundMessageActivity", "channel", false,
				null);
	}// -- List getPossibleOutboundMessageActivityChannelValues()
	
	/**
	 * Returns a List of name value pairs for use in generating HTML selector options
	 * @param pRepository the repository to query.  If null, use the ticketing repository
	 * @param pItemDescriptorName name of the item descriptor
	 * @param pPropertyName name of the property within the item descriptor
	 * @param pUseCodeForValue if true, use the "code" property for the value attribute
	 * @param pSortDirectives is a SortDirectives of how to sort the returned values.  If null, sort by the property
	 */
	public List getPossibleValues(Repository pRepository, String pItemDescriptorName, String pPropertyName,
			boolean pUseCodeForValue, SortDirectives pSortDirectives) {

		// A null repository means the ticketing repository.
		if (pRepository == null)
			pRepository = getTicketingRepository();

		// With no sort directives, values are sorted by the queried property itself. For example,
		// "escalationLevel" values are ordered by escalationLevel.
		if (pSortDirectives == null)
			pSortDirectives = PossibleValues.buildSortDirectives(new String[] { pPropertyName });

		if (isLoggingDebug()) {
			logDebug("getPossibleValues() pRepository: " + pRepository);
			logDebug("  pItemDescriptorName: " + pItemDescriptorName + ", pPropertyName: " + pPropertyName
					+ ", pUseCodeForValue: " + pUseCodeForValue + ", pSortDirectives: " + pSortDirectives);
		}

		Object res = getPossibleValues().getRepositoryValues(pRepository, pItemDescriptorName, pPropertyName,
				pUseCodeForValue, pSortDirectives);

		List results = null;

		// The possible-values service may return either an array or a List. An array is wrapped by
		// Arrays.asList, which gives a fixed-size list backed by that array. A null result stays
		// null, so callers of every getPossible... method may receive null.
		if (res != null && res.getClass().isArray())
			results = Arrays.asList((Object[]) res);
		else
			results = (List) res;
		if (isLoggingDebug()) {
			logDebug("returning: " + results);
		}
		return results;
	}// -- List getPossibleValues(Repository, String, String, boolean, SortDirectives)

	/**
	 * Returns the status of the given ticket.
	 */
	public String getTicketStatusString(RepositoryItem pTicket) throws TicketingException {
		// The status is not stored on the ticket. It is derived from the sub status name through
		// the status manager.
		String strSubStatus = getTicketSubStatusString(pTicket);
		return getTicketStatusManager().getStatusForSubStatus(strSubStatus);
	}// -- String getTicketStatusString(RepositoryItem)
	
	/**
	 * Returns the ticket sub status name.
	 */
	public String getTicketSubStatusString(final RepositoryItem pTicket) throws TicketingException {
		return (String)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// The sub status property holds an item. The status manager turns it into the sub
				// status name used by every status check.
				String strSubStatus = getTicketStatusManager().getSubStatusNameFromSubStatusProperty(pTicket, getTicketPropertyManager().getSubStatusPropertyName());
				return strSubStatus;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- String getTicketSubStatusString(RepositoryItem) throws TicketingException
	
	/**
	 * Returns the ticket sub status item.
	 */
	public RepositoryItem getTicketSubStatusItem(final RepositoryItem pTicket) throws TicketingException {
		return (RepositoryItem)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// Returns the referenced sub status item as stored, or null if the property is
				// unset.
				return (RepositoryItem) pTicket.getPropertyValue(getTicketPropertyManager().getSubStatusPropertyName());
			}
		}.doWithTransaction(getTransactionManager());
	}// -- RepositoryItem getTicketSubStatusItem(RepositoryItem) throws TicketingException
	
	/**
	 * Returns <code>true</code> if the ticket has been closed or <code>false</code> otherwise.
	 */
	public boolean isTicketClosed(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// The sub status is read, and its class is checked, within this one outer
				// transactional action.
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isClosedSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isTicketClosed(RepositoryItem)
	
	/**
	 * Returns <code>true</code> if the ticket is open or <code>false</code> otherwise. A ticket is only open it it its
	 * sub status is any of the open statuses.
	 */
	public boolean isTicketOpen(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isOpenSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
		
	} // -- boolean isTicketOpen(RepositoryItem)

	/**
	 * Returns <code>true</code> if the ticket is open and non-pending or <code>false</code> otherwise. A ticket is
	 * only open and non-pending if it its sub status is  one of the open and non-pending statuses.
	 */
	public boolean isTicketOpenNonPending(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isOpenNonPendingSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
		
	} // -- boolean isTicketOpenNonPending(RepositoryItem)


	/**
	 * Returns <code>true</code> if the ticket has been archived or <code>false</code> otherwise.
	 */
	public boolean isTicketArchived(final RepositoryItem pTicket) throws TicketingException {
		return ((Boolean)new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				String strSubStatus = getTicketSubStatusString(pTicket);
				return (getTicketStatusManager().isArchivedSubStatus(strSubStatus)) ? Boolean.TRUE: Boolean.FALSE;
				
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean isTicketArchived(RepositoryItem)

	/**
	 * Adds a work note to the given ticket.
	 * Work notes are used by agents to give more information what is going on with a ticket.
	 * 
	 * @param pApplication the application
	 * @param pTicket the ticket to add a worknote to
	 * @param pAgentProfile the agent creating the work note
	 * @param pReason the reason the work note is added
	 * @param pIsPublic <code>true</code> if this work note is public or <code>false</code> if not
	 * @param pTextContent the text content of the work note
	 * 
	 * @return item for a workNoteActivity item
	 * 
	 * @throws TicketingException if a problem occurs while creating or adding the work note activity.
	 */
	public RepositoryItem addWorkNote(final String pApplication, final RepositoryItem pTicket, RepositoryItem pAgentProfile, final String pReason, final boolean pIsPublic, final String pTextContent) throws TicketingException{
		// The profile is unwrapped before verifyIsAgent, which compares item descriptors. The same
		// unwrapped item is also the one recorded on the activity.
		final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
		
		if (isDebugCheckItemTypes()) {
			verifyIsTicket(pTicket);
			verifyIsAgent(agentProfile);
		}

		return (RepositoryItem) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {

				// Creating the activity, setting its properties and attaching it to the ticket all
				// happen in one transactional action. A failure in any step affects the whole work
				// note.
				MutableRepositoryItem mitem = createActivity(getWorkNoteActivityItemDescriptorName(), pApplication, agentProfile, pReason);

				ActivityPropertyManager propMan = getActivityPropertyManager();
				// The public flag is stored as a Boolean object, not a primitive.
				mitem.setPropertyValue(propMan.getWorkNoteActivityPublicPropertyName(), pIsPublic?Boolean.TRUE:Boolean.FALSE);					
				mitem.setPropertyValue(propMan.getWorkNoteActivityTextContentPropertyName(), pTextContent);
									
				// add activity. in this call
				addTicketActivity(pTicket, agentProfile, mitem);

				return mitem;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- RepositoryItem addWorkNote(String, RepositoryItem, RepositoryItem, String, boolean, String)

	/**
	 * Returns <code>true</code> if the given ticket has at least one open inbound message or <code>false</code> if it does not.
	 * 
	 * @param pTicket the ticket to check
	 * 
	 * @throws TicketingException if a problem occurs figuring out if the given ticket as at least one open inbound message activity.
	 */
	public boolean hasOpenInboundMessageActivity(final RepositoryItem pTicket) throws TicketingException {
		
		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
		
		return ((Boolean) new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				
				// The lookup key here must match an entry in chainToRunMap. For example, an
				// unmapped "hasOpenInboundMessagesActivityPipeline" makes the method return false.
				String strPipelineToRun = getPipelineToRunForName("hasOpenInboundMessagesActivityPipeline");
				Boolean boolResult = null;

				// we have a pipeline to run.  Run it
				if (strPipelineToRun != null) {
					// create the pipeline parameter
					TicketingPipelineParameter param = createPipelineParameter("hasOpenInboundMessagesActivityPipeline", null, pTicket, null);
	
					invokeChain(strPipelineToRun, param);
		
					// Transfer the result back to the *boolResult var
					boolResult = (Boolean) param.getAdditionalParameters().get("hasOpenInboundMessageActivity");
				}
				// A false answer covers three cases: no chain configured, a missing chain, or a
				// chain that set no result.
				return (boolResult == null) ? Boolean.FALSE : boolResult;
			}
		}.doWithTransaction(getTransactionManager())).booleanValue();
	}// -- boolean hasOpenInboundMessageActivity(RepositoryItem)

	/**
	 * Closes all of the open inbound message activities that might be associated with the given ticket.
	 * 
	 * @param pApplication the application
	 * @param pTicket the ticket to close open inbound messages on
	 * @param pAgentProfile the agent requesting the close
	 * 
	 * @throws TicketingException if a problem occurs while trying to close the open inbound message activities.
	 */
	public void closeOpenInboundMessageActivities(
			final String pApplication,
			final RepositoryItem pTicket, 
			RepositoryItem pAgentProfile) throws TicketingException {
		
		final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
		
		if (isDebugCheckItemTypes()) {
			verifyIsTicket(pTicket);
			verifyIsAgent(agentProfile);
		}

		new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				// Without a mapped, existing chain nothing is closed and no error is raised.
				String strPipelineToRun = getPipelineToRunForName("closeOpenInboundMessagesActivityPipeline");

				if (strPipelineToRun != null) {
					if (strPipelineToRun != null) {
						// create the pipeline parameter
						TicketingPipelineParameter param = createPipelineParameter("closeOpenInboundMessagesActivityPipeline", pApplication, pTicket, agentProfile);

						// run the pipeline
						invokeChain(strPipelineToRun, param);
					}
				}

				return null;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- void closeOpenInboundMessageActivities(String, RepositoryItem, RepositoryItem)

	/**
	 * Sets the external ticket associated with the given ticket.
	 * 
	 * @param pTicket
	 * @param pExternalTicketSystem
	 * @param pExternalTicketId
	 * 
	 * @throws TicketingException wraps any RepositoryExceptions that occurs while changing the external ticket information.
	 */
	public void setExternalTicket(final RepositoryItem pTicket, final String pExternalTicketSystem, final String pExternalTicketId) throws TicketingException {

		if (isDebugCheckItemTypes())
			verifyIsTicket(pTicket);
	
		new TicketingTransactionAction() {
			protected Object doInTransaction() throws TicketingException {
				
				try {
					// A mutable version of the ticket is obtained before any changes are made.
					// Both external fields are set inside one transactional action, so the id and
					// the system change together.
					MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);
					
					TicketPropertyManager propMan = getTicketPropertyManager();
					
					mitemTicket.setPropertyValue(propMan.getExternalTicketIdPropertyName(), pExternalTicketId);
					mitemTicket.setPropertyValue(propMan.getExternalTicketSystemPropertyName(), pExternalTicketSystem);
				}
				catch (RepositoryException e) {
					throw new TicketingException(e);
				}
				
				return null;
			}
		}.doWithTransaction(getTransactionManager());
	}// -- void setExternalTicket(RepositoryItem, String, String)
	
	/**
	 * This service gets all the timer services specified via the 
	 * scheduledServices property and verifies that they exist,
	 * logging an error for each one that cannot be resolved
	 */
	public void doStartService() throws ServiceException {
	    // The superclass start runs first so the base service is started before component names
	    // are resolved.
	    super.doStartService();

		String[] scheduledServices = getScheduledServices();
		if (scheduledServices != null) {
		   for (int i = 0; i < scheduledServices.length; i++) {
			  String strName = scheduledServices[i];
				// Entries are trimmed, so entries that are blank or only whitespace are skipped.
				strName = strName.trim();
				  
			  if (strName.length() != 0) {
			  	  // Make sure we can resolve the scheduled component
				  if (null == resolveName(strName)){
					   // A component that cannot be resolved is only logged. The service still
					   // starts.
					   logError("Failed to resolve component " + strName);
				  }
			   }
		   }
	    }
	}
	
	/**
	 * The default property name is "pushable". It must name a boolean ticket property.
	 */
	String mPushableTicketPropertyName = "pushable";
	
	/**
	 * @return name of ticket's boolean property that marks ticket for pushing to external system.
	 */ 
	public String getPushableTicketPropertyName() {
		return mPushableTicketPropertyName;
	}
	
	/**
	 * @param pPushableTicketPropertyName name of ticket's boolean property that marks ticket for pushing to external system.
	 */
	public void setPushableTicketPropertyName(String pPushableTicketPropertyName) {
		mPushableTicketPropertyName = pPushableTicketPropertyName;
	}
	

}
