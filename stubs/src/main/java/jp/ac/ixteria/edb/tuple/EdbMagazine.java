// Stand-in for the EDB client (the real library/server is not available): a magazine tuple with its ISSNs.
package jp.ac.ixteria.edb.tuple;

import java.util.Set;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbMagazine extends EdbTuple {
	public EdbMagazine(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
	public Set<ISSN> getISSNSet() { return ids("@.issn", ISSN::new); }
}
