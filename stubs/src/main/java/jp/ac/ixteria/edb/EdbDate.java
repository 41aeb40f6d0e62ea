// Stand-in for the EDB client (the real library/server is not available): a calendar date (year 0 = no date).
package jp.ac.ixteria.edb;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import jp.ac.ixteria.db.utlf.content.UDate;

public final class EdbDate implements Comparable<EdbDate> {
	private final int y, m, d;

	/** Lenient: the month is clamped to 1..12 and the day to the month's length (2019-02-29 gives 2019-02-28). */
	public EdbDate(int year, int month, int day) {
		if (year <= 0) { y = m = d = 0; return; }
		y = year;
		m = Math.max(1, Math.min(12, month));
		d = Math.max(1, Math.min(YearMonth.of(year, m).lengthOfMonth(), day));
	}
	public EdbDate(UDate u) { this(u == null ? 0 : u.year(), u == null ? 0 : u.month(), u == null ? 0 : u.day()); }

	/** yyyymmdd, or yyyy-mm-dd; anything else gives no date. */
	public static EdbDate parse(String s) {
		String t = s == null ? "" : s.trim().replace("-", "");
		if (!t.matches("\\d{8}")) return new EdbDate(0, 0, 0);
		int v = Integer.parseInt(t);
		return new EdbDate(v / 10000, v / 100 % 100, v % 100);
	}
	public int intValue() { return y * 10000 + m * 100 + d; }
	public boolean isUsable() { return y > 0; }
	public int year() { return y; }
	public int month() { return m; }
	public int day() { return d; }
	public UDate toUDate() { return isUsable() ? new UDate(y, m, d) : null; }
	public String toISO8601() { return toString(); }
	public long toEpochSecond() { return isUsable() ? LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() : 0; }
	public int compareTo(EdbDate o) { return Integer.compare(intValue(), o.intValue()); }
	public int compareTo(int yyyymmdd) { return Integer.compare(intValue(), yyyymmdd); }
	@Override public boolean equals(Object o) { return o instanceof EdbDate && ((EdbDate) o).intValue() == intValue(); }
	@Override public int hashCode() { return intValue(); }
	@Override public String toString() { return isUsable() ? String.format("%04d-%02d-%02d", y, m, d) : ""; }
}
