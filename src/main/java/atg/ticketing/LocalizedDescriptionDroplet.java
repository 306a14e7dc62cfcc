/*
 * Looks up a localized description for an id and exposes it to the page that uses this droplet.
 * service reads descriptionId and optionally prefixes it with baseName and a dot. It then takes
 * the current user's locale from LocaleTools and asks the injected RepositoryEnumerationManager
 * for the text. The text is stored as a request parameter whose name comes from elementName, and
 * the output open parameter is rendered. An exception raised in the lookup or in that rendering is
 * logged and the error open parameter is rendered instead.
 */
package atg.ticketing;

import atg.core.i18n.LocaleTools;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;

/**
 * This class handles a droplet request to
 * get the localized description given the id.
 **/


public class LocalizedDescriptionDroplet extends DynamoServlet {

    //--------------------------------------------------------------------------------
    // Version 
    //--------------------------------------------------------------------------------
  
    /** Class version string */
    public static String  CLASS_VERSION = "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/LocalizedDescriptionDroplet.java#3 $$Change: 1174377 $";

    //--------------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------------


    /** Parameter descriptionId */
    public static final ParameterName DESCRIPTION_ID = 
        ParameterName.getParameterName("descriptionId");

    /** Parameter elementName */
    public static final ParameterName ELEMENT_NAME = 
        ParameterName.getParameterName("elementName");

    /** Parameter baseName */
    public static final ParameterName BASE_NAME = 
        ParameterName.getParameterName("baseName");

    /** Parameter output */
    public static final ParameterName OUTPUT = 
        ParameterName.getParameterName("output");

    /** Parameter error */
    public static final ParameterName ERROR = 
        ParameterName.getParameterName("error");

    //-------------------------------------
    //
    // - - - - - - PROPERTIES - - - - - - -
    //
    //-------------------------------------

    /** Property RepositoryEnumerationManager */
    RepositoryEnumerationManager mRepositoryEnumerationManager;

    /**
     * Set method for RepositoryEnumerationManager property.
     * @beaninfo description: The repository enumeration manager
     **/
    public void setRepositoryEnumerationManager(
            RepositoryEnumerationManager pRepositoryEnumerationManager){
        // Must be set before service runs, because service calls the manager without checking it
        // for null.
        mRepositoryEnumerationManager = pRepositoryEnumerationManager;
    }

    /**
     * Get method for RepositoryEnumerationManager property.
     * @beaninfo description: The repository enumeration manager
     **/
    public RepositoryEnumerationManager getRepositoryEnumerationManager(){
        return mRepositoryEnumerationManager;
    }

    //----------------------------------------
    //
    // - - - - - - - Methods - - - - - - - - -
    //
    //----------------------------------------

    //-------------------------------------
    // method: service
    //-------------------------------------

    /**
     *  This method handles a droplet request to
     *  get the localized description given the id.
     **/
    
    public void service(DynamoHttpServletRequest pReq,
                        DynamoHttpServletResponse pRes)
        throws ServletException, IOException {

        // obtain descriptionId 
        String descriptionId = (String) pReq.getParameter(DESCRIPTION_ID);
        // A missing or empty descriptionId ends the request here, so neither output nor error is
        // rendered.
        if (StringUtils.isEmpty(descriptionId)) {
            if(isLoggingDebug()) logDebug("descriptionId not set");
            return;
        } else {
            if(isLoggingDebug()) logDebug("descriptionId="+descriptionId);
        }

        // obtain locale
        Locale locale = LocaleTools.getInstance().getUserLocaleHelper().getLocale();
        // A null locale is only logged and is still passed to getLocalizedDescription below, so
        // that method decides how a missing locale is handled.
        if (null != locale){
            if(isLoggingDebug()) logDebug("using locale="+locale);
        } else {
            if(isLoggingDebug()) logDebug("unable to determine locale");
        }

        // check for baseName
        String baseName = (String) pReq.getParameter(BASE_NAME);
        if (StringUtils.isEmpty(baseName)) {
            if(isLoggingDebug()) logDebug("baseName not set");
        } else {
            // Builds the lookup key: baseName "status" with descriptionId "open" gives
            // "status.open". Without a baseName the id is used unchanged.
            descriptionId = baseName+"."+descriptionId;
        }
        
        try {
            // Everything in this try block shares the catch below, including failures while the
            // output parameter renders.
            String description = getRepositoryEnumerationManager().
                getLocalizedDescription(descriptionId,locale);
            if(isLoggingDebug()) logDebug("description is="+description);
            
            // The description is stored under the name given by the elementName parameter. This
            // must happen before output is serviced so the output content can read it.
            pReq.setParameter( (String) pReq.getParameter(ELEMENT_NAME),
                                description );
            pReq.serviceParameter( OUTPUT, pReq, pRes );

        } catch (Exception e){
            if(isLoggingError()) logError(e);
            // On failure the error open parameter is rendered in place of output.
            pReq.serviceParameter( ERROR, pReq, pRes );
            return;
        }
    }
}
