/*
 * Stand-in for the host's string helpers.
 */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
  public static boolean isEmpty(String pString) {
    return pString == null || pString.length() == 0;
  }

  public static String[] splitStringAtCharacter(String pString, char pSeparator) {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i <= pString.length(); i++) {
      if (i == pString.length() || pString.charAt(i) == pSeparator) {
        parts.add(pString.substring(start, i));
        start = i + 1;
      }
    }
    return parts.toArray(new String[0]);
  }
}
