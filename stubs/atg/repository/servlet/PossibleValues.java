/*
 * Stand-in for the host's component that lists the possible values of a property.
 * Not yet done: the Manager-jobs issue makes it work.
 */
package atg.repository.servlet;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.SortDirectives;

public class PossibleValues extends GenericService {
  public static SortDirectives buildSortDirectives(String[] pPropertyNames) {
    throw new UnsupportedOperationException("PossibleValues is not yet done");
  }

  public Object getRepositoryValues(Repository pRepository, String pItemDescriptorName, String pPropertyName,
                                    boolean pUseCodeForValue, SortDirectives pSortDirectives) {
    throw new UnsupportedOperationException("PossibleValues is not yet done");
  }
}
