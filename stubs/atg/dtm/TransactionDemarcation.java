/*
 * Stand-in for the host's transaction demarcation. Every mode is taken as "required" (the mode 3
 * that the code passes): begin joins the thread's transaction or begins one, and end commits,
 * or rolls back when marked or asked so, only the transaction that this demarcation began.
 */
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class TransactionDemarcation {
  TransactionManager mTransactionManager;
  boolean mBegan;

  public void begin(TransactionManager pTransactionManager, int pMode) throws TransactionDemarcationException {
    mTransactionManager = pTransactionManager;
    mBegan = false;
    if (pTransactionManager == null) {
      return;
    }
    try {
      if (pTransactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
        pTransactionManager.begin();
        mBegan = true;
      }
    } catch (Exception e) {
      throw new TransactionDemarcationException("Cannot begin transaction", e);
    }
  }

  public int end() throws TransactionDemarcationException {
    return end(false);
  }

  /**
   * Ends the transaction that this demarcation began, rolling it back when pRollback is true.
   */
  public int end(boolean pRollback) throws TransactionDemarcationException {
    if (!mBegan) {
      return 0;
    }
    mBegan = false;
    try {
      if (pRollback || mTransactionManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
        mTransactionManager.rollback();
      } else {
        mTransactionManager.commit();
      }
      return mTransactionManager.getStatus();
    } catch (Exception e) {
      throw new TransactionDemarcationException("Cannot end transaction", e);
    }
  }
}
