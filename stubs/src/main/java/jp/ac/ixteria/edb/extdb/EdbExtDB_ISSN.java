// Stand-in for the EDB client's ISSN link (the real library/server is not available): the ISSN record from the repository.
package jp.ac.ixteria.edb.extdb;

import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.edb.EDB;

public class EdbExtDB_ISSN {
	public EdbExtDB_ISSN(EDB edb) {}
	/** The document issn:ISSN through the resolver set with EDB.setUTLFResolver; null when there is none. */
	public UTLF getUTLF(String issn) {
		UTLFResolver r = EDB.getUTLFResolver();
		if (r == null || issn == null) return null;
		try {
			return r.resolve(new ISSN(issn));
		} catch (Exception ex) {
			System.err.println("issn:" + issn + ": " + ex);
			return null;
		}
	}
}
