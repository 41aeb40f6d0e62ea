// Stand-in for the EDB client (the real library/server is not available): a tuple (EID, table XN, columns of data in order).
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class EdbTuple implements EdbEIDHolder {
	protected final EDB edb;
	private final String xn;
	private final EdbEID eid;
	private final Map<String, List<EdbDatum>> columns = new LinkedHashMap<>();

	public EdbTuple(EDB edb, String xn, EdbEID eid) { this.edb = edb; this.xn = xn; this.eid = eid == null ? EdbEID.NULL : eid; }

	public static abstract class TCDCallbackListener<T> {
		private final T context;
		public TCDCallbackListener(T context) { this.context = context; }
		public T getContext() { return context; }
		public abstract boolean callback(EdbDatum datum);
	}

	/** Appends a datum to column cxn and returns it (sub-data are added with EdbDatum.addSub). */
	public EdbDatum addDatum(String cxn, String ja, String en, EdbEID ref, EdbDate date, EdbDate from, EdbDate to) {
		EdbDatum d = new EdbDatum(this, cxn, ja, en, ref, date, from, to);
		columns.computeIfAbsent(cxn, k -> new ArrayList<>()).add(d);
		return d;
	}
	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	public boolean isPerson() { return false; }
	public boolean isOrganization() { return false; }
	public boolean isArticle() { return false; }
	/** The data are in memory from the start; nothing to map. */
	public void mapping() {}
	public Iterable<EdbDatum> iterable(String cxn) { return seek(cxn); }
	public List<EdbDatum> seek(String cxn) { return Collections.unmodifiableList(columns.getOrDefault(cxn, List.of())); }
	/** First datum of the column, or null. */
	protected EdbDatum first(String cxn) { List<EdbDatum> l = seek(cxn); return l.isEmpty() ? null : l.get(0); }
	/** The date of the column's first datum; a date with intValue 0 when there is none. */
	protected EdbDate date(String cxn) { EdbDatum d = first(cxn); return d == null ? new EdbDate(0, 0, 0) : d.getDate(); }
	/** The tuple's date (@.date). */
	public EdbDate getDate() { return date("@.date"); }
	/** The trimmed non-blank texts (English, else Japanese) of the column's data, made into ids. */
	protected <T> Set<T> ids(String cxn, Function<String, T> f) {
		Set<T> s = new LinkedHashSet<>();
		for (EdbDatum d : seek(cxn)) if (!d.getUsableEnglish().isBlank()) s.add(f.apply(d.getUsableEnglish().trim()));
		return s;
	}
	/** From @.name, else @.title, else the EID. */
	public EdbCaption getCaption() {
		EdbDatum d = first("@.name");
		if (d == null) d = first("@.title");
		return d != null ? d.getCaption() : new EdbCaption(eid.toString(), eid.toString());
	}
	public EdbCaption getCaption(int mode) { return getCaption(); }
	/** 2: the main text; 1: the long form "ja (en)" when both differ. */
	public String makeCaption(int mode) {
		EdbCaption c = getCaption();
		String ja = c.getMainJapanese(), en = c.getMainEnglish();
		return mode == 1 && !ja.equals(en) ? ja + " (" + en + ")" : c.getMain();
	}
	/** Calls l for every datum including sub-data, depth first in data order, until it returns false. */
	public <T> boolean TCDCallback(TCDCallbackListener<T> l) {
		List<EdbDatum> all = new ArrayList<>();
		for (List<EdbDatum> col : columns.values()) for (EdbDatum d : col) { all.add(d); d.walk(all); }
		for (EdbDatum d : all) if (!l.callback(d)) return false;
		return true;
	}
	@Override public String toString() { return xn + ":" + eid; }
}
