/*
 * Stand-in for the host's locale tools: the user's locale is that of the request being served,
 * else the JVM default.
 */
package atg.core.i18n;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.util.Locale;

public class LocaleTools {
  static final LocaleTools sInstance = new LocaleTools();

  public static LocaleTools getInstance() {
    return sInstance;
  }

  public UserLocaleHelper getUserLocaleHelper() {
    return new UserLocaleHelper();
  }

  public static class UserLocaleHelper {
    public Locale getLocale() {
      DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
      return request != null ? request.getLocale() : Locale.getDefault();
    }
  }
}
