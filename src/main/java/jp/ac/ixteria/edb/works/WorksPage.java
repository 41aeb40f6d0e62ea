package jp.ac.ixteria.edb.works;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * One page of the survey site, written in one or more formats. Files of a page are
 * <dir>/<filename><suffix>, where <dir> is the top directory plus dir0:
 * HTML ".html", USS ".uss.txt", WP ".wp.txt", LaTeX ".tex", XLSX ".xlsx".
 *
 * Output masks (setGlobalUSSOutputMask, setUSSOutputMask) are sets of FMT bits: a page builds every
 * format it is opened with but writes to disk only those in its mask (the page's own mask if set,
 * else the global one; all formats when neither is set). E.g. 69 = HTML|USS|WP, 5 = HTML|USS.
 * A page asked for USS but not for XLSX also writes its USS contents as a workbook, <filename>.xlsx,
 * so that every USS listing can be opened as a spreadsheet; a page asked for XLSX leaves that
 * name to its own XLSX output, which is written only when its bit is in the mask.
 */
public class WorksPage {

	/**
	 * A set of formats (bits).
	 */
	public static class FMT {
		final int bits;

		public FMT(int mask) {
			bits = mask;
		}

		public FMT(FMT... fmts) {
			int b = 0;
			for (FMT f : fmts) if (f != null) b |= f.bits;
			bits = b;
		}

		boolean has(int bit) {
			return (bits & bit) != 0;
		}
	}

	public static final FMT F_HTML = new FMT(1);
	public static final FMT F_LaTeX = new FMT(2);
	public static final FMT F_USS = new FMT(4);
	public static final FMT F_WP = new FMT(64);
	public static final FMT F_XLSX = new FMT(512);

	public static final String LightGRAY = "#e0e0e0";

	private static File topDir = new File(".");
	private static int globalMask = -1;
	private static boolean delayWrite = false;
	private static File styleSheet;
	private static String javaScript = "";

	private static ExecutorService writers;
	private static int pendingWrites = 0;
	private static final Object writeLock = new Object();
	private static boolean hooked = false;

	public static void initialize(String dir) {
		topDir = new File(dir);
	}

	public static void setGlobalUSSOutputMask(int mask) {
		globalMask = mask;
	}

	/**
	 * With true, close hands the page to background writers; waitWriters (also run at JVM exit)
	 * waits for them.
	 */
	public static synchronized void setDelayWrite(boolean b) {
		delayWrite = b;
		if (b && !hooked) {
			hooked = true;
			Runtime.getRuntime().addShutdownHook(new Thread(WorksPage::waitWriters));
		}
	}

	/**
	 * The stylesheet every HTML page links; a relative path is taken from the top directory.
	 */
	public static void setStyleSheet(File css) {
		styleSheet = css;
	}

	/**
	 * The script put into the head of every HTML page.
	 */
	public static void makeJavaScript(CharSequence js) {
		javaScript = (js == null) ? "" : js.toString();
	}

