/*
 * Stand-in for the host's schedulable service whose task runs through doScheduledTask.
 */
package atg.service.scheduler;

public abstract class SingletonSchedulableService extends SchedulableService {
  public abstract void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob);

  public void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
    doScheduledTask(pScheduler, pJob);
  }
}
