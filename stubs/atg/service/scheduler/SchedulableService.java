/*
 * Stand-in for the host's base of a service that runs on a schedule: when it starts with a
 * scheduler and a schedule, it adds its job; when it stops, it removes it.
 */
package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

public abstract class SchedulableService extends GenericService {
  Scheduler mScheduler;
  Schedule mSchedule;
  int mJobId = -1;

  public void setScheduler(Scheduler pScheduler) {
    mScheduler = pScheduler;
  }

  public void setSchedule(Schedule pSchedule) {
    mSchedule = pSchedule;
  }

  public String getJobName() {
    return getAbsoluteName();
  }

  public String getJobDesc() {
    return getAbsoluteName();
  }

  public abstract void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob);

  public void startScheduledJob() {
    if (mJobId == -1 && mScheduler != null && mSchedule != null) {
      mJobId = mScheduler.addScheduledJob(new ScheduledJob(getJobName(), getJobDesc(), getAbsoluteName(),
                                                           mSchedule, this, 3, true));
    }
  }

  public void doStartService() throws ServiceException {
    startScheduledJob();
  }

  public void doStopService() throws ServiceException {
    if (mJobId != -1) {
      mScheduler.removeScheduledJob(mJobId);
      mJobId = -1;
    }
  }
}
