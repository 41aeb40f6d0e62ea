// Stand-in for the EDB client (the real library/server is not available): an organization tuple (available period, parent).
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbOrganization extends EdbTuple {
	public EdbOrganization(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
	@Override public boolean isOrganization() { return true; }
	/** @.period; an unbounded period when there is none. */
	public EdbDate2 getAvailablePeriod() {
		for (EdbDatum d : seek("@.period")) return d.getDate2();
		return new EdbDate2(null, null);
	}
	public EdbEID getParent() { return EdbTC.getFirstValidEID(seek("@.parent")); }
}
