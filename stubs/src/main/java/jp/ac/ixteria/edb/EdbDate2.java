// Stand-in for the EDB client (the real library/server is not available): a period [from, to], both ends inclusive; a missing end is open.
package jp.ac.ixteria.edb;

public final class EdbDate2 {
	private final EdbDate from, to;

	public EdbDate2(EdbDate from, EdbDate to) {
		this.from = from == null ? new EdbDate(0, 0, 0) : from;
		this.to = to == null ? new EdbDate(0, 0, 0) : to;
	}
	public EdbDate getDateFrom() { return from; }
	public EdbDate getDateTo() { return to; }
	private int lo() { return from.isUsable() ? from.intValue() : Integer.MIN_VALUE; }
	private int hi() { return to.isUsable() ? to.intValue() : Integer.MAX_VALUE; }
	/** Empty when both ends are set and from lies after to (e.g. the intersection of disjoint periods). */
	public boolean isEmpty() { return lo() > hi(); }
	public EdbDate2 intersection(EdbDate2 p) {
		return new EdbDate2(lo() >= p.lo() ? from : p.from, hi() <= p.hi() ? to : p.to);
	}
	public boolean isOverlap(EdbDate2 p) { return p != null && !isEmpty() && !p.isEmpty() && !intersection(p).isEmpty(); }
	public static boolean isOverlap(EdbDate2 a, EdbDate2 b) { return a != null && a.isOverlap(b); }
	public boolean isInner(EdbDate d) { return d != null && d.isUsable() && lo() <= d.intValue() && d.intValue() <= hi(); }
	@Override public boolean equals(Object o) { return o instanceof EdbDate2 && ((EdbDate2) o).from.equals(from) && ((EdbDate2) o).to.equals(to); }
	@Override public int hashCode() { return from.hashCode() * 31 + to.hashCode(); }
	@Override public String toString() { return from + ".." + to; }
}
