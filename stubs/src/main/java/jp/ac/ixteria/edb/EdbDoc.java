// Stand-in for the EDB document library (the real library is not available): the content model, its factories and the base of the format writers.
package jp.ac.ixteria.edb;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.LaTeX;
import jp.ac.ixteria.edb.doc.USS;
import jp.ac.ixteria.edb.doc.WP;
import jp.ac.ixteria.edb.doc.XLSX;

public abstract class EdbDoc {
	public interface AttributeSpi {}
	/** Container types; the ones after TableRow are made only by the factories. */
	public enum CT { Division, DefinitionList, DefinitionTerm, DefinitionDescription, UnorderedList, ListItem, Table, TableHead, TableRow,
		TableBody, Cell, Heading, Block, Link, Image, ListingTitle, HorizontalRule }
	public enum ListingType { Definition, Unordered }
	public enum TextAlign implements AttributeSpi { Left, Right, Center, Top }
	public enum TextSize implements AttributeSpi { p70, p80, p90, p100 }
	public enum TextWeight implements AttributeSpi { Bold }
	public enum TextShape implements AttributeSpi { Italic }
	public enum CellType implements AttributeSpi { Header }

	public static class ItemLabel implements AttributeSpi {
		public final String label;
		public ItemLabel(String label, int number) { this.label = label; }
		public ItemLabel(int number) { this(null, number); }
	}

	/** Text or Container. Shared constants are frozen: changing them throws. */
	public static abstract class Content {
		final List<AttributeSpi> attrs = new ArrayList<>();
		boolean frozen;
		Content() {}
		public List<AttributeSpi> getAttributes() { return Collections.unmodifiableList(attrs); }
		public boolean has(AttributeSpi a) { return attrs.contains(a); }
		public Content add(AttributeSpi... a) {
			check();
			for (AttributeSpi x : a) if (x != null) attrs.add(x);
			return this;
		}
		void check() { if (frozen) throw new UnsupportedOperationException("shared constant content"); }
		public Container enclosedBy(CT ct, AttributeSpi... a) { return new Container(ct, a).add(this); }
		public Content linkTo(String url, AttributeSpi... a) {
			Container l = new Container(CT.Link, a);
			l.name = url;
			return l.add(this);
		}
		/** Whether the writer prints this content; a subclass may restrict it to some formats (see getFormat()). */
		public boolean isFor(EdbDoc writer) { return true; }
	}

	/** A group of contents; with a null CT it is a transparent group. */
	public static class Container extends Content {
		CT ct;
		String name, bgc;
		int rows = 1, cols = 1, level;
		final List<Content> children = new ArrayList<>();
		public Container(Content... c) { add(c); }
		public Container(CT ct, AttributeSpi... a) { this.ct = ct; add(a); }
		public Container add(Content... c) {
			check();
			for (Content x : c) if (x != null) children.add(x);
			return this;
		}
		public Container addText(String s) { return add(new Text(s)); }
		public Container bgc(String color) { check(); bgc = color; return this; }
		public Container duplicate() {
			Container d = new Container(ct);
			d.attrs.addAll(attrs);
			d.name = name; d.bgc = bgc; d.rows = rows; d.cols = cols; d.level = level;
			d.children.addAll(children);
			return d;
		}
		public boolean hasContent() { return !children.isEmpty(); }
		public CT getCT() { return ct; }
		public List<Content> getChildren() { return Collections.unmodifiableList(children); }
		/** Table name, link URL, image source or listing title. */
		public String getName() { return name; }
		public String getBgc() { return bgc; }
		public int getRowSpan() { return rows; }
		public int getColSpan() { return cols; }
		public int getLevel() { return level; }
	}

	public static class Text extends Content {
		public static final Text NewLine = frozen(new Text("\n")), Blank = frozen(new Text(""));
		final String text;
		public Text(CharSequence s) { text = s == null ? "" : s.toString(); }
		public String getText() { return text; }
	}
	public static class IntegerText extends Text {
		public IntegerText(int v) { super(Integer.toString(v)); }
	}
	public static class RealText extends Text {
		public RealText(int digits, double v) { super(String.format(Locale.ROOT, "%." + Math.max(0, digits) + "f", v)); }
	}
	/** Written verbatim, without escaping. */
	public static class RawText extends Text {
		public static final RawText NBSpace = frozen(new RawText("\u00a0"));
		public RawText(String raw) { super(raw); }
	}

	protected static <T extends Content> T frozen(T c) { c.frozen = true; return c; }

	public static final Content BlankCell = frozen(createCell());

