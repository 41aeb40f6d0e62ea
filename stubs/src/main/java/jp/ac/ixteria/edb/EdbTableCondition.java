// Stand-in for the EDB client (the real library/server is not available): the conditions of a query on one table, all of which must hold.
package jp.ac.ixteria.edb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EdbTableCondition extends EdbCondition {
	private final EdbTable table;
	private final List<EdbCondition> conds = new CopyOnWriteArrayList<>();

	public EdbTableCondition(EdbTable table, EdbCondition c) { this.table = table; addCondition(c); }
	public EdbTable getTable() { return table; }
	public void addCondition(EdbCondition c) { if (c != null) conds.add(c); }
	public void addConditions(EdbCondition... cs) { for (EdbCondition c : cs) addCondition(c); }
	public boolean test(Function<String, Iterable<EdbDatum>> data) {
		for (EdbCondition c : conds) if (!c.test(data)) return false;
		return true;
	}
	public String makeEGCondition() {
		return (table == null ? "?" : table.getXN()) + ".{" + conds.stream().map(EdbCondition::makeEGCondition).collect(Collectors.joining(" & ")) + "}";
	}
}
