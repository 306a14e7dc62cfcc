/*
 * Checks that the scheduled services of a started Nucleus act on tickets with no call from the
 * test. Each ticket is put into a state that one service handles, and the test then polls until
 * the expected change shows or the wait runs out. awaitSubStatus and the loop for the claimed
 * ticket use the same bound.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.util.Date;

/**
 * The started program runs its scheduled services by itself, here on short schedules.
 */
public class StartedSchedulesTest extends NucleusTestCase {

  protected String[] getConfigPath() {
    // The fast-schedules layer comes after config and overrides its settings, giving the short
    // schedules that this test waits on.
    return new String[] { "config", "src/test/fast-schedules" };
  }

  /**
   * Polls up to 100 times at 50 ms, about five seconds in all, then asserts once more so that a
   * timeout reports the last sub status seen.
   */
  void awaitSubStatus(RepositoryItem pTicket, String pSubStatus) throws Exception {
    for (int i = 0; i < 100 && !pSubStatus.equals(subStatus(pTicket)); i++) {
      Thread.sleep(50);
    }
    assertEquals(pSubStatus, subStatus(pTicket));
  }

  @org.junit.Test
  public void servicesCloseExpireReleaseAndUnsuspendOnTheirOwn() throws Exception {
    RepositoryItem expiring = createSavedTicket();
    mTest.createOutboundActivity();

    RepositoryItem suspended = createSavedTicket();
    // Suspended with a date one second in the past; the test expects a service to set the ticket
    // back to Open.
    mManager.suspendTicket("unknown", suspended, null, "Waiting", true, new Date(System.currentTimeMillis() - 1000));

    RepositoryItem claimed = createSavedTicket();
    ((MutableRepositoryItem) claimed).setPropertyValue("releaseTime", new Date(System.currentTimeMillis() - 1000));

    RepositoryItem inactive = createSavedTicket();
    mTest.currentTicketAssignQueue();
    ((MutableRepositoryItem) mTest.getDummyTicketQueue()).setPropertyValue("inactivityMinutes", 1);
    ((MutableRepositoryItem) inactive).setPropertyValue("lastModified", new Date(System.currentTimeMillis() - 180000));

    awaitSubStatus(expiring, "Closed");
    awaitSubStatus(suspended, "Open");
    awaitSubStatus(inactive, "Closed");
    // The claimed ticket's release time is already past, so the wait ends once its owner is
    // cleared.
    for (int i = 0; i < 100 && claimed.getPropertyValue("owningAgent") != null; i++) {
      Thread.sleep(50);
    }
    assertNull(claimed.getPropertyValue("owningAgent"));
  }
}