	// rows = rowspan, cols = colspan
	public static Container createCell(AttributeSpi... a) { return createCell(1, 1, a); }
	public static Container createCell(String s, AttributeSpi... a) { return createCell(1, 1, s, a); }
	public static Container createCell(Content c, AttributeSpi... a) { return createCell(1, 1, c, a); }
	public static Container createCell(int rows, int cols, String s, AttributeSpi... a) { return createCell(rows, cols, new Text(s), a); }
	public static Container createCell(int rows, int cols, Content c, AttributeSpi... a) { return createCell(rows, cols, a).add(c); }
	public static Container createCell(int rows, int cols, AttributeSpi... a) {
		Container c = new Container(CT.Cell, a);
		c.rows = Math.max(1, rows);
		c.cols = Math.max(1, cols);
		return c;
	}
	public static Container createTableRow(AttributeSpi... a) { return new Container(CT.TableRow, a); }
	public static Container createTable(String name) {
		Container c = new Container(CT.Table);
		c.name = name;
		return c;
	}
	public static Container createTableHead() { return new Container(CT.TableHead); }
	public static Container createTableBody() { return new Container(CT.TableBody); }
	public static Container createListing(ListingType t, AttributeSpi... a) {
		return new Container(t == ListingType.Definition ? CT.DefinitionList : CT.UnorderedList, a);
	}
	public static Container createListItem(AttributeSpi... a) { return new Container(CT.ListItem, a); }
	public static Container createListItem(String s, AttributeSpi... a) { return createListItem(a).addText(s); }
	public static Container createListingTitle(String s) {
		Container c = new Container(CT.ListingTitle).addText(s);
		c.name = s;
		return c;
	}
	public static Container createHeading(int level, String s, AttributeSpi... a) {
		Container c = new Container(CT.Heading, a).addText(s);
		c.level = level;
		return c;
	}
	public static Container createBlock(AttributeSpi... a) { return new Container(CT.Block, a); }
	public static Container createImage(String src, AttributeSpi... a) {
		Container c = new Container(CT.Image, a);
		c.name = src;
		return c;
	}

	// ---- writers ----
	protected final PrintStream out;

	protected EdbDoc(PrintStream out) { this.out = out; }

	/** format: HTML, USS, WP, LaTeX or XLSX. */
	public static EdbDoc getInstance(EDB edb, String format, PrintStream out) {
		switch (format) {
		case "HTML": return new HTML(out);
		case "USS": return new USS(out);
		case "WP": return new WP(out);
		case "LaTeX": return new LaTeX(out);
		case "XLSX": return new XLSX(out);
		default: throw new IllegalArgumentException("unknown document format: " + format);
		}
	}
	public abstract String getFormat();
	public synchronized void print(Content... c) {
		for (Content x : c) if (x != null && x.isFor(this)) write(x);
	}
	protected abstract void write(Content c);
	public synchronized void puts(String raw) { out.print(raw); }
	public void printStart(String title) {}
	public synchronized void printEnd() { out.flush(); }
	/** Streamed tables and listings: the rows printed in between belong to them (a sheet in XLSX). */
	public void tableStart(String name, int columns) {}
	public void tableEnd() {}
	public void listingStart() {}
	public void listingEnd() {}

	protected static boolean isCell(Content c) { return c instanceof Container && ((Container) c).ct == CT.Cell; }
	protected static int span(Content c) { return isCell(c) ? ((Container) c).cols : 1; }
	protected static ItemLabel label(Content c) {
		for (AttributeSpi a : c.attrs) if (a instanceof ItemLabel) return (ItemLabel) a;
		return null;
	}
	/**
	 * The cells of a row: its cells, those inside transparent groups, and each other content as one cell;
	 * but a spreadsheet (USS, XLSX) row of a list item with cells is its cells only, its other contents being its text for WP.
	 */
	protected List<Content> fields(Container row) {
		List<Content> l = new ArrayList<>();
		collect(row, l);
		if (row.ct == CT.ListItem && (getFormat().equals("USS") || getFormat().equals("XLSX")) && l.stream().anyMatch(EdbDoc::isCell))
			l.removeIf(c -> !isCell(c));
		return l;
	}
	private void collect(Container k, List<Content> l) {
		for (Content c : k.children) {
			if (!c.isFor(this)) continue;
			if (c instanceof Container && ((Container) c).ct == null && hasCell((Container) c)) collect((Container) c, l);
			else l.add(c);
		}
	}
	private static boolean hasCell(Container k) {
		for (Content c : k.children)
			if (isCell(c) || c instanceof Container && ((Container) c).ct == null && hasCell((Container) c)) return true;
		return false;
	}
	/** The text of a content in this format: raw text verbatim, other text through text(Text). */
	protected String plain(Content c) {
		StringBuilder sb = new StringBuilder();
		plain(c, sb);
		return sb.toString();
	}
	private void plain(Content c, StringBuilder sb) {
		if (!c.isFor(this)) return;
		if (c instanceof RawText) sb.append(((Text) c).text);
		else if (c instanceof Text) sb.append(text((Text) c));
		else for (Content x : ((Container) c).children) plain(x, sb);
	}
	protected String text(Text t) { return t.text; }
}