	/**
	 * Returns when every closed page is on disk, including pages closed while waiting.
	 */
	public static void waitWriters() {
		synchronized (writeLock) {
			while (pendingWrites > 0) {
				try {
					writeLock.wait();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private static void startWriter(Runnable r) {
		synchronized (writeLock) {
			if (writers == null) {
				writers = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), t -> {
					Thread th = new Thread(t, "WorksPage-writer");
					th.setDaemon(true);
					return th;
				});
			}
			pendingWrites++;
		}
		writers.execute(() -> {
			try {
				r.run();
			} finally {
				synchronized (writeLock) {
					pendingWrites--;
					writeLock.notifyAll();
				}
			}
		});
	}

	/**
	 * One output file: the writer of its format, buffered in memory until the page is closed.
	 */
	private static class Output {
		final int bit;		// the FMT bit whose contents it receives
		final String suffix;
		final boolean write;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final PrintStream ps;
		final EdbDoc doc;
		final EdbPrint printer;

		Output(EDB edb, int bit, String format, String kind, String suffix, boolean write) {
			this.bit = bit;
			this.suffix = suffix;
			this.write = write;
			OutputStream os = write ? buf : OutputStream.nullOutputStream();
			ps = new PrintStream(os, false, StandardCharsets.UTF_8);
			doc = EdbDoc.getInstance(edb, format, ps);
			printer = (kind == null) ? null : EdbPrint.getInstance(edb, kind, doc);
		}
	}

	/**
	 * A content printed only by the given writers of the page, and by writers of another page or
	 * of none (e.g. a workbook built later from the contents) whose format is in the FMT.
	 */
	private static class Limited extends EdbDoc.Container {
		private final Set<EdbDoc> docs, own;
		private final FMT fmt;

		Limited(Set<EdbDoc> docs, Set<EdbDoc> own, FMT fmt, EdbDoc.Content c) {
			super(c);
			this.docs = docs;
			this.own = own;
			this.fmt = fmt;
		}

		@Override
		public boolean isFor(EdbDoc writer) {
			if (own.contains(writer)) return docs.contains(writer);
			switch (writer.getFormat()) {
			case "HTML": return fmt.has(F_HTML.bits);
			case "LaTeX": return fmt.has(F_LaTeX.bits);
			case "USS": return fmt.has(F_USS.bits);
			case "WP": return fmt.has(F_WP.bits);
			case "XLSX": return fmt.has(F_XLSX.bits);
			default: return false;
			}
		}
	}

	private final EDB edb;
	private final File dir0;
	private final int depth;
	private final String filename;
	private boolean omitHeader = false, omitFooter = false;
	private Integer mask = null;
	private String title;
	private boolean opened = false, closed = false;
	private final List<Output> outputs = new ArrayList<>();
	private HTML html;
	private EdbPrint uss, xlsx;
	private final EdbPrint contentPrinter;
	private final Set<EdbEID> eois = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * A page in the top directory.
	 */
	public WorksPage(EDB edb, String filename) {
		this(edb, new File("."), 0, filename);
	}

	/**
	 * A page in topDir/dir0, which lies depth levels below the top directory.
	 */
	public WorksPage(EDB edb, File dir0, int depth, String filename) {
		this.edb = edb;
		this.dir0 = dir0;
		this.depth = depth;
		this.filename = filename;
		// Contents of tuples are made as readable lines, whatever the output formats.
		contentPrinter = EdbPrint.getInstance(edb, "STANDARD", detached("HTML"));
	}

	private EdbDoc detached(String format) {
		return EdbDoc.getInstance(edb, format, new PrintStream(OutputStream.nullOutputStream()));
	}

	public File getDir0() {
		return dir0;
	}

	public int getDepth() {
		return depth;
	}

	public String getFilename() {
		return filename;
	}

	public File getDir() {
		String p = path0();
		return p.isEmpty() ? topDir : new File(topDir, p);
	}

	/** dir0 with "/" separators, "" for the top directory. */
	private String path0() {
		String p = dir0.getPath().replace(File.separatorChar, '/');
		while (p.startsWith("./")) p = p.substring(2);
		return (p.equals(".") || p.isEmpty()) ? "" : p;
	}

	public void omitHeader(boolean b) {
		omitHeader = b;
	}

	public void omitFooter(boolean b) {
		omitFooter = b;
	}

	public void setUSSOutputMask(int m) {
		mask = m;
	}

	/**
	 * Creates the page's folder and opens an output for each format asked; false when the folder
	 * cannot be made or written, or the page was opened before.
	 */
	public boolean open(String title, FMT... fmts) {
		if (opened) return false;
		File dir = getDir();
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			System.err.println("WorksPage: cannot make the folder " + dir);
			return false;
		}
		if (!dir.canWrite()) {
			System.err.println("WorksPage: cannot write in " + dir);
			return false;
		}
		FMT asked = new FMT(fmts);
		int m = (mask != null) ? mask : globalMask;
		this.title = title;
		if (asked.has(F_HTML.bits)) {
			Output o = new Output(edb, F_HTML.bits, "HTML", null, ".html", (m & F_HTML.bits) != 0);
			outputs.add(o);
			html = (HTML) o.doc;
			html.puts(htmlHead(title));
			if (!omitHeader) html.puts("<div id=\"header\"><h1>" + esc(title) + "</h1></div>\n");
		}
		if (asked.has(F_USS.bits)) {
			Output o = new Output(edb, F_USS.bits, "USS", "SPREADSHEET", ".uss.txt", (m & F_USS.bits) != 0);
			outputs.add(o);
			uss = o.printer;
			if (!asked.has(F_XLSX.bits)) outputs.add(new Output(edb, F_USS.bits, "XLSX", "SPREADSHEET", ".xlsx", (m & F_USS.bits) != 0));
		}
		if (asked.has(F_WP.bits)) outputs.add(new Output(edb, F_WP.bits, "WP", "STANDARD", ".wp.txt", (m & F_WP.bits) != 0));
		if (asked.has(F_LaTeX.bits)) outputs.add(new Output(edb, F_LaTeX.bits, "LaTeX", "STANDARD", ".tex", (m & F_LaTeX.bits) != 0));
		if (asked.has(F_XLSX.bits)) {
			Output o = new Output(edb, F_XLSX.bits, "XLSX", "SPREADSHEET", ".xlsx", (m & F_XLSX.bits) != 0);
			outputs.add(o);
			xlsx = o.printer;
		}
		for (Output o : outputs) {
			if (o.printer == null) continue;
			for (EdbEID e : eois) o.printer.addEOI(e);
			o.printer.printStart(title);
		}
		opened = true;
		return true;
	}

	private String htmlHead(String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html lang=\"ja\">\n<head>\n<meta charset=\"UTF-8\" />\n");
		sb.append("<title>").append(esc(title)).append("</title>\n");
		if (styleSheet != null) {
			String href = styleSheet.isAbsolute() ? styleSheet.toURI().toString()
				: up() + styleSheet.getPath().replace(File.separatorChar, '/');
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(esc(href)).append("\" />\n");
		}
		if (!javaScript.isEmpty()) sb.append("<script type=\"text/javascript\">\n").append(javaScript).append("\n</script>\n");
		return sb.append("</head>\n<body>\n").toString();
	}

