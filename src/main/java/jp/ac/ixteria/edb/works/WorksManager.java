package jp.ac.ixteria.edb.works;

import java.io.File;
import java.time.LocalDate;
import java.time.chrono.JapaneseDate;
import java.time.chrono.JapaneseEra;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;

/**
 * 業績統括クラス: the survey term (target years), the reference date, the output settings and the
 * buddy organizations.
 */
public class WorksManager {

	private final EDB edb;

	/**
	 * The reference date of year y (教員数@基準日) is (year of y + Reference_YearDelta,
	 * Reference_Month, Reference_Day). The defaults give the last day of fiscal year y.
	 */
	public int Reference_YearDelta = 1;
	public int Reference_Month = 3;
	public int Reference_Day = 31;

	private int firstYear;
	private int years;
	private boolean fiscal = true;

	private File topDir;
	private WorksGraph.Config grapher;

	/**
	 * A buddy is an organization listed under another one (Parent) although it is not its child.
	 */
	private static class Buddy {
		EdbEID eid;
		EdbEID parent;
		Set<EdbEID> succeededBy = new LinkedHashSet<>();
	}
	private final List<Buddy> l_buddies = new ArrayList<>();

	public WorksManager(EDB edb) {
		this.edb = edb;
	}

	public EDB getEDB() {
		return edb;
	}

	////////////////////////////////////////////////////////////////
	// Term

	/**
	 * Target years firstYear to lastYear, both included. A fiscal year Y runs from Y-04-01 to
	 * (Y+1)-03-31, a civil year is the calendar year.
	 */
	public void setTerm(int firstYear, int lastYear, boolean fiscal) {
		this.firstYear = firstYear;
		this.years = Math.max(0, lastYear - firstYear + 1);
		this.fiscal = fiscal;
	}

	/**
	 * The whole term. Before setTerm (groups are built while the config is read) it is an empty
	 * period.
	 */
	public EdbDate2 getPeriod() {
		return years > 0 ? new EdbDate2(y2period(0).getDateFrom(), y2period(years - 1).getDateTo()) : emptyPeriod();
	}

	public int getYears() {
		return years;
	}

	public boolean isFiscal() {
		return fiscal;
	}

	public int y2year(int y) {
		return firstYear + y;
	}

	public EdbDate2 y2period(int y) {
		return yearPeriod(y2year(y));
	}

	public EdbDate y2referenceDate(int y) {
		return new EdbDate(y2year(y) + Reference_YearDelta, Reference_Month, Reference_Day);
	}

	public String year_mode_string() {
		return fiscal ? "年度" : "年";
	}

	public String year2name(int year) {
		return Integer.toString(year);
	}

	/**
	 * The Japanese era name of a year, e.g. 2019 gives 令和元年 (令和元年度 for fiscal years). A year
	 * takes the era in force at its last day, so 2019 is 令和 and 1989 is 平成. Years before the
	 * Japanese calendar give the western year.
	 */
	public String year2name_ja(int year) {
		try {
			JapaneseDate jd = JapaneseDate.of(year, 12, 31);
			JapaneseEra era = jd.getEra();
			int yoe = jd.get(java.time.temporal.ChronoField.YEAR_OF_ERA);
			return era.getDisplayName(TextStyle.FULL, Locale.JAPAN) + (yoe == 1 ? "元" : Integer.toString(yoe)) + year_mode_string();
		} catch (RuntimeException ex) {
			return year + year_mode_string();
		}
	}

	/**
	 * Widens a period to whole target years: the start goes back to the first day of its year and
	 * the end forward to the last day of its year. An open end stays open.
	 */
	public EdbDate2 periodExpand(EdbDate2 p) {
		if (p == null || p.isEmpty())
			return p;
		EdbDate from = p.getDateFrom();
		EdbDate to = p.getDateTo();
		if (isDate(from))
			from = yearPeriod(yearOf(from)).getDateFrom();
		if (isDate(to))
			to = yearPeriod(yearOf(to)).getDateTo();
		return new EdbDate2(from, to);
	}

