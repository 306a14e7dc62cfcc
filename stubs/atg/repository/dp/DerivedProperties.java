/*
 * Stand-in for the host's derived property messages, from DerivedPropertiesResources.
 */
package atg.repository.dp;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DerivedProperties {
  public static String format(String pKey, Object... pArgs) {
    return MessageFormat.format(ResourceBundle.getBundle("atg.repository.dp.DerivedPropertiesResources").getString(pKey), pArgs);
  }
}
