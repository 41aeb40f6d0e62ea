// Stand-in for the UTLF document library (the real library is not available): a calendar date value, written yyyy-mm-dd.
package jp.ac.ixteria.db.utlf.content;

public class UDate extends UObject {
	private final int year, month, day;

	public UDate(int year, int month, int day) { this.year = year; this.month = month; this.day = day; }
	public int year() { return year; }
	public int month() { return month; }
	public int day() { return day; }
	@Override public String toString() { return String.format("%04d-%02d-%02d", year, month, day); }
}
