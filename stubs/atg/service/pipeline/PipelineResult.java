/*
 * Stand-in for the host's pipeline result: the errors that processors add, by key, in the order
 * they were added.
 */
package atg.service.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineResult {
  Map<Object, Object> mErrors = new LinkedHashMap<Object, Object>();

  public boolean hasErrors() {
    return !mErrors.isEmpty();
  }

  public Object getError(Object pKey) {
    return mErrors.get(pKey);
  }

  public void addError(Object pKey, Object pError) {
    mErrors.put(pKey, pError);
  }

  public Object[] getErrors() {
    return mErrors.values().toArray();
  }
}
