/*
 * Runs the four scheduled ticket services (auto close, expiry of outbound messages, release and
 * unsuspend) once each, called directly without waiting for a scheduler. Time gone by is imitated
 * by setting times in the past on stored tickets and messages, and by writing minute limits onto
 * the queue. Tickets come from createSavedTicket, so every ticket in a test shares the one dummy
 * agent and dummy queue. Checks read the sub-status back through the manager.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.ticketing.scheduled.AutoCloseTicketPeriodicService;
import atg.ticketing.scheduled.ExpireOutboundMessageActivity;
import atg.ticketing.scheduled.TicketingPeriodicService;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The four scheduled services on tickets made through the Test component. A time in the past is
 * set directly on a stored ticket to stand for time that has gone by.
 */
public class ScheduledServicesTest extends NucleusTestCase {

  TicketingPeriodicService service(String pName) {
    return (TicketingPeriodicService) resolve("/atg/ticketing/scheduled/" + pName);
  }

  void run(String pName) {
    // Calls the task at once with no scheduler and no scheduled job.
    service(pName).performScheduledTask(null, null);
  }

  static Date minutesAgo(int pMinutes) {
    // Multiplying by a long keeps large minute counts from overflowing int. For example, 6 gives
    // 360000 ms before now.
    return new Timestamp(System.currentTimeMillis() - pMinutes * 60000L);
  }

  void setQueueMinutes(RepositoryItem pQueue, String pProperty, int pMinutes) throws Exception {
    ((MutableRepositoryItem) pQueue).setPropertyValue(pProperty, pMinutes);
    // Writes the change back to the queue's repository, so the services read the new limit.
    mManager.getTicketQueueManager().getLogicalOrganizationRepository().updateItem((MutableRepositoryItem) pQueue);
  }

