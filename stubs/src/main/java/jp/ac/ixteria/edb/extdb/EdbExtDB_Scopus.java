// Stand-in for the EDB client's Scopus link (the real library/server is not available): builds a Scopus article from its details document.
package jp.ac.ixteria.edb.extdb;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbExtDB_Scopus {
	private final EDB edb;

	public EdbExtDB_Scopus(EDB edb) { this.edb = edb; }

	/** A Scopus record as an article without EDB EID. */
	public static class Article extends EdbArticle {
		private PubMed.PMID pmid;
		private boolean retracted, affiliated;

		public Article(EDB edb) { super(edb, "article", EdbEID.NULL); }
		/** The record itself. */
		@Override public Collection<Article> getScopusArticles() { return List.of(this); }
		public PubMed.PMID getPMID() { return pmid; }
		public boolean hasBeenRetracted() { return retracted; }
		public boolean affiliatedToMyOrganization() { return affiliated; }
		/** The EDB article-kind EID of the record. */
		public EdbEID getKind() { return EdbTC.getFirstValidEID(seek("@.kind")); }
	}

	/** Id of the details document of a Scopus record: scopus.details:EID. */
	public static Logistics.Id createId_DetailsEID(Scopus.ScopusArticleId id) { return new Logistics.Id("scopus.details", id.getLocalId(1)); }

	/** Reads EID (repeatable), Title, Date, Kind, DOI, PMID, Retracted, Affiliated; null when the document has no EID. */
	public Article importArticleFromDetails(UTLF details, PrintWriter log) throws UTLFException {
		UDict d = details.getContentDict();
		List<UString> ids = d == null ? List.of() : d.getObjectList(UString.class, "EID");
		if (ids.isEmpty()) {
			if (log != null) log.println("importArticleFromDetails: no EID");
			return null;
		}
		Article a = new Article(edb);
		a.addDatum("@.title", null, d.getText("Title", ""), null, null, null, null);
		for (UDate u : d.getObjectList(UDate.class, "Date")) { a.addDatum("@.date", null, null, null, new EdbDate(u), null, null); break; }
		a.addDatum("@.kind", null, null, new EdbEID((int) d.getInteger("Kind", 0)), null, null, null);
		String doi = d.getText("DOI", "");
		if (!doi.isBlank()) a.addDatum("@.doi", null, doi, null, null, null, null);
		for (UString s : ids) a.addDatum("@.scopus", null, s.getText().trim(), null, null, null, null);
		String pmid = d.getText("PMID", "");
		a.pmid = pmid.isBlank() ? null : new PubMed.PMID(pmid.trim());
		a.retracted = d.getInteger("Retracted", 0) != 0;
		a.affiliated = d.getInteger("Affiliated", 0) != 0;
		return a;
	}
}
