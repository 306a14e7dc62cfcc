package atg.ticketing;

import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcationException;
import atg.dtm.TransactionUtil;
import atg.service.dynamo.LangLicense;

import java.util.ResourceBundle;

/**
 * An abstract <code>TransactionAction</code> of <code>TicketingException</code>
 * s. This makes it easy to do actions within a transaction if you pass in the
 * transaction mgr.
 */
public abstract class TicketingTransactionAction extends
    TransactionUtil.TransactionAction<TicketingException> {
  public static String CLASS_VERSION =
    "$Id: //product/Ticketing/version/11.2/src/classes/atg/ticketing/TicketingTransactionAction.java#3 $$Change: 1174377 $";
  
  /**
   * The same bundle name is passed to getUserMsgResource below and must match the loaded bundle.
   */
  static final String RESOURCE_NAME = "atg.ticketing.Resources";
  /**
   * Loaded once when the class initialises, in the licensed default locale. A missing bundle makes
   * class initialisation fail.
   */
  static final ResourceBundle sResourceBundle = ResourceBundle.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());

  /**
   * Handles a Begin <code>TransactionDemarcationException</code>.
   * Wraps it in a TicketingException.
   * 
   * @param pException
   *          - the <code>TransactionDemarcationException</code> that occurred
   *          while trying to begin a transaction.
   */
  protected void handleBeginTransactionDemarcationException(TransactionDemarcationException pException) 
    throws TicketingException
  {
    // Passes the demarcation exception as the cause, so the original failure stays in the stack
    // trace.
    throw new TicketingException(ResourceUtils.getUserMsgResource("transactionBeginFailed", RESOURCE_NAME, sResourceBundle), pException);
  }
  
  /**
   * Handles an End <code>TransactionDemarcationException</code>.
   * Wraps it in a TicketingException.
   * 
   * @param pException
   *          - the <code>TransactionDemarcationException</code> that occurred
   *          while trying to end a transaction.
   */
  protected void handleEndTransactionDemarcationException(TransactionDemarcationException pException)
    throws TicketingException
  {
    // Same wrapping as for begin, for failures while ending the transaction.
    throw new TicketingException(ResourceUtils.getUserMsgResource("transactionEndFailed", RESOURCE_NAME, sResourceBundle), pException);
  }
}