  /**
   * Saved, then assigned to the dummy queue, whose limits the services look up.
   */
  RepositoryItem createQueuedTicket() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketAssignQueue();
    return ticket;
  }

  String reasonOfLastStatusChange(RepositoryItem pTicket) throws Exception {
    // Element 0 is taken as the latest status change.
    RepositoryItem change = mManager.retrieveStatusChangeActivities(pTicket)[0];
    return (String) ((RepositoryItem) change.getPropertyValue("reason")).getPropertyValue("reasonName");
  }

  @org.junit.Test
  public void autoCloseClosesTicketsInactiveForLongerThanTheirQueueAllows() throws Exception {
    RepositoryItem inactive = createQueuedTicket();
    RepositoryItem recent = createQueuedTicket();
    // Both tickets are in the same dummy queue, so one limit applies to both.
    setQueueMinutes(mTest.getDummyTicketQueue(), "inactivityMinutes", 5);
    ((MutableRepositoryItem) inactive).setPropertyValue("lastModified", minutesAgo(6));
    // Six minutes ago derives 6 whole minutes, so only this ticket passes the "> 5" query.
    assertEquals(6L, inactive.getPropertyValue("lastModifiedInMinutes"));
    assertArrayEquals(new RepositoryItem[] { inactive }, mManager.searchTickets("lastModifiedInMinutes > ?0", new Object[] { 5 }));

    run("AutoCloseTicketPeriodicService");
    assertEquals("Closed", subStatus(inactive));
    // The auto close records TimedOut as the reason.
    assertEquals("TimedOut", reasonOfLastStatusChange(inactive));
    assertEquals("Open", subStatus(recent));
  }

  @org.junit.Test
  public void autoCloseLeavesTicketsOfQueuesWithoutInactivityLimit() throws Exception {
    // The queue has no inactivity limit set, so even an hour of inactivity closes nothing.
    RepositoryItem ticket = createQueuedTicket();
    ((MutableRepositoryItem) ticket).setPropertyValue("lastModified", minutesAgo(60));
    run("AutoCloseTicketPeriodicService");
    assertEquals("Open", subStatus(ticket));
  }

  @org.junit.Test
  public void autoCloseExpiresAPendingOutboundMessageAndCloses() throws Exception {
    RepositoryItem ticket = createQueuedTicket();
    mTest.createOutboundActivity();
    RepositoryItem message = mManager.retrieveTicketActivitiesOfType(ticket, "outboundMessageActivity")[0];
    ((MutableRepositoryItem) message).setPropertyValue("dueTime", new Date(System.currentTimeMillis() + 3600000L));
    // The message is still due in an hour, yet with the default setting the close goes ahead and
    // clears its due time.
    setQueueMinutes(mTest.getDummyTicketQueue(), "inactivityMinutes", 1);
    ((MutableRepositoryItem) ticket).setPropertyValue("lastModified", minutesAgo(2));

    run("AutoCloseTicketPeriodicService");
    assertNull(message.getPropertyValue("dueTime"));
    assertEquals("Closed", subStatus(ticket));

    ((AutoCloseTicketPeriodicService) service("AutoCloseTicketPeriodicService")).setCloseWithOutboundMessageActivity(false);
    RepositoryItem other = createQueuedTicket();
    mTest.createOutboundActivity();
    message = mManager.retrieveTicketActivitiesOfType(other, "outboundMessageActivity")[0];
    ((MutableRepositoryItem) message).setPropertyValue("dueTime", new Date(System.currentTimeMillis() + 3600000L));
    ((MutableRepositoryItem) other).setPropertyValue("lastModified", minutesAgo(2));
    run("AutoCloseTicketPeriodicService");
    // With closing under outbound messages turned off, both the due time and the open status
    // remain.
    assertNotNull(message.getPropertyValue("dueTime"));
    assertEquals("Open", subStatus(other));
  }

  @org.junit.Test
  public void expireClearsOverdueMessagesAndClosesWhenNoneRemainsDue() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.createOutboundActivity();
    RepositoryItem message = mManager.retrieveTicketActivitiesOfType(ticket, "outboundMessageActivity")[0];

    RepositoryItem waiting = createSavedTicket();
    mTest.createOutboundActivity();
    mTest.createOutboundActivity();
    RepositoryItem[] messages = mManager.retrieveTicketActivitiesOfType(waiting, "outboundMessageActivity");
    ((MutableRepositoryItem) messages[1]).setPropertyValue("dueTime", new Date(System.currentTimeMillis() + 3600000L));

    // The run clears the due time of each message the service finds overdue. A ticket is closed
    // only when none of its messages remains due.
    run("ExpireOutboundMessageActivity");
    assertNull(message.getPropertyValue("dueTime"));
    assertEquals("Closed", subStatus(ticket));
    assertNull(messages[0].getPropertyValue("dueTime"));
    assertNotNull(messages[1].getPropertyValue("dueTime"));
    // One message still pending keeps this ticket open.
    assertEquals("Open", subStatus(waiting));
  }

  @org.junit.Test
  public void expireLeavesClosedTicketsAndMessagesNotYetDue() throws Exception {
    RepositoryItem closed = createSavedTicket();
    mTest.createOutboundActivity();
    RepositoryItem closedMessage = mManager.retrieveTicketActivitiesOfType(closed, "outboundMessageActivity")[0];
    mTest.currentTicketClose();
    RepositoryItem open = createSavedTicket();
    mTest.createOutboundActivity();
    RepositoryItem openMessage = mManager.retrieveTicketActivitiesOfType(open, "outboundMessageActivity")[0];
    ((MutableRepositoryItem) openMessage).setPropertyValue("dueTime", new Date(System.currentTimeMillis() + 3600000L));

    run("ExpireOutboundMessageActivity");
    // Messages of a closed ticket are left alone, as are messages not yet due.
    assertNotNull(closedMessage.getPropertyValue("dueTime"));
    assertNotNull(openMessage.getPropertyValue("dueTime"));
    assertEquals("Open", subStatus(open));
  }

  @org.junit.Test
  public void releaseReleasesClaimedTicketsWhoseReleaseTimeHasPassed() throws Exception {
    createSavedTicket();
    setQueueMinutes(mTest.getDummyTicketQueue(), "deallocationMinutes", 10);
    mTest.currentTicketAssignQueue();
    mTest.currentTicketRelease();
    mTest.currentTicketClaim();
    RepositoryItem ticket = mTest.getCurrentTicket();
    Date releaseTime = (Date) ticket.getPropertyValue("releaseTime");
    // Ten deallocation minutes set the release time about ten minutes after the claim; the
    // nine-minute bound leaves slack for elapsed time.
    assertTrue(releaseTime.getTime() > System.currentTimeMillis() + 9 * 60000L);

    run("ReleaseTicketPeriodicService");
    // The release time has not passed, so the claim is kept.
    assertEquals(mTest.getDummyAgent(), mTest.getCurrentTicketOwningAgent());

    ((MutableRepositoryItem) ticket).setPropertyValue("releaseTime", minutesAgo(1));
    // Once the release time is past, the agent is removed, the release time cleared and the ticket
    // left open.
    run("ReleaseTicketPeriodicService");
    assertNull(mTest.getCurrentTicketOwningAgent());
    assertNull(ticket.getPropertyValue("releaseTime"));
    assertEquals("Open", subStatus(ticket));
  }

  @org.junit.Test
  public void unsuspendRestoresDueTicketsOnly() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketClose();
    mTest.currentTicketReopen();
    mTest.currentTicketSuspend();
    // Without a due pending time the ticket stays Pending.
    run("UnsuspendTicketPeriodicService");
    assertEquals("Pending", subStatus(ticket));

    ((MutableRepositoryItem) ticket).setPropertyValue("pendingTime", minutesAgo(1));
    run("UnsuspendTicketPeriodicService");
    // Unsuspending restores ReOpened, the sub-status held before the suspend, and clears the
    // pending time.
    assertEquals("ReOpened", subStatus(ticket));
    assertNull(ticket.getPropertyValue("pendingTime"));
  }

  @org.junit.Test
  public void disabledServiceDoesNothing() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.createOutboundActivity();
    // The same setup closes the ticket in the expiry test, so a disabled service leaves it open.
    service("ExpireOutboundMessageActivity").setEnabled(false);
    run("ExpireOutboundMessageActivity");
    assertEquals("Open", subStatus(ticket));
  }
}
