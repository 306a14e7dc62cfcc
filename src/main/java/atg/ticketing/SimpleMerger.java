/*
 * Merges a source repository item into a target item in two steps. First, each property named in
 * propertiesToCopy is overwritten on the target with the source's value. Then, for each property
 * named in propertiesToAdd, ProfileTools.addMultiPropertyValues adds the source's values to the
 * target. Each step gets a mutable version of the target and calls updateItem once at the end.
 * Repository failures and missing properties reach mergeInto's caller as a TicketingException.
 */
package atg.ticketing;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.userprofiling.ProfileTools;

/**
 * This component can be used to merge the properties of any two RepositoryItems.
 */
public class SimpleMerger
  extends GenericService
  implements Merger
{
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/SimpleMerger.java#3 $$Change: 1174377 $";

  ////////////////////////////////////////////////////////////////////////////////
  // properties
  ////////////////////////////////////////////////////////////////////////////////

  protected ProfileTools mProfileTools;
  
  public void setProfileTools (ProfileTools pProfileTools) { mProfileTools = pProfileTools; }
  
  public ProfileTools getProfileTools () { return mProfileTools; }
  
  protected String[] mPropertiesToCopy;
  
  public void setPropertiesToCopy (String[] pPropertiesToCopy) { mPropertiesToCopy = pPropertiesToCopy; }
  
  public String[] getPropertiesToCopy () { return mPropertiesToCopy; }
  
  protected String[] mPropertiesToAdd;
  
  public void setPropertiesToAdd (String[] pPropertiesToAdd) { mPropertiesToAdd = pPropertiesToAdd; }
  
  public String[] getPropertiesToAdd () { return mPropertiesToAdd; }
  
  ////////////////////////////////////////////////////////////////////////////////
  // Merger implementation
  ////////////////////////////////////////////////////////////////////////////////
  
  protected void copyProperties (RepositoryItem pSource, RepositoryItem pTarget)
    throws RepositoryException    
  {
    // When either item is null, the copy does nothing.
    if (pTarget == null || pSource == null) {
      return;
    }
    int length = 0;
    
    if (getPropertiesToCopy() != null) {
      length = getPropertiesToCopy().length;
    }
        
    if (length > 0) {
      
      MutableRepositoryItem mutableItem = RepositoryUtils.getMutableRepositoryItem (pTarget);
      
      for (int i = 0; i < length; i++) {
        // The name is passed to DynamicBeans sub-property methods, so a dotted path reaches nested
        // properties.
        String name = getPropertiesToCopy() [i];
        
        try {
          Object value = DynamicBeans.getSubPropertyValue(pSource, name);
          DynamicBeans.setSubPropertyValue(mutableItem, name, value);
        } catch (PropertyNotFoundException exc) {
          // An unknown property aborts the copy before updateItem, so values already set on the
          // mutable item are not saved by this method.
          throw new RepositoryException(exc);
        }
      }
      
      ((MutableRepository) mutableItem.getRepository()).updateItem (mutableItem);
      
    }
        
  }  

  protected void addProperties (RepositoryItem pSource, RepositoryItem pTarget)
    throws RepositoryException    
  {
    if (pTarget == null || pSource == null) {
      return;
    }

    String []  listProperties = getPropertiesToAdd();
    // A null or empty list leaves the target untouched and skips the update.
    if (listProperties == null) {
      return;
    }
    int length = listProperties.length;
    
    if (length > 0) { 
      
      MutableRepositoryItem mutableItem = RepositoryUtils.getMutableRepositoryItem (pTarget);
      
      for (int i = 0; i < length; i++) {
        
        String name = listProperties [i];
        addProperty (name, pSource, mutableItem);
      }
      
      ((MutableRepository) mutableItem.getRepository()).updateItem (mutableItem);
      
    }        
  }

  protected void addProperty (String pPropertyName, RepositoryItem pSource, MutableRepositoryItem pTarget)
    throws RepositoryException    
  {
      try
      {
          // How the values are added is left to ProfileTools, which must be configured before a
          // merge that lists properties to add.
          getProfileTools().addMultiPropertyValues (pPropertyName, pSource, pTarget);
      }
      catch (PropertyNotFoundException exc)
      {
          throw new RepositoryException(exc);
      }
  }

  /**
   * Merges pItemSource into pItemTarget.
   * pItemTarget will be updated by this method.
   */
  public void mergeInto (RepositoryItem pItemSource, RepositoryItem pItemTarget)    
    throws TicketingException
  {

    try {
      // The copy step is saved before addProperties runs. If adding fails, the copied values stay
      // saved.
      copyProperties (pItemSource, pItemTarget);
      addProperties (pItemSource, pItemTarget);
    }
    catch (RepositoryException e) {
      throw new TicketingException (e);
    }
    
  }

}
