/*
 * Stand-in for the host's pipeline manager, which runs chains of processors.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.service.pipeline;

import atg.nucleus.GenericService;

public class PipelineManager extends GenericService {
  public boolean chainExists(String pChainId) {
    throw new UnsupportedOperationException("PipelineManager is not yet done");
  }

  public PipelineResult runProcess(String pChainId, Object pParam) throws RunProcessException {
    throw new UnsupportedOperationException("PipelineManager is not yet done");
  }
}
