// Stand-in for the EDB document library's LaTeX writer (the real library is not available): LaTeX-escaped text, raw text verbatim, tabular/itemize/description.
package jp.ac.ixteria.edb.doc;

import java.io.PrintStream;
import java.util.List;

public class LaTeX extends TextDoc {
	public LaTeX(PrintStream out) { super(out); }

	@Override public String getFormat() { return "LaTeX"; }
	@Override protected String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': b.append("\\textbackslash{}"); break;
			case '^': b.append("\\textasciicircum{}"); break;
			case '~': b.append("\\textasciitilde{}"); break;
			case '{': case '}': case '$': case '&': case '#': case '%': case '_': b.append('\\').append(c); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
	@Override protected String text(Text t) {
		String s = esc(t.getText());
		if (t.has(TextWeight.Bold)) s = "\\textbf{" + s + "}";
		if (t.has(TextShape.Italic)) s = "\\textit{" + s + "}";
		return s;
	}
	@Override protected String row(List<String> cells) { return String.join(" & ", cells).replace('\n', ' ') + " \\\\\n"; }
	@Override protected String item(ItemLabel l, List<String> cells) { return "\\item " + String.join(", ", cells).replace('\n', ' ') + "\n"; }
	@Override protected String line(CT ct, ItemLabel l, String s) {
		return ct == CT.ListItem ? "\\item " + s + "\n" : ct == CT.DefinitionTerm ? "\\item[" + s + "] " : s + "\n";
	}
	@Override protected String heading(int level, String s) {
		return "\\" + (level <= 1 ? "section" : level == 2 ? "subsection" : level == 3 ? "subsubsection" : "paragraph") + "*{" + s + "}\n";
	}
	@Override protected String title(String s) { return "\\paragraph*{" + s + "}\n"; }
	@Override protected String rule() { return "\\par\\noindent\\hrulefill\\par\n"; }
	@Override protected String open(CT ct, String name, int columns) {
		if (ct == CT.Table) return super.open(ct, name, columns) + "\\begin{tabular}{" + "l".repeat(Math.max(1, columns)) + "}\n";
		return ct == CT.UnorderedList ? "\\begin{itemize}\n" : ct == CT.DefinitionList ? "\\begin{description}\n" : "";
	}
	@Override protected String close(CT ct) {
		return ct == CT.Table ? "\\end{tabular}\n" : ct == CT.UnorderedList ? "\\end{itemize}\n" : ct == CT.DefinitionList ? "\\end{description}\n" : "";
	}
}
