/*
 * Stand-in for the host's sorter of items by sort directives. Null values sort last.
 */
package atg.repository;

import java.util.Arrays;
import java.util.Comparator;

public class RepositorySorter {
  public static RepositoryItem[] sort(RepositoryItem[] pItems, final SortDirectives pSortDirectives) {
    RepositoryItem[] sorted = pItems.clone();
    if (pSortDirectives != null) {
      Arrays.sort(sorted, new Comparator<RepositoryItem>() {
        public int compare(RepositoryItem pA, RepositoryItem pB) {
          for (SortDirective directive : pSortDirectives.mDirectives) {
            Object a = QueryBuilder.getPathValue(pA, directive.mPropertyName);
            Object b = QueryBuilder.getPathValue(pB, directive.mPropertyName);
            if (a == null || b == null) {
              if (a != b) return a == null ? 1 : -1;
              continue;
            }
            int result = QueryBuilder.compareValues(a, b);
            if (result != 0) {
              return directive.mDirection == SortDirective.DIR_DESCENDING ? -result : result;
            }
          }
          return 0;
        }
      });
    }
    return sorted;
  }
}
