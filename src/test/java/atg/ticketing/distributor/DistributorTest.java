/*
 * Tests the distributor that hands queued tickets to agents. createQueueTickets builds unowned
 * tickets with set due times in one dummy queue. Tests then push tickets through TicketingManager,
 * load the ticket pool directly, or run the scheduled statistics and unloading services. They
 * check owners, loaded flags, and the per-queue request, hit and miss counts kept by
 * CachedDistributorStatisticsPool. Components are looked up by name under DIR, and some tests swap
 * a component's collaborator or transaction manager before acting.
 */
package atg.ticketing.distributor;

import static org.junit.Assert.*;

import atg.dtm.SimpleTransactionManager;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.ticketing.NucleusTestCase;
import atg.ticketing.TicketingException;
import atg.ticketing.distributor.pipeline.RetrievePushTickets;
import atg.ticketing.distributor.scheduled.LoadedTicketUnloader;
import atg.ticketing.distributor.scheduled.StatisticsScheduledService;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * The ticket distributor, reached as the program joins it: TicketingManager.retrievePushTickets
 * runs the retrievePushTicketsPipeline chain, whose RetrievePushTickets asks its distributor
 * manager.
 */
public class DistributorTest extends NucleusTestCase {
  /**
   * Nucleus path prefix, joined to the names passed to component.
   */
  static final String DIR = "/atg/ticketing/distributor/";

  /**
   * Filled by the first createQueueTickets call; JUnit builds a new instance for each test method,
   * so each test starts with them null.
   */
  RepositoryItem mQueue;
  RepositoryItem mAgent;

  /** Unowned open tickets in the dummy queue with the given due times, in creation order. */
  RepositoryItem[] createQueueTickets(Date... pDueTimes) throws Exception {
    if (mQueue == null) {
      mTest.createDummyAgent();
      mTest.createDummyTicketQueue();
      mQueue = mTest.getDummyTicketQueue();
      mAgent = mTest.getDummyAgent();
    }
    RepositoryItem[] tickets = new RepositoryItem[pDueTimes.length];
    // Each ticket is created without an agent, saved, then assigned to the queue before its due
    // time is set; a null entry leaves dueTime null.
    for (int i = 0; i < tickets.length; i++) {
      mTest.createTicketNullAgent();
      mTest.currentTicketSave();
      mTest.currentTicketAssignQueue();
      tickets[i] = mTest.getCurrentTicket();
      ((MutableRepositoryItem) tickets[i]).setPropertyValue("dueTime", pDueTimes[i]);
    }
    return tickets;
  }

  static Date minutesFromNow(int pMinutes) {
    // The product is taken in long arithmetic, so 30 gives 1,800,000 ms. Negative arguments give
    // past times, as the unloader test uses.
    return new Timestamp(System.currentTimeMillis() + pMinutes * 60000L);
  }

  Object component(String pName) {
    return resolve(DIR + pName);
  }

  TicketQueueStatistics currentStatistics() {
    // Statistics for the dummy queue on this server; null when none were recorded, as with the
    // direct distributor.
    return ((CachedDistributorStatisticsPool) component("CachedDistributorStatisticsPool"))
      .getCurrentServerStatistics().getTicketQueueStatistics(mQueue.getRepositoryId());
  }

  //-------------------------------------
  // pushing

