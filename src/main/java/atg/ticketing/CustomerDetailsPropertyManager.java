package atg.ticketing;

import atg.nucleus.GenericService;

/**
 * Just a holder of property names.
 */
public class CustomerDetailsPropertyManager 
  extends GenericService
{
  /** Class version string */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/CustomerDetailsPropertyManager.java#3 $$Change: 1174377 $";
  
  //-------------------------------------
  // property firstNamePropertyName
  String mFirstNamePropertyName = "firstName";

  /**
   * Sets property firstNamePropertyName
   **/
  public void setFirstNamePropertyName(String pFirstNamePropertyName) {
    mFirstNamePropertyName = pFirstNamePropertyName; 
  }

  /**
   * Gets property firstNamePropertyName
   **/
  public String getFirstNamePropertyName() {
    // Defaults to "firstName".
    return mFirstNamePropertyName; 
  }
    
  //-------------------------------------
  // property lastNamePropertyName
  String mLastNamePropertyName = "lastName";
  
  /**
   * Sets property lastNamePropertyName
   **/
  public void setLastNamePropertyName(String pLastNamePropertyName) {
    mLastNamePropertyName = pLastNamePropertyName; 
  }

  /**
   * Gets property lastNamePropertyName
   **/
  public String getLastNamePropertyName() {
    return mLastNamePropertyName; 
  }

  //-------------------------------------
  // property fullNamePropertyName
  String mFullNamePropertyName = "fullName";
  
  /**
   * Sets property fullNamePropertyName
   **/
  public void setFullNamePropertyName(String pFullNamePropertyName) {
    // Defaults to "fullName", held separately from the first and last name properties.
    mFullNamePropertyName = pFullNamePropertyName; 
  }

  /**
   * Gets property fullNamePropertyName
   **/
  public String getFullNamePropertyName() {
    return mFullNamePropertyName; 
  }

  //-------------------------------------
  // property emailAddressPropertyName
  String mEmailAddressPropertyName = "email";
  
  /**
   * Sets property emailAddressPropertyName
   **/
  public void setEmailAddressPropertyName(String pEmailAddressPropertyName) {
    // Defaults to "email".
    mEmailAddressPropertyName = pEmailAddressPropertyName; 
  }

  /**
   * Gets property emailAddressPropertyName
   **/
  public String getEmailAddressPropertyName() {
    return mEmailAddressPropertyName; 
  }

  //-------------------------------------
  // property phoneNumbersPropertyName
  String mPhoneNumbersPropertyName = "phone";
  
  /**
   * Sets property phoneNumbersPropertyName
   **/
  public void setPhoneNumbersPropertyName(String pPhoneNumbersPropertyName) {
    // Defaults to "phone".
    mPhoneNumbersPropertyName = pPhoneNumbersPropertyName; 
  }

  /**
   * Gets property phoneNumbersPropertyName
   **/
  public String getPhoneNumbersPropertyName() {
    return mPhoneNumbersPropertyName; 
  }
}
