/*
 * Runs with the config-transient layer and checks that the transient status, reason and reason
 * context managers give the same sub status map, reason names and per-context reasons as the
 * managers of a second Nucleus built from the base config alone. A ticket close then confirms that
 * ordinary work runs with them.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.nucleus.Nucleus;
import atg.repository.RepositoryItem;

import java.util.Arrays;

/**
 * The transient status, reason and context managers, swapped in by the config-transient layer.
 */
public class TransientManagersTest extends NucleusTestCase {

  protected String[] getConfigPath() {
    return new String[] { "config", "config-transient" };
  }

  @org.junit.Test
  public void transientManagersGiveTheSameAnswers() throws Exception {
    TicketStatusManager statuses = mManager.getTicketStatusManager();
    ActivityReasonManager reasons = mManager.getActivityReasonManager();
    assertTrue(statuses instanceof TransientTicketStatusManager);
    assertTrue(reasons.getReasonContextManager() instanceof TransientReasonContextManager);

    // A separate Nucleus from config only, stopped in the finally block even if a comparison
    // fails.
    Nucleus shipped = new Nucleus("config");
    try {
      shipped.startInitialServices();
      TicketingManager manager = (TicketingManager) shipped.resolveName("/atg/ticketing/TicketingManager");
      assertEquals(manager.getTicketStatusManager().getSubStatusNameToStatusNameMap(), statuses.getSubStatusNameToStatusNameMap());
      assertEquals(manager.getActivityReasonManager().getAllEnumNames(), reasons.getAllEnumNames());
      // Only these four contexts are compared.
      for (String context : Arrays.asList("claim", "release", "close", "reopen")) {
        assertEquals(manager.getActivityReasonManager().getReasonNamesForContext(context), reasons.getReasonNamesForContext(context));
      }
    } finally {
      shipped.stopService();
    }

    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketClose();
    assertEquals("Closed", subStatus(ticket));
  }

  @org.junit.Test
  public void reasonWithBlankIdIsPassedOver() throws Exception {
    TransientActivityReasonManager reasons = (TransientActivityReasonManager) mManager.getActivityReasonManager();
    // An extra entry whose description starts with a colon; the item count must still be 8, so it
    // does not become an item.
    reasons.getInitialReasonToDescriptionMap().put("Other", ":reason.other");
    assertEquals(8, reasons.getAllItemsOfType("reason").length);
  }
}
