// Stand-in for the EDB client (the real library/server is not available): a table (XN, EID) and its columns in data order.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class EdbTable implements Iterable<EdbColumn> {
	private final String xn;
	final Set<String> studentXNs = new HashSet<>();
	private final List<String> columns = new ArrayList<>();
	EdbEID eid = EdbEID.NULL;

	EdbTable(String xn) { this.xn = xn; }
	void addColumn(String cxn) { if (!columns.contains(cxn)) columns.add(cxn); }
	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	/** The columns in the order they first appear in the data; isSometimesStudent from the Table entry's Student list. */
	public Iterator<EdbColumn> iterator() {
		List<EdbColumn> l = new ArrayList<>();
		for (String c : columns) l.add(new EdbColumn(c, studentXNs.contains(c)));
		return l.iterator();
	}
	@Override public String toString() { return xn; }
}