	private static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** "../" for each level of depth. */
	private String up() {
		return "../".repeat(Math.max(0, depth));
	}

	/**
	 * Finishes the outputs and writes the files, at once or by a background writer (setDelayWrite).
	 */
	public void close() {
		if (!opened || closed) return;
		closed = true;
		if (html != null) {
			if (!omitFooter) html.puts("<div id=\"footer\">" + esc(title) + " ("
						   + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + ")</div>\n");
			html.puts("</body>\n</html>\n");
		}
		final List<Output> l = new ArrayList<>(outputs);
		final File dir = getDir();
		Runnable finish = () -> {
			for (Output o : l) {
				if (!o.write) continue;
				File f = new File(dir, filename + o.suffix);
				try {
					// The HTML head and end are this page's own; the other writers end their documents.
					if (o.printer != null) o.printer.printEnd();
					o.ps.flush();
					// Written aside and then moved, so a reader never sees half a file.
					File tmp = new File(dir, filename + o.suffix + ".tmp");
					Files.write(tmp.toPath(), o.buf.toByteArray());
					Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException | RuntimeException ex) {
					System.err.println("WorksPage: cannot write " + f + ": " + ex);
				}
			}
		};
		if (delayWrite) startWriter(finish);
		else finish.run();
	}

	/**
	 * Prints to the open outputs of the given formats; null contents are skipped.
	 */
	public void print(FMT fmt, EdbDoc.Content... items) {
		for (Output o : outputs) {
			if (fmt.has(o.bit)) o.doc.print(items);
		}
	}

