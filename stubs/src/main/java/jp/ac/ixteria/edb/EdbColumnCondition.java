// Stand-in for the EDB client (the real library/server is not available): a condition on one column: some datum of it matches the value and the collateral condition on its sub-data.
package jp.ac.ixteria.edb;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EdbColumnCondition extends EdbCondition {
	private final String xn;
	private Set<EdbEID> eids;
	private EdbDate2 period;
	private boolean notNull;
	private EdbCondition collateral;

	private EdbColumnCondition(String xn) { this.xn = xn; }
	/** Any datum in the column. */
	public static EdbColumnCondition createCondition(EdbTable table, String xn) { return new EdbColumnCondition(xn); }
	/** A datum whose date lies in the period, or whose period overlaps it. */
	public static EdbColumnCondition createCondition(EdbTable table, String xn, EdbDate2 period) {
		EdbColumnCondition c = new EdbColumnCondition(xn);
		c.period = period;
		return c;
	}
	/** A datum referring to the EID. */
	public static EdbColumnCondition createCondition(EdbTable table, String xn, EdbEID value) { return createCondition(table, xn, Set.of(value)); }
	/** A datum referring to one of the EIDs. */
	public static EdbColumnCondition createCondition(EdbTable table, String xn, Collection<EdbEID> values) {
		EdbColumnCondition c = new EdbColumnCondition(xn);
		c.eids = new LinkedHashSet<>(values);
		return c;
	}
	/** Any value at all (the default of a bare column condition). */
	public EdbColumnCondition addValueANY() { return this; }
	/** Only data that hold a value (an EID, a text or a date). */
	public EdbColumnCondition addValueNotNULL() { notNull = true; return this; }
	/** A condition that the same datum's sub-data must satisfy. */
	public void setCollateralCondition(EdbCondition c) { collateral = c; }

	boolean matches(EdbDatum d) {
		if (eids != null && !eids.contains(d.eid())) return false;
		if (period != null && !(d.date.isUsable() ? period.isInner(d.date) : (d.from.isUsable() || d.to.isUsable()) && period.isOverlap(d.getDate2()))) return false;
		if (notNull && !d.hasValue()) return false;
		return collateral == null || collateral.test(d::iterable);
	}
	public boolean test(Function<String, Iterable<EdbDatum>> data) {
		for (EdbDatum d : data.apply(xn)) if (matches(d)) return true;
		return false;
	}
	public String makeEGCondition() {
		String v = eids != null ? eids.stream().map(e -> "\\E{" + e + "}").collect(Collectors.joining("|", eids.size() == 1 ? "=" : "=(", eids.size() == 1 ? "" : ")"))
			: period != null ? "=[" + period.getDateFrom() + "," + period.getDateTo() + "]"
			: notNull ? "!=NULL" : "=*";
		return xn + v + (collateral == null ? "" : "{" + collateral.makeEGCondition() + "}");
	}
}
