/*
 * Stand-in for the host's scheduled job: the target service to run on a schedule.
 */
package atg.service.scheduler;

public class ScheduledJob {
  String mJobName;
  Schedule mSchedule;
  SchedulableService mTarget;

  public ScheduledJob(String pJobName, String pJobDescription, String pSourceName, Schedule pSchedule,
                      SchedulableService pTarget, int pThreadMethod, boolean pTransactional) {
    mJobName = pJobName;
    mSchedule = pSchedule;
    mTarget = pTarget;
  }
}
