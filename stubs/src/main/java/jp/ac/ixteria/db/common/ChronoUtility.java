// Stand-in for the common utility library (the real library is not available): clock and date-time text.
package jp.ac.ixteria.db.common;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class ChronoUtility {
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** "yyyy-MM-dd HH:mm:ss" in local time. */
	public static String toDateTimeText(long epochMillis) {
		return DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
	}

	public static long nowAsEpochMillisecond() { return System.currentTimeMillis(); }
}
