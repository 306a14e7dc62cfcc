package atg.ticketing;

import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the default ticket disposition monitor.  All tickets
 * default to be discarded.  A transient ticket is discarded immediately only
 * if each of its activities is of a distinct discardable activity type.
 */
public class ActivityTicketDispositionMonitor
  extends ApplicationLoggingImpl
  implements TicketDispositionMonitor 
{
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ActivityTicketDispositionMonitor.java#3 $$Change: 1174377 $";
  
  //-------------------------------------
  // property activitiesPropertyName
  String mActivitiesPropertyName = "activities";
  
  /**
   * Sets property activitiesPropertyName
   **/
  public void setActivitiesPropertyName(String pActivitiesPropertyName) {
    mActivitiesPropertyName = pActivitiesPropertyName; 
  }

  /**
   * Gets property activitiesPropertyName
   **/
  public String getActivitiesPropertyName() {
    return mActivitiesPropertyName; 
  }
    
  //-------------------------------------
  // property discardableActivityTypes
  String[] mDiscardableActivityTypes;
  
  /**
   * Sets property discardableActivityTypes
   **/
  public void setDiscardableActivityTypes(String[] pDiscardableActivityTypes) {
    mDiscardableActivityTypes = pDiscardableActivityTypes; 
  }

  /**
   * Gets property discardableActivityTypes
   **/
  public String[] getDiscardableActivityTypes() {
    return mDiscardableActivityTypes; 
  }
  
  //-------------------------------------
  public boolean shouldDiscard(RepositoryItem pTicket) {
    // Every ticket may be discarded eventually.
    return true;
  }
  
  //-------------------------------------
  public boolean shouldDiscardImmediately(RepositoryItem pTicket) {
    // Only transient tickets can be discarded immediately. Persistent ones always return false.
    Collection activities = (Collection)
      pTicket.getPropertyValue(getActivitiesPropertyName());
    
    if (!pTicket.isTransient()) {
      return false;
    }
    
    // All activities must be in the defined list of discardable activities.
    // If no discardable activities are listed then no activities need to be
    // discarded.
    
    String[] discardableActivityTypeArray = getDiscardableActivityTypes();
    
    // If no discardable types are configured, the list stays empty. Then any activity blocks
    // immediate discard, while a ticket with no activities is still discarded.
    List discardableActivityTypes = new ArrayList();
    
    if (discardableActivityTypeArray != null)  {
      discardableActivityTypes =
          Arrays.asList(getDiscardableActivityTypes());          
    }
    
    List foundActivityTypes = new ArrayList();
    boolean shouldDiscard = true;
    
    if (activities != null && activities.size() != 0) {
      Iterator activitiesIter = activities.iterator();
      while (activitiesIter.hasNext()) {
        RepositoryItem activity = 
          (RepositoryItem)activitiesIter.next();
        
        try {
          String activityType = activity.getItemDescriptor().getItemDescriptorName();
          // Each discardable type may appear only once. With types {call, email}, activities call
          // and email give true, but call, call gives false.
          if (discardableActivityTypes.contains(activityType) &&
                !foundActivityTypes.contains(activityType)) {
            foundActivityTypes.add(activityType);
          }              
          else {
            shouldDiscard = false;
            break;
          }
        }
        catch (RepositoryException re) {
          // An activity whose descriptor cannot be read is logged and skipped. It does not block
          // discarding.
          logError(re);
        }
      }              
    }
    
    return shouldDiscard;
  }
  
  //-------------------------------------
  public boolean isOwnerChangeable(RepositoryItem pTicket, String pNewOwnerId) {
    // Any owner change is allowed.
    return true;
  }
}
