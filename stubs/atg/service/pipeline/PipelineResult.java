/*
 * Stand-in for the host's pipeline result: the errors that processors add, by key.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.service.pipeline;

public class PipelineResult {
  public boolean hasErrors() {
    throw new UnsupportedOperationException("PipelineResult is not yet done");
  }

  public Object getError(Object pKey) {
    throw new UnsupportedOperationException("PipelineResult is not yet done");
  }

  public void addError(Object pKey, Object pError) {
    throw new UnsupportedOperationException("PipelineResult is not yet done");
  }

  public Object[] getErrors() {
    throw new UnsupportedOperationException("PipelineResult is not yet done");
  }
}
