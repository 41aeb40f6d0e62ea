// Stand-in for the EDB document library's word-processor-text writer (the real library is not available): headings, "|"-separated rows and list lines as plain text.
package jp.ac.ixteria.edb.doc;

import java.io.PrintStream;
import java.util.List;

public class WP extends TextDoc {
	public WP(PrintStream out) { super(out); }

	@Override public String getFormat() { return "WP"; }
	@Override protected String text(Text t) {
		String s = t.getText();
		return t.has(TextWeight.Bold) && !s.isBlank() ? "**" + s + "**" : s;
	}
	@Override protected String row(List<String> cells) { return "| " + join(cells) + " |\n"; }
	@Override protected String item(ItemLabel l, List<String> cells) { return (l != null && l.label != null ? l.label + " " : "") + join(cells) + "\n"; }
	@Override protected String line(CT ct, ItemLabel l, String s) {
		String p = ct == CT.ListItem ? (l != null && l.label != null ? l.label : "-") + " " : ct == CT.DefinitionDescription ? "    " : "";
		return p + s + "\n";
	}
	@Override protected String heading(int level, String s) { return "\n" + "#".repeat(Math.max(1, level)) + " " + s + "\n\n"; }
	@Override protected String title(String s) { return "\n[" + s + "]\n"; }
	@Override protected String rule() { return "----\n"; }

	private static String join(List<String> cells) { return String.join(" | ", cells).replace("\n", " / "); }
}
