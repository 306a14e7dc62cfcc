package atg.ticketing.pipeline;

import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the type of our pipeline data. It carries the ticket, the acting
 * agent, the application, the locale, additional parameters and the
 * TicketingManager to the pipeline processors.
 */
public class TicketingPipelineParameter {

  public static String CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/pipeline/TicketingPipelineParameter.java#3 $$Change: 1174377 $";

  /**
   * Ticket item to be processed by this pipelineProcessor.
   */
  RepositoryItem mTicket;
  /**
   * the pseudo user that performed the work. 
   * If it is add notes, it could be the CSR
   */
  RepositoryItem mActingAgent;

  /**
   * the application that the pseudo user is running in
   */
  String mApplication;

  /**
   * optional additional parameters to be passed around in the pipeline.
   */
  Map mAdditionalParameters = new HashMap();

  /**
   * requested locale for error message.
   */
  Locale mLocale;

  
  /**
   * The TicketingManager for this request
   */
  TicketingManager mTicketingManager;

  /**
   * This is the default constructor. By default, all properties are 
   * intialized to null.
   *
   */
  public TicketingPipelineParameter() {
  }

  /**
   * This would be the constructor that should be used by most people
   *
   * @param pTicketingManager the calling TicketingManager
   * @param pApplication the application that the acting agent is running in
   * @param pTicket the ticket repository item to operate on
   * @param pActingAgent the agent performing the work
   */
  public TicketingPipelineParameter(TicketingManager pTicketingManager, String pApplication,
                   RepositoryItem pTicket, RepositoryItem pActingAgent) {
    // This constructor leaves the locale null and the additional parameters as an empty map.
    mTicketingManager = pTicketingManager;
    mApplication = pApplication;
    mTicket = pTicket;
    mActingAgent = pActingAgent;
  }

  /**
   * Set ticket to be processed
   *
   * @param pTicket the ticket repository item to set
   */
  public void setTicket(RepositoryItem pTicket) {
    mTicket = pTicket;
  }

  /**
   * Get ticket to be processed
   *
   * @return the ticket repository item to get
   */
  public RepositoryItem getTicket() {
    return mTicket;
  }

  /**
   * Set Acting Agent
   *
   * @param pActingAgent the agent being processed
   */
  public void setActingAgent(RepositoryItem pActingAgent) {
    mActingAgent = pActingAgent;
  }

  /**
   * Get Acting Agent
   *
   * @return the agent being processed
   */
  public RepositoryItem getActingAgent() {
    return mActingAgent;
  }
  
  /**
  * Set Application
  *
  * @param pApplication name of application being used
  */
  public void setApplication(String pApplication) {
    mApplication = pApplication;
  }

  /**
   * Get Application
   *
   * @return Name of the application being used
   */
  public String getApplication() {
    return mApplication;
  }

  /**
   * Set the Additional Parameters
   *
   * @param pAdditionalParameters a map of any additionial parameters or their names
   */

  public void setAdditionalParameters(Map pAdditionalParameters) {
    // This replaces the map itself instead of copying entries into it. A null argument makes
    // getAdditionalParameters return null.
    mAdditionalParameters = pAdditionalParameters;
  }

  /**
   * Get the Additional Parameters
   *
   * @return Map containing any Additional Parameters
   */

  public Map getAdditionalParameters() {
    return mAdditionalParameters;
  }

  /**
   * Set the locale
   *
   * @param pLocale sets locale to the one passed
   */
  public void setLocale(Locale pLocale) {
    mLocale = pLocale;
  }

  /**
  * Get the locale
  *
  * @return the lcoale
  */
  public Locale getLocale() {
    return mLocale;
  }

  /**
   * Set the TicketingManager
   *
   * @param pTicketingManager the TicketingManager to use for this request
   */
  public void setTicketingManager(TicketingManager pTicketingManager) {
    mTicketingManager = pTicketingManager;
  }

  /**
   * Get the TicketingManager
   *
   * @return the TicketingManager to use for this request
   */
  public TicketingManager getTicketingManager() {
    return mTicketingManager;
  }

  /**
   * This method is used for caller who has an pointer to a PipelineResult,
   * a reference to a pipeline processor, and a java.lang.Throwable object
   * to user the convenience wrapper of PipelineResult.addError(). It handles
   * mixed of single exceptions and multiple exceptions in the same PipelineProcessor
   *
   * @param pResult pipeline to add exceptions to
   * @param pProcessor the processor with the exception
   * @param pException the exception to add to the pipeline
   */
  public void addException(PipelineResult pResult, PipelineProcessor pProcessor,
                           Throwable pException) {
    String componentName;
    // Nucleus services supply their absolute component path. Any other processor is looked up
    // through the TicketingManager's Nucleus, so that branch needs a TicketingManager to be set.
    if (pProcessor instanceof GenericService) {
      componentName = ((GenericService) pProcessor).getAbsoluteName();
    } else {
      componentName = getTicketingManager().getNucleus().getNameUnresolver().unresolveName(pProcessor);
    }

    // When neither lookup yields a name, the class name is used. Two unnamed processors of the
    // same class then share one error entry.
    if (componentName == null){
      componentName = pProcessor.getClass().getName();
    }

    // Errors are keyed by component name, so every error reported for one processor shares a
    // single entry. That entry may hold one earlier error or a List of them.
    Object existingError = pResult.getError(componentName);
    
    // An existing List is appended to in place. The result keeps the same list object, so addError
    // is not called again.
    if (existingError instanceof List){
      ((List) existingError).add(pException);
    } else {
      // A single earlier error, or none, is moved into a new list ahead of the new exception,
      // which keeps the order they were added. For example, one earlier error plus this exception
      // gives a two-element list.
      List newErrors = new ArrayList();
      if (existingError != null){
        newErrors.add(existingError);
      }
      newErrors.add(pException);
      pResult.addError(componentName, newErrors);
    }// else

  }// addException

