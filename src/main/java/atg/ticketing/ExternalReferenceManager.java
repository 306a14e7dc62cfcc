/*
 * Builds new external-reference items in a configured mutable repository, setting a reference
 * string and a description on each. The item-descriptor name and both property names are held as
 * settable fields, with defaults, and createExternalReference reads them through their getters on
 * every call, so a setter change applies to the next item built. The repository must be set before
 * that method runs.
 */
package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;

/**
 * Holds property names and creates external reference items.
 */
public class ExternalReferenceManager
  extends GenericService
{
  /** Class version string */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ExternalReferenceManager.java#3 $$Change: 1174377 $";

  //-------------------------------------
  // property externalReferencePropertyName
  String mExternalReferencePropertyName = "externalReference";
  
  /**
   * Sets property externalReferencePropertyName
   **/
  public void setExternalReferencePropertyName(String pExternalReferencePropertyName) {
    // Changes the property that receives the reference string on items built after this call.
    mExternalReferencePropertyName = pExternalReferencePropertyName; 
  }

  /**
   * Gets property externalReferencePropertyName
   **/
  public String getExternalReferencePropertyName() {
    return mExternalReferencePropertyName; 
  }
    
  //-------------------------------------
  // property descriptionPropertyName
  String mDescriptionPropertyName = "description";
  
  /**
   * Sets property descriptionPropertyName
   **/
  public void setDescriptionPropertyName(String pDescriptionPropertyName) {
    mDescriptionPropertyName = pDescriptionPropertyName; 
  }

  /**
   * Gets property descriptionPropertyName
   **/
  public String getDescriptionPropertyName() {
    return mDescriptionPropertyName; 
  }
  
  //-------------------------------------
  // property ticketingRepository
  //-------------------------------------
  
  MutableRepository mTicketingRepository;
  
  /**
   * Sets property ticketingRepository
   **/
  public void setTicketingRepository(MutableRepository pTicketingRepository) {
    // Must be set before createExternalReference, which calls createItem on this repository.
    mTicketingRepository = pTicketingRepository; 
  }

  /**
   * Gets property ticketingRepository
   **/
  public MutableRepository getTicketingRepository() {
    return mTicketingRepository; 
  }

  //-------------------------------------
  // property externalReferenceItemDescriptorName
  //-------------------------------------
  
  String mExternalReferenceItemDescriptorName = "externalReference";
  
  /**
   * Sets property externalReferenceItemDescriptorName
   **/
  public void setExternalReferenceItemDescriptorName(String pExternalReferenceItemDescriptorName) {
    // Its default is the same string as the reference property name's default, but the two are
    // separate settings and can be changed independently.
    mExternalReferenceItemDescriptorName = pExternalReferenceItemDescriptorName; 
  }

  /**
   * Gets property externalReferenceItemDescriptorName
   **/
  public String getExternalReferenceItemDescriptorName() {
    return mExternalReferenceItemDescriptorName; 
  }

  //-------------------------------------
  // Other methods
  //-------------------------------------
  public MutableRepositoryItem createExternalReference(String pExternalReference,
                                                       String pDescription)
      throws RepositoryException {
    
    // With no id passed, the repository generates the new item's id.
    MutableRepositoryItem mitemExternalTicket = 
        getTicketingRepository().createItem(getExternalReferenceItemDescriptorName());
    
    mitemExternalTicket.setPropertyValue(getExternalReferencePropertyName(), pExternalReference);
    // Both property names come from getters, so matching a differently named repository property
    // only needs its setter changed.
    mitemExternalTicket.setPropertyValue(getDescriptionPropertyName(), pDescription);    
    
    // The item comes from createItem and is not passed to addItem here, so it is not yet stored in
    // the repository.
    return mitemExternalTicket;
  }
}
