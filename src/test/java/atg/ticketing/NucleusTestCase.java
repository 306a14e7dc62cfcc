package atg.ticketing;

import atg.nucleus.Nucleus;
import atg.repository.RepositoryItem;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the container on config/ as the program does, for each test.
 */
public abstract class NucleusTestCase {
  protected Nucleus mNucleus;
  protected Test mTest;
  protected TicketingManager mManager;

  protected String[] getConfigPath() {
    return new String[] { "config" };
  }

  @Before
  public void startNucleus() throws Exception {
    mNucleus = new Nucleus(getConfigPath());
    mNucleus.startInitialServices();
    mTest = (Test) resolve("/atg/ticketing/Test");
    mManager = (TicketingManager) resolve("/atg/ticketing/TicketingManager");
  }

  @After
  public void stopNucleus() {
    mNucleus.stopService();
  }

  protected Object resolve(String pPath) {
    return mNucleus.resolveName(pPath);
  }

  /** The dummy agent and queue, and a saved ticket claimed by the agent as the current ticket. */
  protected RepositoryItem createSavedTicket() throws Exception {
    if (mTest.getDummyAgent() == null) {
      mTest.createDummyAgent();
      mTest.createDummyTicketQueue();
    }
    mTest.createTicket();
    mTest.currentTicketSave();
    return mTest.getCurrentTicket();
  }

  protected String subStatus(RepositoryItem pTicket) throws TicketingException {
    return mManager.getTicketSubStatusString(pTicket);
  }
}
