/*
 * Stand-in for the host's pipeline processor: one link of a chain.
 */
package atg.service.pipeline;

public interface PipelineProcessor {
  int runProcess(Object pParam, PipelineResult pResult) throws Exception;

  int[] getRetCodes();
}
