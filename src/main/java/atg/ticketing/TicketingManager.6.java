package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositorySorter;
import atg.repository.RepositoryUtils;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.dynamo.LangLicense;
import atg.ticketing.pipeline.TicketingPipelineConstants;
import atg.userprofiling.PropertyUpdate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * <p>The TicketingManager provides properties and operations for the Ticketing module.</p>
 **/
public class TicketingManager extends GenericService
  implements TicketingPipelineConstants 
{
  /**
   * Zero-length, so one instance can be shared: toArray returns this same array when the source is
   * empty and allocates a new one otherwise, and callers that get it back cannot change it.
   */
  static final RepositoryItem[] EMPTY_REPOSITORY_ITEM_ARRAY = new RepositoryItem[] { };

  static ResourceBundle sResourceBundle = ResourceBundle.getBundle("atg.ticketing.Resources",
                               LangLicense.getLicensedDefault());



  /**
   * Creates an external reference item and adds it to the ticket.  The
   * created item is removed again if adding it fails.
   * @param pTicket - the ticket
   * @param pAgentProfile - a Profile item
   * @param pExternalReference - the external reference string
   * @param pDescription - a descriptive string about the reference
   * @exception TicketingException - if an error occurs
   **/
  public void addExternalReference(RepositoryItem pTicket, RepositoryItem pAgentProfile, String pExternalReference,
				   String pDescription)
    throws TicketingException
  {
    MutableRepositoryItem mitemExternal = null;
    // Set only after both creating and attaching succeed, so the finally block can tell whether
    // the new external reference item must be removed again.
    boolean bSuccess=false;
    try
      {
        mitemExternal = getExternalReferenceManager().createExternalReference(pExternalReference, pDescription);

        // The three-argument overload runs its own transaction action and wraps
        // RepositoryException in TicketingException. Those TicketingExceptions pass straight
        // through this method, and the finally block still cleans up.
        addExternalReference(pTicket, pAgentProfile, mitemExternal);

	bSuccess = true;
      }
    catch (RepositoryException e)
      {
        throw new TicketingException(e);
      }
    finally
      {
	// mitemExternal is still null when creation itself threw, and then there is nothing to remove.
	if (!bSuccess && mitemExternal != null)
	  {
	    try
	      {
		// A failure here is ignored, so the exception that triggered the cleanup is the one the
		// caller sees.
		removeItem( mitemExternal );
	      }
	    catch (RepositoryException e)
	      {
	      }
	  }
      }
  }


  /**
   * Adds the external reference item to the ticket's external references.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pExternalReference - the external reference
   * @exception TicketingException - if an error occurs
   **/
  public void addExternalReference(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final RepositoryItem pExternalReference)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Add external reference: ticket: " + pTicket +
	       ", agentProfile: " + pAgentProfile +
	       ", externalReference: " + pExternalReference);

    // The profile is resolved before the transaction starts. The anonymous action below reads this
    // final copy.
    final RepositoryItem agentProfile = getItemFromPossibleProfile( pAgentProfile );
				       
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // Item types are checked only when debug checking is enabled. Otherwise a wrong item type is
	  // not rejected here.
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      MutableRepositoryItem mitemExternalReference = RepositoryUtils.getMutableRepositoryItem(pExternalReference);

	      List listReferences = (List) mitemTicket.getPropertyValue(getTicketPropertyManager().getExternalReferencesPropertyName() );

	      // The contains check keeps the list free of duplicates, so adding the same reference
	      // twice leaves one entry.
	      if (!listReferences.contains(mitemExternalReference))
		  listReferences.add(mitemExternalReference);

	      // The list was changed in place on the mutable ticket. This update writes that change to
	      // the repository.
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());

  }

  
  /**
   * Removes the external reference from the ticket's external references.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user making the
   *   request
   * @param pExternalReference - the external reference
   * @exception TicketingException - if an error occurs
   **/
  public void removeExternalReference(final RepositoryItem pTicket, RepositoryItem pAgentProfile,
				      final RepositoryItem pExternalReference)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Remove external reference: ticket: " + pTicket + ", agentProfile: " + pAgentProfile +
	       ", externalReference: " + pExternalReference);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }
			   
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      List listReferences = (List) mitemTicket.getPropertyValue(getTicketPropertyManager().getExternalReferencesPropertyName() );

	      // List.remove drops only the first match. Because addExternalReference never adds
	      // duplicates, one removal is enough. A reference not in the list leaves it unchanged,
	      // but the ticket is still updated.
	      if (listReferences.contains(pExternalReference))
		  listReferences.remove(pExternalReference);

	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Adds the activity to the ticket's activities and sets the ticket
   * on the activity.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pActivity - the activity to add to the ticket
   * @exception TicketingException - if an error occurs
   **/
  public void addTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Add ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }
			   
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // Ownership is checked inside the transaction action, so the check and the change below
	  // happen in the same unit of work.
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      MutableRepositoryItem mitemActivity = RepositoryUtils.getMutableRepositoryItem(pActivity);

	      Set setActivities = (Set) mitemTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // The set ignores duplicates either way. An activity already on the ticket is left in
	      // place.
	      if (!setActivities.contains(mitemActivity))
		  setActivities.add(mitemActivity);
				  
	      // Sets the back-reference from the activity to its ticket, so both sides of the
	      // relationship agree. retrieveTicketActivity depends on this property.
	      mitemActivity.setPropertyValue(getActivityPropertyManager().getTicketPropertyName(), pTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Creates and returns a new ChangePasswordActivity item.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pProfileId The id of the profile whose password was changed
   * @return the ChangePasswordActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createChangePasswordActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pProfileId)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  // createActivity fills in the common activity properties. Only the subtype-specific profile
	  // id is set here.
	  MutableRepositoryItem mitem = createActivity(getChangePasswordActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getChangePasswordProfileIdPropertyName(), pProfileId);
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates and returns a new ProfileCreatedActivity item.
   * The property profileId is populated with the specified value.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pProfileId The id of the profile that was created
   * 
   * @return the ProfileCreatedActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createProfileCreatedActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pProfileId)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  MutableRepositoryItem mitem = createActivity(getProfileCreatedActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getProfileCreatedProfileIdPropertyName(), pProfileId);
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates and returns a new ProfileUpdateActivity item, sets the
   * id of the updated profile on it and adds the property updates to it.
   *
   * @param pApplication The application of the activity.
   * @param pAgentProfile The agent creating the activity.
   * @param pReason The reason of the activity.
   * @param pUpdatedProfileId The id of the profile that had some
   *   properties updated.
   * @param pPropertyUpdates The PropertyUpdate objects to
   *   add to the activity.  These describe the properties that
   *   were updated.
   * 
   * @return the ProfileUpdateActivity that was created.
   *
   * @exception TicketingException if an error occurs
   **/
  public RepositoryItem createProfileUpdateActivity(final String pApplication,
				   RepositoryItem pAgentProfile,
				   final String pReason,
				   final String pUpdatedProfileId,
				   final Collection pPropertyUpdates)
    throws TicketingException
  {
    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      verifyIsAgent(agentProfile);

    return (RepositoryItem)(new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  MutableRepositoryItem mitem = createActivity(getProfileUpdateActivityItemDescriptorName(), pApplication, agentProfile, pReason);
	  ActivityPropertyManager propMan = getActivityPropertyManager();
	  mitem.setPropertyValue(propMan.getProfileUpdateUpdatedItemIdPropertyName(), pUpdatedProfileId);

	  // The property update items are created inside the same transaction action as the activity
	  // they point to.
	  addPropertyUpdatesToActivity(mitem, pPropertyUpdates);
	  
	  return mitem;
	}
      }).doWithTransaction(getTransactionManager());
  }

  
  /**
   * Creates a property update item for each PropertyUpdate, owned by
   * the activity passed in, and adds it to the ticketing repository.
   * 
   * @param pActivity The activity the property updates will be added to.
   * @param pPropertyUpdates The collection containing all the PropertyUpdates
   *   that will be added to the Activity.
   * @exception TicketingException if an error occurs
   */
  protected void addPropertyUpdatesToActivity(RepositoryItem pActivity,
					      Collection pPropertyUpdates)
    throws TicketingException
  {
    if ( isLoggingDebug() )
      logDebug("Add property updates to activity: pActivity: " + pActivity);

    // A null or empty collection adds no property update items.
    if ( pPropertyUpdates != null && pPropertyUpdates.size() > 0 )
      {
	Iterator updateIter = pPropertyUpdates.iterator();
	while ( updateIter.hasNext() )
	  {
	    PropertyUpdate update = (PropertyUpdate)updateIter.next();
	    try
	      {
		String oldValue = null;
		String newValue = null;
		
		// Values are converted only when present. A null old or new value is stored as null
		// instead of being passed to the converter.
		if ( update.getOldValue() != null )
		  oldValue = getProfileTools().convertOldValueToString(update);
	    
		if ( update.getNewValue() != null )
		  newValue = getProfileTools().convertNewValueToString(update);

		MutableRepository repository = getTicketingRepository();
		MutableRepositoryItem updateItem = repository.createItem(getPropertyUpdateItemDescriptorName());
		ActivityPropertyManager propMan = getActivityPropertyManager();
		updateItem.setPropertyValue(propMan.getPropertyUpdatePropertyNamePropertyName(), update.getPropertyName());
		updateItem.setPropertyValue(propMan.getPropertyUpdateOldValuePropertyName(), oldValue);
		updateItem.setPropertyValue(propMan.getPropertyUpdateNewValuePropertyName(), newValue);
		updateItem.setPropertyValue(propMan.getPropertyUpdateUpdateTypePropertyName(), update.getUpdateType());
		// The owner is stored as the activity's repository id, not as an item reference.
		updateItem.setPropertyValue(propMan.getPropertyUpdateOwnerPropertyName(), pActivity.getRepositoryId());
		repository.addItem(updateItem);
	      }
	    catch (RepositoryException e)
	      {
		// Processing stops at the first failing update. Items for earlier updates have already
		// been added to the repository.
		throw new TicketingException(e);
	      }	    
	  }
      }
  }


  /**
   * Performs an update of the passed in activity.
   * @param pTicket - the ticket that owns the activity
   * @param pAgentProfile - the Profile item of the user updates the activity
   * @param pActivity - the activity to update
   * @exception TicketingException - if an error occurs
   **/
  public void updateTicketActivity(final RepositoryItem pTicket, final RepositoryItem pAgentProfile,
				   final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Update ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       
    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      // The set is read straight from the ticket, because only membership is checked and the
	      // ticket itself is not changed.
	      Set setActivities = (Set) pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // The activity must already be one of this ticket's activities. Otherwise the error
	      // message names both the activity and the ticket.
	      if (!setActivities.contains( pActivity))
		  throw new TicketingException( ResourceUtils.getUserMsgResource("activityNotOwnedByTicket", "atg.ticketing.Resources",
							sResourceBundle, new Object[] { pActivity, pTicket } ));
				  
	      MutableRepositoryItem mitemActivity = RepositoryUtils.getMutableRepositoryItem(pActivity);
	      // This persists whatever changes the caller already made on the activity. The method
	      // sets no properties itself.
	      getTicketingRepository().updateItem(mitemActivity);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Removes the passed in activity from the ticket's activities.
   * @param pTicket - the ticket to be updated
   * @param pAgentProfile - a Profile item
   * @param pActivity - the activity to remove
   * @exception TicketingException - if an error occurs
   **/
  public void deleteTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile,
				   final RepositoryItem pActivity)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Delete ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activity: " + pActivity);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       

    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  if (isDebugCheckItemTypes())
	    {
	      verifyIsTicket(pTicket);
	      verifyIsAgent(agentProfile);
	    }

	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      Set setActivities = (Set) mitemTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName());
	  
	      // An activity that is not on the ticket leaves the set unchanged, and the ticket is
	      // updated anyway.
	      if (setActivities.contains( pActivity ))
		  setActivities.remove( pActivity );
				  
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Retrieves the requested activity
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @param pActivityId - the activity id
   * @return - An activity repository item
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem retrieveTicketActivity(final RepositoryItem pTicket, RepositoryItem pAgentProfile, final String pActivityId)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activity: ticket: " + pTicket + ", agentProfile: " + pAgentProfile + ", activityId: " + pActivityId);

    final RepositoryItem agentProfile = getItemFromPossibleProfile( pAgentProfile);
				       
    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }

    return (RepositoryItem) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  try
	    {
	      // getItem returns null when no activity has this id. That null is passed back to the
	      // caller without an error.
	      RepositoryItem itemActivity = getTicketingRepository().getItem(pActivityId, getBaseActivityItemDescriptorName());

	      // The ownership test is skipped when the activity is not found or no ticket is given.
	      // With a null ticket, any activity with this id is returned.
	      if (itemActivity != null &&
		  pTicket != null &&
		  !pTicket.equals(itemActivity.getPropertyValue(getActivityPropertyManager().getTicketPropertyName())))
		  throw new TicketingException( ResourceUtils.getUserMsgResource("activityNotOwnedBySpecifiedTicket", "atg.ticketing.Resources",
							sResourceBundle));
	      
	      return itemActivity;
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Returns all activities for the ticket.  The array will be empty if the
   * ticket has no activities.
   * @param pTicket - the ticket
   * @param pAgentProfile - the Profile item of the user
   * @return - an array of the activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivities(final RepositoryItem pTicket, RepositoryItem pAgentProfile)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activities: ticket: " + pTicket + ", agentProfile: " + pAgentProfile);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);

    if (isDebugCheckItemTypes())
      {
	verifyIsAgent(agentProfile);
	verifyIsTicket(pTicket);
      }
				       
    return (RepositoryItem[]) (RepositoryItem[]) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  verifyTicketOwnedByAgent(pTicket, agentProfile);

	  // A null type selects activities of every type, in the default sort direction.
	  return retrieveTicketActivitiesOfType(pTicket, null);
	}
      }).doWithTransaction(getTransactionManager());
  }


  /**
   * Returns all activities for the ticket of the specified type, sorted by
   * creation time.  The array will be empty if the
   * ticket has no activities of the specified type. If the type is null,
   * activities of all types are returned.
   * @param pTicket - the ticket
   * @param pItemType - the type
   * @return RepositoryItem[] - the array of Activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivitiesOfType(RepositoryItem pTicket, String pItemType)
    throws TicketingException
  {
    // Passes a fixed sort direction to the three-argument overload.
    return retrieveTicketActivitiesOfType(pTicket, pItemType, 2);
  }

  /**
   * Returns all activities for the ticket of the specified type, sorted by
   * creation time in the specified direction.  The array will be empty if the
   * ticket has no activities of the specified type.  If the type is null,
   * activities of all types are returned.
   * @param pTicket - the ticket
   * @param pItemType - the type
   * @param pSortDirection - the SortDirective direction to sort by
   * @return RepositoryItem[] - the array of Activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveTicketActivitiesOfType(final RepositoryItem pTicket,
							 final String pItemType,
							 final int pSortDirection)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Retrieve ticket activity of type: ticket: " + pTicket + ", type: " + pItemType);

    if (isDebugCheckItemTypes())
      verifyIsTicket(pTicket);
				       
    return (RepositoryItem[]) (RepositoryItem[]) (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      Set setRepositoryItems = (Set) pTicket.getPropertyValue(getTicketPropertyManager().getActivitiesPropertyName() );

	      // When the ticket has no activities, this returns the shared empty array.
	      RepositoryItem[] activities = (RepositoryItem[]) setRepositoryItems.toArray( EMPTY_REPOSITORY_ITEM_ARRAY );

	      if (pItemType != null)
		{
		  // An unknown descriptor name yields a warning and an empty array rather than an
		  // exception.
		  RepositoryItemDescriptor itemDescTarget = getTicketingRepository().getItemDescriptor( pItemType );

		  if (itemDescTarget == null)
		    {
		      if (isLoggingWarning())
			logWarning( "Unknown item descriptor name in retrieveTicketActivitiesOfType: " + pItemType );

		      return EMPTY_REPOSITORY_ITEM_ARRAY;
		    }
		  
		  ArrayList listNew = new ArrayList();

		  for (int i = 0; i < activities.length; i++)
		    {
		      RepositoryItem itemCur = activities[i];

		      // The filter tests each activity's item descriptor against the target descriptor,
		      // not against the type name string. The original order is kept until the sort below.
		      if ( RepositoryUtils.isTypeOfItemDesc(activities[i].getItemDescriptor(), itemDescTarget) )
			listNew.add(itemCur);
		    }

		  activities = (RepositoryItem[]) listNew.toArray( EMPTY_REPOSITORY_ITEM_ARRAY );
		}

	      // Zero or one activity needs no sort, and an empty result stays the shared empty array.
	      if (activities.length > 1)
		{
		  SortDirectives sortDirectives = new SortDirectives();
		  sortDirectives.addDirective( new SortDirective(getActivityPropertyManager().getCreationTimePropertyName(),
								 pSortDirection));

		  // Sorts by the activity creation time property, in the direction the caller passed. For
		  // example, three activities created at 10:00, 9:00 and 11:00 come back as 9:00, 10:00
		  // and 11:00 in ascending order.
		  activities = RepositorySorter.sort(activities, sortDirectives);
		}

	      return activities;
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }
	}
      }).doWithTransaction(getTransactionManager());
  }

  /**
   * Returns all agent assignment activities for the ticket. 
   * The array will be empty if the
   * ticket has none.
   * @param pTicket - the ticket
   * @return - the array of agent assignment activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveAgentAssignmentActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getAgentAssignmentActivityItemDescriptorName() );
  }

  /**
   * Returns all status change activities for the ticket. 
   * The array will be empty if the
   * ticket has none.
   * @param pTicket - the ticket
   * @return - the array of status change activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveStatusChangeActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getStatusChangeActivityItemDescriptorName() );
  }

  /**
   * Returns all queue assignment activities for the ticket. 
   * The array will be empty if the ticket has none
   * @param pTicket - the ticket
   * @return - the array of queue assignment activities
   * @exception TicketingException - if an error occurs
   **/
  public RepositoryItem[] retrieveQueueAssignmentActivities(RepositoryItem pTicket)
    throws TicketingException
  {
    return retrieveTicketActivitiesOfType(pTicket, getQueueAssignmentActivityItemDescriptorName() );
  }

  /**
   * Changes the priority of the ticket.
   * @param pAgentProfile - the Profile item of the user
   * @param pTicket - the ticket
   * @param pPriority - the new priority
   * @exception TicketingException - if an error occurs
   **/
  public void changeTicketPriority(RepositoryItem pAgentProfile, final RepositoryItem pTicket, final int pPriority)
    throws TicketingException
  {
    if (isLoggingDebug())
      logDebug("Change ticket priority: pTicket: " + pTicket + ", agentProfile: " + pAgentProfile + ", priority: " + pPriority);

    final RepositoryItem agentProfile = getItemFromPossibleProfile(pAgentProfile);
				       
    if (isDebugCheckItemTypes())
      {
	verifyIsTicket(pTicket);
	verifyIsAgent(agentProfile);
      }

    (new TicketingTransactionAction()
      {
	protected Object doInTransaction()
	  throws TicketingException
	{
	  try
	    {
	      // The ownership check runs inside the transaction action, before the ticket is made
	      // mutable, so a ticket the agent does not own is never changed.
	      verifyTicketOwnedByAgent(pTicket, agentProfile);
      
	      MutableRepositoryItem mitemTicket = RepositoryUtils.getMutableRepositoryItem(pTicket);

	      // The int priority is autoboxed to an Integer property value.
	      mitemTicket.setPropertyValue(getTicketPropertyManager().getPriorityPropertyName(), pPriority);
	      getTicketingRepository().updateItem(mitemTicket);
	    }
	  catch (RepositoryException e)
	    {
	      throw new TicketingException(e);
	    }

	  return null;
	}
      }).doWithTransaction(getTransactionManager());
  }

}
