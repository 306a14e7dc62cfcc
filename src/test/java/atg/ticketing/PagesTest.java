/*
 * Drives the page droplets, the session end handling and the nthCollectionItem property derivation
 * through the components of the test configuration layer. A droplet is served a request built from
 * name, value pairs, and the test compares the open parameters it rendered, each written as the
 * parameter name followed by the values it set. Session end is triggered by putting and then
 * removing session data in the session manager, which makes the registered handlers hand over
 * tickets to save or drop. The derivation tests build transient log items in a repository defined
 * only for them.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.nucleus.NucleusNameResolver;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.sessiontracking.SessionData;
import atg.servlet.sessiontracking.SessionManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The page droplets, the session end and the nthCollectionItem derivation.
 */
public class PagesTest extends NucleusTestCase {

  /**
   * Adds the test layer for the droplet rendering, the recording repository and the derivation
   * repositories.
   */
  protected String[] getConfigPath() {
    return new String[] { "config", "src/test/config" };
  }

  /** Serves the droplet at pPath with the name, value pairs; the open parameters it renders. */
  List<String> service(String pPath, Object... pNameValues) throws Exception {
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    // Reads the arguments two at a time as name then value, so the count must be even, or
    // pNameValues[i + 1] goes out of bounds. The LinkedHashMap keeps the given order.
    for (int i = 0; i < pNameValues.length; i += 2) {
      params.put((String) pNameValues[i], pNameValues[i + 1]);
    }
    DynamoHttpServletRequest request = new DynamoHttpServletRequest(params);
    ((DynamoServlet) resolve(pPath)).service(request, new DynamoHttpServletResponse());
    // Each entry is one rendered open parameter with its values, for example "output
    // isChangeable=true".
    return request.getRenderedParameters();
  }

  static final String NO_SUCH_TICKET = "errorMsg=There is no ticket with that id.";

  /** A disposition monitor that keeps tickets described "keep" and refuses owner changes. */
  static class KeepingMonitor implements TicketDispositionMonitor {
    /**
     * Every ticket but one whose description is "keep" is discardable, and just as discardable at
     * once.
     */
    public boolean shouldDiscard(RepositoryItem pTicket) {
      return !"keep".equals(pTicket.getPropertyValue("description"));
    }

    public boolean shouldDiscardImmediately(RepositoryItem pTicket) {
      return shouldDiscard(pTicket);
    }

    /**
     * Refuses every owner change, so a droplet answering through the monitors reports false.
     */
    public boolean isOwnerChangeable(RepositoryItem pTicket, String pNewOwnerId) {
      return false;
    }
  }

  //-------------------------------------
  // droplets