  /**
   * This method is used for caller who has an pointer to a PipelineResult,
   * a reference to a pipeline processor, and a String as error message
   * to user the convenience wrapper of PipelineResult.addError(). It handles
   * mixed of single exceptions and multiple exceptions in the same PipelineProcessor
   *
   * @param pResult pipeline to add errors to
   * @param pProcessor the processor with the error
   * @param pErrorMessage the error message to add to the pipeline
   */
  public void addError(PipelineResult pResult, PipelineProcessor pProcessor, String pErrorMessage) {
    // The plain message is wrapped in a TicketingException so it is stored like any other
    // exception and also appears in extractErrorExceptions.
    addException(pResult, pProcessor, new TicketingException(pErrorMessage));
  }// addError

  /** This method is used for caller who has an pointer to a PipelineResult,
    * a reference to a pipeline processor, and a java.lang.Throwable object
    * and propertyName to user the convenience wrapper of PipelineResult.
    * addError(). It handles mixed of single exceptions and multiple
    * exceptions in the same PipelineProcessor
    *
    * @param pResult pipeline to add errors to
    * @param pProcessor processor with the errror
    * @param pItem item with the property error
    * @param pPropertyName property that generated the error
    * @param pErrorMessage error message to add to the pipeline
    * @param pCause exception to add to the pipeline
    */
  public void addPropertyError(PipelineResult pResult, PipelineProcessor pProcessor,
      RepositoryItem pItem, String pPropertyName,
      java.lang.String pErrorMessage, java.lang.Throwable pCause) {
    // The item and property name travel with the message and cause, so a caller can tell which
    // property failed.
    addException(pResult, pProcessor,
                 new PipelinePropertyTicketingException(pItem, pPropertyName, pErrorMessage, pCause));
  }// addPropertyError

  /**
   *  This method converts an error entry of a PipelineResult to String data type.
   *  For Throwable instance, the message property is extracted.
   *
   *  @param pError The error element from the pipeline results
   */
  protected String getStringFromErrorEntry(Object pError) {
    String strResult;

    // A Throwable without a message falls back to toString(), and any other entry uses its own
    // toString(). A null entry would throw here.
    if (pError instanceof java.lang.Throwable) {
      Throwable e = (Throwable) pError;
      if (e.getMessage() != null)
        strResult = e.getMessage();
      else
        strResult = e.toString();
    } else
      strResult = pError.toString();

    return strResult;
  }

  /**
   * This method extracts a list of error messages as a string array. The exception
   * should be handled as an normal error, not as an exception.
   *
   * @param pResult The result that we want to extract errors from
   * @return The list of error messages from the passed in pipeline results
   */
  public String[] extractErrorMessages(PipelineResult pResult){
    String[] result = null;
    Object[] errors = pResult.getErrors();

    //check for empty mapping
    if (errors == null || errors.length == 0){
      return null;
    }

    ArrayList listErrorMessages = new ArrayList();
    for (int i=0; i <errors.length; i++){
      Object errorCur = errors[i];
      // Entries built by addException are Lists, and each element becomes its own message. For a
      // Map, only its values are read, so one component can contribute several messages.
      if (errorCur instanceof Collection){
        for(Iterator iterErrors = ((Collection) errorCur).iterator();iterErrors.hasNext();){
          Object objCur = iterErrors.next();
          String strMessage = getStringFromErrorEntry(objCur);
          listErrorMessages.add(strMessage);
        }// for
      } else if (errorCur instanceof Map){
        for (Iterator iterValues = ((Map) errorCur).values().iterator();iterValues.hasNext();){
          Object objCur = iterValues.next();
          String strMessage = getStringFromErrorEntry(objCur);
          listErrorMessages.add(strMessage);
        }// for iterValues        
      }else{
        listErrorMessages.add(getStringFromErrorEntry(errorCur));
      }// else
    }// for

    //check and convert the list to an array
    result = (String[]) listErrorMessages.toArray(new String[0]);
    return result;
  }// extractErrorMessages

  /**
   * This method extracts a list of exception in the results as an array.
   *
   * @param pResult The result that we want to extract exceptions from
   * @return The list of exception in the results.
   */
  public Throwable[] extractErrorExceptions(PipelineResult pResult){
    Throwable[] result = null;
    Object[] errors = pResult.getErrors();

    //check for empty mapping
    if (errors == null || errors.length == 0){
      return null;
    }

    ArrayList listErrorMessages = new ArrayList();
    for (int i=0; i <errors.length; i++){
      Object errorCur = errors[i];
      if (errorCur instanceof Collection){
        for(Iterator iterErrors = ((Collection) errorCur).iterator();iterErrors.hasNext();){
          Object objCur = iterErrors.next();
          // Elements that are not Throwables, such as plain strings, are left out. This array can
          // therefore be shorter than the one from extractErrorMessages, and it can be empty.
          if(objCur instanceof Throwable){
            listErrorMessages.add(objCur);
          }
        }// for
      } else if (errorCur instanceof Map){
        for (Iterator iterValues = ((Map) errorCur).values().iterator();iterValues.hasNext();){
          Object objCur = iterValues.next();
          if(objCur instanceof Throwable){
            listErrorMessages.add(objCur);
          }
        }// for iterValues
      } else if (errorCur instanceof Throwable){
        listErrorMessages.add(errorCur);
      }// else
    }// for

    //check and convert the list to an array
    result = (Throwable[]) listErrorMessages.toArray(new Throwable[0]);
    return result;
  }// extractErrorExceptions
}