	/**
	 * Months of a period, whole months counting 1 and a part of a month its share of days: April
	 * to March gives 12.0, 2016-04-16 to 2016-04-30 gives 0.5. Open ends are cut at the term.
	 */
	public double periodToMonths(EdbDate2 p) {
		if (p == null || p.isEmpty())
			return 0.0;
		EdbDate2 term = getPeriod();
		long f = Math.max(fromDay(p), term.isEmpty() ? Long.MIN_VALUE : fromDay(term));
		long t = Math.min(toDay(p), term.isEmpty() ? Long.MAX_VALUE : toDay(term));
		if (f > t || f == Long.MIN_VALUE || t == Long.MAX_VALUE)
			return 0.0;
		double months = 0.0;
		LocalDate d = LocalDate.ofEpochDay(f);
		LocalDate end = LocalDate.ofEpochDay(t);
		while (!d.isAfter(end)) {
			LocalDate monthEnd = d.withDayOfMonth(d.lengthOfMonth());
			LocalDate last = monthEnd.isAfter(end) ? end : monthEnd;
			months += (double) (last.getDayOfMonth() - d.getDayOfMonth() + 1) / d.lengthOfMonth();
			d = monthEnd.plusDays(1);
		}
		return months;
	}

	private int yearOf(EdbDate d) {
		if (fiscal && d.month() < 4)
			return d.year() - 1;
		return d.year();
	}

	private EdbDate2 yearPeriod(int year) {
		if (fiscal)
			return new EdbDate2(new EdbDate(year, 4, 1), new EdbDate(year + 1, 3, 31));
		return new EdbDate2(new EdbDate(year, 1, 1), new EdbDate(year, 12, 31));
	}

	////////////////////////////////////////////////////////////////
	// Date helpers of the package (periods are compared as epoch days)

	static boolean isDate(EdbDate d) {
		return d != null && d.isUsable();
	}

	static long day(EdbDate d, long open) {
		if (!isDate(d))
			return open;
		return LocalDate.of(d.year(), d.month(), d.day()).toEpochDay();
	}

	/** The first day of a period; Long.MIN_VALUE when the start is open. */
	static long fromDay(EdbDate2 p) {
		return day(p.getDateFrom(), Long.MIN_VALUE);
	}

	/** The last day of a period; Long.MAX_VALUE when the end is open. */
	static long toDay(EdbDate2 p) {
		return day(p.getDateTo(), Long.MAX_VALUE);
	}

	static EdbDate dayToDate(long day) {
		LocalDate l = LocalDate.ofEpochDay(day);
		return new EdbDate(l.getYear(), l.getMonthValue(), l.getDayOfMonth());
	}

	/** A period holding no day (the overlap of two disjoint days). */
	static EdbDate2 emptyPeriod() {
		EdbDate d1 = new EdbDate(2000, 1, 1);
		EdbDate d2 = new EdbDate(2000, 1, 2);
		return new EdbDate2(d1, d1).intersection(new EdbDate2(d2, d2));
	}

	/** The smallest period covering both; an empty or null side is ignored. */
	static EdbDate2 hull(EdbDate2 a, EdbDate2 b) {
		if (b == null || b.isEmpty())
			return a;
		if (a == null || a.isEmpty())
			return b;
		EdbDate from = fromDay(b) < fromDay(a) ? b.getDateFrom() : a.getDateFrom();
		EdbDate to = toDay(b) > toDay(a) ? b.getDateTo() : a.getDateTo();
		return new EdbDate2(from, to);
	}

	////////////////////////////////////////////////////////////////
	// Contents

	/** One header cell per target year. */
	public EdbDoc.Content createYearsHeader() {
		EdbDoc.Container con = new EdbDoc.Container();
		for (int y = 0; y < years; ++y)
			con.add(EdbDoc.createCell(year2name(y2year(y))));
		return con;
	}

