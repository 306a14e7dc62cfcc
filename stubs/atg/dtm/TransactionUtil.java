/*
 * Stand-in for the host's transaction helpers.
 */
package atg.dtm;

import javax.transaction.TransactionManager;

public class TransactionUtil {
  /**
   * Runs doInTransaction in the thread's transaction, or in a new one that is committed when it
   * returns and rolled back when it throws.
   */
  public abstract static class TransactionAction<E extends Throwable> {
    protected abstract Object doInTransaction() throws E;

    protected abstract void handleBeginTransactionDemarcationException(TransactionDemarcationException pException) throws E;

    protected abstract void handleEndTransactionDemarcationException(TransactionDemarcationException pException) throws E;

    public Object doWithTransaction(TransactionManager pTransactionManager) throws E {
      TransactionDemarcation td = new TransactionDemarcation();
      try {
        td.begin(pTransactionManager, 3);
      } catch (TransactionDemarcationException e) {
        handleBeginTransactionDemarcationException(e);
      }
      boolean success = false;
      try {
        Object result = doInTransaction();
        success = true;
        return result;
      } finally {
        try {
          if (!success && td.mBegan) {
            pTransactionManager.setRollbackOnly();
          }
          td.end();
        } catch (TransactionDemarcationException e) {
          if (success) {
            handleEndTransactionDemarcationException(e);
          }
        } catch (Exception e) {
          // the failure of doInTransaction is the one to report
        }
      }
    }
  }
}