	/**
	 * Prints to every open output.
	 */
	public void print(EdbDoc.Content... items) {
		for (Output o : outputs) o.doc.print(items);
	}

	public void htmlPuts(String raw) {
		if (html != null) html.puts(raw);
	}

	/**
	 * The content as printed only by this page's outputs of the given formats.
	 */
	public EdbDoc.Content limitFMT(FMT fmt, EdbDoc.Content c) {
		Set<EdbDoc> docs = new HashSet<>(), own = new HashSet<>();
		for (Output o : outputs) {
			own.add(o.doc);
			if (fmt.has(o.bit)) docs.add(o.doc);
		}
		return new Limited(docs, own, fmt, c);
	}

	/**
	 * A table of the spreadsheet forms (a sheet of a workbook), after skip empty lines; the rows
	 * printed until tableEnd belong to it.
	 */
	public void tableStart(FMT fmt, String name, int skip, int columns) {
		for (Output o : outputs) {
			if (!fmt.has(o.bit)) continue;
			if (skip > 0) o.doc.puts("\n".repeat(skip));
			o.doc.tableStart(name, columns);
		}
	}

	public void tableEnd(FMT fmt) {
		for (Output o : outputs) {
			if (fmt.has(o.bit)) o.doc.tableEnd();
		}
	}

	/**
	 * A listing (items under a listing title) of the spreadsheet forms, after skip empty lines;
	 * the items printed until listingEnd belong to it.
	 */
	public void listingStart(FMT fmt, int skip) {
		for (Output o : outputs) {
			if (!fmt.has(o.bit)) continue;
			if (skip > 0) o.doc.puts("\n".repeat(skip));
			o.doc.listingStart();
		}
	}

	public void listingEnd(FMT fmt) {
		for (Output o : outputs) {
			if (fmt.has(o.bit)) o.doc.listingEnd();
		}
	}

	/**
	 * The relative URL of a file of page p seen from this page.
	 */
	private String urlOf(WorksPage p, String suffix) {
		String p0 = p.path0();
		if (p0.equals(path0()) && p.depth == depth) return p.filename + suffix;
		return up() + (p0.isEmpty() ? "" : p0 + "/") + p.filename + suffix;
	}

	private static EdbDoc.AttributeSpi[] target(String window) {
		if (window == null || window.isEmpty()) return new EdbDoc.AttributeSpi[0];
		if (window.equals("_blank")) return new EdbDoc.AttributeSpi[] { HTML.Attr.Target_blank };
		return new EdbDoc.AttributeSpi[] { new HTML.Attr("target", window) };
	}

	/**
	 * A link to the HTML of page p (to its element id anchor when given), opened in window.
	 * Without a page the text is shown unlinked.
	 */
	public EdbDoc.Container createLinkTo(WorksPage p, String anchor, String window, EdbDoc.Content text) {
		if (p == null) return new EdbDoc.Container(text);
		String url = urlOf(p, ".html");
		if (anchor != null && !anchor.isEmpty()) url += "#" + anchor;
		return new EdbDoc.Container(text.linkTo(url, target(window)));
	}

	public EdbDoc.Container createLinkTo(WorksPage p, String anchor, String window, String text) {
		return createLinkTo(p, anchor, window, new EdbDoc.Text(text));
	}

	public EdbDoc.Content createLinkToXLSX(WorksPage p, EdbDoc.Content text) {
		if (p == null) return text;
		return text.linkTo(urlOf(p, ".xlsx"));
	}

	/**
	 * Links to the files page p writes in the given formats, e.g. "[USS] [XLSX]".
	 */
	public EdbDoc.Container createLinkToMedia(WorksPage p, FMT... fmts) {
		FMT f = new FMT(fmts);
		EdbDoc.Container c = new EdbDoc.Container();
		for (Output o : p.outputs) {
			if (!o.write || !f.has(o.bit) || o.bit == F_HTML.bits) continue;
			if (c.hasContent()) c.add(new EdbDoc.Text(" "));
			c.add(new EdbDoc.Text("[" + o.doc.getFormat() + "]").linkTo(urlOf(p, o.suffix)));
		}
		return c;
	}

