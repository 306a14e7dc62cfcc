package atg.ticketing.messages;

import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

public class ProfiledTicketingMessageSource 
  extends TicketingMessageSource
{
  public static String INDIVIDUAL_DEFAULT_PORT_NAME = "IndividualTicketingEvents";
  public static String GLOBAL_DEFAULT_PORT_NAME = "GlobalTicketingEvents";
  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/messages/ProfiledTicketingMessageSource.java#3 $$Change: 1174377 $";
  //---------------------------------------------------------------------------
  private String mIndividualPortName = INDIVIDUAL_DEFAULT_PORT_NAME;
  
  //---------------------------------------------------------------------------
  /**
   * set the individual port name for this object.
   */
  public void setIndividualPortName(String pIndividualPortName) {
    mIndividualPortName = pIndividualPortName;
  }  

  /**
   * Returns the individual port name for this object.
   * 
   * @beaninfo
   * defaultValue : IndividualTicketingEvents
   */
  public String getIndividualPortName() {
    return mIndividualPortName;
  }    
  //---------------------------------------------------------------------------
  
  private String mGlobalPortName = GLOBAL_DEFAULT_PORT_NAME;
  
  //---------------------------------------------------------------------------
  /**
   * set the global port name for this object.
   */
  public void setGlobalPortName(String pGlobalPortName) {
    mGlobalPortName = pGlobalPortName;
  }  

  /**
   * Returns the global port name for this object.
   * 
   * @beaninfo
   * defaultValue : GlobalTicketingEvents
   */
  public String getGlobalPortName() {
    return mGlobalPortName;
  }    

  
  //---------------------------------------------------------------------------
  /**
   * For clarity/readability.  Synonymous with setPortName.  This is the port 
   * name to use when all messages should be sent to this source (in addition
   * to any specific global or individual port).
   */
  public void setAllPortName(String pAllPortName) {
    setPortName(pAllPortName);
  }  

  /**
   * For clarity/readability.  Synonymous with getPortName. 
   * 
   */
  public String getAllPortName() {
    return getPortName();
  }  
  
  /**
   * Marks the message as global or as belonging to the current profile, then
   * fires it to the all port (if set) and to the global or individual port.
   */
  @Override
  public void fireTicketingMessage(TicketMessage pMessage) {

    // if this is going to a certain profile on this system, then this
    // source can be used for firing
    RepositoryItem itemProfile = ServletUtil.getCurrentUserProfile();
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    String strSessionId = null;
    if ((request != null) && (request.getSession() != null)) {
      strSessionId = request.getSession().getId(); 
      pMessage.setSessionId(strSessionId);
    }

    if (itemProfile != null) {
      pMessage.setGlobalMessage(false);
      pMessage.setProfile(itemProfile);
      
    }
    else {
      pMessage.setGlobalMessage(true);
    }
    
    if (getAllPortName() != null) {
        super.fireTicketingMessage(pMessage);
    }

    if (itemProfile == null) {
      if(isLoggingDebug()) logDebug("Firing " + pMessage.getJMSType() + " message to " + getGlobalPortName());
      fireObjectMessage(pMessage, getGlobalPortName(), pMessage.getJMSType());      
    }
    
    // Profile-specific message: fire to the individual port
    else
      if (itemProfile != null ) {
        if (isConfiguredForProfileSubject(itemProfile)) {
          if (isLoggingDebug())
            logDebug("Firing " + pMessage.getJMSType() + " message to " + getIndividualPortName());
          fireObjectMessage(pMessage,
                            getIndividualPortName(), pMessage.getJMSType());      
        } else {
          //not configured as self, fire off to nucleus source
          ProfiledTicketingMessageSource source = (ProfiledTicketingMessageSource)findProfiledSourceForHandlingProfile(itemProfile);
          if (source != null) {
            if (isLoggingDebug())
              logDebug("Firing " + pMessage.getJMSType() + " message to " + source.getIndividualPortName() + " via " + source.getAbsoluteName());

            source.fireObjectMessage(pMessage,
                                     source.getIndividualPortName(), 
                                     pMessage.getJMSType());      
          }
        }
      }
  }
  

}
