// Stand-in for the EDB client (the real library/server is not available): a table (XN, EID, name) and its columns in data order.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class EdbTable implements Iterable<EdbColumn> {
	private final String xn;
	private final Set<String> studentXNs;
	private final List<String> columns = new ArrayList<>();
	private EdbEID eid;
	private String name;

	EdbTable(String xn, EdbEID eid, String name, Set<String> studentXNs) { this.xn = xn; this.eid = eid; this.name = name; this.studentXNs = studentXNs; }
	void setDefinition(EdbEID eid, String name) { this.eid = eid; if (name != null) this.name = name; }
	void addColumn(String cxn) { if (!columns.contains(cxn)) columns.add(cxn); }
	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	public String getName() { return name; }
	/** The columns in the order they first appear in the data; isSometimesStudent from the Table entry's Student list. */
	public Iterator<EdbColumn> iterator() {
		List<EdbColumn> l = new ArrayList<>();
		for (String c : columns) l.add(new EdbColumn(c, studentXNs.contains(c)));
		return l.iterator();
	}
	@Override public String toString() { return xn; }
}