  @org.junit.Test
  public void cachedDistributorAssignsTheTicketsDueSoonest() throws Exception {
    // Due in 30, 10, none and 20 minutes. Asking for 2 must give the 10 and 20 minute tickets in
    // that order, leaving the undated and 30 minute ones.
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(30), minutesFromNow(10), null, minutesFromNow(20));
    RepositoryItem[] pushed = mManager.retrievePushTickets("unknown", mAgent, new RepositoryItem[] { mQueue }, 2);
    assertArrayEquals(new RepositoryItem[] { tickets[1], tickets[3] }, pushed);
    for (RepositoryItem ticket : pushed) {
      assertEquals(mAgent, mManager.getCurrentAgentAssignmentForTicket(ticket));
      // Pushed tickets are assigned but left with loaded false.
      assertEquals(Boolean.FALSE, ticket.getPropertyValue("loaded"));
    }
    assertNull(tickets[0].getPropertyValue("owningAgent"));
    TicketQueueStatistics stats = currentStatistics();
    // One call asking for two tickets is recorded as 2 requests, 2 hits and 2 misses.
    assertEquals(2, stats.getRequestCount());
    assertEquals(2, stats.getHitCount());
    assertEquals(2, stats.getMissCount());
  }

  @org.junit.Test
  public void agentOfAnEmptyQueueGetsNothing() throws Exception {
    // With no due times, this only sets up the queue and agent, leaving the queue empty.
    createQueueTickets();
    RepositoryItem[] pushed = mManager.retrievePushTickets("unknown", mAgent, new RepositoryItem[] { mQueue }, 1);
    // Nothing is pushed, yet the call counts 1 request and 2 misses.
    assertEquals(0, pushed.length);
    assertEquals(1, currentStatistics().getRequestCount());
    assertEquals(0, currentStatistics().getHitCount());
    assertEquals(2, currentStatistics().getMissCount());
  }

  @org.junit.Test
  public void directDistributorAssignsTheSameTickets() throws Exception {
    ((RetrievePushTickets) component("pipeline/RetrievePushTickets"))
      .setDistributorManager((DistributorManager) component("DirectAccessDistributorManager"));
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(30), minutesFromNow(10), null, minutesFromNow(20));
    RepositoryItem[] pushed = mManager.retrievePushTickets("unknown", mAgent, new RepositoryItem[] { mQueue }, 2);
    assertArrayEquals(new RepositoryItem[] { tickets[1], tickets[3] }, pushed);
    assertEquals(mAgent, mManager.getCurrentAgentAssignmentForTicket(tickets[3]));
    assertNull(currentStatistics());
  }

  @org.junit.Test
  public void poolLoadsMarksAndSortsTicketsUndatedLast() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(null, minutesFromNow(20), minutesFromNow(10));
    CachedDistributorTicketPool pool = (CachedDistributorTicketPool) component("CachedDistributorTicketPool");
    // Loading marks every ticket loaded with a timestamp and puts all three in the pool.
    pool.loadTickets(mQueue.getRepositoryId(), 3);
    assertEquals(3, pool.getQueueSize(mQueue.getRepositoryId()));
    for (RepositoryItem ticket : tickets) {
      assertEquals(Boolean.TRUE, ticket.getPropertyValue("loaded"));
      assertNotNull(ticket.getPropertyValue("loadedTimestamp"));
    }
    TicketDetails[] details = pool.getTickets(new String[] { mQueue.getRepositoryId() }, 3);
    // Soonest due first, undated last: 10 minutes, then 20 minutes, then none. getTickets also
    // takes the tickets out, leaving the pool empty.
    assertEquals(Arrays.asList(tickets[2].getRepositoryId(), tickets[1].getRepositoryId(), tickets[0].getRepositoryId()),
                 Arrays.asList(details[0].getTicketID(), details[1].getTicketID(), details[2].getTicketID()));
    assertEquals(0, pool.getQueueSize(mQueue.getRepositoryId()));
  }

  @org.junit.Test
  public void ownedTicketIsNotPushedAgain() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(10), minutesFromNow(20));
    // tickets[0] is given to the agent first, so the push assignment returns only tickets[1].
    mManager.reassignTicket("unknown", tickets[0], null, null, null, mAgent);
    RepositoryItem[] assigned = mManager.assignPushableTicketsToAgent("unknown", mTest.getDummyAgent(),
      new String[] { tickets[0].getRepositoryId(), tickets[1].getRepositoryId() });
    assertArrayEquals(new RepositoryItem[] { tickets[1] }, assigned);
  }

  @org.junit.Test
  public void aFailedCommitIsThrownNotReportedAsDone() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(10), minutesFromNow(20));
    // Commits for real and then throws, so the work is done but the caller sees a rollback.
    SimpleTransactionManager failing = new SimpleTransactionManager() {
      public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        super.commit();
        throw new RollbackException("commit failed");
      }
    };
    mManager.setTransactionManager(failing);
    String[] ids = { tickets[0].getRepositoryId() };
    CachedDistributorStatisticsPool statistics = (CachedDistributorStatisticsPool) component("CachedDistributorStatisticsPool");
    ((RepositoryDistributorStatisticsManager) component("RepositoryDistributorStatisticsManager")).setTransactionManager(failing);
    // One hit is recorded before the failing statistics write below.
    statistics.incrementHitCount(mQueue.getRepositoryId(), 1);
    // Each step (two assignments, a pool load and a statistics write) must turn the rollback into
    // a TicketingException. fail raises an AssertionError, which the catch does not take.
    Callable<?>[] steps = {
      () -> ((CachedDistributorManager) component("CachedDistributorManager")).assignTicketsToAgent(mAgent, ids),
      () -> ((DirectAccessDistributorManager) component("DirectAccessDistributorManager")).assignTicketsToAgent(mAgent, ids),
      () -> { ((CachedDistributorTicketPool) component("CachedDistributorTicketPool")).loadTickets(mQueue.getRepositoryId(), 1); return null; },
      () -> { statistics.writeServerStatistics(); return null; } };
    for (Callable<?> step : steps) {
      try {
        step.call();
        fail("the failed commit was not thrown");
      } catch (TicketingException expected) {
      }
    }
    // the counts that were not written are kept for the next write
    assertEquals(1, currentStatistics().getHitCount());
  }

  //-------------------------------------
  // the distributor Test component and push agents

  @org.junit.Test
  public void distributorTestPushesToTheServiceAgent() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(10), minutesFromNow(20));
    // Test here is the distributor package's own component class, which is why the test methods
    // use the qualified org.junit.Test.
    Test test = (Test) component("Test");
    test.setTicketQueueID(mQueue.getRepositoryId());
    // Only the ticket due soonest goes to the service agent; the other stays unowned.
    test.retrievePushTicketTest();
    assertEquals("svcUserAdmin", mManager.getCurrentAgentAssignmentForTicket(tickets[0]).getRepositoryId());
    assertNull(tickets[1].getPropertyValue("owningAgent"));

    test.setPushTicketID(tickets[1].getRepositoryId());
    // changePushTicket on the push ticket id marks tickets[1] pushable.
    test.changePushTicket();
    assertEquals(Boolean.TRUE, tickets[1].getPropertyValue("pushable"));
  }

  @org.junit.Test
  public void pushAgentsTicketsAreToppedUpToItsLoadLevel() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(10), minutesFromNow(20), minutesFromNow(30));
    MutableRepositoryItem agent = (MutableRepositoryItem) mAgent;
    // A push agent with a load level of 2 in the dummy organization, which already owns the
    // pushable tickets[2].
    agent.setPropertyValue("pushAgent", Boolean.TRUE);
    agent.setPropertyValue("pushLoadLevel", 2);
    agent.setPropertyValue("organization", mTest.getDummyOrganization());
    mManager.reassignTicket("unknown", tickets[2], null, null, null, mAgent);
    mManager.changeTicketPushableStatus(null, tickets[2], true);

    // The agent owns one ticket, so one more is pushed: tickets[0], due soonest, leaving
    // tickets[1] unowned.
    RepositoryItem[] mine = mManager.retrieveMyTickets("unknown", mAgent, null, true);
    assertEquals(new HashSet<RepositoryItem>(Arrays.asList(tickets[2], tickets[0])), new HashSet<RepositoryItem>(Arrays.asList(mine)));
    // the pushed ticket counts towards the level, so a second call pushes nothing
    assertEquals(2, mManager.retrieveMyTickets("unknown", mAgent, null, true).length);
    assertNull(tickets[1].getPropertyValue("owningAgent"));
  }

  //-------------------------------------
  // statistics and unloading

  @org.junit.Test
  public void statisticsRunWritesReadsRecountsAndRefreshes() throws Exception {
    createQueueTickets(minutesFromNow(10), minutesFromNow(20), minutesFromNow(30));
    // One ticket is pushed to create traffic before the scheduled run.
    mManager.retrievePushTickets("unknown", mAgent, new RepositoryItem[] { mQueue }, 1);
    StatisticsScheduledService service = (StatisticsScheduledService) component("scheduled/StatisticsScheduledService");
    // As the checks below show, one run writes this server's statistics to the repository, reads
    // them back into the pool, recounts availability and reloads the ticket pool.
    service.performScheduledTask(null, null);

    RepositoryDistributorStatisticsManager manager = (RepositoryDistributorStatisticsManager) component("RepositoryDistributorStatisticsManager");
    RepositoryView view = manager.getDistributorStatisticsRepositoryView();
    RepositoryItem[] written = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    assertEquals(1, written.length);
    assertEquals("localhost", written[0].getPropertyValue("serverID"));
    assertEquals(1, manager.readServerStatistics("localhost").getTicketQueueStatistics(mQueue.getRepositoryId()).getHitCount());
    assertNull(manager.readServerStatistics("unknown"));
    CachedDistributorStatisticsPool statistics = (CachedDistributorStatisticsPool) component("CachedDistributorStatisticsPool");
    ServerStatistics read = (ServerStatistics) statistics.getServerStatistics().get("localhost");
    assertEquals(1, read.getTicketQueueStatistics(mQueue.getRepositoryId()).getHitCount());
    // Three tickets less the one pushed leave 2 available and 2 in the pool.
    assertEquals(2, ((TicketQueueAvailablePool) component("TicketQueueAvailablePool"))
      .getTicketQueueAvailable(mQueue.getRepositoryId()).getAvailableCount());
    assertEquals(2, ((CachedDistributorTicketPool) component("CachedDistributorTicketPool")).getQueueSize(mQueue.getRepositoryId()));

    // A second run still leaves a single stored row, and this queue then has no statistics for
    // this server.
    service.performScheduledTask(null, null);
    assertEquals(1, view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery()).length);
    assertNull(((ServerStatistics) statistics.getServerStatistics().get("localhost")).getTicketQueueStatistics(mQueue.getRepositoryId()));
  }

  @org.junit.Test
  public void statisticsFollowTheServersQueues() throws Exception {
    RepositoryDistributorStatisticsManager manager = (RepositoryDistributorStatisticsManager) component("RepositoryDistributorStatisticsManager");
    ServerStatistics stats = new ServerStatistics();
    stats.setServerID("other");
    stats.addTicketQueueStatistics(queueStatistics("a", 3));
    stats.addTicketQueueStatistics(queueStatistics("b", 4));
    // The second write replaces the first: queue a is gone and b holds 5, not a sum.
    manager.writeServerStatistics(stats);
    stats.setTicketQueueStatisticsMap(new java.util.HashMap());
    stats.addTicketQueueStatistics(queueStatistics("b", 5));
    stats.addTicketQueueStatistics(queueStatistics("c", 6));
    manager.writeServerStatistics(stats);

    ServerStatistics read = manager.readServerStatistics()[0];
    assertEquals(new HashSet<Object>(Arrays.asList("b", "c")), read.getTicketQueueStatisticsMap().keySet());
    assertEquals(5, read.getTicketQueueStatistics("b").getHitCount());
    manager.clearServerStatistics("other");
    // With the only server cleared, reading all returns null rather than an empty array.
    assertNull(manager.readServerStatistics());
  }

  static TicketQueueStatistics queueStatistics(String pQueueID, int pHits) {
    TicketQueueStatistics stats = new TicketQueueStatistics();
    stats.setTicketQueueID(pQueueID);
    stats.setHitCount(pHits);
    return stats;
  }

  @org.junit.Test
  public void loadLevelComesFromTheStatisticsAndAvailability() throws Exception {
    createQueueTickets(minutesFromNow(10), minutesFromNow(20));
    String queueID = mQueue.getRepositoryId();
    DefaultQueueLoadLevelCalculator calculator = (DefaultQueueLoadLevelCalculator) component("DefaultQueueLoadLevelCalculator");
    // Before any statistics or availability update, the load level is 0.
    assertEquals(0, calculator.calculateQueueLoadLevel(queueID, true));

    CachedDistributorStatisticsPool statistics = (CachedDistributorStatisticsPool) component("CachedDistributorStatisticsPool");
    statistics.incrementMissCount(queueID, 1);
    ((TicketQueueAvailablePool) component("TicketQueueAvailablePool")).forceTicketQueueUpdate(queueID);
    ServerStatistics other = new ServerStatistics();
    other.setServerID("other");
    other.setUpdateDuration(60000);
    other.addTicketQueueStatistics(queueStatistics(queueID, 1));
    statistics.getServerStatistics().put("other", other);
    Thread.sleep(5);
    // this server's share of the traffic is all of it so far, so its bound is the availability
    assertEquals(2, calculator.calculateQueueLoadLevel(queueID, true));
  }

  @org.junit.Test
  public void unloaderUnloadsTicketsLoadedTooLong() throws Exception {
    RepositoryItem[] tickets = createQueueTickets(minutesFromNow(10), minutesFromNow(20));
    CachedDistributorTicketPool pool = (CachedDistributorTicketPool) component("CachedDistributorTicketPool");
    // Both tickets are loaded, then their load times are set to 40 and 5 minutes ago. Only the 40
    // minute one is unloaded, so the limit lies between the two.
    pool.loadTickets(mQueue.getRepositoryId(), 2);
    ((MutableRepositoryItem) tickets[0]).setPropertyValue("loadedTimestamp", minutesFromNow(-40));
    ((MutableRepositoryItem) tickets[1]).setPropertyValue("loadedTimestamp", minutesFromNow(-5));
    ((LoadedTicketUnloader) component("scheduled/LoadedTicketUnloader")).doScheduledTask(null, null);
    assertEquals(Boolean.FALSE, tickets[0].getPropertyValue("loaded"));
    assertEquals(Boolean.TRUE, tickets[1].getPropertyValue("loaded"));
  }
}
