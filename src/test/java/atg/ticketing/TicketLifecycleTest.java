/*
 * Exercises ticket handling end to end through the mTest fixture component and mManager. Tickets
 * are created, saved, claimed, queued, moved between statuses, given activities, searched and
 * deleted, and each test checks the resulting repository properties. Refusals are checked with
 * assertMessage, which matches the exception text against the resource bundle, so a changed
 * message key or argument order fails the test. Most tests start from createSavedTicket and then
 * act on the fixture's current ticket.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The core ticket jobs through the Test component and the TicketingManager.
 */
public class TicketLifecycleTest extends NucleusTestCase {

  @org.junit.Test
  public void fixturesCreateAgentOrganizationAndQueue() throws Exception {
    mTest.createDummyAgent();
    mTest.createDummyTicketQueue();
    assertEquals("agent", mTest.getDummyAgent().getPropertyValue("login"));
    RepositoryItem queue = mTest.getDummyTicketQueue();
    assertEquals("dummyQueue", queue.getPropertyValue("name"));
    assertEquals(mTest.getDummyOrganization().getRepositoryId(), queue.getPropertyValue("physicalOrganizationId"));
    assertEquals("dummyOrg", queue.getPropertyValue("physicalOrganizationName"));
  }

  @org.junit.Test
  public void createdTicketIsOpenClaimedAndStoredOnSave() throws Exception {
    mTest.createDummyAgent();
    mTest.createTicket();
    RepositoryItem ticket = mTest.getCurrentTicket();
    // A new ticket stays transient until currentTicketSave, so the assertions before the save
    // check in-memory state only.
    assertTrue(ticket.isTransient());
    assertEquals("Open", mTest.getCurrentTicketStatus());
    assertEquals("Open", mTest.getCurrentTicketSubStatus());
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketOwningAgent());
    // Compared as sets, so the order of the two activities does not matter.
    assertEquals(new HashSet<Object>(Arrays.asList("ticketCreationActivity", "agentAssignmentActivity")),
                 new HashSet<Object>(mTest.getCurrentTicketActivityTypes()));

