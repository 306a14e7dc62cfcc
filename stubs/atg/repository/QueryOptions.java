/*
 * Stand-in for the host's query options: the range [start, end) and the sort order.
 */
package atg.repository;

public class QueryOptions {
  int mStartIndex;
  int mEndIndex;
  SortDirectives mSortDirectives;

  public QueryOptions(int pStartIndex, int pEndIndex, SortDirectives pSortDirectives, String[] pPrecachedPropertyNames) {
    mStartIndex = pStartIndex;
    mEndIndex = pEndIndex;
    mSortDirectives = pSortDirectives;
  }

  public String toString() {
    return "QueryOptions[" + mStartIndex + ", " + mEndIndex + ", " + mSortDirectives + "]";
  }
}
