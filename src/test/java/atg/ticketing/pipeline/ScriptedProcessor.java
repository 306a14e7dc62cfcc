package atg.ticketing.pipeline;

import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

/**
 * A test processor that throws its exception or leaves its error on the result as one Throwable.
 */
public class ScriptedProcessor extends GenericService implements PipelineProcessor {
  public Exception mException;
  public Throwable mError;

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    if (mException != null) {
      throw mException;
    }
    if (mError != null) {
      pResult.addError(getAbsoluteName(), mError);
    }
    return 1;
  }

  public int[] getRetCodes() {
    return new int[] { 1 };
  }
}
