/*
 * Exercises the TicketingManager jobs beyond the basic lifecycle: pipeline chains and how their
 * failures reach the caller, update dictionaries for the current action or ticket, the ordered
 * event messages each ticket step fires, escalation, merging, disposition monitors, profile audit
 * activities and the sorted lists of possible property values. Tickets come from the base class's
 * createSavedTicket and the Test component, which acts on its current ticket. The added
 * configuration layer supplies the /test components: a pipeline manager, scripted processors and a
 * sink that records every message sent.
 */
package atg.ticketing;

import static org.junit.Assert.*;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.repository.servlet.StoringRepositoryEditorErrorHandler;
import atg.service.pipeline.PipelineManager;
import atg.ticketing.messages.ChangeStatusTicketMessage;
import atg.ticketing.messages.CreateTicketMessage;
import atg.ticketing.messages.RecordingMessageSink;
import atg.ticketing.messages.TicketMessage;
import atg.ticketing.pipeline.PipelineErrorsTicketingException;
import atg.ticketing.pipeline.ScriptedProcessor;
import atg.ticketing.pipeline.TicketingPipelineParameter;
import atg.userprofiling.PropertyUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

/**
 * Pipelines, update dictionaries, ticket event messages and the other TicketingManager jobs, with
 * the test configuration layer's pipeline manager and recording sink.
 */
public class ManagerJobsTest extends NucleusTestCase {

  /**
   * Layers src/test/config over config so that the /test components resolve alongside the
   * program's own.
   */
  protected String[] getConfigPath() {
    return new String[] { "config", "src/test/config" };
  }

  //-------------------------------------
  // pipeline chains

  /** The parameter of a test chain, whose pipeline manager this sets on TicketingManager. */
  TicketingPipelineParameter parameter() {
    // Swaps the test pipeline manager in on every call, so the chains named "throws" and "fails"
    // can be found by invokeChain.
    mManager.setTicketingPipelineManager((PipelineManager) resolve("/test/TestPipelineManager"));
    return new TicketingPipelineParameter(mManager, "unknown", null, null);
  }

  @org.junit.Test
  public void processorExceptionsReachTheCaller() throws Exception {
    ScriptedProcessor processor = (ScriptedProcessor) resolve("/test/ThrowingProcessor");
    TicketingException ticketing = new TicketingException("refused");
    // The processor throws whatever is put in this field. A TicketingException must reach the
    // caller as the very same instance.
    processor.mException = ticketing;
    try {
      mManager.invokeChain("throws", parameter());
      fail();
    } catch (TicketingException e) {
      assertSame(ticketing, e);
    }
    IllegalStateException other = new IllegalStateException("broken");
    processor.mException = other;
    try {
      mManager.invokeChain("throws", parameter());
      fail();
    } catch (TicketingException e) {
      // Any other exception arrives wrapped twice in a TicketingException, with the original two
      // causes down.
      assertSame(other, e.getCause().getCause());
    }
  }

  @org.junit.Test
  public void errorLeftOnTheResultFailsTheChain() throws Exception {
    ScriptedProcessor processor = (ScriptedProcessor) resolve("/test/FailingProcessor");
    // The error is left on the pipeline result instead of being thrown. The chain then ends with a
    // PipelineErrorsTicketingException that lists each message and names the chain.
    processor.mError = new TicketingException("single error");
    try {
      mManager.invokeChain("fails", parameter());
      fail();
    } catch (PipelineErrorsTicketingException e) {
      assertArrayEquals(new String[] { "single error" }, e.getExceptionMessages());
      assertEquals("The pipeline chain fails ended with errors.", e.getMessage());
    }
  }

  //-------------------------------------
  // update dictionaries

