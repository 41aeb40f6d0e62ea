// Stand-in for the EDB client (the real library/server is not available): a patent tuple.
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbPatent extends EdbTuple {
	public EdbPatent(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
	/** @.apply.date (a date with intValue 0 when there is none). */
	public EdbDate getApplyDate() { return date("@.apply.date"); }
	@Override public EdbDate getDate() { return getApplyDate(); }
}
