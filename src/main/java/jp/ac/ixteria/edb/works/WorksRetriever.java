package jp.ac.ixteria.edb.works;

import java.lang.Character.UnicodeScript;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.elsevier.scopus.ArticleAbstract;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * Retrieval of the works of one table: the queries sent to the EDB, their results, and the sets
 * the works are classified into.
 */
public abstract class WorksRetriever {

	protected static EDB edb;
	protected static WorksManager manager;
	/** Number of target years; 0 until initialize. */
	protected static int YEARs;
	/** The persons in display order (教員リスト); filled by initialize. */
	public static TableInfo tbl_person = new TableInfo("教員", "person");

	/**
	 * Must be called once the term is set and before any work is requested. Works objects made
	 * earlier (while the config is read) have no year slots and are rebuilt later.
	 */
	protected static void initialize(WorksManager mgr) {
		manager = mgr;
		edb = mgr.getEDB();
		YEARs = mgr.getYears();
		tbl_person.fill();
	}

	/**
	 * A table of works: its display name and XN. Made in static initializers, before the EDB is
	 * known, so the table itself is looked up on first use.
	 */
	public static class TableInfo {
		public final String name;
		public final String xn;
		/** Every EID of the table in display (data) order; empty until prefetched. */
		public List<EdbEID> l_all = Collections.emptyList();
		private EdbTable table;

		public TableInfo(String name, String xn) {
			this.name = name;
			this.xn = xn;
		}

		public synchronized EdbTable getTable() {
			if (table == null)
				table = edb.getTable(xn);
			return table;
		}

		synchronized void fill() {
			if (l_all.isEmpty())
				l_all = Collections.unmodifiableList(new ArrayList<>(edb.getTableEIDs(xn)));
		}
	}

	/**
	 * A kind of work: its EID (the @.kind value), a short name for graph legends, a name, and a
	 * label for summaries (kname; when it is not given the summaries show the EID).
	 */
	public static class WorkKind {
		public final int eid;
		public final String sname;
		public final String name;
		public final String kname;

		public WorkKind(int id, String name) {
			this(id, name, name, null);
		}

		public WorkKind(int id, String sname, String name) {
			this(id, sname, name, null);
		}

		public WorkKind(int id, String sname, String name, String kname) {
			this.eid = id;
			this.sname = sname;
			this.name = name;
			this.kname = kname;
		}

		public String getKindName() {
			return TextUtility.textIsValid(kname) ? kname : name;
		}
	}

	/**
	 * A set of EIDs in insertion order. The single operations are synchronized, as sets of one
	 * body may be read while another thread adds to them.
	 */
	public static class EIDSet extends LinkedHashSet<EdbEID> {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized boolean add(EdbEID e) {
			return super.add(e);
		}

		@Override
		public synchronized boolean addAll(Collection<? extends EdbEID> c) {
			return super.addAll(new ArrayList<>(c));
		}

		@Override
		public synchronized boolean remove(Object o) {
			return super.remove(o);
		}

		@Override
		public synchronized boolean removeAll(Collection<?> c) {
			return super.removeAll(new LinkedHashSet<>(c));
		}

		@Override
		public synchronized boolean retainAll(Collection<?> c) {
			return super.retainAll(new LinkedHashSet<>(c));
		}

		@Override
		public synchronized boolean contains(Object o) {
			return super.contains(o);
		}

		@Override
		public synchronized int size() {
			return super.size();
		}

		@Override
		public synchronized Object[] toArray() {
			return super.toArray();
		}

		@Override
		public synchronized <T> T[] toArray(T[] a) {
			return super.toArray(a);
		}
	}

	/**
	 * Queries of one year (or of all years) and their results. Requests are kept until retrieve
	 * runs them; each request runs once, so retrieve may be called any number of times. EIDs
	 * merged or added from elsewhere join the results.
	 */
	public static class Retriever {
		private final List<EdbTableCondition> l_requests = new ArrayList<>();
		private int done;
		private final LinkedHashSet<EdbEID> s_results = new LinkedHashSet<>();

		/** A null condition (a year outside the period) is ignored. */
		public synchronized void request(EdbTableCondition c) {
			if (c != null)
				l_requests.add(c);
		}

		public synchronized void retrieve() {
			for (; done < l_requests.size(); ++done)
				s_results.addAll(edb.egQuery(l_requests.get(done)));
		}

		public synchronized boolean queried() {
			return !l_requests.isEmpty();
		}

		/** The first condition requested, or null. */
		public synchronized EdbTableCondition getCondition() {
			return l_requests.isEmpty() ? null : l_requests.get(0);
		}

		/** The results in the order found. */
		public synchronized List<EdbEID> getResultEIDList() {
			return new ArrayList<>(s_results);
		}

		public synchronized boolean contains(EdbEID eid) {
			return s_results.contains(eid);
		}

		public synchronized void add(EdbEID eid) {
			s_results.add(eid);
		}