  @org.junit.Test
  public void actionDictionaryWritesConvertedValues() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.createUpdateDictionaryForCurrentAction();
    // The action dictionary starts out holding the ticket's current values, here the escalation
    // level Tier1.
    assertEquals("Tier1", mTest.getActionUpdateDictionary().get("escalationLevel"));
    mTest.getActionUpdateDictionary().put("priority", "5");
    mTest.applyUpdateDictionaryForCurrentAction();
    // The string "5" is converted to the Integer 5 when the dictionary is applied.
    assertEquals(5, ticket.getPropertyValue("priority"));
  }

  @org.junit.Test
  public void ticketDictionaryChangesTheTicket() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    mTest.createUpdateDictionaryForCurrentTicket();
    // Creating the ticket dictionary leaves the action dictionary unset. The two are kept apart.
    assertNull(mTest.getActionUpdateDictionary());
    mTest.getTicketUpdateDictionary().put("escalationLevel", "Tier3");
    mTest.applyUpdateDictionaryForCurrentTicket();
    assertEquals("Tier3", ticket.getPropertyValue("escalationLevel"));

    Dictionary dict = mManager.getUpdateDictionaryForTicket(ticket, null);
    dict.put("escalationLevel", "");
    dict.put("priority", "9");
    // An empty escalation level makes the apply fail. Neither change lands: the level stays Tier3
    // and the priority stays 0 instead of 9, so a failing dictionary is not applied in part.
    assertFalse(mManager.applyTicketUpdateDictionary(ticket, dict));
    assertEquals("Tier3", ticket.getPropertyValue("escalationLevel"));
    assertEquals(0, ticket.getPropertyValue("priority"));
  }

  @org.junit.Test
  public void emptiedRequiredPropertyIsReportedByTheUpdateActionChain() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    StoringRepositoryEditorErrorHandler handler = new StoringRepositoryEditorErrorHandler("test");
    Dictionary dict = mManager.createActionUpdateDictionary(ticket, handler);
    dict.put("escalationLevel", "");
    // The failure comes back as false from the update action chain, and the error handler holds
    // one form exception naming the emptied property.
    assertFalse(mManager.applyActionUpdateDictionary("unknown", mTest.getDummyAgent(), ticket, dict));
    assertEquals(1, handler.getFormExceptions().size());
    assertTrue(handler.getFormExceptions().get(0).getMessage().contains("escalationLevel"));
  }

  //-------------------------------------
  // ticket event messages

  @org.junit.Test
  public void eachStepFiresItsMessage() throws Exception {
    // The sink keeps the messages and their JMS types in two parallel lists, in send order.
    RecordingMessageSink sink = (RecordingMessageSink) resolve("/test/RecordingSink");
    RepositoryItem ticket = createSavedTicket();
    mTest.currentTicketRelease();
    mTest.currentTicketClaim();
    mTest.currentTicketClose();
    mTest.currentTicketReopen();
    mTest.currentTicketSuspend();
    mTest.currentTicketUnsuspend();
    mManager.reassignTicket("unknown", ticket, null, "TooBusy", mTest.getDummyTicketQueue(), null);
    mManager.changeTicketEscalationLevel("unknown", ticket, null, "Error", "Tier2");

    List<String> activityTypes = new ArrayList<String>();
    for (TicketMessage msg : sink.mMessages) {
      assertSame(ticket, msg.getTicket());
      activityTypes.add(msg.getActivityType());
    }
    // Saving a new ticket, releasing, closing, reopening and reassigning each fire an assignment
    // event and then their own event. Claiming fires only the assignment, suspend and unsuspend
    // fire one status event each, and escalation fires a single event. That gives 14 in all, so
    // index 10 is the unsuspend.
    assertEquals(Arrays.asList(
      "AssignmentTicketEvent", "AgentCreateTicketEvent",
      "AssignmentTicketEvent", "ReleaseTicketEvent",
      "AssignmentTicketEvent",
      "AssignmentTicketEvent", "CloseTicketEvent",
      "AssignmentTicketEvent", "AgentReopenTicketEvent",
      "StatusTicketEvent",
      "StatusTicketEvent",
      "AssignmentTicketEvent", "ReassignTicketEvent",
      "EscalationTicketEvent"), activityTypes);
    // Each message's JMS type lines up one for one with the activity type above.
    assertEquals(Arrays.asList(
      "atg.ticket.GlobalAssign", "atg.ticket.GlobalCreate", "atg.ticket.GlobalAssign", "atg.ticket.GlobalRelease",
      "atg.ticket.GlobalAssign",
      "atg.ticket.GlobalAssign", "atg.ticket.GlobalClose", "atg.ticket.GlobalAssign", "atg.ticket.GlobalReopen",
      "atg.ticket.GlobalSuspend", "atg.ticket.GlobalUnsuspend", "atg.ticket.GlobalAssign", "atg.ticket.GlobalReassign",
      "atg.ticket.GlobalChangeEscalationLevel"), sink.mTypes);
    // the unsuspend message names the sub-status restored
    assertEquals("ReOpened", ((ChangeStatusTicketMessage) sink.mMessages.get(10)).getNewStatus());
  }

  @org.junit.Test
  public void createMessageCarriesTheTicketsOutboundChannel() throws Exception {
    RecordingMessageSink sink = (RecordingMessageSink) resolve("/test/RecordingSink");
    // Made directly through the manager with a web creation channel and an email outbound channel,
    // not through the Test component.
    RepositoryItem ticket = mManager.createTicket("unknown", null, null, "web", "email");
    CreateTicketMessage msg = (CreateTicketMessage) sink.mMessages.get(0);
    assertEquals("email", ticket.getPropertyValue("defaultOutboundChannel"));
    assertEquals("email", msg.getDefaultOutboundChannel());
    // This create event is CreateTicketEvent, while the Test component's saved ticket fired
    // AgentCreateTicketEvent.
    assertEquals("CreateTicketEvent", msg.getActivityType());
  }

  //-------------------------------------
  // escalation

  @org.junit.Test
  public void escalationLevelChangeIsCountedAndRecorded() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    // Changing to the level the ticket already has records no activity, so null comes back.
    assertNull(mManager.changeTicketEscalationLevel("unknown", ticket, null, "Error", "Tier1"));
    RepositoryItem activity = mManager.changeTicketEscalationLevel("unknown", ticket, null, "Error", "Tier3");
    assertEquals("Tier1", activity.getPropertyValue("previousEscalationLevel"));
    assertEquals("Tier3", ticket.getPropertyValue("escalationLevel"));
    // The count is 1 because the earlier change to the same level was not counted. The recorded
    // activity is already stored, not transient.
    assertEquals(1, ticket.getPropertyValue("escalationCount"));
    assertFalse(activity.isTransient());
  }

  @org.junit.Test
  public void escalationGoesToTheQueuesDefaultElseToTheNamedQueue() throws Exception {
    RepositoryItem ticket = createSavedTicket();
    TicketQueueManager queues = mManager.getTicketQueueManager();
    // Before any escalation queue exists, escalating to the default queue reports false.
    assertFalse(mManager.escalateTicketToDefaultQueue("unknown", ticket, null, "Error", null));

    RepositoryItem named = queues.createQueueFromOrganization("escalationQueue", mTest.getDummyOrganization(), true);
    mTest.currentTicketAssignQueue();
    // With no default escalation queue set, the ticket goes to the queue named escalationQueue. A
    // null level raises Tier1 to Tier2, and the agent assignment is cleared.
    assertTrue(mManager.escalateTicketToDefaultQueue("unknown", ticket, null, "Error", null));
    assertEquals(named, mManager.getCurrentQueueAssignmentForTicket(ticket));
    assertEquals("Tier2", ticket.getPropertyValue("escalationLevel"));
    assertNull(mManager.getCurrentAgentAssignmentForTicket(ticket));

    RepositoryItem tier3 = queues.createQueueFromOrganization("tier3Queue", mTest.getDummyOrganization(), true);
    try {
      // A default escalation queue must first be in the queue's set of escalation queues, so
      // setting it before adding it throws.
      queues.setTicketQueueDefaultEscalationTicketQueue(named, tier3);
      fail();
    } catch (TicketingException e) {
      assertTrue(e.getMessage().contains("not in set of escalation queues"));
    }
    queues.addTicketQueueEscalationQueue(named, tier3);
    queues.setTicketQueueDefaultEscalationTicketQueue(named, tier3);
    assertArrayEquals(new RepositoryItem[] { tier3 }, queues.getTicketQueueEscalationQueues(named));
    // The ticket now sits in the named queue, whose default is tier3. The explicit level Tier3 is
    // used as given.
    assertTrue(mManager.escalateTicketToDefaultQueue("unknown", ticket, null, "Error", "Tier3"));
    assertEquals(tier3, mManager.getCurrentQueueAssignmentForTicket(ticket));
    assertEquals("Tier3", ticket.getPropertyValue("escalationLevel"));
  }

  //-------------------------------------
  // merge

  @org.junit.Test
  public void mergeCopiesAndAddsOntoTheTargetThenDeletesTheSource() throws Exception {
    RepositoryItem other = (RepositoryItem) mTest.nitinTest();
    RepositoryItem target = createSavedTicket();
    RepositoryItem source = createSavedTicket();
    ((MutableRepositoryItem) source).setPropertyValue("description", "from the source");
    ((List<Object>) source.getPropertyValue("relatedTickets")).add(other);
    ((List<Object>) target.getPropertyValue("relatedTickets")).add(other);
    // Acts on the current ticket, which is the source, the last ticket created.
    mTest.currentTicketAddExternalReference();

    mManager.mergeTicket(source, target, null);
    assertEquals("from the source", target.getPropertyValue("description"));
    // Both tickets already related to the other ticket, and the merge leaves one copy of it on the
    // target, not two.
    assertEquals(Arrays.asList(other), target.getPropertyValue("relatedTickets"));
    assertEquals(1, ((List<?>) target.getPropertyValue("externalReferences")).size());
    // The external reference moved onto the target, and the source is deleted, so looking it up by
    // id gives null.
    assertNull(mManager.getTicketByID(source.getRepositoryId()));

    mManager.setTicketMergers(null);
    // With no mergers configured, any merge fails with this message key.
    TicketLifecycleTest.assertMessage("atLeastOneMergerMustBeSpecified", () -> mManager.mergeTicket(other, target, null));
  }

  //-------------------------------------
  // disposition

  @org.junit.Test
  public void dispositionMonitorsDecideOnTransientTickets() throws Exception {
    mTest.createDummyAgent();
    mTest.createTicket();
    RepositoryItem ticket = mTest.getCurrentTicket();
    // A ticket that was never saved is transient. With the configured monitors it may be
    // discarded, even at once, and its owner may change.
    assertTrue(mManager.shouldDiscardTransientTicket(ticket));
    assertTrue(mManager.shouldImmediatelyDiscardTransientTicket(ticket));
    assertTrue(mManager.isOwnerChangeable(ticket, "someone"));

    mManager.createCustomerDetails("unknown", null, "Jane", "Doe", "Jane Doe", null, null, ticket);
    // Customer details alone keep the ticket from being discarded at once.
    assertFalse(mManager.shouldImmediatelyDiscardTransientTicket(ticket));
    ((MutableRepositoryItem) ticket).setPropertyValue("customerDetails", null);
    // The customer details were cleared first, so the note alone now keeps the ticket.
    mTest.currentTicketAddNote();
    assertFalse(mManager.shouldImmediatelyDiscardTransientTicket(ticket));

    mTest.createTicket();
    mTest.currentTicketSave();
    // A saved ticket is never discarded at once.
    assertFalse(mManager.shouldImmediatelyDiscardTransientTicket(mTest.getCurrentTicket()));
  }

  //-------------------------------------
  // profile audit activities

  @org.junit.Test
  public void profileAuditActivities() throws Exception {
    mTest.createDummyAgent();
    RepositoryItem agent = mTest.getDummyAgent();
    RepositoryItem created = mManager.createProfileCreatedActivity("unknown", agent, "NeedHelp", "p1");
    // The created activity is stored under the ProfileCreated item descriptor, and the profile id
    // is kept as given.
    assertEquals("ProfileCreated", created.getItemDescriptor().getItemDescriptorName());
    assertEquals("p1", created.getPropertyValue("profileId"));
    assertEquals("p2", mManager.createChangePasswordActivity("unknown", agent, null, "p2").getPropertyValue("profileId"));

    RepositoryItem update = mManager.createProfileUpdateActivity("unknown", agent, null, "p3", Arrays.asList(
      new PropertyUpdate("firstName", "Andy", "Andrew", 1),
      new PropertyUpdate("manager", null, agent, 2)));
    assertEquals("p3", update.getPropertyValue("updatedItemId"));
    // An unconstrained query reads every PropertyUpdate item. The test takes them in the order the
    // updates were listed.
    RepositoryItem[] updates = mManager.getTicketingRepository().getView("PropertyUpdate").executeQuery(
      mManager.getTicketingRepository().getView("PropertyUpdate").getQueryBuilder().createUnconstrainedQuery());
    assertEquals(2, updates.length);
    // Each property update is its own item pointing back to the update activity through owner.
    assertEquals(update.getRepositoryId(), updates[0].getPropertyValue("owner"));
    assertEquals("Andrew", updates[0].getPropertyValue("newValue"));
    assertNull(updates[1].getPropertyValue("oldValue"));
    // A repository item value is stored as its repository id. A null old value stays null, and the
    // update type 2 is carried over as given.
    assertEquals(agent.getRepositoryId(), updates[1].getPropertyValue("newValue"));
    assertEquals(2, updates[1].getPropertyValue("updateType"));
  }

  //-------------------------------------
  // possible values

  @org.junit.Test
  public void possibleValuesComeSortedFromTheDefinition() throws Exception {
    // Every possible-values list is sorted alphabetically, for example Archived, Closed, Open.
    assertEquals(Arrays.asList("Archived", "Closed", "Open"), mManager.getPossibleSubStatusParentStatusValues());
    assertEquals(Arrays.asList("Tier1", "Tier2", "Tier3"), mManager.getPossibleTicketEscalationLevelValues());
    assertEquals(Arrays.asList("email", "phone", "unknown", "web"), mManager.getPossibleTicketCreationChannelValues());
    assertEquals(Arrays.asList("email", "phone"), mManager.getPossibleOutboundMessageActivityChannelValues());
    assertEquals(Arrays.asList("message", "note", "status"), mManager.getPossibleTicketActivityTypeValues());
    assertEquals(Arrays.asList("unknown"), mManager.getPossibleTicketActivityApplicationValues());
    assertEquals(Arrays.asList("unknown"), mManager.getPossibleTicketApplicationValues());
    assertEquals(Arrays.asList("email", "phone", "unknown"), mManager.getPossibleTicketDefaultOutboundChannelValues());
  }
}
