/*
 * Stand-in for the host's performance monitor: it is never enabled, and starting or ending an
 * operation does nothing.
 */
package atg.service.perfmonitor;

public class PerformanceMonitor {
  public static boolean isEnabled() {
    return false;
  }

  public static void startOperation(String pOperationName, String pParameter) {
  }

  public static void endOperation(String pOperationName, String pParameter) {
  }
}
