// Stand-in for the EDB client (the real library/server is not available): an article tuple (date, ISSN, DOI, Scopus records).
package jp.ac.ixteria.edb.tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;

public class EdbArticle extends EdbTuple {
	private volatile List<EdbExtDB_Scopus.Article> scopusArticles;

	public EdbArticle(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
	@Override public boolean isArticle() { return true; }
	/** The year the fiscal year (April to March) of the date starts in; 0 without a date. */
	public int getFiscalYear() {
		EdbDate d = getDate();
		return !d.isUsable() ? 0 : d.month() >= 4 ? d.year() : d.year() - 1;
	}
	/** The first ISSN of the first magazine that has one, or null. */
	public ISSN getISSN() {
		for (EdbDatum d : seek("@.magazine")) {
			EdbMagazine m = edb.getTuple(EdbMagazine.class, d);
			if (m != null) for (ISSN i : m.getISSNSet()) return i;
		}
		return null;
	}
	public DOI getDOI() {
		for (DOI d : ids("@.doi", DOI::new)) return d;
		return null;
	}
	public Set<Scopus.ScopusArticleId> getScopusArticleIds() { return ids("@.scopus", Scopus.ScopusArticleId::new); }
	/** The Scopus records of its Scopus ids, read from the details documents of the resolver set with EDB.setUTLFResolver. */
	public Collection<EdbExtDB_Scopus.Article> getScopusArticles() {
		List<EdbExtDB_Scopus.Article> l = scopusArticles;
		if (l != null) return l;
		l = new ArrayList<>();
		UTLFResolver r = EDB.getUTLFResolver();
		if (r != null) for (Scopus.ScopusArticleId id : getScopusArticleIds()) {
			try {
				UTLF u = r.resolve(EdbExtDB_Scopus.createId_DetailsEID(id));
				EdbExtDB_Scopus.Article a = u == null ? null : new EdbExtDB_Scopus(edb).importArticleFromDetails(u, null);
				if (a != null) l.add(a);
			} catch (Exception ex) {
				System.err.println(id + ": " + ex);
			}
		}
		return scopusArticles = List.copyOf(l);
	}
	/** @.scopus.cited, -1 when unknown. */
	public int getTimesCitedOnScopus() {
		for (EdbDatum d : seek("@.scopus.cited")) {
			try { return Integer.parseInt(d.getCaption().getMain().trim()); } catch (NumberFormatException ex) { return -1; }
		}
		return -1;
	}
}
