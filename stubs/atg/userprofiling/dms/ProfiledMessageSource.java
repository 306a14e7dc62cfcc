/*
 * Stand-in for the host's message source that fires object messages to its ports.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.userprofiling.dms;

import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;

import java.io.Serializable;

public class ProfiledMessageSource extends GenericService {
  public void fireObjectMessage(Serializable pObject, String pPortName, String pJMSType) {
    throw new UnsupportedOperationException("ProfiledMessageSource is not yet done");
  }

  public boolean isConfiguredForProfileSubject(RepositoryItem pProfile) {
    throw new UnsupportedOperationException("ProfiledMessageSource is not yet done");
  }

  public ProfiledMessageSource findProfiledSourceForHandlingProfile(RepositoryItem pProfile) {
    throw new UnsupportedOperationException("ProfiledMessageSource is not yet done");
  }
}
