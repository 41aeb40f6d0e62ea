// Stand-in for the EDB printer (the real library is not available): prints contents through a document writer and makes the content shown for tuples and tables.
package jp.ac.ixteria.edb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;

public class EdbPrint {
	/** Columns shown per table: persons, title, source, date. */
	private static final Map<String, List<String>> LAYOUT = Map.of(
		"article", List.of("@.author", "@.title", "@.magazine", "@.date"),
		"patent", List.of("@.inventor", "@.title", "@.applicant", "@.apply.date"),
		"prize", List.of("@.awardee", "@.title", "@.category", "@.date"),
		"socialactivity", List.of("@.person", "@.title", "@.organization", "@.post.period"),
		"socialcooperation", List.of("@.person", "@.title", "@.organization", "@.period"),
		"study", List.of("@.researcher", "@.field"));
	private final EdbDoc doc;
	private final Deque<String> styles = new ArrayDeque<>();
	private final Set<EdbEID> eois = ConcurrentHashMap.newKeySet();

	private EdbPrint(String kind, EdbDoc doc) {
		this.doc = doc;
		styles.push(kind);
	}
	/** kind "SPREADSHEET": tuples become one cell per column; any other kind (or style): one readable line. */
	public static EdbPrint getInstance(EDB edb, String kind, EdbDoc doc) { return new EdbPrint(kind, doc); }

	public void printStart(String title) { doc.printStart(title); }
	public void print(Content... c) { doc.print(c); }
	public void printEnd() { doc.printEnd(); }
	public synchronized void push(String style) { styles.push(style); }
	public synchronized void pop() { if (styles.size() > 1) styles.pop(); }
	private synchronized String style() { return styles.peek(); }

	public void addEOI(EdbEID e) { if (e != null) eois.add(e); }
	public void clearEOI() { eois.clear(); }
	public boolean isEOI(EdbEIDHolder h) { return h != null && h.eid() != null && eois.contains(h.eid()); }

	public Content createContent(EdbTuple t) {
		if (t == null) return new Text("");
		List<String> cols = LAYOUT.get(t.getXN());
		if ("SPREADSHEET".equals(style())) {
			Container row = new Container();
			if (cols == null) return row.add(EdbDoc.createCell(t.getCaption().getMain()));
			for (String xn : cols) row.add(EdbDoc.createCell(String.join("\n", texts(t, xn))));
			return row;
		}
		Container line = new Container();
		if (cols == null) return line.add(person(t.getCaption().getMain(), t.isPerson() && isEOI(t)));
		String delim = "";
		for (EdbDatum d : t.iterable(cols.get(0))) {
			line.addText(delim).add(person(d.getCaption().getMain(), d.eidIsValid() && isEOI(d)));
			delim = ", ";
		}
		if (line.hasContent()) line.addText(": ");
		line.addText(String.join(" ", texts(t, cols.get(1))));
		for (int i = 2; i < cols.size(); i++) {
			String s = String.join(", ", texts(t, cols.get(i)));
			if (!s.isBlank()) line.addText(i == 2 ? ", " + s : " (" + s + ")");
		}
		return line.addText(".");
	}
	/** The header cells of the table's columns, matching createContent(EdbTuple) in the SPREADSHEET style. */
	public Content createContent(EdbTable tbl) {
		Container row = new Container();
		List<String> cols = LAYOUT.get(tbl.getXN());
		if (cols == null) return row.add(EdbDoc.createCell(tbl.getXN()));
		for (String xn : cols) row.add(EdbDoc.createCell(xn));
		return row;
	}

	private static Text person(String name, boolean eoi) {
		Text t = new Text(name);
		if (eoi) t.add(EdbDoc.TextWeight.Bold);
		return t;
	}
	/** The texts of a column's data; an empty date column falls back to the tuple's date. */
	private static List<String> texts(EdbTuple t, String xn) {
		List<String> l = new ArrayList<>();
		for (EdbDatum d : t.iterable(xn)) {
			String s = d.getCaption().getMain();
			if (!s.isBlank()) l.add(s);
		}
		EdbDate date = l.isEmpty() && xn.endsWith("date") ? t.getDate() : null;
		if (date != null && date.intValue() != 0) l.add(date.toString());
		return l;
	}
}
