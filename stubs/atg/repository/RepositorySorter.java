/*
 * Stand-in for the host's sorter of items by sort directives. Null values sort last; items equal
 * on every directive keep the order of their repository ids, in the last directive's direction.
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
          int direction = SortDirective.DIR_ASCENDING;
          for (SortDirective directive : pSortDirectives.mDirectives) {
            direction = directive.mDirection;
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
          int result = compareIds(pA.getRepositoryId(), pB.getRepositoryId());
          return direction == SortDirective.DIR_DESCENDING ? -result : result;
        }
      });
    }
    return sorted;
  }

  static int compareIds(String pA, String pB) {
    if (pA.length() != pB.length() && pA.matches("\\d+") && pB.matches("\\d+")) {
      return Integer.compare(pA.length(), pB.length());
    }
    return pA.compareTo(pB);
  }
}