	/**
	 * Links into the EDB web front end (EDB.createWebBrowserURL). mode 1 labels the link with the
	 * front end's name, any other mode with the EID.
	 */
	private EdbDoc.Content edbLink(EdbEIDHolder e, int mode, String name) {
		if (e == null || e.eid() == null || !e.eid().isValid()) return EdbDoc.Text.Blank;
		String label = (mode == 1) ? "[" + name + "]" : "" + e.eid();
		return new EdbDoc.Text(label).linkTo(EDB.createWebBrowserURL(e), HTML.Attr.Target_blank);
	}

	public EdbDoc.Content createLinkToEDB(EdbEIDHolder e, int mode) {
		return edbLink(e, mode, "EDB");
	}

	public EdbDoc.Content createLinkToEdbClient(EdbEIDHolder e, int mode) {
		return edbLink(e, mode, "EDB Client");
	}

	public EdbDoc.Content createLinkToEDBBySelector(EdbEID eid, int mode) {
		return edbLink(eid, mode, "EDB");
	}

	/**
	 * Entries of interest: persons the printers show in bold.
	 */
	public void addEOI(EdbEID e) {
		if (e == null) return;
		eois.add(e);
		contentPrinter.addEOI(e);
		for (EdbPrint p : printers()) p.addEOI(e);
	}

	public void clearEOI() {
		eois.clear();
		contentPrinter.clearEOI();
		for (EdbPrint p : printers()) p.clearEOI();
	}

	private List<EdbPrint> printers() {
		List<EdbPrint> l = new ArrayList<>();
		for (Output o : outputs) if (o.printer != null) l.add(o.printer);
		if (uss != null && !l.contains(uss)) l.add(uss);
		if (xlsx != null && !l.contains(xlsx)) l.add(xlsx);
		return l;
	}

	/**
	 * The content of a tuple (or of the tuple of an EID) as a readable line.
	 */
	public EdbDoc.Content createContent(EdbEIDHolder h) {
		EdbTuple t = (h instanceof EdbTuple) ? (EdbTuple) h : (h == null ? null : edb.getTuple(h));
		if (t == null) return new EdbDoc.Text(h == null ? "" : "" + h.eid());
		return contentPrinter.createContent(t);
	}

	/**
	 * The values of one column of a tuple, joined by ", ".
	 */
	public EdbDoc.Content createContent(EdbTuple t, String xn) {
		if (t == null) return EdbDoc.Text.Blank;
		StringBuilder sb = new StringBuilder();
		for (EdbDatum d : t.iterable(xn)) {
			EdbCaption c = d.getCaption();
			String s = (c == null) ? "" : c.getMain();
			if ((s == null || s.isBlank()) && d.eidIsValid()) {
				c = edb.getCaption(d);
				s = (c == null) ? "" : c.getMain();
			}
			if (s == null || s.isBlank()) continue;
			if (sb.length() > 0) sb.append(", ");
			sb.append(s);
		}
		return new EdbDoc.Text(sb);
	}

	/**
	 * The printer of the USS output; one that prints nowhere when the page has none.
	 */
	public synchronized EdbPrint getUSS() {
		if (uss == null) uss = detachedPrinter("USS");
		return uss;
	}

	public synchronized EdbPrint getXLSX() {
		if (xlsx == null) xlsx = detachedPrinter("XLSX");
		return xlsx;
	}

	private EdbPrint detachedPrinter(String format) {
		EdbPrint p = EdbPrint.getInstance(edb, "SPREADSHEET", detached(format));
		for (EdbEID e : eois) p.addEOI(e);
		return p;
	}

	/**
	 * The HTML writer; one that prints nowhere when the page has no HTML output.
	 */
	public synchronized HTML getHTML() {
		if (html == null) html = (HTML) detached("HTML");
		return html;
	}
}
