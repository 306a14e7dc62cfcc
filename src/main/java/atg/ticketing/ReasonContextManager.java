/*
 * Finds and creates reason context items in a mutable repository. Name searches and full listings
 * run configurable RQL strings through searchContexts against the view for the context item
 * descriptor, and a RepositoryException is wrapped in a TicketingException. getContextByName runs
 * its search and its optional insert inside one TicketingTransactionAction, executed with the
 * configured TransactionManager. getContextById fetches an item directly by its id. The resource
 * bundle is loaded once, when the class loads, for the licensed default locale.
 */
package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.service.dynamo.LangLicense;

import java.util.Arrays;
import java.util.ResourceBundle;

import javax.transaction.TransactionManager;

/**
 * Manages reason contexts. A context is a repository item identified by
 * a name, which can be looked up, created, and searched through this
 * manager.
 */

public class ReasonContextManager extends GenericService {

    //--------------------------------------------------------------------------------
    // VERSIONS
    //--------------------------------------------------------------------------------

    /** Class version string */
    public static String  CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ReasonContextManager.java#3 $$Change: 1174377 $";

    /** Name of the resource bundle */
    static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";

    /** Resource bundle for the licensed default locale */
    static ResourceBundle sResourceBundle =
        ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());


    //--------------------------------------------------------------------------------
    // PROPERTIES
    //--------------------------------------------------------------------------------


    //-------------------------------------
    // property: ContextItemDescriptorName
    //-------------------------------------

    String mContextItemDescriptorName = "reasonContext";

    public void setContextItemDescriptorName(String pContextItemDescriptorName) {
        mContextItemDescriptorName = pContextItemDescriptorName;
    }

    public String getContextItemDescriptorName() {
        return mContextItemDescriptorName;
    }
    
    //-------------------------------------
    // property: NamePropertyName
    //-------------------------------------

    String mNamePropertyName = "name";

    /**
     * Used when getContextByName creates a context. The default lookup query names the property
     * literally, so renaming it means changing ContextByNameRql too.
     */
    public void setNamePropertyName(String pNamePropertyName) {
        mNamePropertyName = pNamePropertyName;
    }

    public String getNamePropertyName() {
        return mNamePropertyName;
    }
    
    //-------------------------------------
    // property: IdPropertyName
    //-------------------------------------

    String mIdPropertyName = "id";

    /**
     * Nothing in this class reads this or ReasonsPropertyName; they are held for callers.
     */
    public void setIdPropertyName(String pIdPropertyName) {
        mIdPropertyName = pIdPropertyName;
    }

    public String getIdPropertyName() {
        return mIdPropertyName;
    }
    
    //-------------------------------------
    // property: ReasonsPropertyName
    //-------------------------------------

    String mReasonsPropertyName = "reasons";

    public void setReasonsPropertyName(String pReasonsPropertyName) {
        mReasonsPropertyName = pReasonsPropertyName;
    }

    public String getReasonsPropertyName() {
        return mReasonsPropertyName;
    }
    
    //-------------------------------------
    // property: Repository
    //-------------------------------------

    MutableRepository mRepository;
    
    public void setRepository(MutableRepository pRepository) {
        mRepository = pRepository;
    }

    public MutableRepository getRepository() {
        return mRepository;
    }

    //-------------------------------------
    // property: Tx manager
    //-------------------------------------    
    TransactionManager mTransactionManager;

    /**
     * Needed by getContextByName, which hands it to doWithTransaction.
     */
    public void setTransactionManager(TransactionManager pTransactionManager) {
        mTransactionManager = pTransactionManager;
    }
    
    public TransactionManager getTransactionManager() {
        return mTransactionManager;
    }

    //-------------------------------------
    // property: ContextByNameRql
    //-------------------------------------

    String mContextByNameRql = "name = ?0";

    /**
     * ?0 is bound to the name passed to searchContextByName.
     */
    public void setContextByNameRql(String pContextByNameRql) {
        mContextByNameRql = pContextByNameRql;
    }

    public String getContextByNameRql() {
        return mContextByNameRql;
    }

    //-------------------------------------
    // property: AllRql
    //-------------------------------------

    String mAllRql = "ALL";

    public void setAllRql(String pAllRql) {
        mAllRql = pAllRql;
    }

    public String getAllRql() {
        return mAllRql;
    }

    //-------------------------------------
    // method: getContextRepositoryView
    //-------------------------------------    

    public RepositoryView getContextRepositoryView() throws RepositoryException {
        // Every RQL search in this class runs against the view returned here.
        return getRepository().getView(getContextItemDescriptorName());
    }

    /**
     * Gives the descriptor metadata for context items; no method in this class calls it.
     */
    public RepositoryItemDescriptor getContextItemDescriptor() 
        throws RepositoryException {
        return getRepository().getItemDescriptor(getContextItemDescriptorName());
    }

    
    /**
     * Returns the context by searching using the context name. If more
     * than one contexts has the name, return the first one found.
     * @param pName The name of the context
     * @param pCreate Whether to create a context with that name if none exists
     */
    public RepositoryItem getContextByName(final String pName, final boolean pCreate) 
        throws TicketingException {
        // The search and the possible insert both run inside doInTransaction. The method returns
        // whatever that returns: null, a new item, or the first match.
        return (MutableRepositoryItem) new TicketingTransactionAction() {
                protected Object doInTransaction() throws TicketingException {
                    try {
                        RepositoryItem[] itemsExisting = searchContextByName(pName);
                        // A null result and an empty array both count as no match.
                        if (itemsExisting == null ||
                            itemsExisting.length == 0) {
                            // With pCreate false a miss returns null and nothing is written.
                            if (!pCreate)
                                return null;
                            // createItem only builds the item and addItem below stores it, so the
                            // name is set before the add and is saved with it.
                            MutableRepositoryItem mitemNew =  (MutableRepositoryItem)
                                getRepository().createItem(getContextItemDescriptorName());
                            mitemNew.setPropertyValue(getNamePropertyName(),
                                                      pName);
                            getRepository().addItem(mitemNew);
                            return mitemNew;
                        }
                        else {
                            // Duplicate names are not an error: a warning is logged and the first
                            // item is returned. Which item comes first depends on the query's
                            // ordering, and the default name query has none.
                            if (itemsExisting.length > 1 && isLoggingWarning())
                                logWarning("Multiple reason contexts " +
                                           "with the anem " + pName + " exist.");
                            return itemsExisting[0];
                            
                        }
                    }
                    catch (RepositoryException e) {
                        // Covers createItem and addItem; the search already throws
                        // TicketingException itself.
                        throw new TicketingException(e);
                    }
                }
            }.doWithTransaction(getTransactionManager());
    }
  
    public RepositoryItem[] searchContexts(String pRqlQuery, Object[] pParams) 
        throws TicketingException {
        // A null parameter array is logged as null instead of being passed to Arrays.asList.
        if (isLoggingDebug())
            logDebug("Searching reason contexts via RQL: "
                     + "rqlQuery: " + pRqlQuery 
                     + ", params: " + (pParams != null ? Arrays.asList(pParams) : null));
        try {
            // The query is parsed on every call, so malformed configured RQL fails here and is
            // wrapped below.
            RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
            return rqlStatement.executeQuery(getContextRepositoryView(), pParams);
        }
        catch (RepositoryException e) {
            throw new TicketingException(e);
        }
    }
  
    public RepositoryItem[] searchContextByName(String pName) 
        throws TicketingException {
        // Example: searchContextByName("billing") runs "name = ?0" with ?0 bound to "billing".
        return searchContexts(getContextByNameRql(),
                              new Object[] { pName });
    }
  
    public RepositoryItem getContextById(int pId) 
        throws TicketingException {
        try {
            // The int id is turned into its decimal string, so 42 looks up repository id "42".
            // Only contexts whose ids are such strings can be reached this way.
            return getRepository().getItem(Integer.toString(pId),
                                           getContextItemDescriptorName());
        }
        catch (RepositoryException e) {
            throw new TicketingException(e);
        }
    }
  
    public RepositoryItem[] getAllContexts() 
        throws TicketingException {
        // An empty parameter array fits the default "ALL" query, which takes no parameters.
        return searchContexts(getAllRql(), new Object[0]);
    }
}
