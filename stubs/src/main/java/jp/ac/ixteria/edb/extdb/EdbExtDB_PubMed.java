// Stand-in for the EDB client's PubMed link (the real library/server is not available): an article (title, date, DOI) from a PubMed record.
package jp.ac.ixteria.edb.extdb;

import java.io.IOException;
import java.io.PrintWriter;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbExtDB_PubMed {
	private final EDB edb;

	public EdbExtDB_PubMed(EDB edb) { this.edb = edb; }
	/** Reads PMID, Title, Date, DOI; null when the record has no PMID. */
	public EdbArticle importArticle(UTLF pubmed, PrintWriter log) throws UTLFException, IOException {
		UDict d = pubmed.getContentDict();
		if (d == null || d.getText("PMID", "").isBlank()) {
			if (log != null) log.println("importArticle: no PMID");
			return null;
		}
		EdbArticle a = new EdbArticle(edb, "article", EdbEID.NULL);
		a.addDatum("@.title", null, d.getText("Title", ""), null, null, null, null);
		for (UDate u : d.getObjectList(UDate.class, "Date")) { a.addDatum("@.date", null, null, null, new EdbDate(u), null, null); break; }
		String doi = d.getText("DOI", "");
		if (!doi.isBlank()) a.addDatum("@.doi", null, doi.trim(), null, null, null, null);
		return a;
	}
}
