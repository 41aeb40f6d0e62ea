import com.elsevier.scival.SciValPublications;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.ScopusSource;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {
	/**
	 * Column header text paired with the explanation shown for it in the MT4 evaluation sheet.
	 */
	static class Column_NameDescription{
		String	name;
		String	description;
		Column_NameDescription(String cn, String desc) {
			name = cn;
			description = desc;
		}
	};
	public static class Kind extends WorkKind {
		public Kind(int id, String n) { super(id,n); }
		public Kind(int id, String s, String n) { super(id,s,n); }
		public Kind(int id, String s, String n, String kn) { super(id,s,n,kn); }
	};
	protected EIDSet s_year_kind[][];
	boolean checkLatin = false;
	protected EIDSet s_year_kind_latin[][];
	Kind kinds[];
	static WorksPage.FMT fmt_truss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP,WorksPage.F_USS,WorksPage.F_XLSX});
	static WorksPage.FMT fmt_ss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_USS,WorksPage.F_XLSX});

	static final int EID_CATEGORY_Education = 147935;
	static final int EID_CATEGORY_Research = 147936;
	static final int EID_CATEGORY_SocialContribution = 147937;
	static final int EID_CATEGORY_Management = 147940;
	static final int EID_CATEGORY_Support = 147941;
	static final int EID_CATEGORY_Diagnosis = 147942;

	private static Map<Scopus.ScopusArticleId,SciValPublications.PublicationInfo> m_scopusId2Publications
		= Collections.synchronizedMap(new HashMap<Scopus.ScopusArticleId,SciValPublications.PublicationInfo>());

	Retriever wr_all;
	Retriever wr_year[];

	public static void initialize(WorksManager mgr) {
		WorksRetriever.initialize(mgr);

		{
			EdbDate2 p = manager.getPeriod();
			// Article is always prefetched. Patent and Prize are skipped when onlyArticle is set,
			// and the two social kinds are also skipped for studentContribution surveys.
			new Article().prefetch(p,false);
			if (!EdbSurvey.onlyArticle) {
				new Patent().prefetch(p,false);
				new Prize().prefetch(p,false);
				if (!EdbSurvey.studentContribution) {
					new SocialActivity().prefetch(p,false);
					new SocialCooperation().prefetch(p,false);
				}
			}
		}
	}

	Works(TableInfo tbl, Kind ks[], boolean chkLatin) {
		super(tbl);
		this.kinds = ks;
		wr_all = new Retriever();
		wr_year = createRetrievers(YEARs);
		this.s_year_kind = createEIDSets(YEARs,ks.length);
		// Latin tracking is always off for outcomesForFinance surveys. In that case
		// s_year_kind_latin stays null.
		this.checkLatin = chkLatin && !EdbSurvey.outcomesForFinance;
		if (this.checkLatin)
			this.s_year_kind_latin = createEIDSets(YEARs,ks.length);
	}

	/**
	 * Merges w into this Works, but only for years where dst.doMerge(src,y) holds. The all-years
	 * retriever is always merged in full, whatever the period.
	 */
	void merge(Works w, WorksAbs dst, WorksAbs src, EdbDate2 period) {
		wr_all.merge(w.wr_all);
		for (int y=0;y<YEARs;++y) if (dst.doMerge(src,y)) {
			EdbDate2 yp = manager.y2period(y);
			EdbDate2 p = period.intersection(yp);
			if (p.isEmpty())
				continue;
			// The merge period covers the whole year, so the other Works' sets are taken over
			// without checking each EID.
			if (p.equals(yp)) {
				wr_year[y].merge(w.wr_year[y]);
				for (int k=0;k<kinds.length;++k) {
					s_year_kind[y][k].addAll(w.s_year_kind[y][k]);
					if (this.checkLatin && w.checkLatin)
						s_year_kind_latin[y][k].addAll(w.s_year_kind_latin[y][k]);
				}
			} else {
				// The period covers only part of year y. Each EID is checked against the merge
				// period, and ones already present are skipped.
				for (EdbEID eid : w.wr_year[y].getResultEIDList()) {
					if (wr_year[y].contains(eid))
						continue;
					if (!isInPeriod(eid,period))
						continue;
					wr_year[y].add(eid);
				}
				for (int k=0;k<kinds.length;++k) {
					// This loop iterates over a copy of the source set instead of the live set.
					for (EdbEID eid : new ArrayList<EdbEID>(w.s_year_kind[y][k])) {
						if (s_year_kind[y][k].contains(eid))
							continue;
						if (!isInPeriod(eid,period))
							continue;
						s_year_kind[y][k].add(eid);
					}
					// Latin sets exist only when checkLatin is true, so both sides must have it
					// before copying.
					if (this.checkLatin && w.checkLatin) {
						for (EdbEID eid : new ArrayList<EdbEID>(w.s_year_kind_latin[y][k])) {
							if (s_year_kind_latin[y][k].contains(eid))
								continue;
							if (!isInPeriod(eid,period))
								continue;
							s_year_kind_latin[y][k].add(eid);
						}
					}
				}
			}
		}
	}
	abstract boolean isInPeriod(EdbEID eid, EdbDate2 period);

	abstract void requestWorks(WorksAbs wa, EdbDate2 period, EdbCondition condition, boolean doQuery);
	abstract void requestPerson(WorksAbs wa, EdbDate2 period, EdbPerson person, boolean doQuery);
	abstract void requestOrganization(WorksAbs wa, EdbDate2 period, EdbOrganization org, boolean doQuery);
	abstract void requestOrganizationByStudent(WorksAbs wa, EdbDate2 period, EdbOrganization org, Collection<EdbEID> titles, boolean doQuery);
	abstract void requestByStudent(WorksAbs wa, EdbDate2 period, EdbOrganization org, Collection<EdbEID> titles, boolean doQuery);
	public void request(WorksAbs wa, EdbDate2 p, EdbTuple tuple) { request(wa,p,tuple,true); }
	/**
	 * Tuples that are neither a person nor an organization are ignored, and nothing is requested
	 * for them.
	 */
	public void request(WorksAbs wa, EdbDate2 p, EdbTuple tuple, boolean doQuery) {
		if (tuple.isPerson())
			requestPerson(wa,p,(EdbPerson)tuple,doQuery);
		else if (tuple.isOrganization())
			requestOrganization(wa,p,(EdbOrganization)tuple,doQuery);
	}
	@Override
	public void request(EdbDate2 p, EdbTuple tuple) { request((WorksAbs)null,p,tuple,true); }
	@Override
	public void request(EdbDate2 p, EdbTuple tuple, boolean doQuery) { request((WorksAbs)null,p,tuple,doQuery); }
	void requestStudent(WorksAbs wa, EdbDate2 p, EdbTuple tuple, Collection<EdbEID> titles) { requestStudent(wa,p,tuple,titles,true); }
	void requestStudent(WorksAbs wa, EdbDate2 p, EdbTuple tuple, Collection<EdbEID> titles, boolean doQuery) {
		// With studentContribution, the tuple is cast to EdbOrganization without checking, so it
		// must be an organization.
		if (EdbSurvey.studentContribution)
			requestByStudent(wa,p,(EdbOrganization)tuple,titles,doQuery);
		else if (tuple.isOrganization())
			requestOrganizationByStudent(wa,p,(EdbOrganization)tuple,titles,doQuery);
	}

	@Override
	public void retrieve() {
		wr_all.retrieve();
		for (int y=0;y<YEARs;++y)
			wr_year[y].retrieve();
	}

	private static Set<EdbEID> s_eids_checkForOrganizationEvaluation = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_natureIndexed2018 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_natureIndexed2023 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_journalTop1 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_journalTop5 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_journalTop10 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Set<EdbEID> s_eids_journalTop25 = Collections.synchronizedSet(new HashSet<EdbEID>());
	private static Map<EdbEID,Double> m_eid2journalPercentile = Collections.synchronizedMap(new HashMap<EdbEID,Double>());
	private static Map<EdbEID,Double> m_eid2journalSNIP = Collections.synchronizedMap(new HashMap<EdbEID,Double>());
	static String[] ScopusSupplementTypes = {"AUID","AFID"};
	static final int MT4_affiliate_years = 1;
	static final double MT4_TH_Years = 2.0;
	static final double MT4_TH_least_article_TimesCited_per_year = 2.5;
	static final double MT4_TH_least_article_TimesCited_fresh = 4.0;
	static final double MT4_TH_article_FWCI_old = 1.0;
	static final double MT4_TH_article_FWCI_fresh = 1.5;
	static final double MT4_TH_article_CB_old = 90.0;
	static final double MT4_TH_article_CB_fresh = 90.0;
	static final double MT4_TH_journal_CB = 90.0;
	static Column_NameDescription[] XLSXCreatorForMT4Evaluation_nameDescriptions = {
		new Column_NameDescription("業績説明書",				"研究業績説明書掲載の推奨"),
		new Column_NameDescription("研究No.",				"研究テーマの整理番号（作業用）"),
		new Column_NameDescription("採用",					"研究究業績説明書の論文欄に記載（作業用）"),
		new Column_NameDescription("推奨値",					"研究テーマの推奨値（採用した論文の推奨値の合計）（作業用）"),
		new Column_NameDescription("YEAR",					"著作の発行年（EDBの年月日）"),
		new Column_NameDescription("KIND",					"著作の種別（審査論文，国際会議，等）"),
		new Column_NameDescription("EID",					"EDBの識別子"),
		new Column_NameDescription("N.I.2018",				"Nature Index Journals @ 2018に掲載されている場合には◯．"),
		new Column_NameDescription("N.I.2023",				"Nature Index Journals @ 2023に掲載されている場合には◯．"),
		new Column_NameDescription("雑誌SNIP",				"掲載誌のSNIP値（SNIP=1.0が分野における標準的な雑誌インパクト値）"),
		new Column_NameDescription("Top%雑誌",				"掲載誌のTop%（100.0−ジャーナルパーセンタイル）"),
		new Column_NameDescription("Scopus.eid",			"Scopusにおける著作情報の識別子．"),
		new Column_NameDescription("被引用数",				"Scopusで計数されている被引用の回数．"),
		new Column_NameDescription("FWCI",					"Scopusで算出されている著作のインパクト値．（FWCI=1.0が分野における標準的な著作インパクト値）"),
		new Column_NameDescription("Top%論文",				"著作のTop%（100.0−著作の被引用パーセンタイル）"),
		new Column_NameDescription("インパクト",				"論文のインパクト値（FWCIとSNIPの荷重和）"),
		new Column_NameDescription("トピッククラスタ",		"SciValで定義されたトピッククラスタ"),
		new Column_NameDescription("トピック",				"SciValで定義されたトピック"),
		new Column_NameDescription("トピック関連強度",		"SciValで定義されたトピックの関連強度"),
		new Column_NameDescription("責任著者",				"当該部局に責任著者がいる場合に◎．責任著者の指定が無い場合には△．"),
		new Column_NameDescription("教員名",					"本学所属の研究者を抽出（先頭の◎は責任著者を表す）"),
		new Column_NameDescription("所属(当時)",				"著作発表時の研究者の所属．"),
		new Column_NameDescription("書誌情報等",				"著作の書誌情報（研究業績説明書⑬への転記用）"),
		new Column_NameDescription("掲載論文のDOI",			"著作のDigital Object Identifier（研究業績説明書⑬への転記用）"),
		new Column_NameDescription("客観的指標（推奨）",		"判断根拠⑩（客観的指標等）に示す文章例（根拠として強いと考えられるもの）"),
		new Column_NameDescription("客観的指標（その他）",	"判断根拠⑩（客観的指標等）に示す文章例（根拠として弱いと考えられるもの）"),
		new Column_NameDescription("研究No.（再掲）",			"研究テーマの整理番号（作業用）（再掲）")
	};
	private static Semaphore xlsx_creators = new Semaphore(32, true);
	static ExtDBArticleResolver.Scopus scopus_resolver = new ExtDBArticleResolver.Scopus();
	static Map<EdbEID,Set<Scopus.ScopusArticleId>> m_edbid2scopusid = Collections.synchronizedMap(new HashMap<EdbEID,Set<Scopus.ScopusArticleId>>());
	static Map<Scopus.ScopusArticleId,EdbExtDB_Scopus.Article> m_scopusid2article = Collections.synchronizedMap(new HashMap<Scopus.ScopusArticleId,EdbExtDB_Scopus.Article>());

	private static List<ScopusSource> collectScopusSources(EdbArticle article) {
		List<ScopusSource> l_sources = new ArrayList<ScopusSource>();
		Set<ISSN> s_issns = new HashSet<ISSN>();
		{
			// An ISSN set is used so that the article's own ISSN and its magazines' ISSNs are
			// looked up only once each, even when they repeat.
			ISSN issn = article.getISSN();
			if (Logistics.isValid(issn))
				s_issns.add(issn);
		}
		for (EdbDatum datum : article.iterable("@.magazine")) {
			// Magazine links with an invalid EID, or with no stored tuple, add no ISSNs.
			if (!datum.eidIsValid()) continue;
			EdbMagazine magazine = edb.getTuple(EdbMagazine.class,datum);
			if (magazine == null) continue;
			s_issns.addAll(magazine.getISSNSet());
		}
		EdbExtDB_ISSN issnCtxt = new EdbExtDB_ISSN(edb);
		for (ISSN iss : s_issns) {
			UTLF u = issnCtxt.getUTLF(iss.getLocalId(1));
			// ISSNs with no stored UTLF are skipped. An article can therefore yield an empty
			// source list, and its indicators then stay unset.
			if (u == null) continue;
			for (UDict scopusSource : u.getObjectList(UDict.class,new UPath("Scopus")))
				l_sources.add(new ScopusSource(scopusSource,null));
		}
		return l_sources;
	}
	// records the journal indicators (Nature Index, percentile, SNIP) of an article once
	private static void checkForOrganizationEvaluation(EdbArticle article) {
		if (s_eids_checkForOrganizationEvaluation.contains(article.eid()))
			return;
		// -1 marks "no value". A value is stored only if some source reports one that is 0 or
		// more. When an article has several sources, the last source in the list sets both values,
		// not the highest.
		double percentile = -1;
		double snip = -1;
		for (ScopusSource source : collectScopusSources(article)) {
			if (source.isNatureIndexed2018())
				s_eids_natureIndexed2018.add(article.eid());
			if (source.isNatureIndexed2023())
				s_eids_natureIndexed2023.add(article.eid());
			int ayear = article.getFiscalYear();
			// MT4 evaluation reads indicators for the article's own fiscal year; other surveys
			// read the year before.
			if (EdbSurvey.forMT4Evaluation) {
				percentile = source.getMaximumPercentile(ayear,null);
				snip = source.getSNIP(ayear,null);
			} else {
				percentile = source.getMaximumPercentile(ayear-1,null);
				snip = source.getSNIP(ayear-1,null);
			}
		}
		if (percentile >= 0) m_eid2journalPercentile.put(article.eid(),percentile);
		// The thresholds nest, so one article can land in several sets. A percentile of 96 goes
		// into Top5, Top10 and Top25 but not Top1.
		if (percentile >= 99) s_eids_journalTop1.add(article.eid());
		if (percentile >= 95) s_eids_journalTop5.add(article.eid());
		if (percentile >= 90) s_eids_journalTop10.add(article.eid());
		if (percentile >= 75) s_eids_journalTop25.add(article.eid());
		if (snip >= 0) m_eid2journalSNIP.put(article.eid(),snip);
		// The article is marked done only after all sets are filled, so a later call for the same
		// EID returns early without rereading sources.
		s_eids_checkForOrganizationEvaluation.add(article.eid());
	}
	abstract void classifyWork(WorksAbs wa, EdbTuple tuple, int year);
	public void classify(WorksAbs wa, boolean doClassify) {
		// Retrieval runs first so that each year's result list is filled before it is read.
		retrieve();
		for (int y=0;y<YEARs;++y) {
			List<EdbEID> set = wr_year[y].getResultEIDList();
			for (EdbEID eid : set) {
				EdbTuple tuple = edb.getTuple(eid);
				// EIDs with no stored tuple are skipped.
				if (tuple == null) continue;
				tuple.mapping();
				if (doClassify)
					classifyWork(wa,tuple,y);
				// Journal indicators are collected only for articles, and only in organization or
				// MT4 evaluation surveys. This is independent of doClassify.
				if (!(EdbSurvey.forOrganizationEvaluation || EdbSurvey.forMT4Evaluation)) continue;
				if (!tuple.isArticle()) continue;
				checkForOrganizationEvaluation((EdbArticle)tuple);
			}
		}
		// Runs once, after every year has been classified.
		if (EdbSurvey.outcomesForFinance)
			classifyForOutcomesForFinance(wa);
	}
	void classifyForOutcomesForFinance(WorksAbs wa) {
	}

}
