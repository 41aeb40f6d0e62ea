// Stand-in for the EDB document library's HTML writer (the real library is not available): writes contents as HTML and holds the HTML attributes.
package jp.ac.ixteria.edb.doc;

import java.io.PrintStream;

import jp.ac.ixteria.edb.EdbDoc;

public class HTML extends EdbDoc {
	public static final Content HorizontalRule = frozen(new Container(CT.HorizontalRule));

	/** An HTML attribute name="value". */
	public static class Attr implements AttributeSpi {
		public static final Attr Class_contents = new Attr("class", "contents"), Class_infoBox = new Attr("class", "infoBox"),
			Target_blank = new Attr("target", "_blank");
		public final String name, value;
		public Attr(String name, String value) { this.name = name; this.value = value; }
		public static Attr v_id(String v) { return new Attr("id", v); }
		public static Attr v_width(String v) { return new Attr("width", v); }
		public static Attr v_height(String v) { return new Attr("height", v); }
		public static Attr v_alt(String v) { return new Attr("alt", v); }
		public static Attr v_title(String v) { return new Attr("title", v); }
	}

	/** A CSS property of the style attribute. */
	public static class Style implements AttributeSpi {
		public static final Style Display_inline = new Style("display", "inline"), Display_inlineBlock = new Style("display", "inline-block");
		public final String prop, value;
		public Style(String prop, String value) { this.prop = prop; this.value = value; }
	}

	public HTML(PrintStream out) { super(out); }

	@Override public String getFormat() { return "HTML"; }
	@Override public synchronized void printStart(String title) {
		out.print("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\" />\n<title>" + esc(title) + "</title>\n</head>\n<body>\n");
	}
	@Override public synchronized void printEnd() {
		out.print("</body>\n</html>\n");
		out.flush();
	}
	@Override protected void write(Content c) {
		StringBuilder sb = new StringBuilder();
		html(c, sb);
		out.print(sb);
	}

	private void html(Content c, StringBuilder sb) {
		if (!c.isFor(this)) return;
		if (c instanceof RawText) {
			sb.append(((Text) c).getText());
			return;
		}
		if (c instanceof Text) {
			String s = esc(((Text) c).getText()).replace("\n", "<br />\n"), a = attrs(c);
			sb.append(a.isEmpty() ? s : "<span" + a + ">" + s + "</span>");
			return;
		}
		Container k = (Container) c;
		String tag = tag(k), a = attrs(k);
		if (tag == null) {
			if (!a.isEmpty()) sb.append("<span").append(a).append('>');
			for (Content x : k.getChildren()) html(x, sb);
			if (!a.isEmpty()) sb.append("</span>");
			return;
		}
		if (k.getCT() == CT.Link) a = " href=\"" + esc(k.getName()) + "\"" + a;
		if (k.getCT() == CT.Image) a = " src=\"" + esc(k.getName()) + "\"" + a;
		if (k.getCT() == CT.Cell) a = (k.getRowSpan() > 1 ? " rowspan=\"" + k.getRowSpan() + "\"" : "") + (k.getColSpan() > 1 ? " colspan=\"" + k.getColSpan() + "\"" : "") + a;
		sb.append('<').append(tag).append(a);
		if (k.getCT() == CT.Image || k.getCT() == CT.HorizontalRule) {
			sb.append(" />");
			if (k.getCT() == CT.HorizontalRule) sb.append('\n');
			return;
		}
		sb.append('>');
		if (k.getCT() == CT.Table && k.getName() != null && !k.getName().isEmpty()) sb.append("<caption>").append(esc(k.getName())).append("</caption>\n");
		int n = sb.length();
		for (Content x : k.getChildren()) html(x, sb);
		if (k.getCT() == CT.Cell && sb.length() == n) sb.append("&#160;");
		sb.append("</").append(tag).append('>');
		if (k.getCT() != CT.Cell && k.getCT() != CT.Link) sb.append('\n');
	}

	private static String tag(Container k) {
		if (k.getCT() == null) return null;
		switch (k.getCT()) {
		case Division: case Block: return "div";
		case DefinitionList: return "dl";
		case DefinitionTerm: return "dt";
		case DefinitionDescription: return "dd";
		case UnorderedList: return "ul";
		case ListItem: return "li";
		case Table: return "table";
		case TableHead: return "thead";
		case TableBody: return "tbody";
		case TableRow: return "tr";
		case Cell: return k.has(CellType.Header) ? "th" : "td";
		case Heading: return "h" + Math.min(6, Math.max(1, k.getLevel()));
		case Link: return "a";
		case Image: return "img";
		case ListingTitle: return "p";
		default: return "hr";
		}
	}

	private static String attrs(Content c) {
		StringBuilder at = new StringBuilder(), st = new StringBuilder();
		for (AttributeSpi x : c.getAttributes()) {
			if (x instanceof Attr) at.append(' ').append(((Attr) x).name).append("=\"").append(esc(((Attr) x).value)).append('"');
			else if (x instanceof Style) st.append(((Style) x).prop).append(':').append(((Style) x).value).append(';');
			else if (x == TextAlign.Top) st.append("vertical-align:top;");
			else if (x instanceof TextAlign) st.append("text-align:").append(x.toString().toLowerCase()).append(';');
			else if (x instanceof TextSize) st.append("font-size:").append(x.toString().substring(1)).append("%;");
			else if (x == TextWeight.Bold) st.append("font-weight:bold;");
			else if (x == TextShape.Italic) st.append("font-style:italic;");
		}
		if (c instanceof Container && ((Container) c).getBgc() != null) st.append("background-color:").append(((Container) c).getBgc()).append(';');
		if (st.length() > 0) at.append(" style=\"").append(esc(st.toString())).append('"');
		return at.toString();
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
