// Stand-in for the EDB client (the real library/server is not available): a query condition evaluated against the in-memory data.
package jp.ac.ixteria.edb;

import java.util.List;
import java.util.function.Function;

public abstract class EdbCondition {
	/** True when the data (a tuple's columns, or a datum's sub-data for a collateral condition) satisfy the condition. */
	public abstract boolean test(Function<String, Iterable<EdbDatum>> data);
	public boolean test(EdbTuple t) { return test(t::iterable); }
	/** A readable text of the condition in the style of EG queries. */
	public abstract String makeEGCondition();

	/** logic 1: all conditions hold (AND); 2: any of them holds (OR). */
	public static EdbCondition applyLogic(EDB edb, int logic, EdbCondition... conds) {
		return new Logic(logic == 2, List.of(conds));
	}

	static final class Logic extends EdbCondition {
		final boolean or;
		final List<EdbCondition> conds;
		Logic(boolean or, List<EdbCondition> conds) { this.or = or; this.conds = conds; }
		public boolean test(Function<String, Iterable<EdbDatum>> data) {
			for (EdbCondition c : conds) if (c.test(data) == or) return or;
			return !or;
		}
		public String makeEGCondition() {
			if (conds.size() == 1) return conds.get(0).makeEGCondition();
			StringBuilder sb = new StringBuilder("(");
			for (EdbCondition c : conds) sb.append(sb.length() > 1 ? (or ? " | " : " & ") : "").append(c.makeEGCondition());
			return sb.append(")").toString();
		}
	}
}
