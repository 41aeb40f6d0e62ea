// Stand-in for the EDB client (the real library/server is not available): a person tuple (titles, degree, affiliations, Scopus author ids).
package jp.ac.ixteria.edb.tuple;

import java.util.Collection;
import java.util.List;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbPerson extends EdbTuple {
	public EdbPerson(EDB edb, String xn, EdbEID eid) { super(edb, xn, eid); }
	@Override public boolean isPerson() { return true; }

	/** The title valid at the date (the present date when the date is unusable). */
	public EdbEID getTitle(EdbDate at) { return getXXX("@.title", at); }
	/** Of the titles held during [from, to], the one that started last. */
	public EdbEID getTitle(EdbDate from, EdbDate to) {
		EdbDate2 p = new EdbDate2(from, to);
		EdbDatum best = null;
		for (EdbDatum d : seek("@.title"))
			if (d.eidIsValid() && p.isOverlap(d.getDate2()) && (best == null || d.getDate2().getDateFrom().compareTo(best.getDate2().getDateFrom()) >= 0)) best = d;
		return best == null ? EdbEID.NULL : best.eid();
	}
	public EdbEID getDegree() { return EdbTC.getFirstValidEID(seek("@.degree")); }
	/** The EID of the column's datum valid at the date; a regular (本務, sub-datum @.regular) one first. */
	public EdbEID getXXX(String xn, EdbDate at) {
		EdbDate a = at != null && at.isUsable() ? at : edb.getPresentDate();
		EdbEID found = EdbEID.NULL;
		for (EdbDatum d : seek(xn)) {
			if (!d.eidIsValid() || !d.getDate2().isInner(a) && (d.getDate2().getDateFrom().isUsable() || d.getDate2().getDateTo().isUsable())) continue;
			if (isRegular(d)) return d.eid();
			if (!found.isValid()) found = d.eid();
		}
		return found;
	}
	/** True when the datum (an @.affiliation) is the regular (本務) post. */
	public static boolean isRegular(EdbDatum d) { return d.iterable("@.regular").iterator().hasNext(); }
	/** A teacher title held at some time in the period; false for a null period. */
	public boolean isTeacher(EdbDate2 period) {
		if (period == null) return false;
		for (EdbDatum d : seek("@.title")) if (edb.titleIsTeacher(d.eid()) && period.isOverlap(d.getDate2())) return true;
		return false;
	}
	public Collection<Scopus.ScopusAuId> getScopusAuIds() { return ids("@.scopus.auid", Scopus.ScopusAuId::new); }
	/** The person's EID (this stand-in knows no merged persons). */
	public Iterable<EdbEID> getExpand() { return List.of(eid()); }
	public Logistics.Id createLogisticsId() { return new Logistics.Id("edb.person", eid().toString()); }
}
