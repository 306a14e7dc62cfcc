/*
 * Stand-in for the host's ordered list of sort directives.
 */
package atg.repository;

import java.util.ArrayList;
import java.util.List;

public class SortDirectives {
  List<SortDirective> mDirectives = new ArrayList<SortDirective>();

  public void addDirective(SortDirective pDirective) {
    mDirectives.add(pDirective);
  }

  public String toString() {
    return mDirectives.toString();
  }
}
