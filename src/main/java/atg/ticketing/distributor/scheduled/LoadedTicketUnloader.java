package atg.ticketing.distributor.scheduled;

import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.service.dynamo.LangLicense;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;
import atg.ticketing.TicketPropertyManager;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Implements a scheduled task which unloads tickets which have been loaded
 * but not owned by an agent for longer than the max loaded duration.  This
 * means that the loaded flag is set back to false.
 */
public class LoadedTicketUnloader
  extends SingletonSchedulableService
{
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/scheduled/LoadedTicketUnloader.java#3 $$Change: 1174377 $";

  //-----------------------------------
  // global strings

  /** The resource name for localized global strings */
  static final String RESOURCE_NAME =
    "atg.ticketing.distributor.scheduled.ScheduledServiceResources";
  /** The resources for the localized global strings */
  private static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-----------------------------------
  // property: JobId
  private int mJobId = -1;

  //-----------------------------------
  // property: Enabled
  private boolean mEnabled = true;

  //-----------------------------------
  /**
   * Whether the scheduled task does any work.
   */
  public boolean isEnabled()
  {
    return mEnabled;
  }
  public void setEnabled(boolean b)
  {
    mEnabled = b;
  }

  //-----------------------------------
  // property: Schedule
  private Schedule mSchedule = null;

  //-----------------------------------
  /**
   * The schedule for this job.
   */
  public Schedule getSchedule()
  {
    return mSchedule;
  }
  public void setSchedule(Schedule pSchedule)
  {
    mSchedule = pSchedule;
  }

  //-----------------------------------
  // property: Scheduler
  private Scheduler mScheduler = null;

  //-----------------------------------
  /**
   * The scheduler the job is added to.
   */
  public Scheduler getScheduler()
  {
    return mScheduler;
  }
  public void setScheduler(Scheduler pScheduler)
  {
    mScheduler = pScheduler;
  }

  //-----------------------------------
  // property: TicketingManager
  protected TicketingManager mTicketingManager;
  //-----------------------------------

  public TicketingManager getTicketingManager()
  {
    return mTicketingManager;
  }
  public void setTicketingManager(TicketingManager pTicketingManager)
  {
    mTicketingManager = pTicketingManager;
  }

  //-----------------------------------
  // property: MaxTicketLoadedDuration
  /**
   *  The duration, in minutes, that a ticket can remain loaded but not owned
   *  by anyone (agent = null), before it is automatically unloaded.
   */
  protected int mMaxTicketLoadedDuration = 0;
  //-----------------------------------
  public int getMaxTicketLoadedDuration()
  {
    return mMaxTicketLoadedDuration;
  }
  public void setMaxTicketLoadedDuration(int pMaxTicketLoadedDuration)
  {
    mMaxTicketLoadedDuration = pMaxTicketLoadedDuration;
  }

  //-----------------------------------
  // public methods
  //-----------------------------------

  /**
   * Overrides superclass to startup the scheduled task.
   */
  public void doStartService()
    throws ServiceException
  {

    // create the unloader job
    Scheduler scheduler = getScheduler();
    // The job is registered with this component as its target, so the scheduler calls
    // doScheduledTask on the given schedule. The returned ID is what doStopService needs later to
    // remove the job.
    ScheduledJob job = new ScheduledJob(
      ResourceUtils.getUserMsgResource("unloaderJobName", RESOURCE_NAME,
                                       sResourceBundle),
      ResourceUtils.getUserMsgResource("unloaderJobDesc", RESOURCE_NAME,
                                       sResourceBundle),
      getAbsoluteName(), getSchedule(), this, 3, true);
    mJobId = scheduler.addScheduledJob(job);
  }

  //-----------------------------------
  /**
   * Overrides superclass to stop the scheduled unloader task.
   */
  public void doStopService()
    throws ServiceException
  {
    // -1 means no job is registered. Resetting to -1 after removal makes a second stop call do
    // nothing.
    if(mJobId != -1) {
      Scheduler scheduler = getScheduler();
      scheduler.removeScheduledJob(mJobId);
      mJobId = -1;
    }
  }

  //-----------------------------------

  /**
   * Runs the singleton task.  This checks the configured value
   * for the maximum amount of time a ticket can remain loaded but not owned.
   * If the ticket has exceeded this, sets the loaded property to false.
   */
  public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob)
  {

    // A disabled unloader stays scheduled; each run simply returns here.
    if (!isEnabled())
     return;

    // Only zero turns the unloader off. A negative value is not rejected and moves the cutoff past
    // the current time.
    if (getMaxTicketLoadedDuration() == 0) {
       //-- If the max time is set to zero (no time), we don't bother with this.
      return;
    }

    //-- Convert minutes into milliseconds for querying.
    long maxLoadDuration = getMaxTicketLoadedDuration() * 60 * 1000L;

    TransactionDemarcation td = null;
    // Stays true unless the whole try body completes, so any exception leaves the transaction to
    // be rolled back in the finally block.
    boolean rollback = true;
    try {
      //-- start the tx --
      td = new TransactionDemarcation();
      // Every flag change in the loop below commits or rolls back together when the transaction
      // ends.
      td.begin(getTicketingManager().getTransactionManager(), 3);

      if(isLoggingDebug()) logDebug("LoadedTicketUnloader: running");

      //-- Search for all qualifying tickets and unload them.
      RepositoryView repoView = getTicketingManager().getTicketRepositoryView();
      QueryBuilder qb = repoView.getQueryBuilder();
      TicketPropertyManager propMan =
        getTicketingManager().getTicketPropertyManager();

      // we search based on the
      //   1) ticket's sub status is open
      //   2) ticket's loaded flag is true
      //   3) ticket's agent is null
      //   4) ticket's loaded timestamp has elapsed
      List listOpenStatuses =
        getTicketingManager().getTicketStatusManager().getOpenNonPendingSubStatusCodes();

      // All four conditions are ANDed into one query. A ticket held by an agent, or no longer in
      // an open non-pending sub status, is never unloaded.
      ArrayList listAndQuerys = new ArrayList();
      listAndQuerys.add(
        qb.createIncludesQuery(
          qb.createConstantQueryExpression(listOpenStatuses),
          qb.createPropertyQueryExpression(propMan.getSubStatusPropertyName())
        ));
      listAndQuerys.add(
        qb.createComparisonQuery(
          qb.createConstantQueryExpression(Boolean.TRUE),
          qb.createPropertyQueryExpression(propMan.getLoadedPropertyName()),
          QueryBuilder.EQUALS
        ));
      listAndQuerys.add(
        qb.createIsNullQuery(qb.createPropertyQueryExpression(
          propMan.getOwningAgentPropertyName())));
      // The cutoff is fixed once per run, for example now minus 1,800,000 ms when the duration is
      // 30 minutes.
      listAndQuerys.add(
        qb.createComparisonQuery(
          qb.createConstantQueryExpression(new Date(System.currentTimeMillis() -
                                                    maxLoadDuration)),
          qb.createPropertyQueryExpression(
            propMan.getLoadedTimestampPropertyName()),
          QueryBuilder.GREATER_THAN));

       // createAndQuery takes an array, so the list is copied into a Query array.
       Query queriesSub[] = (Query[]) listAndQuerys.toArray(new Query[0]);
       Query queryAnd = qb.createAndQuery(queriesSub);

       RepositoryItem ticketItems[] =
         getTicketingManager().searchTickets(queryAnd);

       // A null result means nothing matched. The transaction is still ended with a commit.
       if(ticketItems != null) {
         if(isLoggingDebug())
           logDebug("Found " + ticketItems.length +
                    " tickets to be unloaded");

         for(int i = 0; i < ticketItems.length; i++) {
           // The search returns RepositoryItem values; setPropertyValue is only available on the
           // mutable form.
           MutableRepositoryItem ticketItem =
             RepositoryUtils.getMutableRepositoryItem(ticketItems[i]);

            // Only the loaded flag is reset. The loaded timestamp and owner are left as they were.
            ticketItem.setPropertyValue(
              getTicketingManager().getTicketPropertyManager().
                getLoadedPropertyName(), Boolean.FALSE);

            if(isLoggingDebug())
              logDebug("Unloaded ticket <" + ticketItem + ">");
         }
       }

       rollback = false;
       } catch(RepositoryException re) {
         // Errors are logged and not rethrown. With rollback still true every change from this run
         // is discarded, and the next scheduled run searches again.
         if (isLoggingError())
           logError("Exception caught in method doScheduledTask: ", re);
       } catch (TransactionDemarcationException tde) {
         if (isLoggingError())
           logError("Exception caught in method doScheduledTask: ", tde);
       } catch (TicketingException te) {
         if (isLoggingError())
           logError("Exception caught in method doScheduledTask: ", te);
       } finally {
         // - -  end the transaction
         try {
           // td is null only if the constructor failed. If begin failed, end is still called.
           if (td != null)
              td.end(rollback);
         } catch (TransactionDemarcationException tde) {
           // A failure while ending the transaction goes to standard error, not to the component
           // log.
           tde.printStackTrace();
         }
     }
  }

  
}
