/*
 * Stand-in for the server's transaction manager: it keeps a transaction status per thread.
 * Begin, commit, rollback and setRollbackOnly change that status; nothing is undone.
 */
package atg.dtm;

import atg.nucleus.GenericService;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class SimpleTransactionManager extends GenericService implements TransactionManager {
  final ThreadLocal<Integer> mStatus = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return Status.STATUS_NO_TRANSACTION;
    }
  };

  public void begin() throws NotSupportedException, SystemException {
    if (getStatus() != Status.STATUS_NO_TRANSACTION) {
      throw new NotSupportedException("A transaction is already active on this thread");
    }
    mStatus.set(Status.STATUS_ACTIVE);
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    int status = getStatus();
    if (status == Status.STATUS_NO_TRANSACTION) {
      throw new IllegalStateException("No transaction to commit");
    }
    mStatus.set(Status.STATUS_NO_TRANSACTION);
    if (status == Status.STATUS_MARKED_ROLLBACK) {
      throw new RollbackException("The transaction was marked for rollback");
    }
  }

  public void rollback() throws SystemException {
    if (getStatus() == Status.STATUS_NO_TRANSACTION) {
      throw new IllegalStateException("No transaction to roll back");
    }
    mStatus.set(Status.STATUS_NO_TRANSACTION);
  }

  public void setRollbackOnly() throws SystemException {
    if (getStatus() == Status.STATUS_NO_TRANSACTION) {
      throw new IllegalStateException("No transaction to mark");
    }
    mStatus.set(Status.STATUS_MARKED_ROLLBACK);
  }

  public int getStatus() throws SystemException {
    return mStatus.get();
  }

  public Transaction getTransaction() throws SystemException {
    // This always gives null, even while a transaction is active. A JTA TransactionManager returns
    // the thread's current Transaction there.
    return null;
  }

  public void resume(Transaction pTransaction) throws InvalidTransactionException, SystemException {
    throw new InvalidTransactionException("Suspending transactions is not supported");
  }

  public Transaction suspend() throws SystemException {
    throw new SystemException("Suspending transactions is not supported");
  }

  /**
   * The timeout is ignored here. Under JTA it limits how long the transactions begun afterwards on
   * this thread may run.
   */
  public void setTransactionTimeout(int pSeconds) throws SystemException {
  }
}
