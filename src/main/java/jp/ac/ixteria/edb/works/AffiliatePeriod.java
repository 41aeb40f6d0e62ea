package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * The periods in which one person belongs to an organization (or a group of them), by type of
 * post. Periods of one type are kept merged: overlapping or touching periods become one, so a day
 * is never counted twice.
 */
public class AffiliatePeriod {

	/**
	 * REGULAR is the regular post (本務), MEMBER any post including concurrent ones (併任), ANY
	 * either of them.
	 */
	public enum Type { REGULAR, MEMBER, ANY }

	private final WorksManager manager;
	private final Map<Type, List<EdbDate2>> m_periods = new EnumMap<>(Type.class);

	public AffiliatePeriod(WorksManager mgr) {
		manager = mgr;
		m_periods.put(Type.REGULAR, new ArrayList<>());
		m_periods.put(Type.MEMBER, new ArrayList<>());
	}

	/**
	 * Adds a period of type t (ANY is taken as MEMBER). Empty periods are ignored; repeated calls
	 * widen the periods.
	 */
	public synchronized void add(Type t, EdbDate2 p) {
		if (p == null || p.isEmpty())
			return;
		List<EdbDate2> list = m_periods.get(t == Type.ANY ? Type.MEMBER : t);
		list.add(p);
		normalize(list);
	}

	/** Sorts by start and joins periods that overlap or touch. */
	private static void normalize(List<EdbDate2> list) {
		list.sort(Comparator.comparingLong(WorksManager::fromDay));
		List<EdbDate2> out = new ArrayList<>();
		EdbDate2 cur = null;
		for (EdbDate2 p : list) {
			if (cur != null && (WorksManager.toDay(cur) == Long.MAX_VALUE || WorksManager.fromDay(p) <= WorksManager.toDay(cur) + 1))
				cur = WorksManager.hull(cur, p);
			else {
				if (cur != null)
					out.add(cur);
				cur = p;
			}
		}
		if (cur != null)
			out.add(cur);
		list.clear();
		list.addAll(out);
	}

	/** The merged periods of type t, in order; ANY gives those of both types merged. */
	public synchronized List<EdbDate2> get(Type t) {
		if (t != Type.ANY)
			return new ArrayList<>(m_periods.get(t));
		List<EdbDate2> list = new ArrayList<>(m_periods.get(Type.REGULAR));
		list.addAll(m_periods.get(Type.MEMBER));
		normalize(list);
		return list;
	}

	/** From the first start to the last end of type t; an empty period when there is none. */
	public EdbDate2 union(Type t) {
		EdbDate2 u = null;
		for (EdbDate2 p : get(t))
			u = WorksManager.hull(u, p);
		return u != null ? u : WorksManager.emptyPeriod();
	}

	public boolean affiliated(Type t) {
		return !get(t).isEmpty();
	}

	public boolean affiliatedAt(Type t, EdbDate d) {
		if (!WorksManager.isDate(d))
			return false;
		long day = WorksManager.day(d, 0);
		for (EdbDate2 p : get(t))
			if (WorksManager.fromDay(p) <= day && day <= WorksManager.toDay(p))
				return true;
		return false;
	}

	/** Months of type t; periods that overlap are counted once. */
	public double getMonths(Type t) {
		double m = 0.0;
		for (EdbDate2 p : get(t))
			m += manager.periodToMonths(p);
		return m;
	}

	/** Months of type t that fall within the given period. */
	public double getMonths(Type t, EdbDate2 within) {
		if (within == null || within.isEmpty())
			return 0.0;
		double m = 0.0;
		for (EdbDate2 p : get(t))
			if (EdbDate2.isOverlap(p, within))
				m += manager.periodToMonths(p.intersection(within));
		return m;
	}

	public void merge(AffiliatePeriod other) {
		if (other == null || other == this)
			return;
		// Take a copy first, so the two locks are never held together.
		List<EdbDate2> regular = other.get(Type.REGULAR);
		List<EdbDate2> member = other.get(Type.MEMBER);
		synchronized (this) {
			m_periods.get(Type.REGULAR).addAll(regular);
			normalize(m_periods.get(Type.REGULAR));
			m_periods.get(Type.MEMBER).addAll(member);
			normalize(m_periods.get(Type.MEMBER));
		}
	}

	/** An independent copy: changing either one later leaves the other as it is. */
	public AffiliatePeriod duplicate() {
		AffiliatePeriod ap = new AffiliatePeriod(manager);
		ap.merge(this);
		return ap;
	}

	/**
	 * One row per period: a copy of rowPrefix followed by BEGIN, END and 属性 cells. Regular periods
	 * are 本務; the parts of member periods outside them are 兼務. An open end gives a blank cell.
	 */
	public EdbDoc.Content dumpPeriods(EdbDoc.Container rowPrefix) {
		List<long[]> rows = new ArrayList<>();
		List<EdbDate2> regular = get(Type.REGULAR);
		for (EdbDate2 p : regular)
			rows.add(new long[] { WorksManager.fromDay(p), WorksManager.toDay(p), 1 });
		for (EdbDate2 p : get(Type.MEMBER)) {
			long f = WorksManager.fromDay(p);
			long t = WorksManager.toDay(p);
			// Cut the regular periods (sorted, disjoint) out of [f,t].
			for (EdbDate2 r : regular) {
				long rf = WorksManager.fromDay(r);
				long rt = WorksManager.toDay(r);
				if (rt < f || rf > t)
					continue;
				if (rf > f)
					rows.add(new long[] { f, rf - 1, 0 });
				f = rt == Long.MAX_VALUE ? rt : rt + 1;
				if (rt == Long.MAX_VALUE)
					break;
			}
			if (f <= t && !(f == Long.MAX_VALUE && t == Long.MAX_VALUE))
				rows.add(new long[] { f, t, 0 });
		}
		rows.sort(Comparator.comparingLong((long[] r) -> r[0]).thenComparingLong(r -> r[1]));
		EdbDoc.Container con = new EdbDoc.Container();
		for (long[] r : rows) {
			EdbDoc.Container row = rowPrefix.duplicate();
			row.add(EdbDoc.createCell(dayText(r[0])), EdbDoc.createCell(dayText(r[1])), EdbDoc.createCell(r[2] == 1 ? "本務" : "兼務"));
			con.add(row);
		}
		return con;
	}

	private static String dayText(long day) {
		if (day == Long.MIN_VALUE || day == Long.MAX_VALUE)
			return "";
		return WorksManager.dayToDate(day).toString();
	}
}