	/**
	 * The period p shown within outer: an end of p that lies inside outer (p starts later or ends
	 * earlier) is set in bold. An open end is left blank.
	 */
	public EdbDoc.Content createPeriodContent(EdbDate2 outer, EdbDate2 p) {
		if (p == null || p.isEmpty())
			return new EdbDoc.Text("");
		EdbDoc.Text from = new EdbDoc.Text(isDate(p.getDateFrom()) ? p.getDateFrom().toString() : "");
		EdbDoc.Text to = new EdbDoc.Text(isDate(p.getDateTo()) ? p.getDateTo().toString() : "");
		if (outer != null && !outer.isEmpty()) {
			if (fromDay(p) > fromDay(outer))
				from.add(EdbDoc.TextWeight.Bold);
			if (toDay(p) < toDay(outer))
				to.add(EdbDoc.TextWeight.Bold);
		}
		return new EdbDoc.Container(from, new EdbDoc.Text("〜"), to);
	}

	/**
	 * The legend of the Latin-script counts shown in brackets under a count: the long form
	 * explains the brackets, the short form names them.
	 */
	public EdbDoc.Content createLatinDescription(boolean full) {
		return new EdbDoc.Text(full ? "([ ]内は欧文)" : "[欧文]").add(EdbDoc.TextSize.p80);
	}

	/** The Latin-script count shown under a count. */
	public EdbDoc.Content createLatinValue(int n) {
		return new EdbDoc.Text("[" + n + "]").add(EdbDoc.TextSize.p80);
	}

	public EdbDoc.Content createHTMLHeader(WorksPage page, String title) {
		return EdbDoc.createHeading(1, title);
	}

	public EdbDoc.Content createHTMLFooter(WorksPage page) {
		return new EdbDoc.Container();
	}

	public boolean isOmitted(EdbEIDHolder eh) {
		return false;
	}

	////////////////////////////////////////////////////////////////
	// Settings

	public void setTopDir(File dir) {
		topDir = dir;
	}

	public File getTopDir() {
		return topDir;
	}

	public void setGrapher(WorksGraph.Config c) {
		grapher = c;
	}

	public WorksGraph.Config getGrapher() {
		return grapher;
	}

	////////////////////////////////////////////////////////////////
	// Buddies

	/**
	 * One BUDDIES entry: EID is the buddy organization, Parent the organization it is listed under
	 * (the institution's top when absent) and SucceededBy, repeatable, the organizations that took
	 * its place. An entry without a valid EID is ignored.
	 */
	public void registBuddy(UDict entry) {
		Buddy b = new Buddy();
		b.eid = new EdbEID((int) entry.getInteger("EID", 0));
		if (!b.eid.isValid())
			return;
		b.parent = new EdbEID((int) entry.getInteger("Parent", 0));
		if (!b.parent.isValid())
			b.parent = EDB.EID_MyOrganizationTop;
		for (UInteger ui : entry.getObjectList(UInteger.class, "SucceededBy"))
			b.succeededBy.add(new EdbEID((int) ui.getValue()));
		synchronized (l_buddies) {
			l_buddies.add(b);
		}
	}

	/** The buddies registered under the organization parent, in the order registered. */
	List<EdbEID> getBuddies(EdbEID parent) {
		List<EdbEID> list = new ArrayList<>();
		synchronized (l_buddies) {
			for (Buddy b : l_buddies)
				if (b.parent.equals(parent) && !list.contains(b.eid))
					list.add(b.eid);
		}
		return list;
	}

	/** True when org is registered as succeeded by one of the given organizations. */
	public boolean buddyIsSucceededBy(EdbEID org, Set<EdbEID> descendants) {
		synchronized (l_buddies) {
			for (Buddy b : l_buddies) {
				if (!b.eid.equals(org))
					continue;
				for (EdbEID s : b.succeededBy)
					if (descendants.contains(s))
						return true;
			}
		}
		return false;
	}
}
