/*
 * Stand-in for the host's schedule, made from its configured text: the periodic forms
 * "every N milliseconds|seconds|minutes|hours" (N defaults to 1).
 */
package atg.service.scheduler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Schedule {
  static final Pattern PERIODIC = Pattern.compile("every\\s+(\\d+\\s+)?(millisecond|second|minute|hour)s?", Pattern.CASE_INSENSITIVE);

  String mText;
  long mPeriod;

  public Schedule(String pText) {
    Matcher matcher = PERIODIC.matcher(pText.trim());
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not a periodic schedule: " + pText);
    }
    long count = matcher.group(1) == null ? 1 : Long.parseLong(matcher.group(1).trim());
    String unit = matcher.group(2).toLowerCase();
    long unitMillis = unit.equals("millisecond") ? 1 : unit.equals("second") ? 1000 : unit.equals("minute") ? 60000 : 3600000;
    mText = pText.trim();
    mPeriod = count * unitMillis;
  }

  public String toString() {
    return mText;
  }
}
