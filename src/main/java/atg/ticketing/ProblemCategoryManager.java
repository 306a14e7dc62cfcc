/*
 * Finds problem category items in a mutable repository using RQL. The public search methods fetch
 * the view for the configured item descriptor, which defaults to "problemCategory", and delegate
 * to the protected overload. That overload parses the query text and runs it with positional
 * parameters. A RepositoryException from either step is wrapped in a TicketingException.
 * getAllProblemCategories runs the configurable AllRql. NamePropertyName and
 * TicketQueuePropertyName are held as configuration, and nothing in this class reads them.
 */
package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;

import java.util.Arrays;

/**
 * Manager for problem categories. This class is a Nucleus service, and can
 * be configured through Nucleus.
 *
 */
public class ProblemCategoryManager extends GenericService {

    //--------------------------------------------------------------------------------
    // Version 
    //--------------------------------------------------------------------------------

    /** Class version string */
    public static String  CLASS_VERSION = 
        "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/ProblemCategoryManager.java#3 $$Change: 1174377 $";
    

    //-------------------------------------
    //
    // - - - - - - PROPERTIES - - - - - - -
    //
    //-------------------------------------

    //-------------------------------------
    // property: Repository
    //-------------------------------------

    MutableRepository mRepository;

    /**
     * Must be set before any search, since getProblemCategoryView dereferences it.
     */
    public void setRepository(MutableRepository pRepository) {
        mRepository = pRepository;
    }

    public MutableRepository getRepository() {
        return mRepository;
    }

    //-------------------------------------
    // property: ItemDescriptorName
    //-------------------------------------

    String mItemDescriptorName = "problemCategory";

    /**
     * Every search looks up its view by this name at call time, so changing it redirects all later
     * queries to another descriptor.
     */
    public void setItemDescriptorName(String pItemDescriptorName) {
        mItemDescriptorName = pItemDescriptorName;
    }

    public String getItemDescriptorName() {
        return mItemDescriptorName;
    }

    //-------------------------------------
    // property: NamePropertyName
    //-------------------------------------

    String mNamePropertyName;

    public void setNamePropertyName(String pNamePropertyName) {
        mNamePropertyName = pNamePropertyName;
    }

    public String getNamePropertyName() {
        return mNamePropertyName;
    }

    //-------------------------------------
    // property: TicketQueuePropertyName
    //-------------------------------------

    String mTicketQueuePropertyName;

    public void setTicketQueuePropertyName(String pTicketQueuePropertyName) {
        mTicketQueuePropertyName = pTicketQueuePropertyName;
    }

    public String getTicketQueuePropertyName() {
        return mTicketQueuePropertyName;
    }

    //-------------------------------------
    // property: AllRql
    //-------------------------------------

    String mAllRql = "ALL ORDER BY name";

    /**
     * The default query sorts by a property literally called name, not by NamePropertyName. If the
     * descriptor uses another property name, this query has to change with it.
     */
    public void setAllRql(String pAllRql) {
        mAllRql = pAllRql;
    }

    public String getAllRql() {
        return mAllRql;
    }
    
    //-------------------------------------
    // method: getProblemCategoryView 
    //-------------------------------------

    public RepositoryView getProblemCategoryView() throws RepositoryException {
        // A view is requested on every call; nothing is cached here.
        return getRepository().getView(getItemDescriptorName());
    }

    //-------------------------------------
    // method: getAllProblemCategories
    //-------------------------------------
    
    public RepositoryItem[] getAllProblemCategories() throws TicketingException {
        // An empty parameter array fits the default query, which has no ?n placeholders.
        return searchProblemCategories(getAllRql(), new Object[0]);
    }

    public RepositoryItem[] searchProblemCategories(String pRqlQuery, Object[] pParams) 
      throws TicketingException {
    try {
      return searchProblemCategories(getProblemCategoryView(), pRqlQuery, pParams);
    }
    catch (RepositoryException e) {
      // Covers failures in getting the view; query failures are wrapped in the protected overload.
      throw new TicketingException(e);
    }
  }

  // -------------------------------------
  /**
   * @param pView The view to search in
   * @param pRqlQuery The RQL query
   * @param pParams The parameters for the query
   * @return An array of repository item. May be null, if there are no matches.
   */
  protected RepositoryItem[] searchProblemCategories(RepositoryView pView, String pRqlQuery, Object[] pParams) 
      throws TicketingException {
    // A null parameter array is logged as null instead of being passed to Arrays.asList.
    if (isLoggingDebug())
      logDebug("Searching problem categories via RQL: "
              + "rqlQuery: " + pRqlQuery 
              + ", params: " + (pParams != null ? Arrays.asList(pParams) : null) 
              + ", view: " + pView);
    try {
      // The query string is parsed on every call, so invalid RQL surfaces here as a
      // RepositoryException and leaves as a TicketingException.
      RqlStatement rqlStatement = RqlStatement.parseRqlStatement(pRqlQuery);
      // Parameters bind in order to ?0, ?1 and so on. The result may be null when nothing matches.
      return rqlStatement.executeQuery(pView, pParams);
    }
    catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

}
