/*
 * On the unbinding of a session name context, gathers the transient tickets that the configured
 * handlers report for that session, with duplicates removed. Each ticket is then handled in its
 * own transaction. If the ticketing manager says to discard it, nothing happens. Otherwise it is
 * made mutable, passed to every handler's prepareTicketForUpdate and saved. Processing is skipped
 * when broadcasting is off, when the element is not a NameContext, or when the session's
 * new-session event never fired. The handler array is replaced, never changed in place, by the
 * synchronized setter, add and remove methods.
 */
package atg.ticketing;

import atg.naming.NameContext;
import atg.naming.NameContextBindingEvent;
import atg.naming.NameContextPreBindingListener;
import atg.nucleus.GenericService;
import atg.nucleus.NucleusNameResolver;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.dynamo.LangLicense;
import atg.servlet.sessiontracking.SessionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * When a session is unbound, collects the transient tickets of that session from the
 * configured <code>TicketSessionEndHandler</code> implementations and saves those
 * that the ticketing manager does not discard.
 */
public 
class SessionEndListener
  extends GenericService
  implements NameContextPreBindingListener
{
  //=========================================
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/SessionEndListener.java#3 $$Change: 1174377 $";

  /////////////////////////////////////////////////////////////////////////
  ///   localized messages                                            ////
  /////////////////////////////////////////////////////////////////////////
  static final String MY_RESOURCE_NAME = "atg.ticketing.Resources";

  /** Resource bundle */
  static ResourceBundle sResourceBundle = ResourceBundle.
    getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  /////////////////////////////////////////////////////////////////////////
  //   properties
  /////////////////////////////////////////////////////////////////////////

  /**
   * the ticketing manager to find abandoned session tickets
   */
  TicketingManager mTicketingManager;
  public void setTicketingManager (TicketingManager pTicketingManager) { mTicketingManager = pTicketingManager; }
  public TicketingManager getTicketingManager () { return mTicketingManager; }
  
  /**
   * The list of handlers that should get fired when a session is expired
   * Actually the list of transient tickets to process is the UNION of all tickets returned by <code>getTicketsForSession</code>
   */
  TicketSessionEndHandler[] mTicketSessionEndHandlers;
  /**
   * Stores the caller's array itself, without copying it.
   */
  public synchronized void setTicketSessionEndHandlers(
    TicketSessionEndHandler[] pTicketSessionEndHandlers) { mTicketSessionEndHandlers = pTicketSessionEndHandlers; }
  /**
   * A null array is replaced by an empty one, so callers can loop without a null check.
   */
  public synchronized TicketSessionEndHandler[] getTicketSessionEndHandlers() {
    if (mTicketSessionEndHandlers == null) {
      mTicketSessionEndHandlers = new TicketSessionEndHandler[0];
    }
    return mTicketSessionEndHandlers; }

  /**
   * Copy-on-write: with two handlers it builds a three-slot array, copies both and appends the new
   * one. Code holding the old array does not see the change. Duplicates are allowed.
   */
  public synchronized void addTicketSessionEndHandler (TicketSessionEndHandler pHandler) 
  {
    int lenOld = 0;
    if (mTicketSessionEndHandlers != null) {
      lenOld = mTicketSessionEndHandlers.length;
    }
    TicketSessionEndHandler[] newArray = new TicketSessionEndHandler[lenOld + 1];
    if (lenOld > 0) {
        System.arraycopy(mTicketSessionEndHandlers, 0, newArray, 0, lenOld);
    }
    newArray[lenOld] = pHandler;
    mTicketSessionEndHandlers = newArray;
  }
  
  /**
   * Only the first matching handler is removed. When there is no match, the array is left as it
   * was.
   */
  public synchronized void remove (TicketSessionEndHandler pHandler)
  {
    if (mTicketSessionEndHandlers == null) {
      return;
    }
    // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList before the
    // removal.
    List listHandlers = Arrays.asList (mTicketSessionEndHandlers);
    if (listHandlers.contains (pHandler)) {
      List listCopy = new ArrayList (listHandlers);
        listCopy.remove (pHandler);
        mTicketSessionEndHandlers
             = (TicketSessionEndHandler[]) listCopy.toArray (new TicketSessionEndHandler[0]); 
    }
  }
  
  /**
   * Whether session tickets are processed when a session is unbound.
   */
  boolean mBroadcastExpiredSessionEvents = true;

  /**
   * Checked first in nameContextElementPreUnbound; when false, unbound sessions are ignored.
   */
  public boolean isBroadcastExpiredSessionEvents() {
	return mBroadcastExpiredSessionEvents;
  }

  public void setBroadcastExpiredSessionEvents(
		boolean pBroadcastExpiredSessionEvents) {
	this.mBroadcastExpiredSessionEvents = pBroadcastExpiredSessionEvents;
  }
  
  
  /////////////////////////////////////////////////////////////////////////
  ///   messaging framework                                           ////
  /////////////////////////////////////////////////////////////////////////
 
  /**
   * fires before an element is bound; nothing to do
   */
  public void nameContextElementPreBound(NameContextBindingEvent pEvent) 
  {
  }
  
  /**
   * fires before an element is unbound; processes the tickets of an ending session.
   */
  public void nameContextElementPreUnbound(NameContextBindingEvent pEvent) 
  {
    if (! isBroadcastExpiredSessionEvents()) {
      return;
    }
   
    Object element = pEvent.getElement();
    // Only name contexts, such as sessions, carry tickets to process; other unbound elements are
    // ignored.
    if (! (element instanceof NameContext)) {
      return;
    }
    
    final NameContext session = (NameContext) element;
    
    RepositoryItem profile = null;
    // The resolver is scoped to the ending session, so handlers can resolve that session's
    // components.
    NucleusNameResolver resolver = new NucleusNameResolver (getNucleus(), session, session, false);

    SessionData sessionData = (session instanceof SessionData) ? (SessionData) session : null;
    if (isLoggingDebug())
    {
      logDebug ("testing session data for firing message. session data obj = " + sessionData);
    }
    // A SessionData whose new-session event never fired is skipped. A plain NameContext passes
    // this check.
    if (sessionData != null && ! sessionData.isNewSessionEventFired() ) 
    {
      return;
    }
    if( isLoggingDebug() )
    {
      logDebug("session exists and has event fired flag = true");
    }
    // The session id comes from SessionData when available; otherwise the binding name is used.
    final String sessionId = (sessionData != null) 
                                   ? sessionData.getId() : pEvent.getName();
    
    // find tickets for handlers
    final TicketSessionEndHandler handlers[] = getTicketSessionEndHandlers();

    // The set merges tickets reported by more than one handler, so each ticket is processed once,
    // as decided by its equals and hashCode.
    HashSet setTickets = new HashSet ();
    for (int i = 0; i < handlers.length; i++) {
      RepositoryItem[] tickets = handlers[i].getTicketsForSession (sessionId, resolver);
      if (tickets != null && tickets.length > 0) {
        for (int j = 0; j < tickets.length; j++) {
          // Persistent tickets are left alone; only transient ones are gathered.
          if(tickets[j].isTransient())
            setTickets.add (tickets[j]);
        }
      }
    }
    Iterator iterTickets = setTickets.iterator();
    while (iterTickets.hasNext()) 
    {
      // Each ticket gets its own transaction. A failure is logged, and the loop moves on to the
      // next ticket.
      final RepositoryItem ticketCur = (RepositoryItem) iterTickets.next();
      try 
      { 
        new TicketingTransactionAction ()
        {
          protected Object doInTransaction ()
            throws TicketingException
          {
            try {
              // A discarded ticket is simply not saved.
              if (getTicketingManager().shouldDiscardTransientTicket(ticketCur)) {
              }
              else {
                MutableRepositoryItem mitemTicketCur 
                       = RepositoryUtils.getMutableRepositoryItem (ticketCur);
                // Every handler prepares the ticket, not only the handler that reported it.
                for (int j = 0; j < handlers.length; j++) {
                  handlers [j].prepareTicketForUpdate (mitemTicketCur); 
                }
                getTicketingManager().saveTicket (mitemTicketCur, null);
              }
            }
            catch (RepositoryException e) {
              throw new TicketingException (e);
            }
            return null;
          }
        }.doWithTransaction (getTicketingManager().getTransactionManager());
       }
      
      catch (TicketingException e) 
      {
        // The failure of one ticket does not stop the others from being processed.
        logError ("Exception processing ticket " + ticketCur + " at session expiration", e);
      }
     
    }
  }

}
