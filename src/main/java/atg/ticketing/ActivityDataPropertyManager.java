package atg.ticketing;

import atg.nucleus.GenericService;

/**
  * This class manages the names of activity data repository item properties
  */

public class ActivityDataPropertyManager extends GenericService {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ActivityDataPropertyManager.java#3 $$Change: 1174377 $";

  //-----------------------------------
  // Property: CreationTimePropertyName
  //-----------------------------------

  protected String mCreationTimePropertyName = "creationTime";

  /**
    Sets property CreationTimePropertyName.<p>
    The name of the activity property of type java.util.Date indicating the
    creation time of this activity.
    @beaninfo
        attribute: true
        description: Property: When time stamp property.
  */

  public void setCreationTimePropertyName(String pCreationTimePropertyName) {
    // Stored as given, with no check; a null or misspelled name is accepted. This setting is
    // separate from the creation time name in ActivityPropertyManager, although both default to
    // creationTime.
    mCreationTimePropertyName = pCreationTimePropertyName;
  }  //-- setCreationTimePropertyName

  /**
    Returns property CreationTimePropertyName.<p>
    @beaninfo
        attribute: true
        description: Property: When time stamp property.
  */
  public String getCreationTimePropertyName() {
    // Returns creationTime until a setter replaces it.
    return mCreationTimePropertyName;
  }  //-- getCreationTimePropertyName


  //-----------------------------------
  // Property: TypePropertyName
  //-----------------------------------

  protected String mTypePropertyName = "type";

  /**
    Sets property TypePropertyName.<p>
    The name of the activity property of type String indicating the
    activity type.
    @beaninfo description: Property: Type property
  */
  
  public void setTypePropertyName(String pTypePropertyName) {
    // Stored as given, with no check. This setting is independent of the type name in
    // ActivityPropertyManager, which shares the default type.
    mTypePropertyName = pTypePropertyName;
  }

  /**
    Returns property TypePropertyName.<p>
    @beaninfo description: Property: Type property
  */
  public String getTypePropertyName() {
    // Returns type until a setter replaces it.
    return mTypePropertyName;
  }


} // end of atg.ticketing.ActivityDataPropertyManager
