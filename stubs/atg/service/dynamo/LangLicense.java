/*
 * Stand-in for the host's licensed locale: the JVM's default locale.
 */
package atg.service.dynamo;

import java.util.Locale;

public class LangLicense {
  public static Locale getLicensedDefault() {
    return Locale.getDefault();
  }
}
