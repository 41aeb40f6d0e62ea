// Stand-in for the EDB client and server (the real library/server is not available): serves the tuples of the UTLF data file named by the system property edb.data.
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EDB {
	/** The top organization of the sample institution (サンプル学院). */
	public static final EdbEID EID_MyOrganizationTop = new EdbEID(100000);
	private static volatile UTLFResolver utlfResolver;

	private final Map<EdbEID, EdbTuple> tuples = new HashMap<>();
	private final Map<String, List<EdbTuple>> byTable = new LinkedHashMap<>();
	private final Map<String, EdbTable> tables = new LinkedHashMap<>();
	private final Set<EdbEID> teacherTitles = new HashSet<>();
	private final Map<String, List<UDict>> students = new HashMap<>();
	private final Map<EdbEID, String> passwords = new HashMap<>();
	private EdbEID defaultOperator = EdbEID.NULL, operator = EdbEID.NULL;
	private volatile EdbDate present;
	private int queueSize = Integer.MAX_VALUE;
	private ThreadPoolExecutor workers;
	private int pending;
	private final Object lock = new Object();

	public record EgResult(List<EdbEID> eidList) {}

	// ---- connection

	/** Loads the data file of the system property edb.data; false when unset or unreadable. */
	public boolean connect() {
		if (!load()) return false;
		operator = defaultOperator;
		return true;
	}
	/** Succeeds only for a user of the data file with that password; the operator is then that user. */
	public boolean connect(EdbEID user, char[] pass) {
		if (user == null || pass == null || !load()) return false;
		String p = passwords.get(user);
		if (p == null || !MessageDigest.isEqual(p.getBytes(StandardCharsets.UTF_8), new String(pass).getBytes(StandardCharsets.UTF_8))) {
			clear();
			return false;
		}
		operator = user;
		return true;
	}
	/** Opens the PKCS#12 key store with the password (false on a wrong password or file), then loads the data file. */
	public boolean connect(String pkcs12file, char[] pass) {
		try (InputStream in = new FileInputStream(pkcs12file)) {
			KeyStore.getInstance("PKCS12").load(in, pass);
		} catch (Exception ex) {
			System.err.println("EDB: " + pkcs12file + ": " + ex.getMessage());
			return false;
		}
		return connect();
	}
	public EdbEID operator() { return operator; }
	public void egChooseDB(String name) {}
	public void egBegin() {}
	public void egEnd() {}
	public void egClose() { shutdownWorkers(); }

	private synchronized void clear() {
		tuples.clear(); byTable.clear(); tables.clear(); teacherTitles.clear(); students.clear(); passwords.clear();
		defaultOperator = operator = EdbEID.NULL;
	}

	private synchronized boolean load() {
		clear();
		String path = System.getProperty("edb.data", "");
		if (path.isBlank() || !new File(path).canRead()) return false;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
			Element content = child(root, "content"), dict = content == null ? null : child(content, "dict");
			if (dict == null) return false;
			for (Element e : children(dict)) {
				String key = e.getAttribute("key");
				switch (key) {
				case "User" -> passwords.put(new EdbEID(integer(e, "EID")), text(e, "Password"));
				case "Operator" -> defaultOperator = new EdbEID(parseInt(e.getTextContent()));
				case "TeacherTitle" -> teacherTitles.add(new EdbEID(parseInt(e.getTextContent())));
				case "Student" -> students.computeIfAbsent(text(e, "Code"), k -> new ArrayList<>()).add((UDict) toUObject(e));
				case "Table" -> {
					EdbTable t = table(text(e, "XN"));
					t.eid = new EdbEID(integer(e, "EID"));
					for (Element c : children(e)) if (c.getAttribute("key").equals("Student")) t.studentXNs.add(c.getTextContent().trim());
				}
				default -> { if ("dict".equals(e.getTagName())) addTuple(key, e); }
				}
			}
			return true;
		} catch (Exception ex) {
			System.err.println("EDB: cannot load " + path + ": " + ex);
			clear();
			return false;
		}
	}

	private EdbTable table(String xn) { return tables.computeIfAbsent(xn, EdbTable::new); }

	private void addTuple(String xn, Element e) {
		EdbEID eid = new EdbEID(integer(e, "EID"));
		EdbTuple t = switch (xn) {
		case "person" -> new EdbPerson(this, xn, eid);
		case "organization" -> new EdbOrganization(this, xn, eid);
		case "article" -> new EdbArticle(this, xn, eid);
		case "patent" -> new EdbPatent(this, xn, eid);
		case "prize" -> new EdbPrize(this, xn, eid);
		case "magazine" -> new EdbMagazine(this, xn, eid);
		default -> new EdbTuple(this, xn, eid);
		};
		EdbTable tbl = table(xn);
		for (Element c : children(e)) {
			String cxn = c.getAttribute("key");
			if (!cxn.startsWith("@.")) continue;
			tbl.addColumn(cxn);
			addSubs(t.addDatum(cxn, text(c, "ja"), text(c, "en"), new EdbEID(integer(c, "EID")), date(c, "Date"), date(c, "From"), date(c, "To")), c);
		}
		tuples.put(eid, t);
		byTable.computeIfAbsent(xn, k -> new ArrayList<>()).add(t);
	}
	private void addSubs(EdbDatum d, Element e) {
		for (Element c : children(e)) {
			String sxn = c.getAttribute("key");
			if (sxn.startsWith("@.")) addSubs(d.addSub(sxn, text(c, "ja"), text(c, "en"), new EdbEID(integer(c, "EID")), date(c, "Date"), date(c, "From"), date(c, "To")), c);
		}
	}

	// ---- DOM helpers
	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
		return l;
	}
	private static Element child(Element e, String tag) {
		for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
		return null;
	}
	private static Element keyed(Element e, String key) {
		for (Element c : children(e)) if (c.getAttribute("key").equals(key)) return c;
		return null;
	}
	private static String text(Element e, String key) { Element c = keyed(e, key); return c == null ? null : c.getTextContent().trim(); }
	private static int integer(Element e, String key) { return parseInt(text(e, key)); }
	private static EdbDate date(Element e, String key) { return EdbDate.parse(text(e, key)); }
	private static int parseInt(String s) {
		try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException ex) { return 0; }
	}
	private static UObject toUObject(Element e) {
		String v = e.getTextContent().trim();
		switch (e.getTagName()) {
		case "dict": {
			UDict d = new UDict();
			for (Element c : children(e)) d.addNodeObject(c.getAttribute("key"), toUObject(c));
			return d;
		}
		case "integer": return new UInteger(parseInt(v));
		case "real": return new UReal(Double.parseDouble(v));
		case "date": { EdbDate x = EdbDate.parse(v); return new UDate(x.year(), x.month(), x.day()); }
		default: return new UString(v);
		}
	}

	// ---- tuples
	public EdbTuple getTuple(EdbEIDHolder h) {
		if (h == null || h.eid() == null) return null;
		synchronized (this) { return tuples.get(h.eid()); }
	}
	public <T extends EdbTuple> T getTuple(Class<T> c, EdbEIDHolder h) {
		EdbTuple t = getTuple(h);
		return c.isInstance(t) ? c.cast(t) : null;
	}
	public EdbPerson getPerson(EdbEIDHolder h) { return getTuple(EdbPerson.class, h); }
	public EdbOrganization getOrganization(EdbEIDHolder h) { return getTuple(EdbOrganization.class, h); }
	public EdbArticle getArticle(EdbEIDHolder h) { return getTuple(EdbArticle.class, h); }
	/** The caption of the tuple, or one showing the EID when there is no such tuple. */
	public EdbCaption getCaption(EdbEIDHolder h) {
		EdbTuple t = getTuple(h);
		String s = h == null ? "" : "" + h.eid();
		return t != null ? t.getCaption() : new EdbCaption(s, s);
	}
	public boolean titleIsTeacher(EdbEID title) { return title != null && teacherTitles.contains(title); }

	// ---- queries
	public synchronized EdbTable getTable(String xn) { return tables.get(xn); }
	/** All EIDs of a table, in data order. */
	public synchronized List<EdbEID> getTableEIDs(String xn) {
		List<EdbEID> l = new ArrayList<>();
		for (EdbTuple t : byTable.getOrDefault(xn, List.of())) l.add(t.eid());
		return l;
	}
	/** The EIDs of the tuples of the condition's table that satisfy it, in data order. */
	public List<EdbEID> egQuery(EdbTableCondition c) {
		List<EdbTuple> l;
		synchronized (this) { l = new ArrayList<>(byTable.getOrDefault(c.getTable() == null ? "" : c.getTable().getXN(), List.of())); }
		List<EdbEID> r = new ArrayList<>();
		for (EdbTuple t : l) if (c.test(t)) r.add(t.eid());
		return r;
	}
	private static final Pattern EG = Pattern.compile("\\s*([\\w.]+)\\.\\{(.*)\\}\\s*");
	private static final Pattern EG_TERM = Pattern.compile("\\s*(@[\\w.]+)\\s*=\\s*\\\\E\\{(\\d+)\\}\\s*");
	/** Runs an EG query of the form TABLE.{@.xn=\E{EID} & ...}; an unreadable query gives an empty list. */
	public EgResult egLook(String query) {
		Matcher m = EG.matcher(query);
		EdbTable tbl = m.matches() ? getTable(m.group(1)) : null;
		if (tbl == null) return new EgResult(List.of());
		EdbTableCondition c = new EdbTableCondition(tbl, null);
		for (String term : m.group(2).split("&")) {
			Matcher tm = EG_TERM.matcher(term);
			if (!tm.matches()) return new EgResult(List.of());
			c.addCondition(EdbColumnCondition.createCondition(tbl, tm.group(1), new EdbEID(Integer.parseInt(tm.group(2)))));
		}
		return new EgResult(egQuery(c));
	}
	/** kind "studentcode", query "CODE LANG=code": a UTLF whose content holds each matching Student record under "Student"; null if none. */
	public UTLF egLookup(String kind, String query) {
		if (!"studentcode".equals(kind) || query == null || query.isBlank()) return null;
		List<UDict> l;
		synchronized (this) { l = students.get(query.trim().split("\\s+")[0]); }
		if (l == null) return null;
		UDict d = new UDict();
		for (UDict s : l) d.addNodeObject("Student", s);
		UTLF u = new UTLF();
		u.setContentDict(d);
		return u;
	}

	// ---- settings
	public static String createWebBrowserURL(EdbEIDHolder h) {
		return System.getProperty("edb.web", "https://edb.example.org/") + "?eid=" + (h == null ? EdbEID.NULL : h.eid());
	}
	public void setPresent(int yyyymmdd) { present = EdbDate.parse(String.format("%08d", yyyymmdd)); }
	public EdbDate getPresentDate() { EdbDate p = present; return p != null && p.isUsable() ? p : today(); }
	static EdbDate today() { LocalDate d = LocalDate.now(); return new EdbDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth()); }
	public long getNow() { return System.currentTimeMillis(); }
	public void setUTLFResolver(UTLFResolver r) { utlfResolver = r; }
	/** The resolver last given to setUTLFResolver (any EDB). */
	public static UTLFResolver getUTLFResolver() { return utlfResolver; }
	public void setTextOperationVerbose(boolean b) {}
	public void setLookupCacheCapacity(int n) {}

	// ---- workers
	public void setWorkers(int n) {
		synchronized (lock) {
			int k = Math.max(1, n);
			if (workers == null) workers = newPool(k);
			else if (k >= workers.getCorePoolSize()) { workers.setMaximumPoolSize(k); workers.setCorePoolSize(k); }
			else { workers.setCorePoolSize(k); workers.setMaximumPoolSize(k); }
		}
	}
	/** At most n tasks wait in the queue; a caller other than a worker then waits for room. */
	public void setTaskQueueSize(int n) { synchronized (lock) { queueSize = Math.max(1, n); } }
	private static ThreadPoolExecutor newPool(int n) {
		return new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, "edb-worker");
			t.setDaemon(true);
			return t;
		});
	}
	/** Runs task.accept(context) on a worker thread (priority is not used). */
	public <T> void startWorker(Consumer<T> task, T context, int priority) {
		synchronized (lock) {
			if (workers == null) workers = newPool(4);
			boolean inWorker = Thread.currentThread().getName().equals("edb-worker");
			while (!inWorker && workers.getQueue().size() >= queueSize) {
				try { lock.wait(100); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
			}
			pending++;
			workers.execute(() -> {
				try {
					task.accept(context);
				} catch (Throwable ex) {
					ex.printStackTrace(System.err);
				} finally {
					synchronized (lock) { pending--; lock.notifyAll(); }
				}
			});
		}
	}
	/** Waits until every started task (also those started while waiting) has finished. */
	public void waitForWorkers() {
		synchronized (lock) {
			while (pending > 0) {
				try { lock.wait(); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
			}
		}
	}
	private void shutdownWorkers() {
		waitForWorkers();
		synchronized (lock) { if (workers != null) workers.shutdown(); workers = null; }
	}
}
