/*
 * Stand-in for the host's resource bundle helpers.
 */
package atg.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceUtils {
  public static ResourceBundle getBundle(String pBundleName) {
    return ResourceBundle.getBundle(pBundleName);
  }

  public static ResourceBundle getBundle(String pBundleName, Locale pLocale) {
    return ResourceBundle.getBundle(pBundleName, pLocale);
  }

  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    return getUserMsgResource(pKey, pBundleName, pBundle, null);
  }

  /**
   * The message of pKey in pBundle, or else in the bundle named pBundleName, with its {n}
   * arguments filled in.
   */
  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    ResourceBundle bundle = pBundle != null ? pBundle : ResourceBundle.getBundle(pBundleName);
    String pattern = bundle.getString(pKey);
    return pArgs == null ? pattern : MessageFormat.format(pattern, pArgs);
  }
}
