package atg.ticketing.scheduled;

import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.service.scheduler.SchedulableService;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import atg.ticketing.TicketingTransactionAction;

import java.util.ResourceBundle;

import javax.transaction.TransactionManager;

/**
 * Base for scheduled jobs that fetch due repository items and handle each one in its own
 * transaction. Subclasses supply fetchDueItems and processDueItem.
 */
public abstract class TicketingPeriodicService extends SchedulableService
{
  //-------------------------------------
  /**
   *
   * This static string is a version stamp
   * for this service.
   */
  public static String CLASS_VERSION =
  "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/scheduled/TicketingPeriodicService.java#3 $$Change: 1174377 $";

  //-------------------------------------------
  //
  // The name of the resource bundle
  //
  //-------------------------------------------
  static final String RESOURCE_NAME = "atg.ticketing.Resources";

  //-------------------------------------
  static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-----------------------------
  // member: mEnabled
  //-----------------------------
  boolean mEnabled = true;

  //---------------------------------------------------------------------------  
  /**
   *  Set whether the service is enabled.  When disabled,
   *  the service will neither start nor run its scheduled
   *  task.  When enabled, the service will start
   *  whenever the component is started, and it will
   *  run according to the schedule.
   */
  public synchronized void setEnabled(boolean pEnabled) {
    // The job is scheduled only on a switch from disabled to enabled while the component runs,
    // because doStartService skips scheduling when disabled. Disabling does not unschedule;
    // performScheduledTask checks the flag instead.
    if ((pEnabled == true) && 
        (mEnabled == false) && 
        (isRunning()))
      startScheduledJob();
      
    // Set after the check above, which must compare against the old value.
    mEnabled = pEnabled;
  }

  //---------------------------------------------------------------------------  
  /**
   * Returns true if the service is enabled, false if disabled.
   */
  public synchronized boolean isEnabled() {
    return mEnabled;
  }

  //---------------------------------------------------------------------------  
  // Property: TicketingManager
  //---------------------------------------------------------------------------
  TicketingManager mTicketingManager;

  /**
   * Set the TicketingManager property
   */
  public void setTicketingManager(TicketingManager pTicketingManager) { mTicketingManager = pTicketingManager; }
  
  /**
   * Get the TicketingManager property
   */
  public TicketingManager getTicketingManager() { return mTicketingManager; }

  /**
   * Convenience method to dereference the transaction manager, which
   * is defined on the ticketing manager.
   */
  public TransactionManager getTransactionManager() { return getTicketingManager().getTransactionManager(); }

  //---------------------------------------------------------------------------  
  protected abstract RepositoryItem[] fetchDueItems(Object pSummaryObject)
    throws TicketingException;
  protected abstract void processDueItem(RepositoryItem pItem, Object pSummaryObject)
    throws TicketingException;

  //---------------------------------------------------------------------------  
  public synchronized void performScheduledTask(Scheduler pScheduler, 
						ScheduledJob pJob) {
    // The job stays scheduled after setEnabled(false), so each run is skipped here while disabled.
    if (isEnabled() == false)
    {
      if (isLoggingDebug())
        logDebug("Skipping scheduled task, because not enabled.");
      return;
    }
    performScheduledTask();
  }
  
  //---------------------------------------------------------------------------  
  public synchronized void performScheduledTask() {
    try {
      // One summary object per run, shared by every item and by summarize. It is null unless
      // createSummaryObject is overridden.
      final Object objSummary = createSummaryObject();

      // A null result is treated as zero items.
      RepositoryItem itemsFetched[] = fetchDueItems(objSummary);
      if (isLoggingDebug())
        logDebug("Fetched " + (itemsFetched == null ? 0 : itemsFetched.length) + " due items for processing");

      if (itemsFetched != null)
      {
        for (int i = 0; i < itemsFetched.length; i++)
        {
          final RepositoryItem itemCur = itemsFetched[i];
          try {
            // Each item gets a separate transaction, so a failure on one item does not stop the
            // others from being processed.
            new TicketingTransactionAction() {
              protected Object doInTransaction() throws TicketingException {
                TicketingPeriodicService.this.processDueItem(itemCur, objSummary);
                return null;
              }
            }.doWithTransaction(getTransactionManager());
          } catch (TicketingException e) {
            // Log the error and continue with the next item.
            logError("Error while processing item " + itemsFetched[i], e);
          }
        }
      }

      // Runs even if some items failed, but not if fetchDueItems threw.
      summarize(objSummary);
    } catch (TicketingException e) {
      // An exception from fetching or summarizing ends this run. It is logged and not rethrown, so
      // later scheduled runs still happen.
      logError(e);
    }

  }

  //---------------------------------------------------------------------------  
  /**
   * Return an object that will be sent to processDueItem() and summarize().
   * This can be overridden if you've got summary information you want to collect over the
   * whole processing job (number of tickets processed, etc).
   */
  protected Object createSummaryObject() { return null; }

  //---------------------------------------------------------------------------  
  /**
   * Do something with the summary object after processing is complete.  Overriding
   * this will require that you also override createSummaryObject().
   */
  protected void summarize(Object pSummaryObject) {
    // The default is to do nothing
  }

  //---------------------------------------------------------------------------  
  @Override
  public void doStartService () throws ServiceException {
    // When disabled, the superclass start is skipped, so no job is scheduled until
    // setEnabled(true).
    if (isEnabled())
      super.doStartService();
    else if (isLoggingDebug())
      logDebug("Not starting up this service because it is not enabled.");
  }

}
