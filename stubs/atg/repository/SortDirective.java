/*
 * Stand-in for the host's sort directive: a property path and a direction.
 */
package atg.repository;

public class SortDirective {
  public static final int DIR_ASCENDING = 1;
  public static final int DIR_DESCENDING = 2;

  String mPropertyName;
  int mDirection;

  public SortDirective(String pPropertyName, int pDirection) {
    mPropertyName = pPropertyName;
    mDirection = pDirection;
  }

  /**
   * Values compare as they are, whatever pCaseSensitive says.
   */
  public SortDirective(String pPropertyName, int pDirection, boolean pCaseSensitive) {
    this(pPropertyName, pDirection);
  }

  public String toString() {
    return mPropertyName + (mDirection == DIR_DESCENDING ? " DESC" : " ASC");
  }
}
