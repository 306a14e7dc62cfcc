package atg.ticketing.pipeline;

import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

/**
 * A test processor that counts its runs, then returns its return code, throws its exception or
 * leaves its error on the result as one Throwable.
 */
public class ScriptedProcessor extends GenericService implements PipelineProcessor {
  public int mRuns;
  public int mReturnCode = 1;
  public Exception mException;
  public Throwable mError;

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    mRuns++;
    if (mException != null) {
      throw mException;
    }
    if (mError != null) {
      pResult.addError(getAbsoluteName(), mError);
    }
    return mReturnCode;
  }

  public int[] getRetCodes() {
    return new int[] { 1 };
  }
}
