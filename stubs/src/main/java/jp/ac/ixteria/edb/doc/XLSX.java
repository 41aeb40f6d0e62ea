// Stand-in for the EDB document library's XLSX writer (the real library is not available): builds a workbook with Apache POI, one sheet per table or listing, written at printEnd.
package jp.ac.ixteria.edb.doc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jp.ac.ixteria.edb.EdbDoc;

public class XLSX extends EdbDoc {
	// POI logs through Log4j; without a logging back end on the class path Log4j warns once, so the simple one is named
	static { System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory"); }
	private final XSSFWorkbook wb = new XSSFWorkbook();
	private Sheet sheet;
	private int next;
	private boolean untitled;	// a listing's sheet takes the name of the listing title
	private String title = "Sheet";

	public XLSX(PrintStream out) { super(out); }

	@Override public String getFormat() { return "XLSX"; }
	@Override public synchronized void puts(String raw) {}
	@Override public synchronized void printStart(String t) { if (t != null && !t.isBlank()) title = t; }
	@Override public synchronized void printEnd() {
		if (wb.getNumberOfSheets() == 0) sheet(title);
		try {
			wb.write(out);
			wb.close();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		out.flush();
	}
	@Override public synchronized void tableStart(String name, int columns) { sheet(name); }
	@Override public synchronized void listingStart() {
		sheet(null);
		untitled = true;
	}

	@Override protected void write(Content c) {
		if (!c.isFor(this)) return;
		CT ct = c instanceof Container ? ((Container) c).getCT() : null;
		if (ct == CT.Table) sheet(((Container) c).getName());
		if (ct == CT.TableRow || ct == CT.ListItem) row(fields((Container) c));
		else if (ct == CT.ListingTitle) {
			String n = ((Container) c).getName();
			if (sheet == null) sheet(n);
			else if (untitled) wb.setSheetName(wb.getSheetIndex(sheet), unique(n));
			untitled = false;
		} else if (c instanceof Container && (ct == null || ct == CT.Table || ct == CT.TableHead || ct == CT.TableBody
				|| ct == CT.Division || ct == CT.UnorderedList || ct == CT.DefinitionList)) {
			for (Content x : ((Container) c).getChildren()) write(x);
		}	// other contents (text, headings, images) have no place in a workbook
	}

	private void row(List<Content> cells) {
		if (sheet == null) sheet(title);
		Row r = sheet.createRow(next++);
		int col = 0;
		for (Content c : cells) {
			Content v = c;
			while (v instanceof Container && ((Container) v).getChildren().size() == 1) v = ((Container) v).getChildren().get(0);
			double d = v instanceof IntegerText || v instanceof RealText ? Double.parseDouble(((Text) v).getText()) : Double.NaN;
			String s = plain(c);
			if (Double.isFinite(d)) r.createCell(col).setCellValue(d);
			else if (!s.isEmpty()) r.createCell(col).setCellValue(s.length() > 32767 ? s.substring(0, 32767) : s);
			col += span(c);
		}
	}
	private void sheet(String name) {
		sheet = wb.createSheet(unique(name == null ? title : name));
		next = 0;
		untitled = false;
	}
	/** A valid sheet name not yet in the workbook. */
	private String unique(String name) {
		String base = WorkbookUtil.createSafeSheetName(name == null || name.isBlank() ? "Sheet" : name), s = base;
		for (int i = 2; wb.getSheetIndex(s) >= 0; i++) {
			String suffix = "(" + i + ")";
			s = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
		}
		return s;
	}
}
