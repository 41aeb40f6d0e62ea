// Stand-in for the EDB document library's spreadsheet-text writer (the real library is not available): tab-separated lines, one per row or item.
package jp.ac.ixteria.edb.doc;

import java.io.PrintStream;
import java.util.List;
import java.util.StringJoiner;

public class USS extends TextDoc {
	public USS(PrintStream out) { super(out); }

	@Override public String getFormat() { return "USS"; }
	/** Cells separated by TAB; a cell holding a TAB, line break or quote is quoted, its quotes doubled. */
	@Override protected String row(List<String> cells) {
		StringJoiner j = new StringJoiner("\t", "", "\n");
		for (String s : cells) j.add(s.matches("(?s).*[\t\r\n\"].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s);
		return j.toString();
	}
	@Override protected String title(String s) { return "# " + s + "\n"; }
}
