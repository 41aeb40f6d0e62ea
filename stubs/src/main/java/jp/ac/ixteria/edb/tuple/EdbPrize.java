// Stand-in for the EDB client (the real library/server is not available): a prize tuple (its date is @.date).
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbPrize extends EdbTuple {
	public EdbPrize(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
}
