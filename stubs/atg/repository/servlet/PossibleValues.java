/*
 * Stand-in for the host's component that lists the possible values of a property: the options
 * that the repository definition lists for it, sorted by value.
 */
package atg.repository.servlet;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PossibleValues extends GenericService {
  public static SortDirectives buildSortDirectives(String[] pPropertyNames) {
    SortDirectives directives = new SortDirectives();
    for (String name : pPropertyNames) {
      directives.addDirective(new SortDirective(name, SortDirective.DIR_ASCENDING));
    }
    return directives;
  }

  /**
   * The option values of the property, sorted; null when the descriptor or property is unknown.
   */
  public Object getRepositoryValues(Repository pRepository, String pItemDescriptorName, String pPropertyName,
                                    boolean pUseCodeForValue, SortDirectives pSortDirectives) {
    try {
      RepositoryItemDescriptor desc = pRepository.getItemDescriptor(pItemDescriptorName);
      if (desc == null || desc.getPropertyDescriptor(pPropertyName) == null) {
        return null;
      }
      List<String> values = new ArrayList<String>(desc.getPropertyDescriptor(pPropertyName).getOptionValues());
      Collections.sort(values);
      return values;
    } catch (RepositoryException e) {
      logError(e);
      return null;
    }
  }
}
