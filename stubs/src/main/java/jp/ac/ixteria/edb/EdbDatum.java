// Stand-in for the EDB client (the real library/server is not available): one value of a column (text, EID, date or period) with its sub-data.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EdbDatum implements EdbEIDHolder {
	final EdbTuple owner;
	final String xn, ja, en;
	final EdbEID eid;
	final EdbDate date, from, to;
	final Map<String, List<EdbDatum>> subs = new LinkedHashMap<>();

	EdbDatum(EdbTuple owner, String xn, String ja, String en, EdbEID eid, EdbDate date, EdbDate from, EdbDate to) {
		this.owner = owner; this.xn = xn; this.ja = ja == null ? "" : ja; this.en = en == null ? "" : en;
		this.eid = eid == null ? EdbEID.NULL : eid;
		EdbDate none = new EdbDate(0, 0, 0);
		this.date = date == null ? none : date; this.from = from == null ? none : from; this.to = to == null ? none : to;
	}
	/** Adds a sub-datum (e.g. @.affiliate under an author) and returns it. */
	public EdbDatum addSub(String sxn, String ja, String en, EdbEID eid, EdbDate date, EdbDate from, EdbDate to) {
		EdbDatum d = new EdbDatum(owner, sxn, ja, en, eid, date, from, to);
		subs.computeIfAbsent(sxn, k -> new ArrayList<>()).add(d);
		return d;
	}
	public EdbEID eid() { return eid; }
	public boolean eidIsValid() { return eid.isValid(); }
	public boolean equalsXN(String x) { return xn.equals(x); }
	/** True when the datum holds anything: a valid EID, a text, a date or a period end. */
	public boolean hasValue() { return eid.isValid() || !ja.isBlank() || !en.isBlank() || date.isUsable() || from.isUsable() || to.isUsable(); }
	/** The caption of the referenced tuple for an EID datum, else the datum's own text. */
	public EdbCaption getCaption() {
		EdbTuple t = eid.isValid() && owner.edb != null ? owner.edb.getTuple(eid) : null;
		if (t != null) return t.getCaption();
		if (ja.isBlank() && en.isBlank() && date.isUsable()) return new EdbCaption(date.toString(), date.toString());
		if (ja.isBlank() && en.isBlank() && eid.isValid()) return new EdbCaption(eid.toString(), eid.toString());
		return new EdbCaption(ja, en);
	}
	public EdbCaption getCaption(int mode) { return getCaption(); }
	public boolean EnglishIsValid() { return !en.isBlank(); }
	public String getUsableEnglish() { return en.isBlank() ? ja : en; }
	public EdbDate getDate() { return date.isUsable() ? date : from; }
	/** The period of the datum: From/To, or the single date as a one-day period. */
	public EdbDate2 getDate2() { return date.isUsable() && !from.isUsable() && !to.isUsable() ? new EdbDate2(date, date) : new EdbDate2(from, to); }
	/** True when the datum's period (if any) contains the present date of its EDB. */
	public boolean atPresent() {
		if (!from.isUsable() && !to.isUsable()) return true;
		return getDate2().isInner(owner.edb != null ? owner.edb.getPresentDate() : EDB.today());
	}
	public Iterable<EdbDatum> iterable(String sxn) { return Collections.unmodifiableList(subs.getOrDefault(sxn, List.of())); }
	/** Every sub-datum, depth first. */
	void walk(List<EdbDatum> out) {
		for (List<EdbDatum> l : subs.values()) for (EdbDatum d : l) { out.add(d); d.walk(out); }
	}
	@Override public String toString() { return xn + "=" + (eid.isValid() ? "\\E{" + eid + "}" : getCaption().getMain()); }
}
