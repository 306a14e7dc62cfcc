/*
 * Checks the enumeration managers, each resolved from the Nucleus container that the base class
 * starts for every test. The tests cover problem categories listed and searched, reason contexts
 * looked up or created on request, reasons created, deleted and listed per context, and a name
 * cache that reloads on a timer or on repository change events. The unknown-reason test starts its
 * own container on an extra configuration layer and stops it in a finally block.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Problem categories, reasons and their contexts, and the enumeration caches.
 */
public class EnumerationManagersTest extends NucleusTestCase {

  ActivityReasonManager reasons() {
    return (ActivityReasonManager) resolve("/atg/ticketing/ActivityReasonManager");
  }

  ReasonContextManager contexts() {
    return (ReasonContextManager) resolve("/atg/ticketing/ReasonContextManager");
  }

  /**
   * Collects each item's name property in array order, so the assertions check order as well as
   * content.
   */
  static List<Object> names(RepositoryItem[] pItems) {
    List<Object> names = new ArrayList<Object>();
    for (RepositoryItem item : pItems) {
      names.add(item.getPropertyValue("name"));
    }
    return names;
  }

  @org.junit.Test
  public void problemCategoriesInNameOrderAndByRql() throws Exception {
    ProblemCategoryManager categories = (ProblemCategoryManager) resolve("/atg/ticketing/ProblemCategoryManager");
    assertEquals(Arrays.asList("Billing", "Returns", "Shipping"), names(categories.getAllProblemCategories()));
    assertEquals(Arrays.asList("Billing"), names(categories.searchProblemCategories("name = ?0", new Object[] { "Billing" })));
  }

  @org.junit.Test
  public void contextIsCreatedOnlyWhenAsked() throws Exception {
    // Asked with false, an unknown context is not created and null comes back. The true call
    // creates it, and later lookups return that same item.
    assertNull(contexts().getContextByName("escalate", false));
    RepositoryItem context = contexts().getContextByName("escalate", true);
    assertSame(context, contexts().getContextByName("escalate", false));
    assertEquals("escalate", context.getPropertyValue("name"));
  }

  @org.junit.Test
  public void reasonsAreCreatedDeletedAndListedByContext() throws Exception {
    reasons().createReason(20, "Custom", "reason.custom");
    assertTrue(reasons().getAllEnumNames().contains("Custom"));
    try {
      // A second reason with an existing name fails even with a new id (21 against 20), and the
      // message names the duplicate.
      reasons().createReason(21, "Custom", "reason.custom");
      fail();
    } catch (TicketingException e) {
      assertEquals("Reason named Custom already exists", e.getMessage());
    }
    reasons().deleteReason(20);
    assertFalse(reasons().getAllEnumNames().contains("Custom"));
    // The close context's reasons come back in this fixed order, which is not alphabetical.
    assertEquals(Arrays.asList("ProblemResolved", "Closed", "TimedOut", "Error"), reasons().getReasonNamesForContext("close"));
  }

  @org.junit.Test
  public void cacheReloadsAfterReloadMillisAndOnChangeEvents() throws Exception {
    MutableRepository repository = reasons().getTicketingRepository();
    repository.getItemForUpdate("1", "reason").setPropertyValue("reasonName", "Helpless");
    // The cache still serves the old name because its reload interval has not run out yet.
    assertTrue(reasons().getAllEnumNames().contains("NeedHelp"));
    reasons().setReloadMillis(0);
    // Lets at least a millisecond pass since the last load, so the zero interval has elapsed by
    // the next read.
    Thread.sleep(2);
    assertTrue(reasons().getAllEnumNames().contains("Helpless"));

    // With five minutes between reloads, the added name can only show up through the add event,
    // not through a timed reload.
    reasons().setReloadMillis(300000);
    MutableRepositoryItem reason = repository.createItem("reason");
    reason.setPropertyValue("reasonName", "Added");
    repository.addItem(reason);
    assertTrue(reasons().getAllEnumNames().contains("Added"));
  }

  @org.junit.Test
  public void unknownReasonOfAContextIsLeftOut() throws Exception {
    Nucleus nucleus = new Nucleus("config", "src/test/unknown-reason");
    try {
      nucleus.startInitialServices();
      ReasonContextManager contexts = (ReasonContextManager) nucleus.resolveName("/atg/ticketing/ReasonContextManager");
      RepositoryItem needHelp = contexts.getRepository().getItem("1", "reason");
      // In this layer the claim context refers to a reason that cannot be resolved, so only reason
      // 1 remains in its reasons list.
      assertEquals(Arrays.asList(needHelp), contexts.getContextByName("claim", false).getPropertyValue("reasons"));
    } finally {
      nucleus.stopService();
    }
  }
}
