/*
 * Stand-in for the host's scheduler component: it runs each job's target on a timer thread at
 * each period of its schedule, until the job is removed or the scheduler stops.
 */
package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Scheduler extends GenericService {
  ScheduledExecutorService mTimer;
  Map<Integer, ScheduledFuture<?>> mJobs = new HashMap<Integer, ScheduledFuture<?>>();
  int mNextJobId;

  public void doStartService() throws ServiceException {
    // Every job runs on this one daemon thread, so a slow task delays the others; the thread
    // method that a ScheduledJob is given is ignored, unlike the host's scheduler, which can run a
    // job on a separate or reused thread.
    mTimer = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
      Thread thread = new Thread(pRunnable, getAbsoluteName());
      thread.setDaemon(true);
      return thread;
    });
  }

  public void doStopService() throws ServiceException {
    mTimer.shutdownNow();
  }

  public synchronized int addScheduledJob(final ScheduledJob pJob) {
    long period = pJob.mSchedule.mPeriod;
    ScheduledFuture<?> future = mTimer.scheduleAtFixedRate(() -> {
      try {
        pJob.mTarget.performScheduledTask(this, pJob);
      } catch (RuntimeException e) {
        logError("Scheduled job " + pJob.mJobName + " failed", e);
      }
    }, period, period, TimeUnit.MILLISECONDS);
    mJobs.put(mNextJobId, future);
    return mNextJobId++;
  }

  public synchronized void removeScheduledJob(int pJobId) {
    ScheduledFuture<?> future = mJobs.remove(pJobId);
    if (future != null) {
      future.cancel(false);
    }
  }
}
