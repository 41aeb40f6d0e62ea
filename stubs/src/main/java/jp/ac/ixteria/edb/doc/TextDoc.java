// Stand-in for the EDB document library (the real library is not available): the common part of the plain-text writers USS, WP and LaTeX.
package jp.ac.ixteria.edb.doc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDoc;

public abstract class TextDoc extends EdbDoc {
	private static final Set<CT> INLINE = EnumSet.of(CT.Cell, CT.Block, CT.Link, CT.Image);
	private StringBuilder listing;	// a listing is held back until its end, so that its title comes first
	private String listingTitle;

	protected TextDoc(PrintStream out) { super(out); }

	protected String esc(String s) { return s; }
	/** One line of a table row. */
	protected abstract String row(List<String> cells);
	/** One line of a listing item made of cells. */
	protected String item(ItemLabel l, List<String> cells) { return row(cells); }
	/** A line of a list item, definition term or description of plain text. */
	protected String line(CT ct, ItemLabel l, String s) { return s + "\n"; }
	protected String heading(int level, String s) { return s + "\n"; }
	/** The title line of a table or listing. */
	protected abstract String title(String s);
	protected String rule() { return ""; }
	protected String open(CT ct, String name, int columns) { return ct == CT.Table && name != null ? title(esc(name)) : ""; }
	protected String close(CT ct) { return ""; }

	@Override public synchronized void puts(String raw) { emit(raw); }
	@Override public synchronized void tableStart(String name, int columns) { emit(open(CT.Table, name, columns)); }
	@Override public synchronized void tableEnd() { emit(close(CT.Table)); }
	@Override public synchronized void listingStart() {
		listingEnd();
		listing = new StringBuilder();
	}
	@Override public synchronized void listingEnd() {
		if (listing == null) return;
		String b = listing.toString();
		listing = null;
		if (listingTitle != null) out.print(title(esc(listingTitle)));
		listingTitle = null;
		out.print(b);
	}
	@Override public synchronized void printEnd() {
		listingEnd();
		out.flush();
	}

	protected void emit(String s) {
		if (listing != null) listing.append(s);
		else out.print(s);
	}
	@Override protected void write(Content c) {
		if (block(c)) render((Container) c);
		else emit(plain(c));
	}

	private boolean block(Content c) {
		if (!(c instanceof Container)) return false;
		Container k = (Container) c;
		if (k.getCT() != null) return !INLINE.contains(k.getCT());
		for (Content x : k.getChildren()) if (x.isFor(this) && block(x)) return true;
		return false;
	}
	private void render(Container k) {
		CT ct = k.getCT();
		if (ct == CT.TableRow) emit(row(cells(k)));
		else if (ct == CT.ListItem && fields(k).stream().anyMatch(EdbDoc::isCell)) emit(item(label(k), cells(k)));
		else if (ct == CT.Heading) emit(heading(k.getLevel(), plain(k)));
		else if (ct == CT.HorizontalRule) emit(rule());
		else if (ct == CT.ListingTitle) {
			if (listing != null) listingTitle = k.getName();
			else emit(title(esc(k.getName())));
		} else if (ct == CT.ListItem || ct == CT.DefinitionTerm || ct == CT.DefinitionDescription) {
			StringBuilder s = new StringBuilder();
			List<Container> sub = new ArrayList<>();
			for (Content x : k.getChildren()) {
				if (!x.isFor(this)) continue;
				if (block(x)) sub.add((Container) x);
				else s.append(plain(x));
			}
			if (s.length() > 0 || sub.isEmpty()) emit(line(ct, label(k), s.toString()));
			for (Container x : sub) render(x);
		} else {
			emit(open(ct, k.getName(), ct == CT.Table ? width(k) : 0));
			StringBuilder s = new StringBuilder();
			for (Content x : k.getChildren()) {
				if (!x.isFor(this)) continue;
				if (!block(x)) {
					s.append(plain(x));
					continue;
				}
				if (s.length() > 0) emit(s + "\n");
				s.setLength(0);
				render((Container) x);
			}
			if (s.length() > 0) emit(s + "\n");
			emit(close(ct));
		}
	}
	/** The cell texts of a row; a cell spanning n columns is followed by n-1 empty ones. */
	protected List<String> cells(Container row) {
		List<String> l = new ArrayList<>();
		for (Content c : fields(row)) {
			l.add(plain(c));
			for (int i = 1; i < span(c); i++) l.add("");
		}
		return l;
	}
	private int width(Container k) {
		int w = 0;
		for (Content x : k.getChildren()) {
			if (!(x instanceof Container) || !x.isFor(this)) continue;
			Container r = (Container) x;
			w = Math.max(w, r.getCT() == CT.TableRow || r.getCT() == CT.ListItem ? cells(r).size() : width(r));
		}
		return w;
	}
}