    mTest.currentTicketSave();
    assertFalse(ticket.isTransient());
    // Clearing the id and setting it again makes the fixture look the ticket up; assertSame shows
    // that the lookup returns the same instance.
    mTest.setCurrentTicketId(null);
    mTest.setCurrentTicketId(ticket.getRepositoryId());
    assertSame(ticket, mTest.getCurrentTicket());
    assertEquals(ticket.getRepositoryId(), mTest.getCurrentTicketId());
    assertEquals(2, mTest.getCurrentTicketActivityCount());
    // Saving the ticket also stored both activities, and each one points back at the ticket.
    for (Object activity : mTest.getCurrentTicketActivities()) {
      assertFalse(((RepositoryItem) activity).isTransient());
      assertSame(ticket, ((RepositoryItem) activity).getPropertyValue("ticket"));
    }
  }

  @org.junit.Test
  public void ticketsWithoutAgentAreUnassigned() throws Exception {
    mTest.createTicketNullAgent();
    assertNull(mTest.getCurrentTicketOwningAgent());
    assertEquals(Arrays.asList("ticketCreationActivity"), mTest.getCurrentTicketActivityTypes());
    // nitinTest returns a stored ticket with no agent assignment; peterTest below runs after
    // createDummyAgent and gets that agent.
    RepositoryItem nitin = (RepositoryItem) mTest.nitinTest();
    assertFalse(nitin.isTransient());
    assertNull(mManager.getCurrentAgentAssignmentForTicket(nitin));

    mTest.createDummyAgent();
    RepositoryItem peter = (RepositoryItem) mTest.peterTest();
    assertSame(peter, mManager.getTicketByID(peter.getRepositoryId()));
    assertEquals("blahblah", peter.getPropertyValue("externalTicketId"));
    assertEquals(mTest.getDummyAgent(), mManager.getCurrentAgentAssignmentForTicket(peter));
  }

  @org.junit.Test
  public void releaseAndClaimChangeOnlyTheOwner() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    // Release clears the owner without changing the sub status or setting releaseTime.
    mTest.currentTicketRelease();
    assertNull(mTest.getCurrentTicketOwningAgent());
    assertNull(ticket.getPropertyValue("releaseTime"));
    assertEquals("Open", mTest.getCurrentTicketSubStatus());
    mTest.currentTicketClaim();
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketOwningAgent());
    assertEquals(1, mTest.getDummyAgentTickets().length);
  }

  @org.junit.Test
  public void claimingTakesOnlyUnassignedTickets() throws Exception {
    RepositoryItem owned = createSavedTicket();
    mTest.createTicketNullAgent();
    mTest.currentTicketSave();
    RepositoryItem free = mTest.getCurrentTicket();

    // Of the two tickets only the unowned one is claimed, and the returned array holds just the
    // tickets actually taken.
    RepositoryItem[] claimed = mManager.claimTickets("unknown", new RepositoryItem[] { owned, free }, mTest.getDummyAgent(), "NeedHelp");
    assertArrayEquals(new RepositoryItem[] { free }, claimed);
    // claiming an assigned ticket is refused with cannotClaimAssignedTicket, which claimTicket
    // turns into null
    assertNull(mManager.claimTicket("unknown", owned, mTest.getDummyAgent(), "NeedHelp", false));

    mTest.currentTicketRelease();
    // After the release, ownership goes to a transient profile that the fixture creates.
    mTest.makeTransientProfileOwner();
    assertEquals("Ephemeral", mTest.getCurrentTicketOwningAgent().getPropertyValue("firstName"));
  }

  @org.junit.Test
  public void queueAssignmentAndReassignment() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    RepositoryItem queue = mTest.getDummyTicketQueue();
    mTest.currentTicketAssignQueue();
    assertEquals(queue, mTest.getCurrentTicketTicketQueue());
    // The queue's count is 0 while the agent still owns the ticket; it rises to 1 only once
    // reassignment to the queue clears the owner.
    assertEquals(0, mTest.getDummyQueueTicketCount());

    mManager.reassignTicket("unknown", ticket, mTest.getDummyAgent(), "TooBusy", queue, null);
    assertNull(mTest.getCurrentTicketOwningAgent());
    assertEquals(1, mTest.getDummyQueueTicketCount());
    assertArrayEquals(new RepositoryItem[] { ticket }, mManager.retrieveAvailableTickets(queue, 0, 10, null, null));

    // Reassigning to an agent with no queue leaves the ticket in the queue, so retrieveAllTickets
    // still returns it while the available count drops back to 0.
    mManager.reassignTicket("unknown", ticket, null, "TooBusy", null, mTest.getDummyAgent());
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketOwningAgent());
    assertEquals(0, mTest.getDummyQueueTicketCount());
    assertArrayEquals(new RepositoryItem[] { ticket }, mManager.retrieveAllTickets(queue, 0, -1, null));
  }

  @org.junit.Test
  public void reassignNeedsATargetAndAnOpenTicket() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    // Leaving both target arguments null is refused.
    assertMessage("mustSpecifyProfileOrQueue", () -> mManager.reassignTicket("unknown", ticket, null, "TooBusy", null, null));
    mTest.currentTicketClose();
    assertMessage("cannotReassignNonOpenTicket",
                  () -> mManager.reassignTicket("unknown", ticket, null, "TooBusy", null, mTest.getDummyAgent()));
    // Queue assignment of a closed ticket is refused, with the closed status as the message
    // argument.
    assertMessage("notClaimingNotOpenStatus", () -> mTest.currentTicketAssignQueue(), "Closed");
  }

  @org.junit.Test
  public void statusChangesCloseReopenSuspendAndUnsuspend() throws Exception {
    createSavedTicket();
    mTest.currentTicketClose();
    assertEquals("Closed", mTest.getCurrentTicketStatus());
    // Closing clears the owner; reopening below restores the dummy agent and sets the sub status
    // to ReOpened.
    assertNull(mTest.getCurrentTicketOwningAgent());
    mTest.currentTicketReopen();
    assertEquals("ReOpened", mTest.getCurrentTicketSubStatus());
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketOwningAgent());
    mTest.currentTicketSuspend();
    assertEquals("Pending", mTest.getCurrentTicketSubStatus());
    // Suspending records pendingTime, and unsuspending clears it again.
    assertNotNull(mTest.getCurrentTicket().getPropertyValue("pendingTime"));
    mTest.currentTicketUnsuspend();
    // the newest status change is the one undone
    assertEquals("ReOpened", mTest.getCurrentTicketSubStatus());
    assertNull(mTest.getCurrentTicket().getPropertyValue("pendingTime"));
  }

  @org.junit.Test
  public void unsuspendWithoutStatusHistoryUsesTheConfiguredSubStatus() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketSuspend();
    // With no status change after creation, unsuspend leaves the ticket Open and
    // hasPendingOwnership false.
    mTest.currentTicketUnsuspend();
    assertEquals("Open", subStatus(ticket));
    assertEquals(Boolean.FALSE, ticket.getPropertyValue("hasPendingOwnership"));
  }

  @org.junit.Test
  public void subStatusArchiveAndRestore() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    assertTrue(mManager.isTicketOpen(ticket));
    assertTrue(mManager.isTicketOpenNonPending(ticket));
    // Changing to the sub status the ticket already has returns null.
    assertNull(mManager.changeTicketStatus("unknown", ticket, null, "NeedHelp", "Open"));
    // ClosedAsDuplicate counts as closed: isTicketClosed holds and the status string is Closed.
    mTest.setCurrentTicketSubStatus("ClosedAsDuplicate");
    assertTrue(mManager.isTicketClosed(ticket));
    assertEquals("Closed", mManager.getTicketStatusString(ticket));
    // Restoring works only from an archived sub status, so this first try is refused, naming the
    // current sub status.
    assertMessage("cannotRestoreNotArchivedStatus",
                  () -> mManager.markTicketRestored("unknown", ticket, null, "NeedHelp", "Restored"), "ClosedAsDuplicate");
    // Archiving the closed ticket moves it to ArchivePending, from which restore can set Restored;
    // archiving a Restored ticket is then refused as not closed.
    mManager.markTicketArchived("unknown", ticket, null, "ProblemResolved");
    assertTrue(mManager.isTicketArchived(ticket));
    assertEquals("ArchivePending", subStatus(ticket));
    mManager.markTicketRestored("unknown", ticket, null, "NeedHelp", "Restored");
    assertEquals("Restored", subStatus(ticket));
    assertMessage("cannotArchiveNotClosedStatus", () -> mManager.markTicketArchived("unknown", ticket, null, "Error"), "Restored");
  }

  @org.junit.Test
  public void createTicketMiscStopsAtTheQueueAssignmentOfItsClosedTicket() throws Exception {
    mTest.createDummyAgent();
    mTest.createDummyTicketQueue();
    // createTicketMisc throws at its queue assignment, yet the ticket it built is already stored:
    // the search below finds it with its escalation level and its first status change activity.
    assertMessage("notClaimingNotOpenStatus", () -> mTest.createTicketMisc(), "ClosedByCustomer");
    RepositoryItem[] tickets = mManager.searchTickets("subStatus.subStatusName = ?0", new Object[] { "ClosedByCustomer" });
    assertEquals(1, tickets.length);
    assertEquals("Tier1", tickets[0].getPropertyValue("escalationLevel"));
    assertEquals(mTest.getDummyAgent(), mManager.retrieveStatusChangeActivities(tickets[0])[0].getPropertyValue("agentProfile"));
  }

  @org.junit.Test
  public void wrongStatusTransitionsAreRefused() throws Exception {
    createSavedTicket();
    // A fresh open ticket cannot be reopened, cannot be unsuspended, and cannot be closed with the
    // non-closing sub status Open.
    assertMessage("cannotReopenOpenTicket", () -> mTest.currentTicketReopen());
    assertMessage("cannotUnsuspendNonPendingTicket", () -> mTest.currentTicketUnsuspend());
    assertMessage("cannotCloseNotCloseStatus",
                  () -> mManager.closeTicket("unknown", mTest.getCurrentTicket(), null, "Error", "Open"));
    mTest.currentTicketClose();
    // Once the ticket is closed, a second close and a suspend are both refused.
    assertMessage("cannotCloseClosedTicket", () -> mTest.currentTicketClose());
    assertMessage("cannotSuspendClosedTicket", () -> mTest.currentTicketSuspend());
  }

  @org.junit.Test
  public void unknownReasonIsRefused() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    try {
      // The unknown reason name must appear in the message, and the sub status must stay Open, so
      // the refusal comes before any change.
      mManager.changeTicketStatus("unknown", ticket, null, "NoSuchReason", "Closed");
      fail();
    } catch (TicketingException e) {
      assertTrue(e.getMessage().contains("NoSuchReason"));
    }
    assertEquals("Open", subStatus(ticket));
  }

  @org.junit.Test
  public void activitiesAreAddedFoundUpdatedAndDeleted() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketAddNote();
    mTest.createOutboundActivity();
    // The two activities from creation plus the note and the outbound activity make four.
    assertEquals(4, mTest.getCurrentTicketActivityCount());
    RepositoryItem note = mManager.retrieveTicketActivitiesOfType(ticket, "workNoteActivity")[0];
    assertEquals("This is my lovely work note.", note.getPropertyValue("textContent"));
    assertFalse(note.isTransient());
    // The same four come back from a query on the ticket property.
    assertEquals(4, mManager.searchActivities("ticket = ?0", new Object[] { ticket }).length);

    assertSame(note, mManager.retrieveTicketActivity(ticket, null, note.getRepositoryId()));
    List<?> byDate = (List<?>) ticket.getPropertyValue("activitiesByDate");
    assertEquals(4, byDate.size());
    // activitiesByDate holds the same items in the same order as retrieveTicketActivities.
    assertArrayEquals(mManager.retrieveTicketActivities(ticket, null), byDate.toArray());

    ((MutableRepositoryItem) note).setPropertyValue("textContent", "changed");
    // The update is allowed while the note belongs to the ticket; after the delete, the same call
    // is refused with the note and the ticket as message arguments.
    mManager.updateTicketActivity(ticket, null, note);
    mManager.deleteTicketActivity(ticket, null, note);
    assertEquals(3, mTest.getCurrentTicketActivityCount());
    assertMessage("activityNotOwnedByTicket", () -> mManager.updateTicketActivity(ticket, null, note), note, ticket);

    RepositoryItem other = (RepositoryItem) mTest.nitinTest();
    // An activity id from a different ticket is refused even though that activity exists.
    String otherActivityId = mManager.retrieveTicketActivities(other, null)[0].getRepositoryId();
    assertMessage("activityNotOwnedBySpecifiedTicket", () -> mManager.retrieveTicketActivity(ticket, null, otherActivityId));
  }

  @org.junit.Test
  public void ticketPropertiesChange() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mManager.changeTicketPriority(null, ticket, 7);
    mManager.changeTicketPushableStatus(null, ticket, true);
    // A fixed time, 1000000 ms after the epoch, so the stored value can be compared exactly.
    java.util.Date base = new java.util.Date(1000000L);
    mManager.changeSlaBaseTimestamp("unknown", null, ticket, base);
    mManager.setWorkInProgress(ticket, "42");
    assertEquals(7, ticket.getPropertyValue("priority"));
    assertEquals(Boolean.TRUE, ticket.getPropertyValue("pushable"));
    // Millisecond values are compared, so the check does not depend on which Date subclass the
    // repository returns.
    assertEquals(base.getTime(), ((java.util.Date) ticket.getPropertyValue("slaBaseTimestamp")).getTime());
    assertEquals("42", mManager.getWorkInProgress(ticket));
  }

  @org.junit.Test
  public void externalReferencesAndExternalTicket() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketAddExternalReference();
    // references is the ticket's live list: removeExternalReference below empties this same
    // object.
    List<?> references = (List<?>) ticket.getPropertyValue("externalReferences");
    assertEquals(1, references.size());
    RepositoryItem reference = (RepositoryItem) references.get(0);
    assertEquals("http://www.vendor.example/", reference.getPropertyValue("externalReference"));
    // Adding the reference also stored it.
    assertFalse(reference.isTransient());
    mManager.removeExternalReference(ticket, null, reference);
    assertTrue(references.isEmpty());

    mTest.currentTicketSetExternalTicket();
    assertEquals("myExternalTicket", mTest.getCurrentTicketExternalTicketId());
    assertEquals("externalSystem", mTest.getCurrentTicketExternalTicketSystem());
    // Clearing the external ticket nulls both the id and the system.
    mTest.currentTicketClearExternalTicket();
    assertNull(mTest.getCurrentTicketExternalTicketId());
    assertNull(mTest.getCurrentTicketExternalTicketSystem());
  }

  @org.junit.Test
  public void customerDetailsAndProfile() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    RepositoryItem details = mTest.createCustomerDetails();
    assertEquals("John", details.getPropertyValue("firstName"));
    assertEquals("john@public.com", details.getPropertyValue("email"));
    // Details are accepted with a null profile; passing a profile together with details is
    // refused.
    mManager.addCustomerDetails(ticket, null, null, details);
    assertSame(details, mTest.getCurrentTicketCustomerDetails());
    assertMessage("needCustomerProfileOrDetails", () -> mManager.addCustomerDetails(ticket, null, mTest.getDummyAgent(), details));

    // Setting a profile keeps the details already attached; they go only when explicitly set to
    // null.
    mManager.setCustomerProfile(ticket, null, mTest.getDummyAgent());
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketCustomerProfile());
    assertSame(details, mTest.getCurrentTicketCustomerDetails());
    mManager.setCustomerDetails(ticket, null, null);
    assertNull(mTest.getCurrentTicketCustomerDetails());
    mManager.setDefaultChannel(ticket, null, "email");
    assertEquals("email", ticket.getPropertyValue("defaultOutboundChannel"));
  }

  @org.junit.Test
  public void transientCustomerDetailsAreStoredWithTheTicket() throws Exception {
    mTest.createDummyAgent();
    mTest.createTicket();
    RepositoryItem ticket = mTest.getCurrentTicket();
    // Details made for a transient ticket stay transient until the ticket is saved, and are then
    // stored with it.
    MutableRepositoryItem details = mManager.createCustomerDetails("unknown", null, "Jane", "Doe", "Jane Doe",
                                                                   "jane@doe.example", "555", ticket);
    assertTrue(details.isTransient());
    mTest.currentTicketSave();
    assertFalse(details.isTransient());
    assertSame(details, mTest.getCurrentTicketCustomerDetails());
  }

  @org.junit.Test
  public void searchesByQueryRangeRqlAndCount() throws Exception {
    RepositoryItem first = createSavedTicket();
    mManager.changeTicketPriority(null, first, 1);
    RepositoryItem second = createSavedTicket();
    mManager.changeTicketPriority(null, second, 2);

    atg.repository.RepositoryView view = mManager.getTicketRepositoryView();
    atg.repository.QueryBuilder qb = view.getQueryBuilder();
    // Both tickets have a priority above 0, so the query and its count both give 2.
    atg.repository.Query query = qb.createComparisonQuery(qb.createPropertyQueryExpression("priority"),
                                                          qb.createConstantQueryExpression(0), atg.repository.QueryBuilder.GREATER_THAN);
    assertEquals(2, mManager.searchTickets(query).length);
    assertEquals(2, mManager.searchTicketsCountQuery(query));
    atg.repository.SortDirectives sort = new atg.repository.SortDirectives();
    sort.addDirective(new atg.repository.SortDirective("priority", atg.repository.SortDirective.DIR_DESCENDING));
    // Sorted by descending priority, a range of one item from index 0 yields the priority 2
    // ticket.
    assertArrayEquals(new RepositoryItem[] { second }, mManager.searchTickets(query, 0, 1, sort));
    // Only the priority 1 ticket is below 2 and still Open.
    assertArrayEquals(new RepositoryItem[] { first }, mManager.searchTickets("priority < ?0 AND subStatus.subStatusName = ?1",
                                                                            new Object[] { 2, "Open" }));
    // No ticket matches, and the search returns null rather than an empty array.
    assertNull(mManager.searchTickets("priority > 5", null));
    // The query is expected to find four activities with no reason set, which halved gives 2.
    assertEquals(2, mManager.searchActivities(
      mManager.getActivityRepositoryView().getQueryBuilder().createIsNullQuery(
        mManager.getActivityRepositoryView().getQueryBuilder().createPropertyQueryExpression("reason")), 0, -1, null).length / 2);
  }

  @org.junit.Test
  public void deletedTicketLeavesOtherTicketsReferences() throws Exception {
    RepositoryItem kept = createSavedTicket();
    RepositoryItem deleted = createSavedTicket();
    MutableRepositoryItem keptItem = (MutableRepositoryItem) kept;
    // Both the duplicate link and the related list of kept point at the ticket about to be
    // deleted; updateItem stores the change.
    keptItem.setPropertyValue("duplicateOfTicket", deleted);
    ((List<Object>) keptItem.getPropertyValue("relatedTickets")).add(deleted);
    mManager.getTicketingRepository().updateItem(keptItem);
    assertArrayEquals(new RepositoryItem[] { kept }, mManager.getDuplicateTickets(deleted));

    // The note goes on the current ticket, deleted, which is the last ticket that
    // createSavedTicket made.
    mTest.currentTicketAddNote();
    mTest.currentTicketDelete();
    assertNull(mManager.getTicketByID(deleted.getRepositoryId()));
    // The delete removes the ticket and its activities, and it clears both references from kept,
    // while kept's own two activities remain.
    assertNull(mManager.searchActivities("ticket.id = ?0", new Object[] { deleted.getRepositoryId() }));
    assertEquals(2, mManager.searchActivities("ticket = ?0", new Object[] { kept }).length);
    assertNull(kept.getPropertyValue("duplicateOfTicket"));
    assertTrue(((List<?>) kept.getPropertyValue("relatedTickets")).isEmpty());
  }

  //-------------------------------------

  interface Action {
    /**
     * Unlike Runnable, run may throw checked exceptions, so lambdas can call manager methods
     * directly.
     */
    void run() throws Exception;
  }

  /** Runs pAction, which must end in a TicketingException with the bundle message of pKey. */
  static void assertMessage(String pKey, Action pAction, Object... pArgs) throws Exception {
    // fail throws an AssertionError, which is not a TicketingException and passes through the
    // catch; any other exception type also propagates.
    try {
      pAction.run();
      fail("Expected " + pKey);
    } catch (TicketingException e) {
      String pattern = java.util.ResourceBundle.getBundle("atg.ticketing.Resources").getString(pKey);
      // With no arguments the raw bundle text is expected; otherwise the arguments are filled in
      // with MessageFormat, so quotes and braces in the pattern are compared as MessageFormat
      // renders them.
      String expected = pArgs.length == 0 ? pattern : java.text.MessageFormat.format(pattern, pArgs);
      assertEquals(expected, e.getMessage());
    }
  }
}