		/** Takes over the other's results, retrieving them first. */
		public void merge(Retriever other) {
			if (other == null || other == this)
				return;
			other.retrieve();
			List<EdbEID> list = other.getResultEIDList();
			synchronized (this) {
				s_results.addAll(list);
			}
		}

		/**
		 * The latest update among the results (the dates of their @.updated data); null when none
		 * carries one.
		 */
		public EdbDate getLatestUpdateDate() {
			retrieve();
			EdbDate latest = null;
			for (EdbEID eid : getResultEIDList()) {
				EdbTuple t = edb.getTuple(eid);
				if (t == null)
					continue;
				for (EdbDatum datum : t.iterable("@.updated")) {
					EdbDate d = datum.getDate();
					if (WorksManager.isDate(d) && (latest == null || latest.compareTo(d) < 0))
						latest = d;
				}
			}
			return latest;
		}
	}

	public TableInfo tbl;

	protected WorksRetriever(TableInfo tbl) {
		this.tbl = tbl;
	}

	/** Retrievers for n years, none missing. */
	protected Retriever[] createRetrievers(int n) {
		Retriever[] rs = new Retriever[n];
		for (int y = 0; y < n; ++y)
			rs[y] = new Retriever();
		return rs;
	}

	/** Empty sets [year][kind], none missing. */
	protected EIDSet[][] createEIDSets(int years, int kinds) {
		EIDSet[][] sets = new EIDSet[years][kinds];
		for (int y = 0; y < years; ++y)
			for (int k = 0; k < kinds; ++k)
				sets[y][k] = new EIDSet();
		return sets;
	}

	/**
	 * Makes the table's l_all, every EID of the table in display order (once per table). With
	 * readTuples the tuples of period p are also read and mapped ahead.
	 */
	protected void prefetch(EdbDate2 p, boolean readTuples) {
		tbl.fill();
		if (!readTuples)
			return;
		for (EdbEID eid : edb.egQuery(baseCondition(p))) {
			EdbTuple t = edb.getTuple(eid);
			if (t != null)
				t.mapping();
		}
	}

	public abstract void request(EdbDate2 p, EdbTuple t);

	public abstract void request(EdbDate2 p, EdbTuple t, boolean doQuery);

	public abstract void retrieve();

	public abstract void classify();

	public abstract void classify(boolean doClassify);

	public abstract List<String> getPersonXN();

	public abstract List<String> getOrganizationXN();

	public abstract EdbTableCondition baseCondition(EdbDate2 p);

	/**
	 * Whether a work counts as 欧文: its language is not Japanese; when it gives no language, its
	 * title is written in Latin script.
	 */
	protected boolean languageIsLatin(EdbTuple t, String languageXN, String titleXN) {
		boolean hasLanguage = false;
		for (EdbDatum d : t.iterable(languageXN)) {
			EdbCaption c = d.getCaption();
			String ja = c.getMainJapanese();
			String en = c.getMainEnglish();
			if (!TextUtility.textIsValid(ja) && !TextUtility.textIsValid(en))
				continue;
			hasLanguage = true;
			if ((ja != null && ja.contains("日本")) || (en != null && en.toLowerCase().startsWith("japan")))
				return false;
		}
		if (hasLanguage)
			return true;
		for (EdbDatum d : t.iterable(titleXN)) {
			EdbCaption c = d.getCaption();
			String title = TextUtility.textIsValid(c.getMainJapanese()) ? c.getMainJapanese() : c.getMainEnglish();
			if (TextUtility.textIsValid(title))
				return isLatinScript(title);
		}
		return false;
	}

	/** True when the text has letters and all of them are Latin. */
	private static boolean isLatinScript(String s) {
		boolean letter = false;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (!Character.isLetter(cp))
				continue;
			if (UnicodeScript.of(cp) != UnicodeScript.LATIN)
				return false;
			letter = true;
		}
		return letter;
	}

	/**
	 * The Scopus articles that the Scopus database lists under one of the person's AUIDs; empty
	 * without that database.
	 */
	protected Set<Scopus.ScopusArticleId> retrieveScopusArticleIdsViaAUID(EdbPerson p) {
		Set<Scopus.ScopusArticleId> set = new LinkedHashSet<>();
		PgRDB db = Logistics.extrdbCluster;
		if (db == null || p == null)
			return set;
		List<String> auids = new ArrayList<>();
		for (Scopus.ScopusAuId auid : p.getScopusAuIds())
			if (Logistics.isValid(auid))
				auids.add(auid.getLocalId(1));
		if (auids.isEmpty())
			return set;
		try {
			for (String id : db.select1(new PgRDB.Fields(ArticleAbstract.extrdb_c_eid),
					new PgRDB.From(ArticleAbstract.extrdb_t_author),
					new PgRDB.Where(ArticleAbstract.extrdb_c_auid.in(auids))))
				if (TextUtility.textIsValid(id))
					set.add(new Scopus.ScopusArticleId(id));
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
		}
		return set;
	}
}