  @org.junit.Test
  public void isOwnerChangeableAnswersAsTheMonitors() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    assertEquals(Arrays.asList("output isChangeable=true"),
                 service("/atg/ticketing/droplet/IsOwnerChangeable", "ticket", ticket.getRepositoryId(), "newOwnerId", "x"));
    mManager.setTicketDispositionMonitors(new TicketDispositionMonitor[] { new KeepingMonitor() });
    assertEquals(Arrays.asList("output isChangeable=false"),
                 service("/atg/ticketing/droplet/IsOwnerChangeable", "ticket", ticket, "newOwnerId", "x"));
    // An id with no ticket renders notFound with the error message instead of output.
    assertEquals(Arrays.asList("notFound " + NO_SUCH_TICKET),
                 service("/atg/ticketing/droplet/IsOwnerChangeable", "ticket", "nope"));
  }

  @org.junit.Test
  public void shouldDiscardTicketImmediatelyOrNot() throws Exception {
    String id = createSavedTicket().getRepositoryId();
    assertEquals(Arrays.asList("output isDiscardable=false"),
                 service("/atg/ticketing/droplet/ShouldDiscardTicket", "ticket", id));
    // A saved ticket is not discardable immediately, which is the default check, but it is
    // discardable once immediately is false.
    assertEquals(Arrays.asList("output isDiscardable=true"),
                 service("/atg/ticketing/droplet/ShouldDiscardTicket", "ticket", id, "immediately", "false"));
    assertEquals(Arrays.asList("notFound " + NO_SUCH_TICKET),
                 service("/atg/ticketing/droplet/ShouldDiscardTicket", "ticket", "nope"));
  }

  @org.junit.Test
  public void reasonsForContextsAsNamesOrItems() throws Exception {
    // A comma-separated list joins the reasons of each context, claim first, then reopen.
    assertEquals(Arrays.asList("output reasons=[NeedHelp, NeedsManagerApproval, Error]"),
                 service("/atg/ticketing/droplet/ReasonsForContext", "context", "claim,reopen"));
    // The wildcard selects every context, and returnItems renders the reason items themselves,
    // here all eight in id order.
    assertEquals(Arrays.asList("output reasons=[reason:1, reason:2, reason:3, reason:4, reason:5, reason:6, reason:7, reason:8]"),
                 service("/atg/ticketing/droplet/ReasonsForContext", "context", "*", "returnItems", "true"));
  }

  @org.junit.Test
  public void unknownContextHasNoReasons() throws Exception {
    // An unknown context renders output with an empty list rather than an error.
    assertEquals(Arrays.asList("output reasons=[]"),
                 service("/atg/ticketing/droplet/ReasonsForContext", "context", "nosuch", "returnItems", "true"));
  }

  @org.junit.Test
  public void ticketLookupByIdBySearchAndWithoutParameters() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    String droplet = "/atg/ticketing/droplet/TicketLookupDroplet";
    assertEquals(Arrays.asList("output result=" + ticket + " count=1"), service(droplet, "ticketId", ticket.getRepositoryId()));
    assertEquals(Arrays.asList("error " + NO_SUCH_TICKET), service(droplet, "ticketId", "nope"));
    // A search renders one-based range bounds and the total count, and the result as a list even
    // when one ticket matches.
    assertEquals(Arrays.asList("output endRange=1 startRange=1 count=1 result=[" + ticket + "] totalCount=1"),
                 service(droplet, "searchProperty", "escalationLevel", "value", "Tier1"));
    // A search with no match renders the empty open parameter.
    assertEquals(Arrays.asList("empty"), service(droplet, "searchProperty", "escalationLevel", "value", "Tier3"));
    // A search property without a value is refused, like a request with neither an id nor a
    // search.
    assertEquals(Arrays.asList("error errorMsg=Either a ticket id, or a search property and a value, must be given."),
                 service(droplet, "searchProperty", "escalationLevel"));
  }

  @org.junit.Test
  public void ticketLookupPagesThroughTheSortedMatches() throws Exception {
    List<RepositoryItem> tickets = new ArrayList<RepositoryItem>();
    for (int i = 0; i < 5; i++) {
      tickets.add(createSavedTicket());
    }
    String droplet = "/atg/ticketing/droplet/TicketLookupDroplet";
    // The array ends with the numTickets name, so each call's first concatenated value is the page
    // size.
    Object[] search = { "searchProperty", "escalationLevel", "value", "Tier1", "sortBy", "id", "numTickets" };
    // startIndex is zero-based and the ranges one-based. With 5 tickets, 2 per page from index 2
    // gives tickets 3 and 4, nextIndex 4 and previousIndex 0.
    assertEquals(Arrays.asList("output nextIndex=4 endRange=4 startRange=3 previousIndex=0 count=2 result="
                               + tickets.subList(2, 4) + " totalCount=5"),
                 service(droplet, concat(search, "2", "startIndex", "2", "sortAscending", "true")));
    // The last page holds one ticket and renders no nextIndex.
    assertEquals(Arrays.asList("output endRange=5 startRange=5 previousIndex=2 count=1 result="
                               + tickets.subList(4, 5) + " totalCount=5"),
                 service(droplet, concat(search, "2", "startIndex", "4", "sortAscending", "true")));
    List<RepositoryItem> descending = new ArrayList<RepositoryItem>(tickets);
    java.util.Collections.reverse(descending);
    // A page size of -1 returns every match. Without sortAscending the order by id is descending,
    // here the reverse of creation order.
    assertEquals(Arrays.asList("output endRange=5 startRange=1 count=5 result=" + descending + " totalCount=5"),
                 service(droplet, concat(search, "-1")));
  }

  /**
   * Copies pFirst, then the values of pRest, into a new array, leaving both inputs as they are.
   */
  static Object[] concat(Object[] pFirst, Object... pRest) {
    List<Object> all = new ArrayList<Object>(Arrays.asList(pFirst));
    all.addAll(Arrays.asList(pRest));
    return all.toArray();
  }

  @org.junit.Test
  public void localizedDescriptionOfAReason() throws Exception {
    String droplet = "/atg/ticketing/LocalizedDescriptionDroplet";
    Object id = mManager.getActivityReasonManager().getEnumItemForName("NeedHelp").getPropertyValue("description");
    // The reason's description property is the key to look up, and it renders as "Needs help".
    assertEquals(Arrays.asList("output text=Needs help"), service(droplet, "descriptionId", id, "elementName", "text"));
    // With baseName given, the key timedOut is looked up under that base name.
    assertEquals(Arrays.asList("output text=Timed out"),
                 service(droplet, "baseName", "reason", "descriptionId", "timedOut", "elementName", "text"));
    // A key that is not found renders as the key itself.
    assertEquals(Arrays.asList("output text=nope"), service(droplet, "descriptionId", "nope", "elementName", "text"));
  }

  //-------------------------------------
  // session end

  /** Hands over pTickets for session s1 and records the tickets it prepares. */
  static class Handler implements TicketSessionEndHandler {
    RepositoryItem[] mTickets;
    List<RepositoryItem> mPrepared = new ArrayList<RepositoryItem>();

    Handler(RepositoryItem... pTickets) {
      mTickets = pTickets;
    }

    public RepositoryItem[] getTicketsForSession(String pSessionId, NucleusNameResolver pResolver) {
      // Only session s1 hands over tickets; any other session gets null.
      return "s1".equals(pSessionId) ? mTickets : null;
    }

    public void prepareTicketForUpdate(MutableRepositoryItem pTicket) {
      mPrepared.add(pTicket);
    }
  }

  Handler endSession(String pSessionId, RepositoryItem... pTickets) {
    Handler handler = new Handler(pTickets);
    ((SessionEndListener) resolve("/atg/ticketing/SessionEndListener")).addTicketSessionEndHandler(handler);
    SessionManager sessions = (SessionManager) resolve("/atg/dynamo/servlet/sessiontracking/SessionManager");
    sessions.putElement(pSessionId, new SessionData(pSessionId));
    // Removing the session data ends the session and runs the registered handlers.
    sessions.removeElement(pSessionId);
    return handler;
  }

  @org.junit.Test
  public void sessionEndSavesTheTicketsKeptAndDropsTheOthers() throws Exception {
    RepositoryItem kept = mManager.createTicket("unknown", null, null, "web", "email");
    RepositoryItem dropped = mManager.createTicket("unknown", null, null, "web", "email");
    ((MutableRepositoryItem) kept).setPropertyValue("description", "keep");
    mManager.setTicketDispositionMonitors(new TicketDispositionMonitor[] { new KeepingMonitor() });
    Handler handler = endSession("s1", kept, dropped);
    // The kept ticket is saved and comes back as the same instance, while the dropped one was
    // never stored.
    assertSame(kept, mManager.getTicketByID(kept.getRepositoryId()));
    assertNull(mManager.getTicketByID(dropped.getRepositoryId()));
    // Only the saved ticket is prepared for update.
    assertEquals(Arrays.asList(kept), handler.mPrepared);
  }

  @org.junit.Test
  public void sessionWithoutTicketsSavesNothing() throws Exception {
    RepositoryItem ticket = mManager.createTicket("unknown", null, null, "web", "email");
    ((MutableRepositoryItem) ticket).setPropertyValue("description", "keep");
    mManager.setTicketDispositionMonitors(new TicketDispositionMonitor[] { new KeepingMonitor() });
    Handler handler = endSession("s2", ticket);
    // With no tickets handed over, the kept ticket stays transient and nothing is prepared.
    assertTrue(ticket.isTransient());
    assertTrue(handler.mPrepared.isEmpty());
  }

  //-------------------------------------
  // nthCollectionItem

  @org.junit.Test
  public void latestActivityIsTheNewest() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    RepositoryItem latest = (RepositoryItem) ticket.getPropertyValue("latestActivity");
    for (RepositoryItem activity : (Collection<RepositoryItem>) ticket.getPropertyValue("activities")) {
      assertFalse(((Timestamp) activity.getPropertyValue("creationTime")).after((Timestamp) latest.getPropertyValue("creationTime")));
    }
    // The pause puts the note's creation time after every existing activity, so the note must
    // become the latest.
    Thread.sleep(5);
    mTest.currentTicketAddNote();
    latest = (RepositoryItem) ticket.getPropertyValue("latestActivity");
    assertEquals("workNoteActivity", latest.getItemDescriptor().getItemDescriptorName());
  }

  MutableRepositoryItem log(long... pTimes) throws Exception {
    MutableRepository repository = (MutableRepository) resolve("/test/DerivationRepository");
    MutableRepositoryItem log = repository.createItem("log");
    // Adds one entry per time to a new, unsaved log, in the order given.
    for (long time : pTimes) {
      MutableRepositoryItem entry = repository.createItem("entry");
      entry.setPropertyValue("time", new Timestamp(time));
      ((List<Object>) log.getPropertyValue("entries")).add(entry);
    }
    return log;
  }

  @org.junit.Test
  public void selectFirstGivesTheOldest() throws Exception {
    RepositoryItem log = log(3000, 1000, 2000);
    // The times 3000, 1000, 2000 make the oldest the entry at index 1.
    assertEquals(((List<?>) log.getPropertyValue("entries")).get(1), log.getPropertyValue("oldest"));
  }

  @org.junit.Test
  public void emptyCollectionDerivesNull() throws Exception {
    // A log with no entries derives null for oldest.
    assertNull(log().getPropertyValue("oldest"));
  }

  @org.junit.Test
  public void derivationOverANonCollectionFailsTheRepositoryStart() {
    try {
      resolve("/test/BadDerivationRepository");
      fail();
    } catch (IllegalStateException e) {
      // Defining the derivation over a non-collection property fails when the repository starts,
      // with the reason two causes down.
      assertTrue(e.getCause().getCause().getMessage().contains("The expression time is not a collection."));
    }
  }
}
