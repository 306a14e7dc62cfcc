package atg.ticketing.distributor.scheduled;

import atg.core.util.ResourceUtils;
import atg.nucleus.ServiceException;
import atg.service.dynamo.LangLicense;
import atg.service.scheduler.SchedulableService;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.ticketing.TicketingException;
import atg.ticketing.distributor.CachedDistributorManager;
import atg.ticketing.distributor.CachedDistributorStatisticsPool;
import atg.ticketing.distributor.TicketQueueAvailablePool;

import java.util.ResourceBundle;

/**
 * Reads and writes caches of queue statistics and other data occasionally.
 */
public class StatisticsScheduledService
  extends SchedulableService
{
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/distributor/scheduled/StatisticsScheduledService.java#3 $$Change: 1174377 $";

  //-----------------------------------
  // global strings

  /** The resource name for localized global strings */
  static final String RESOURCE_NAME =
    "atg.ticketing.distributor.scheduled.ScheduledServiceResources";
  /** The resources for the localized global strings */
  private static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-----------------------------------
  // property: Enabled
  boolean mEnabled = true;

  //-----------------------------------
  /**
   * Whether the scheduled task runs. Enabling a running service starts
   * the scheduled job.
   */
  public synchronized void setEnabled(boolean pEnabled)
  {
    // Only a change from false to true on a running service starts the job, so repeated enabling
    // does not add a second job. Disabling does not remove the job; the scheduled entry point
    // checks the flag instead. This and performScheduledTask share the same lock, so a change
    // waits for any refresh in progress.
    if(pEnabled && !mEnabled && isRunning()) {
      startScheduledJob();
    }
    mEnabled = pEnabled;
  }
  public synchronized boolean isEnabled()
  {
    return mEnabled;
  }

  //-----------------------------------
  // property: CachedDistributorStatisticsPool
  protected CachedDistributorStatisticsPool mCachedDistributorStatisticsPool;
  //-----------------------------------
  public CachedDistributorStatisticsPool getCachedDistributorStatisticsPool()
  {
    return mCachedDistributorStatisticsPool;
  }
  public void
    setCachedDistributorStatisticsPool(CachedDistributorStatisticsPool
                                       pCachedDistributorStatisticsPool)
  {
    mCachedDistributorStatisticsPool = pCachedDistributorStatisticsPool;
  }

  //-----------------------------------
  // property: CachedDistributorManager
  protected CachedDistributorManager mCachedDistributorManager;
  //-----------------------------------
  public CachedDistributorManager getCachedDistributorManager()
  {
    return mCachedDistributorManager;
  }
  public void setCachedDistributorManager(CachedDistributorManager
                                               pCachedDistributorManager)
  {
    mCachedDistributorManager = pCachedDistributorManager;
  }

  //-----------------------------------
  // property: TicketQueueAvailablePool
  protected TicketQueueAvailablePool mTicketQueueAvailablePool;
  //-----------------------------------
  public TicketQueueAvailablePool getTicketQueueAvailablePool()
  {
    return mTicketQueueAvailablePool;
  }
  public void
    setTicketQueueAvailablePool(TicketQueueAvailablePool pTicketQueueAvailablePool)
  {
    mTicketQueueAvailablePool = pTicketQueueAvailablePool;
  }

  //-----------------------------------
  // implementations of abstract methods
  //-----------------------------------
  /**
   * Returns the job name for this schedulable service.
   */
  public String getJobName()
  {
    return ResourceUtils.getUserMsgResource("statisticsJobName",
      RESOURCE_NAME, sResourceBundle);
  }

  //-----------------------------------
  /**
   * Returns the job description for this schedulable service.
   */
  public String getJobDesc()
  {
    return ResourceUtils.getUserMsgResource("statisticsJobDesc",
      RESOURCE_NAME, sResourceBundle);
  }

  //-----------------------------------
  /**
   * Executes the statistics refreshing if the service is enabled.
   */
  public synchronized void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob)
  {
    // The job can still be scheduled after the service was disabled; this check keeps it from
    // doing any work.
    if(!isEnabled()) {
      if(isLoggingDebug())
        logDebug("Skipping scheduled task, because not enabled.");
      return;
    }
    // The no-argument version does not check the enabled flag, so callers can use it to force a
    // refresh.
    performScheduledTask();
  }

  //-----------------------------------
  /**
   * Executes the statistics refreshing.
   */
  public synchronized void performScheduledTask()
  {
    // Writing comes before loading so the reloaded statistics include this server's figures just
    // written.
    try {
      // write and reload the local server statistics
      getCachedDistributorStatisticsPool().writeServerStatistics();
      getCachedDistributorStatisticsPool().loadServerStatistics();

      // reload the ticket queue available pool
      getTicketQueueAvailablePool().loadAvailableDetails();

      //-- refresh the ticket queue loads
      getCachedDistributorManager().refreshTicketQueueLoads();

    }
    catch(TicketingException te) {
      // A failure in any step skips the steps after it. Nothing is retried until the next run.
      if(isLoggingError())
        logError("Failure running scheduled task", te);
    }
  }

  //-----------------------------------
  /**
   * Overrides superclass to take 'enabled' flag into account when the service
   * is being started.
   */
  @Override
  public void doStartService()
    throws ServiceException
  {
    // A service that is disabled at startup schedules no job; enabling it later through setEnabled
    // starts the job.
    if(isEnabled()) {
      super.doStartService();
    }
    else {
      if(isLoggingDebug())
        logDebug("Not starting up this service because it is not enabled.");

    }
  }
}
