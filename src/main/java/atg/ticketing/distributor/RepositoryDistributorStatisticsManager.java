/*
 * Persists per-server distributor statistics as repository items and reads them back as
 * ServerStatistics beans, each holding a map of TicketQueueStatistics keyed by ticket queue ID.
 * Reads, writes and clears find a server's item by comparing the configured server ID property
 * with the given ID through a query on the server statistics view. writeServerStatistics chooses
 * between three paths: updating the single matching item, creating a new one, or clearing all
 * matches and creating a new one. The update and create helpers build child ticket queue items
 * that live in a Set property of the server item. The methods that query, create, update or remove
 * items each wrap their work in a TransactionDemarcation, with a rollback flag that is cleared
 * only on success. All repository, descriptor and property names come from configurable properties
 * whose defaults are set on the fields.
 */
package atg.ticketing.distributor;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.repository.rql.RqlStatement;
import atg.ticketing.TicketingException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * This class provides the implementation of the
 * DistributorStatisticsManager where the statistics info is written 
 * to a repository.
 *
 */

public class RepositoryDistributorStatisticsManager 
       extends GenericService
       implements DistributorStatisticsManager {
  
  /**
   * @beaninfo
   * description: The $Id configuration property.
   */
  public static String CLASS_VERSION = 
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/RepositoryDistributorStatisticsManager.java#3 $$Change: 1174377 $";

  //-------------------------------------
  // property: TransactionManager
  //-------------------------------------
  protected TransactionManager mTransactionManager;
  
  /**
   * @beaninfo
   * description: The Transaction Manager service that is to be used
   *              when accessing the repository.
   **/
  public TransactionManager getTransactionManager() {
    // Passed to every TransactionDemarcation.begin call in this class, including those in the
    // nested helper methods.
    return mTransactionManager;
  }

  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  //-------------------------------------
  // property: DistributorStatisticsRepository
  //-------------------------------------
  protected MutableRepository mDistributorStatisticsRepository;
  
  /**
   * @beaninfo
   * description: The repository that is used to store 
   *              DistributorStatistics info.
   **/
  public MutableRepository getDistributorStatisticsRepository() {
    // The only repository this class touches. It is the source of the server statistics view and
    // the target of every createItem, addItem, updateItem and removeItem call.
    return mDistributorStatisticsRepository;
  }

  public void setDistributorStatisticsRepository(MutableRepository pDistributorStatisticsRepository) {
    mDistributorStatisticsRepository = pDistributorStatisticsRepository;
  }
    
  //-------------------------------------
  // property: ServerStatisticsItemDescriptorName
  //-------------------------------------
  protected String mServerStatisticsItemDescriptorName = "serverStatistics";
  
  /**
   * @beaninfo
   * description: The item descriptor to use when accessing the repository for
   *              server statistic information.
   **/
  public String getServerStatisticsItemDescriptorName() {
    // Names the descriptor whose view every lookup queries. The same descriptor is used when
    // server items are created or removed.
    return mServerStatisticsItemDescriptorName;
  }

  public void setServerStatisticsItemDescriptorName(String pServerStatisticsItemDescriptorName) {
    mServerStatisticsItemDescriptorName = pServerStatisticsItemDescriptorName;
  }

  //-------------------------------------
  // property: TicketQueueStatisticsItemDescriptorName
  //-------------------------------------
  protected String mTicketQueueStatisticsItemDescriptorName = "ticketQueueStatistics";
  
  /**
   * @beaninfo
   * description: The item descriptor to use when accessing the repository for
   *              ticket queue statistic information.
   **/
  public String getTicketQueueStatisticsItemDescriptorName() {
    // Read only when a child ticket queue item is created. Lookups never query this descriptor
    // directly; children are reached through the server item's Set property.
    return mTicketQueueStatisticsItemDescriptorName;
  }

  public void setTicketQueueStatisticsItemDescriptorName(String pTicketQueueStatisticsItemDescriptorName) {
    mTicketQueueStatisticsItemDescriptorName = pTicketQueueStatisticsItemDescriptorName;
  }

  //-------------------------------------
  // property: ServerIDPropertyName
  //-------------------------------------
  protected String mServerIDPropertyName = "serverID";
  
  /**
   * @beaninfo
   * description: The name of the Server ID proeprty in the repository.
   **/
  public String getServerIDPropertyName() {
    // Every lookup compares the server ID against this property, so one item per server is
    // expected. writeServerStatistics replaces the items with a single new one when more than one
    // matches.
    return mServerIDPropertyName;
  }

  public void setServerIDPropertyName(String pServerIDPropertyName) {
    mServerIDPropertyName = pServerIDPropertyName;
  }

  //-------------------------------------
  // property: UpdateDurationPropertyName
  //-------------------------------------
  protected String mUpdateDurationPropertyName = "updateDuration";
  
  /**
   * @beaninfo
   * description: The name of the Update Duration proeprty in the repository.
   **/
  public String getUpdateDurationPropertyName() {
    // Read back as a Long when converting, and written from the bean's update duration on create
    // and update.
    return mUpdateDurationPropertyName;
  }

  public void setUpdateDurationPropertyName(String pUpdateDurationPropertyName) {
    mUpdateDurationPropertyName = pUpdateDurationPropertyName;
  }

  //-------------------------------------
  // property: LastUpdatePropertyName
  //-------------------------------------
  protected String mLastUpdatePropertyName = "lastUpdated";
  
  /**
   * @beaninfo
   * description: The name of the Last Update proeprty in the 
   *              repository.
   **/
  public String getLastUpdatePropertyName() {
    // Stamped with the current time on every create and update, so the bean's own last-update
    // value is never stored. It is read back as a Date.
    return mLastUpdatePropertyName;
  }

  public void setLastUpdatePropertyName(String pLastUpdatePropertyName) {
    mLastUpdatePropertyName = pLastUpdatePropertyName;
  }

  //-------------------------------------
  // property: TicketQueueStatisticsPropertyName
  //-------------------------------------
  protected String mTicketQueueStatisticsPropertyName = "ticketQueueStatistics";
  
  /**
   * @beaninfo
   * description: The name of the ticket Queue Statistics proeprty in 
   *              the repository that defines a Collection of supplemental 
   *              ticket queue information.
   **/
  public String getTicketQueueStatisticsPropertyName() {
    // On a server item this property holds a Set of ticket queue items. The converter copies the
    // Set, while the update path edits it in place.
    return mTicketQueueStatisticsPropertyName;
  }

  public void setTicketQueueStatisticsPropertyName(String pTicketQueueStatisticsPropertyName) {
    mTicketQueueStatisticsPropertyName = pTicketQueueStatisticsPropertyName;
  }

  //-------------------------------------
  // property: TicketQueueIDPropertyName
  //-------------------------------------
  protected String mTicketQueueIDPropertyName = "ticketQueueID";
  
  /**
   * @beaninfo
   * description: The name of the ticket Queue ID proeprty in the repository.
   **/
  public String getTicketQueueIDPropertyName() {
    // Key of each child item. It becomes the key of the bean's ticket queue map when converting,
    // and it is the ID looked up in the bean's map when updating.
    return mTicketQueueIDPropertyName;
  }

  public void setTicketQueueIDPropertyName(String pTicketQueueIDPropertyName) {
    mTicketQueueIDPropertyName = pTicketQueueIDPropertyName;
  }

  //-------------------------------------
  // property: RequestCountPropertyName
  //-------------------------------------
  protected String mRequestCountPropertyName = "requestCount";
  
  /**
   * @beaninfo
   * description: The name of the Request Count proeprty in the repository.
   **/
  public String getRequestCountPropertyName() {
    // Like the hit, miss and release counts, this is read back as an Integer and written from the
    // bean's int value.
    return mRequestCountPropertyName;
  }

  public void setRequestCountPropertyName(String pRequestCountPropertyName) {
    mRequestCountPropertyName = pRequestCountPropertyName;
  }
  
  //-------------------------------------
  // property: HitCountPropertyName
  //-------------------------------------
  protected String mHitCountPropertyName = "hitCount";
  
  /**
   * @beaninfo
   * description: The name of the Hit Count proeprty in the repository.
   **/
  public String getHitCountPropertyName() {
    return mHitCountPropertyName;
  }

  public void setHitCountPropertyName(String pHitCountPropertyName) {
    mHitCountPropertyName = pHitCountPropertyName;
  }

  //-------------------------------------
  // property: MissCountPropertyName
  //-------------------------------------
  protected String mMissCountPropertyName = "missCount";
  
  /**
   * @beaninfo
   * description: The name of the Miss Count proeprty in the repository.
   **/
  public String getMissCountPropertyName() {
    return mMissCountPropertyName;
  }

  public void setMissCountPropertyName(String pMissCountPropertyName) {
    mMissCountPropertyName = pMissCountPropertyName;
  }

  //-------------------------------------
  // property: ReleaseCountPropertyName
  //-------------------------------------
  protected String mReleaseCountPropertyName = "releaseCount";
  
  /**
   * @beaninfo
   * description: The name of the Release Count proeprty in the repository.
   **/
  public String getReleaseCountPropertyName() {
    return mReleaseCountPropertyName;
  }

  public void setReleaseCountPropertyName(String pReleaseCountPropertyName) {
    mReleaseCountPropertyName = pReleaseCountPropertyName;
  }

  public RepositoryView getDistributorStatisticsRepositoryView() throws RepositoryException {
    // A fresh view of the server statistics descriptor is fetched on each call. The read, write
    // and clear methods all query through it.
    return getDistributorStatisticsRepository().getView(getServerStatisticsItemDescriptorName()); 
  }
  
  /**
   * read the statistics for the given server.
   */
  @Override
  public ServerStatistics readServerStatistics(String pServerID) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      // The demarcation begins before the view is fetched, so the lookup and conversion run inside
      // it. The rollback flag starts true so that any exception before the return ends it with a
      // rollback.
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Reading Server Statistics for Server " + pServerID);
      }

      ServerStatistics serverStatistics = null;
      RepositoryItem repItem = null;

      // The item is found by the server ID property, as the clear and write methods find it. It
      // stays null when no item has that server ID, and the method then returns null.
      RepositoryView repoView = getDistributorStatisticsRepositoryView();
      QueryBuilder qb = repoView.getQueryBuilder();
      RepositoryItem[] repItems = repoView.executeQuery(qb.createComparisonQuery(qb.createConstantQueryExpression(pServerID),
                                                                                 qb.createPropertyQueryExpression(getServerIDPropertyName()),
                                                                                 QueryBuilder.EQUALS));
      // Only the first match is used. When several items share the server ID the rest are ignored
      // here, whereas writeServerStatistics replaces them with one.
      if (repItems != null) {
        repItem = repItems[0];
      }
      
      if (isLoggingDebug()) {
        logDebug("Found server statistics " + repItem);
      }
      
      if (repItem != null) {
        serverStatistics = convertToServerStatisticsBean(repItem);
      }
      rollback = false;
      // The flag is cleared just before returning, so the finally block ends the demarcation
      // without rollback.
      return serverStatistics;

    } 
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure reading server statistics: " + re);
      }
      // Repository failures are logged and rethrown wrapped in a TicketingException. The flag is
      // still true, so the finally block rolls back.
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure reading server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        // An error while ending the demarcation is only printed here. It never replaces the result
        // or the exception already on its way out.
        tde.printStackTrace();
      }        
    }
  }

  /** 
   * read the statistics for all servers.
   */
  @Override
  public ServerStatistics[] readServerStatistics() throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Reading all server statistics ");
      }

      ServerStatistics[] serverStatisticsArray = null;
      RepositoryItem[] repItems = null;
      RepositoryView repoView = getDistributorStatisticsRepositoryView();
      RqlStatement statement = null;

      // The RQL statement ALL matches every item of the view, so one record per stored server item
      // comes back.
      statement = RqlStatement.parseRqlStatement("ALL");
      // ALL has no parameters, so a null parameter array is passed.
      Object[] params = null;
      repItems = statement.executeQuery(repoView, params);
      
      // When the query yields null, the method returns null rather than an empty array, and
      // callers see null.
      if (repItems != null) {
        if (isLoggingDebug()) {
          logDebug("Found <" + repItems.length + "> server statistics records");
        }
        // The array keeps the query's order, with one bean per item. For example, three stored
        // items give an array of length 3.
        serverStatisticsArray = new ServerStatistics[repItems.length];
        for (int i = 0; i < repItems.length; i++) {
          serverStatisticsArray[i] = convertToServerStatisticsBean(repItems[i]);
        }
      }
      
      rollback = false;
      return serverStatisticsArray;

    } 
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure reading server statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure reading server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        tde.printStackTrace();
      }        
    }
  }

  /** 
   * clear the statistics for the specified server.
   */
  @Override
  public void clearServerStatistics(String pServerID) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Clear Server statistics for " + pServerID);
      }

      RepositoryItem[] repItems = null;
      RepositoryView repoView = null;
      QueryBuilder qb = null;
      
      repoView = getDistributorStatisticsRepositoryView();
      qb = repoView.getQueryBuilder();
      // This matches the given server ID constant against the server ID property.
      Query serverIDQuery = qb.createComparisonQuery(qb.createConstantQueryExpression(pServerID),
                                                     qb.createPropertyQueryExpression(getServerIDPropertyName()),
                                                     QueryBuilder.EQUALS);

      repItems = repoView.executeQuery(serverIDQuery);
      
      // Every match is removed, not just the first, so duplicate items for one server are all
      // deleted. When nothing matches, nothing is removed and no error is raised.
      if (repItems != null) {
        if (isLoggingDebug()) {
          logDebug("Clear <" + repItems.length + "> Server statistics for " + pServerID);
        }
        for (int i = 0; i < repItems.length; i++) {
          // removeItem takes a repository ID and a descriptor name, so each found item's ID is
          // passed together with the server statistics descriptor.
          getDistributorStatisticsRepository().removeItem(repItems[i].getRepositoryId(), getServerStatisticsItemDescriptorName());
        }
      }
      
      // The flag is cleared only after all removals. A failed removal leaves it true and the whole
      // clear rolls back.
      rollback = false;
    } 
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure clearing server statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure clearing server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        // A failed commit is thrown; after a failure it is only printed.
        if (!rollback)
          throw new TicketingException(tde);
        tde.printStackTrace();
      }        
    }
  }

  /** 
   * write the specified statistics to the backstore for the specified server.
   */ 
  @Override
  public void writeServerStatistics(ServerStatistics pServerStatistics) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Writing server statistics " + pServerStatistics);
      }
      RepositoryItem[] repItems = null;
      RepositoryView repoView = null;
      QueryBuilder qb = null;
      
      repoView = getDistributorStatisticsRepositoryView();
      qb = repoView.getQueryBuilder();

      // getServerID is called on the argument, so a null pServerStatistics throws here before any
      // query runs.
      Query serverIDQuery = qb.createComparisonQuery(qb.createConstantQueryExpression(pServerStatistics.getServerID()),
                                                     qb.createPropertyQueryExpression(getServerIDPropertyName()),
                                                     QueryBuilder.EQUALS);

      repItems = repoView.executeQuery(serverIDQuery);

      if (repItems != null) {
        // Worked cases: a server with no match (the query yields null) goes to
        // createServerStatistics; one match goes to updateServerStatistics; three matches are all
        // cleared and one new item is created in their place.
        if (repItems.length > 1) {
          // There should only be 0 (if no stats have been saved yet)
          // or 1 item in the repository for every distributor.
          if (isLoggingError()) {
            logError ("Found <" + repItems.length + "> server statistics records, there should only be 1. Deleting...");
          }
          // The clear and the create each open their own demarcation while this one is still open,
          // and the clear always runs before the replacement is created.
          clearServerStatistics(pServerStatistics.getServerID());
          createServerStatistics(pServerStatistics);
        }
        else {
          if (isLoggingDebug()) {
            logDebug("Updating server stats " + repItems[0]);
          }
          // This branch handles a single match, and that item is updated in place.
          updateServerStatistics(pServerStatistics, repItems[0]);
        }
      }
      else {
        // create an item for this server
        if (isLoggingDebug()) {
          logDebug("Create server statistics " + pServerStatistics);
        }
        // No item exists for this server yet, so a full new item with its child items is built.
        createServerStatistics(pServerStatistics);
      }
      
      // The flag is cleared only after the chosen path returns. A TicketingException from a helper
      // passes straight out and leaves it true.
      rollback = false;
    } 
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure writing server statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure writing server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        // A failed commit is thrown; after a failure it is only printed.
        if (!rollback)
          throw new TicketingException(tde);
        tde.printStackTrace();
      }        
    }

  }

  /**
   * Convert from the specified repository item to a server statistics bean.
   */
  protected ServerStatistics convertToServerStatisticsBean(RepositoryItem pServerStatisticsRepItem) {

    if (isLoggingDebug()) {
      logDebug("Converting Server statistics for " + pServerStatisticsRepItem);
    }

    // A null item gives a null bean. The read methods only pass items they obtained from a query.
    if (pServerStatisticsRepItem == null) {
      return null;
    }
    
    ServerStatistics serverStatistics = new ServerStatistics();
    // Property values are cast directly, so the stored types must be String for the ID, Long for
    // the duration and Date for the last update. Any other type throws ClassCastException.
    serverStatistics.setServerID((String)pServerStatisticsRepItem.getPropertyValue(getServerIDPropertyName()));

    Long updateDurationProperty = 
      (Long) pServerStatisticsRepItem.getPropertyValue(getUpdateDurationPropertyName());
    // A null duration leaves the bean's own default in place instead of failing on unboxing.
    if (updateDurationProperty != null) {
      serverStatistics.setUpdateDuration(updateDurationProperty.longValue());
    }

    serverStatistics.setLastUpdate((Date)pServerStatisticsRepItem.getPropertyValue(getLastUpdatePropertyName()));

    Set ticketQueueItemSet = (Set) pServerStatisticsRepItem.getPropertyValue(getTicketQueueStatisticsPropertyName());
    // The child Set is copied to an array, which gives the loop below an indexed pass over the
    // ticket queue items.
    RepositoryItem[] ticketQueueItems = (RepositoryItem[])ticketQueueItemSet.toArray(new RepositoryItem[0]);

    if (ticketQueueItems != null) {
      HashMap ticketQueueStatsMap = new HashMap();
      for (int i = 0; i < ticketQueueItems.length; i++) {
        TicketQueueStatistics ticketQueueStats = null;
        ticketQueueStats = convertToTicketQueueStatisticsBean(ticketQueueItems[i]);
        // The map is keyed by each child's ticket queue ID. Two children with the same ID leave
        // only the one reached later in the Set's iteration order.
        ticketQueueStatsMap.put(ticketQueueStats.getTicketQueueID(), ticketQueueStats);
      }
      // The map is set only when the array exists. An empty Set gives an empty map.
      serverStatistics.setTicketQueueStatisticsMap(ticketQueueStatsMap);
    }

    if (isLoggingDebug()) {
      logDebug("Server statistics bean created " + serverStatistics);
    }

    return serverStatistics;
  }

  /**
   * Convert from the specified repository item to a ticket queue 
   * statistics bean.
   */
  protected TicketQueueStatistics convertToTicketQueueStatisticsBean(RepositoryItem pTicketQueueStatisticsRepItem) {
    
    if (isLoggingDebug()) {
      logDebug("Converting Ticket Queue statistics for " + pTicketQueueStatisticsRepItem);
    }
    
    if (pTicketQueueStatisticsRepItem == null) {
      return null;
    }

    TicketQueueStatistics ticketQueueStats = new TicketQueueStatistics();

    // The queue ID is cast to String; it becomes the key under which the server bean stores this
    // child.
    ticketQueueStats.setTicketQueueID((String)pTicketQueueStatisticsRepItem.getPropertyValue(getTicketQueueIDPropertyName()));

    // Each of the four counts is set only when its property is present. A null property keeps the
    // bean's default instead of failing on unboxing.
    Integer requestCount = 
      (Integer) pTicketQueueStatisticsRepItem.getPropertyValue(getRequestCountPropertyName());
    if (requestCount != null) {
      ticketQueueStats.setRequestCount(requestCount.intValue());
    }

    Integer hitCount = 
      (Integer) pTicketQueueStatisticsRepItem.getPropertyValue(getHitCountPropertyName());
    if (hitCount != null) {
      ticketQueueStats.setHitCount(hitCount.intValue());
    }
    
    Integer missCount = 
      (Integer) pTicketQueueStatisticsRepItem.getPropertyValue(getMissCountPropertyName());
    if (missCount != null) {
      ticketQueueStats.setMissCount(missCount.intValue());
    }

    Integer releaseCount = 
      (Integer) pTicketQueueStatisticsRepItem.getPropertyValue(getReleaseCountPropertyName());
    if (releaseCount != null) {
      ticketQueueStats.setReleaseCount(releaseCount.intValue());
    }

    if (isLoggingDebug()) {
      logDebug("Ticket Queue statistics bean created " + ticketQueueStats);
    }

    return ticketQueueStats;
  }

  /**
   * Update an existing server statistics repository item.
   */
  protected void updateServerStatistics(ServerStatistics pServerStatistics, RepositoryItem pServerStatisticsItem) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Updating server statistics " + pServerStatistics + " " +  pServerStatisticsItem);
      }
      // getMutableRepositoryItem gives a writable form of the found item. All changes below go
      // through it and are saved by the updateItem call at the end.
      MutableRepositoryItem mutableServerStatsItem = RepositoryUtils.getMutableRepositoryItem(pServerStatisticsItem);
      mutableServerStatsItem.setPropertyValue(getUpdateDurationPropertyName(), pServerStatistics.getUpdateDuration());
      // The last-update value is the current time, not the bean's own value, as in
      // createServerStatistics.
      mutableServerStatsItem.setPropertyValue(getLastUpdatePropertyName(), new Date(System.currentTimeMillis()));
      mutableServerStatsItem.setPropertyValue(getServerIDPropertyName(), pServerStatistics.getServerID());

      // The live child Set is edited in place: stale children are dropped through its iterator and
      // new ones are added with add. The server item's property therefore matches the bean's
      // queues when updateItem runs.
      Set ticketQueueSet = (Set) mutableServerStatsItem.getPropertyValue(getTicketQueueStatisticsPropertyName());
      Iterator ticketQueueIterator = ticketQueueSet.iterator();

      String[] ticketQueueIDs = null;
      HashSet updatedTicketQueues = new HashSet();

      if (ticketQueueIterator == null) {
        ticketQueueIDs = new String[0];
      }
      else {
        // The ID array is sized to the Set, so the loop below calls next exactly once per child.
        ticketQueueIDs = new String[ticketQueueSet.size()];
      }

      if (isLoggingDebug()) {
        logDebug("TicketQueue items length is <" + ticketQueueIDs.length + ">");
      }

      // update the statistics of all known ticket queues
      for (int i = 0; i < ticketQueueIDs.length; i++) {
        // Each child whose ID is in the bean's map gets its four counts overwritten and its ID
        // recorded. The others are removed from the Set.
        RepositoryItem ticketQueueItem = (RepositoryItem)(ticketQueueIterator.next());
        ticketQueueIDs[i] = (String) ticketQueueItem.getPropertyValue(getTicketQueueIDPropertyName());

        TicketQueueStatistics ticketQueueStats = pServerStatistics.getTicketQueueStatistics(ticketQueueIDs[i]);
        if (ticketQueueStats != null) {
          if (isLoggingDebug()) {
            logDebug("Updating stats for TQ " + ticketQueueIDs[i]);
          }
          MutableRepositoryItem mutableTicketQueueItem = RepositoryUtils.getMutableRepositoryItem(ticketQueueItem);
          mutableTicketQueueItem.setPropertyValue(getRequestCountPropertyName(), ticketQueueStats.getRequestCount());
          mutableTicketQueueItem.setPropertyValue(getReleaseCountPropertyName(), ticketQueueStats.getReleaseCount());
          mutableTicketQueueItem.setPropertyValue(getHitCountPropertyName(), ticketQueueStats.getHitCount());
          mutableTicketQueueItem.setPropertyValue(getMissCountPropertyName(), ticketQueueStats.getMissCount());
          // Recording the ID stops the second loop from creating a duplicate child for a queue
          // that already has one.
          updatedTicketQueues.add(ticketQueueIDs[i]);
        }
        else {
          if (isLoggingDebug()) {
            logDebug("Removing stats for TQ " + ticketQueueIDs[i]);
          }
          // the repository has a ticket queue, which is no longer
          // in our information. Remove it from the Set in the
          // repository.
          ticketQueueIterator.remove();
        }
      }

      // Worked case: stored children A and B with bean map keys B and C. A is removed, B's counts
      // are overwritten, and C gets a new child item added to the Set.
      Iterator iter = pServerStatistics.getTicketQueueStatisticsMap().keySet().iterator();
      // there could be some queues, which are in the Stats info but
      // are not in the repository
      for (int i = 0; i < pServerStatistics.getTicketQueueStatisticsMap().size(); i++) {
        // The loop runs once per map entry and calls next once per pass, so every key is visited
        // exactly once.
        String ticketQueueID = (String)iter.next();
        if (! updatedTicketQueues.contains(ticketQueueID)) {
          TicketQueueStatistics ticketQueueStats = pServerStatistics.getTicketQueueStatistics(ticketQueueID);
          if (isLoggingDebug()) {
            logDebug("Adding stats for TQ " + ticketQueueID);
          }
          // The new child is built in its own demarcation and is not stored on its own. It reaches
          // the repository as part of the Set when the parent is updated.
          MutableRepositoryItem mutableTicketQueueItem = createTicketQueueStatisticsRepositoryItem(ticketQueueStats);
          ticketQueueSet.add(mutableTicketQueueItem);
        }
      }
      
      // A single updateItem call writes the parent's properties together with its changed Set. If
      // it throws, the flag stays true and the demarcation rolls back.
      getDistributorStatisticsRepository().updateItem(mutableServerStatsItem);
      rollback = false;
    } 
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure updating server statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure updating server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        tde.printStackTrace();
      }        
    }
  }

  /**
   * Create a new server statistics repository item.
   */
  protected void createServerStatistics(ServerStatistics pServerStatistics) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
        
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      if (isLoggingDebug()) {
        logDebug("Creating server statistics " + pServerStatistics);
      }

      // createItem gives an item that is not yet stored. It is stored only once addItem runs
      // below.
      MutableRepositoryItem mutableServerStatsItem = 
        getDistributorStatisticsRepository().createItem(getServerStatisticsItemDescriptorName());
      mutableServerStatsItem.setPropertyValue(getUpdateDurationPropertyName(), 
                                              pServerStatistics.getUpdateDuration());
      mutableServerStatsItem.setPropertyValue(getLastUpdatePropertyName(), 
                                              new Date(System.currentTimeMillis()));
      mutableServerStatsItem.setPropertyValue(getServerIDPropertyName(), 
                                              pServerStatistics.getServerID());
      // A null map, or a map with no values, still stores an empty Set, so a created item always
      // has a non-null child collection.
      HashSet ticketQueueItemSet = new HashSet();
      Map ticketQueueMap = pServerStatistics.getTicketQueueStatisticsMap();
      if (ticketQueueMap != null) {
        Collection ticketQueueList = ticketQueueMap.values();
        
        if (ticketQueueList != null) {
          Iterator ticketQueueIterator = ticketQueueList.iterator();
          // The loop count comes from the collection size and next is called once per pass, so
          // each statistics bean yields one child item.
          for (int i = 0; i < ticketQueueList.size(); i++) {
            MutableRepositoryItem mutableTicketQueueItem = 
              createTicketQueueStatisticsRepositoryItem((TicketQueueStatistics)(ticketQueueIterator.next()));
            ticketQueueItemSet.add(mutableTicketQueueItem);
          }
        }
      }
      // The children are attached before addItem, so the parent and its children are stored by the
      // one addItem call.
      mutableServerStatsItem.setPropertyValue(getTicketQueueStatisticsPropertyName(), ticketQueueItemSet);

      // Storing the item is the last step, and the flag is cleared only after it succeeds.
      getDistributorStatisticsRepository().addItem(mutableServerStatsItem);
      rollback = false;
    }
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure creating server statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure creating server statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        tde.printStackTrace();
      }        
    }
  }

  /**
   * Used to create a mutable repository item for storing Ticket Queue
   * statistics, so it can be added to a Server's statistics.
   */
  protected MutableRepositoryItem createTicketQueueStatisticsRepositoryItem(TicketQueueStatistics pTicketQueueStatistics) throws TicketingException {
    TransactionDemarcation td = null;
    boolean rollback = true;
    
    try {
      td = new TransactionDemarcation();
      td.begin(getTransactionManager(), 3);

      // The child item is created here but not added to the repository. It is stored only through
      // the parent's Set when the caller adds or updates the parent.
      MutableRepositoryItem mutableTicketQueueItem = 
        getDistributorStatisticsRepository().createItem(getTicketQueueStatisticsItemDescriptorName());
      mutableTicketQueueItem.setPropertyValue(getTicketQueueIDPropertyName(), pTicketQueueStatistics.getTicketQueueID());
      mutableTicketQueueItem.setPropertyValue(getRequestCountPropertyName(), pTicketQueueStatistics.getRequestCount());
      mutableTicketQueueItem.setPropertyValue(getHitCountPropertyName(), pTicketQueueStatistics.getHitCount());
      mutableTicketQueueItem.setPropertyValue(getMissCountPropertyName(), pTicketQueueStatistics.getMissCount());
      mutableTicketQueueItem.setPropertyValue(getReleaseCountPropertyName(), pTicketQueueStatistics.getReleaseCount());

      // Success clears the flag, and the item is returned to the caller without being stored.
      rollback = false;
      return mutableTicketQueueItem;
    }
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Failure creating ticket queue statistics: " + re);
      }
      throw new TicketingException(re);
    } 
    catch(TransactionDemarcationException tde) {
      if (isLoggingError()) {
        logError("Failure creating ticket queue statistics: " + tde);
      }
      throw new TicketingException(tde);
    }
    finally {
      try {
        if (td != null) 
          td.end(rollback);
      } 
      catch (TransactionDemarcationException tde) {
        tde.printStackTrace();
      }        
    }
  }

  /**
   * Startup runs the base service start first and then logs an info line; no configured property
   * is checked here.
   */
  @Override
  public void doStartService() throws ServiceException {   
    super.doStartService();
    if (isLoggingInfo()) 
      logInfo("RepositoryDistributorStatisticsManager started.");    
  }

}
