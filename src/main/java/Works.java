/*
 * Counts and lists a unit's works (articles, patents, prizes, social activities and social
 * cooperation) per year and per kind, and prints summary tables and detail lists from those
 * counts. A subclass fixes the table, its kinds and its date and person columns. The request
 * methods build one table condition for the whole period and one per year, and requestExec hands
 * them to wr_all and wr_year. classify then runs retrieve and sends each fetched tuple through
 * classifyWork into s_year_kind[year][kind] and s_year_kind_latin, so calls must go request,
 * classify, then print. In the evaluation modes, journal indicators go into static synchronized
 * sets and maps shared by every instance and thread. The MT4 list is gathered into one container
 * that a background thread writes to an XLSX file, and Article adds, in outcomesForFinance mode,
 * Scopus article IDs found through author or organization identifiers but not registered in the
 * database.
 */
import com.elsevier.scival.SciValPublications;
import com.elsevier.scopus.ArticleAbstract;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.Semaphore;
import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.ScopusSource;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.AttributeSpi;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.RealText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksPage.FMT;
import jp.ac.ixteria.edb.works.WorksRetriever;
import static jp.ac.ixteria.edb.EdbDoc.BlankCell;
import static jp.ac.ixteria.edb.EdbDoc.Text.NewLine;
import static jp.ac.ixteria.edb.EdbDoc.createBlock;
import static jp.ac.ixteria.edb.EdbDoc.createCell;
import static jp.ac.ixteria.edb.EdbDoc.createTableRow;
import static jp.ac.ixteria.edb.works.WorksPage.F_HTML;
import static jp.ac.ixteria.edb.works.WorksPage.F_USS;
import static jp.ac.ixteria.edb.works.WorksPage.F_WP;
import static jp.ac.ixteria.edb.works.WorksPage.F_XLSX;

/**
 * Base for one table's counts, held at three levels: wr_all for the whole requested period,
 * wr_year with one retriever per year index from 0 to YEARs-1, and the kind sets, indexed by that
 * same year index and by position in kinds. Subclasses decide which column holds the date, how a
 * tuple picks its kind and what counts as being inside a period.
 */
public abstract class Works extends WorksRetriever {
	/**
	 * Header name and description pair for the MT4 spreadsheet. XLSXCreatorForMT4Evaluation writes
	 * every pair as a row of its description sheet and uses the names alone as the header row of
	 * its list sheet.
	 */
	static class Column_NameDescription{
		String	name;
		String	description;
		Column_NameDescription(String cn, String desc) {
			name = cn;
			description = desc;
		}
	};
	/**
	 * When false, s_year_kind_latin is never allocated and every getLatin* method returns 0. The
	 * constructor turns it off in outcomesForFinance mode, whatever the subclass asks for.
	 */
	boolean checkLatin = false;

	/**
	 * Category EIDs for prize fields. The same three values, 147935, 147936 and 147937, appear as
	 * the kind EIDs in Prize.myKinds and as the cases of its classifyWork switch.
	 */
	static final int EID_CATEGORY_Education = 147935;
	static final int EID_CATEGORY_Research = 147936;
	static final int EID_CATEGORY_SocialContribution = 147937;
	static final int EID_CATEGORY_Management = 147940;
	static final int EID_CATEGORY_Support = 147941;
	static final int EID_CATEGORY_Diagnosis = 147942;

	/**
	 * Retriever over the whole requested period. merge copies it without any period filter, and
	 * getLatestUpdate reads its update date.
	 */
	Retriever wr_all;
	/**
	 * One retriever per year index. classify takes its tuples only from these, so a work fetched
	 * by wr_all but outside every year's period is never counted.
	 */
	Retriever wr_year[];

	/**
	 * Runs the base initialization first, because the period is read from manager afterwards. It
	 * then prefetches each table the current survey mode will query: articles always, patents and
	 * prizes unless only articles are wanted, and the social tables only when student contribution
	 * is not being surveyed.
	 */
	public static void initialize(WorksManager mgr) {
		WorksRetriever.initialize(mgr);

		{
			EdbDate2 p = manager.getPeriod();
			new Article().prefetch(p,false);
			if (!EdbSurvey.onlyArticle) {
				new Patent().prefetch(p,false);
				new Prize().prefetch(p,false);
				// Social tables are skipped in student surveys; their student request methods do
				// nothing either.
				if (!EdbSurvey.studentContribution) {
					new SocialActivity().prefetch(p,false);
					new SocialCooperation().prefetch(p,false);
				}
			}
		}
	}

	/**
	 * Allocates a YEARs by ks.length grid of EID sets. ks is kept as kinds, so the kind index in
	 * every set access is a position in that array.
	 */
	Works(TableInfo tbl, Kind ks[], boolean chkLatin) {
		super(tbl);
		this.kinds = ks;
		wr_all = new Retriever();
		wr_year = createRetrievers(YEARs);
		this.s_year_kind = createEIDSets(YEARs,ks.length);
		// outcomesForFinance disables latin tracking even for Article, which passes true; the
		// latin grid is then left null.
		this.checkLatin = chkLatin && !EdbSurvey.outcomesForFinance;
		if (this.checkLatin)
			this.s_year_kind_latin = createEIDSets(YEARs,ks.length);
	}

	/**
	 * Adds another instance's results into this one, year by year, for the years that
	 * dst.doMerge(src, y) selects. A year lying wholly inside period is copied in bulk, a year
	 * overlapping period only in part is copied EID by EID through isInPeriod, and a year with no
	 * overlap is skipped. For a year that period covers only from its middle onward, the
	 * intersection differs from the year span, so only EIDs dated inside period are added.
	 */
	void merge(Works w, WorksAbs dst, WorksAbs src, EdbDate2 period) {
		// wr_all is merged on every call, before the year checks and without regard to period.
		wr_all.merge(w.wr_all);
		for (int y=0;y<YEARs;++y) if (dst.doMerge(src,y)) {
			EdbDate2 yp = manager.y2period(y);
			// The intersection of the requested period with this year's span decides which of the
			// three cases applies.
			EdbDate2 p = period.intersection(yp);
			if (p.isEmpty())
				continue;
			// Whole year inside the period: nothing in it can lie outside, so no per-EID check is
			// needed.
			if (p.equals(yp)) {
				wr_year[y].merge(w.wr_year[y]);
				for (int k=0;k<kinds.length;++k) {
					s_year_kind[y][k].addAll(w.s_year_kind[y][k]);
					if (this.checkLatin && w.checkLatin)
						s_year_kind_latin[y][k].addAll(w.s_year_kind_latin[y][k]);
				}
			} else {
				// Partial year: an EID already present is skipped before the isInPeriod lookup,
				// which has to fetch the tuple.
				for (EdbEID eid : w.wr_year[y].getResultEIDList()) {
					if (wr_year[y].contains(eid))
						continue;
					if (!isInPeriod(eid,period))
						continue;
					wr_year[y].add(eid);
				}
				for (int k=0;k<kinds.length;++k) {
					// Iterates a copy of the other instance's set, so the adds made here never run
					// over the collection being walked.
					for (EdbEID eid : new ArrayList<EdbEID>(w.s_year_kind[y][k])) {
						if (s_year_kind[y][k].contains(eid))
							continue;
						if (!isInPeriod(eid,period))
							continue;
						s_year_kind[y][k].add(eid);
					}
					// Latin sets are merged only when both sides keep them; otherwise one of the
					// two grids is null.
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
	/**
	 * True when the tuple's date or period column places it within period. Every subclass returns
	 * false when the tuple cannot be fetched.
	 */
	abstract boolean isInPeriod(EdbEID eid, EdbDate2 period);

	/**
	 * Each request variant turns its argument into one column condition and passes it to
	 * requestWorks. requestWorks adds it to the whole-period condition and to each year's
	 * condition. With doQuery false the conditions are built but no request is issued.
	 */
	abstract void requestWorks(WorksAbs wa, EdbDate2 period, EdbCondition condition, boolean doQuery);
	abstract void requestPerson(WorksAbs wa, EdbDate2 period, EdbPerson person, boolean doQuery);
	abstract void requestOrganization(WorksAbs wa, EdbDate2 period, EdbOrganization org, boolean doQuery);
	/**
	 * Student variants: titles restricts the affiliation's title column to the given EIDs. In the
	 * subclasses that implement them, null means any non-null title.
	 */
	abstract void requestOrganizationByStudent(WorksAbs wa, EdbDate2 period, EdbOrganization org, Collection<EdbEID> titles, boolean doQuery);
	abstract void requestByStudent(WorksAbs wa, EdbDate2 period, EdbOrganization org, Collection<EdbEID> titles, boolean doQuery);
	public void request(WorksAbs wa, EdbDate2 p, EdbTuple tuple) { request(wa,p,tuple,true); }
	/**
	 * Dispatches on the tuple type. A tuple that is neither a person nor an organization is
	 * ignored, and nothing is requested.
	 */
	public void request(WorksAbs wa, EdbDate2 p, EdbTuple tuple, boolean doQuery) {
		if (tuple.isPerson())
			requestPerson(wa,p,(EdbPerson)tuple,doQuery);
		else if (tuple.isOrganization())
			requestOrganization(wa,p,(EdbOrganization)tuple,doQuery);
	}
	/**
	 * Overloads without WorksAbs pass null for it; the shown subclasses' request methods do not
	 * read wa.
	 */
	@Override
	public void request(EdbDate2 p, EdbTuple tuple) { request(null,p,tuple,true); }
	@Override
	public void request(EdbDate2 p, EdbTuple tuple, boolean doQuery) { request(null,p,tuple,doQuery); }
	void requestStudent(WorksAbs wa, EdbDate2 p, EdbTuple tuple, Collection<EdbEID> titles) { requestStudent(wa,p,tuple,titles,true); }
	/**
	 * In studentContribution mode the tuple is cast to EdbOrganization without a kind check, so
	 * callers must pass an organization. Otherwise only organizations are handled and any other
	 * tuple is ignored.
	 */
	void requestStudent(WorksAbs wa, EdbDate2 p, EdbTuple tuple, Collection<EdbEID> titles, boolean doQuery) {
		if (EdbSurvey.studentContribution)
			requestByStudent(wa,p,(EdbOrganization)tuple,titles,doQuery);
		else if (tuple.isOrganization())
			requestOrganizationByStudent(wa,p,(EdbOrganization)tuple,titles,doQuery);
	}

	/**
	 * Fetches results for the whole period and for each year. classify calls this first, so the
	 * year lists it walks are filled.
	 */
	@Override
	public void retrieve() {
		wr_all.retrieve();
		for (int y=0;y<YEARs;++y)
			wr_year[y].retrieve();
	}

	/**
	 * EIDs of articles whose journal indicators are already recorded. The set is shared by every
	 * instance, so an article met by several units is processed once.
	 */
	private static Set<EdbEID> s_eids_checkForOrganizationEvaluation = Collections.synchronizedSet(new HashSet<EdbEID>());
	/**
	 * Thresholds named for the MT4 evaluation. printDetailListForMT4Evaluation writes the same
	 * numbers as literals in its evidence rules: 2 years since publication, 2.5 citations per year
	 * for older work, 4 per year for fresh work, and 90 for article and journal percentiles.
	 */
	static final int MT4_affiliate_years = 1;
	static final double MT4_TH_Years = 2.0;
	static final double MT4_TH_least_article_TimesCited_per_year = 2.5;
	static final double MT4_TH_least_article_TimesCited_fresh = 4.0;
	static final double MT4_TH_article_FWCI_old = 1.0;
	static final double MT4_TH_article_FWCI_fresh = 1.5;
	static final double MT4_TH_article_CB_old = 90.0;
	static final double MT4_TH_article_CB_fresh = 90.0;
	static final double MT4_TH_journal_CB = 90.0;
	/**
	 * Order here is the order of the description sheet rows and of the list sheet header. The MT4
	 * header line printed by printDetail uses the same names in the same order.
	 */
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
	/**
	 * Shared resolver from an EDB article to its Scopus articles, used by the student list and by
	 * Article.classifyWork in student mode.
	 */
	static ExtDBArticleResolver.Scopus scopus_resolver = new ExtDBArticleResolver.Scopus();

	/**
	 * Gathers the ISSNs of the article itself and of every linked magazine. It then reads each
	 * one's entry in the ISSN external database and turns every dict under its Scopus path into a
	 * ScopusSource. The set removes duplicate ISSNs, so a magazine repeating the article's own
	 * ISSN is looked up once. An article with no valid ISSN yields an empty list.
	 */
	private static List<ScopusSource> collectScopusSources(EdbArticle article) {
		List<ScopusSource> l_sources = new ArrayList<ScopusSource>();
		Set<ISSN> s_issns = new HashSet<ISSN>();
		{
			// The article's own ISSN is used only when valid.
			ISSN issn = article.getISSN();
			if (Logistics.isValid(issn))
				s_issns.add(issn);
		}
		// Data without a valid EID, or whose magazine tuple is missing, add no ISSN.
		for (EdbDatum datum : article.iterable("@.magazine")) {
			if (!datum.eidIsValid()) continue;
			EdbMagazine magazine = edb.getTuple(EdbMagazine.class,datum);
			if (magazine == null) continue;
			s_issns.addAll(magazine.getISSNSet());
		}
		// One ISSN context serves every lookup in this call; an ISSN with no entry adds no source.
		EdbExtDB_ISSN issnCtxt = new EdbExtDB_ISSN(edb);
		for (ISSN iss : s_issns) {
			UTLF u = issnCtxt.getUTLF(iss.getLocalId(1));
			if (u == null) continue;
			for (UDict scopusSource : u.getObjectList(UDict.class,new UPath("Scopus")))
				l_sources.add(new ScopusSource(scopusSource,null));
		}
		return l_sources;
	}
	// records the journal indicators (Nature Index, percentile, SNIP) of an article once
	private static void checkForOrganizationEvaluation(EdbArticle article) {
		// The EID joins the done set only at the end of the method, after the indicators below are
		// stored.
		if (s_eids_checkForOrganizationEvaluation.contains(article.eid()))
			return;
		// -1 marks "no value". A value is stored only if some source reports one that is 0 or
		// more. When an article has several sources, the highest value reported is kept, so a
		// source with no value does not clear another's.
		double percentile = -1;
		double snip = -1;
		for (ScopusSource source : collectScopusSources(article)) {
			// Nature Index membership is set if any one source is indexed, and is never taken away
			// by another source.
			if (source.isNatureIndexed2018())
				s_eids_natureIndexed2018.add(article.eid());
			if (source.isNatureIndexed2023())
				s_eids_natureIndexed2023.add(article.eid());
			// Indicator year: MT4 mode uses the article's own fiscal year, other modes the year
			// before it, as the caption note in printSummaryForOrganizationEvaluation tells
			// readers. An article of fiscal year N reads year-N values in MT4 mode and year N-1
			// values otherwise.
			int ayear = article.getFiscalYear();
			if (EdbSurvey.forMT4Evaluation) {
				percentile = Math.max(percentile, source.getMaximumPercentile(ayear,null));
				snip = Math.max(snip, source.getSNIP(ayear,null));
			} else {
				percentile = Math.max(percentile, source.getMaximumPercentile(ayear-1,null));
				snip = Math.max(snip, source.getSNIP(ayear-1,null));
			}
		}
		// Tiers are cumulative. A journal percentile of 96 puts the article in Top5, Top10 and
		// Top25 but not Top1. The -1 left when no source reports a value puts it in no tier and
		// stores no percentile.
		if (percentile >= 0) m_eid2journalPercentile.put(article.eid(),percentile);
		if (percentile >= 99) s_eids_journalTop1.add(article.eid());
		if (percentile >= 95) s_eids_journalTop5.add(article.eid());
		if (percentile >= 90) s_eids_journalTop10.add(article.eid());
		if (percentile >= 75) s_eids_journalTop25.add(article.eid());
		if (snip >= 0) m_eid2journalSNIP.put(article.eid(),snip);
		s_eids_checkForOrganizationEvaluation.add(article.eid());
	}
	/**
	 * Adds the tuple's EID to s_year_kind[year] under the kind position its kind column selects,
	 * or leaves it out. year here is the year index, not a calendar year.
	 */
	abstract void classifyWork(WorksAbs wa, EdbTuple tuple, int year);
	/**
	 * Walks the per-year results after retrieve and classifies each existing tuple with that
	 * year's index, so a work returned for two years is classified in both. Journal indicators are
	 * recorded for articles only in organization or MT4 evaluation mode, even when doClassify is
	 * false. The finance step runs last, after every year has been handled.
	 */
	public void classify(WorksAbs wa, boolean doClassify) {
		retrieve();
		// The year index y is passed on, so a work lands in the year whose retriever returned it.
		for (int y=0;y<YEARs;++y) {
			for (EdbEID eid : wr_year[y].getResultEIDList()) {
				EdbTuple tuple = edb.getTuple(eid);
				// getTuple can return null for an EID in a result list; such EIDs are skipped
				// without counting.
				if (tuple == null) continue;
				tuple.mapping();
				if (doClassify)
					classifyWork(wa,tuple,y);
				if (!(EdbSurvey.forOrganizationEvaluation || EdbSurvey.forMT4Evaluation)) continue;
				if (!tuple.isArticle()) continue;
				checkForOrganizationEvaluation((EdbArticle)tuple);
			}
		}
		// Hook for Article; the base version does nothing.
		if (EdbSurvey.outcomesForFinance)
			classifyForOutcomesForFinance(wa);
	}
	void classifyForOutcomesForFinance(WorksAbs wa) {
	}

	/**
	 * Filled by classifyWork. The printing and count methods read set sizes from here, so they
	 * give zeros before classify runs.
	 */
	protected EIDSet[][] s_year_kind; //[year][kind]

	/**
	 * Subset of s_year_kind holding works whose language or title is judged latin; null when
	 * checkLatin is false.
	 */
	protected EIDSet[][] s_year_kind_latin; //[year][kind]

	public void classify(WorksAbs wa){
		classify(wa,true);
	}
	
	
	/**
	 * Tallies for one row or column. all and latin are plain sums of set sizes, while the two
	 * Scopus sets hold the supplement IDs themselves, so their totals are set sizes.
	 */
	class WorkCount {
		int all = 0, latin = 0;
		Set<Scopus.ScopusArticleId> sco_set_auid = new HashSet<>();
		Set<Scopus.ScopusArticleId> sco_set_afid = new HashSet<>();

		/**
		 * Adds a finished row's tallies into a running total; the ID sets are unioned rather than
		 * summed.
		 */
		void accumulate(WorkCount wc) {
			all += wc.all;
			latin += wc.latin;
			sco_set_auid.addAll(wc.sco_set_auid);
			sco_set_afid.addAll(wc.sco_set_afid);
		}

		/**
		 * Null or empty type gives the size of both sets together, "AUID" or "AFID" gives one set,
		 * and any other text gives 0. The two sets share no ID here: they are filled from
		 * getScopusSupplementallyIds filtered by type, and getScopusSupplementType assigns each ID
		 * a single type.
		 */
		int getScopusSetSize(String type) {
			if (!TextUtility.textIsValid(type))
				return sco_set_auid.size() + sco_set_afid.size();
			else if (type.equals("AUID"))
				return sco_set_auid.size();
			else if (type.equals("AFID"))
				return sco_set_afid.size();
			return 0;
		}
	};

	@Override
	public void classify(boolean doClassify) {
		classify(null, doClassify);
	}

	@Override
	public void classify() {
		classify(null,true);
	}



	/**
	 * True only when no EDB work is counted and, for Article in finance mode, there is no Scopus
	 * supplement ID either.
	 */
	boolean isEmpty() {
		return getSum() + getScopusSupplementSum(null) == 0;
	}



	/**
	 * Index 0 is AUID and index 1 is AFID; printSummary relies on this order when it fetches the
	 * two sets separately.
	 */
	static String[] ScopusSupplementTypes = { "AUID", "AFID" };


	/**
	 * Prints one row per kind plus a total row, each with a cell per year and a total cell, in
	 * HTML and in the truss formats. Each count is stored in dict under year, table name and kind
	 * name. Years that wa does not print get blank cells so the columns stay aligned. Latin counts
	 * get extra truss rows after each kind row and after the total row, and so, for Article in
	 * finance mode, do the EDB-only and per-type supplement counts.
	 */
	void printSummary(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
		WorkCount count = new WorkCount();
		WorkCount[] year_count = new WorkCount[YEARs];
		for (int i = 0; i < YEARs; i++)
			year_count[i] = new WorkCount();

		// Per kind, an HTML row and a truss row are built side by side; the truss row starts with
		// table.kind as its name.
		for (int k = 0; k < kinds.length; k++) {
			Container html_row = createTableRow(TextAlign.Right);
			Container truss_row = createTableRow();

			// Only the first kind row carries the table caption cell with the link to the list
			// page and to its xlsx. Later rows start directly with the kind label.
			if (k == 0){
				Container cell = createCell(
                        kinds.length + 1, 1, tbl.name, CellType.Header, TextAlign.Center);
				if (checkLatin)
					cell.add(NewLine, NewLine, manager.createLatinDescription(true));
				cell.add(new Text("\n↓\n"));
				cell.add(page.createLinkTo(wpage, "", "_blank", "リスト"));
				cell.add(NewLine,new Text("("),page.createLinkToXLSX(wpage,new Text("xlsx")),new Text(")"));

				html_row.add(cell);
			}

			Kind kind = kinds[k];
			String kn = tbl.name;
			// Kind label is kname when set, otherwise the kind EID as text. It is also the dict
			// key for the counts and part of the truss row name.
			if (TextUtility.textIsValid(kind.kname))
				kn = kind.kname;
			else
				kn = kind.eid + "";
			html_row.add(
					createCell(kn, new AttributeSpi[] { CellType.Header, TextAlign.Center }));

			truss_row.add(createCell(tbl.name + "." + kn));

			WorkCount sum = new WorkCount();

			for (int y = 0; y < YEARs; y++) {
				if (!wa.tobePrinted(y, wakind)) {
					html_row.add(BlankCell);
					truss_row.add(BlankCell);
				} else {
					int year = manager.y2year(y);

					UPath path = new UPath("" + year);
					path = new UPath(path, tbl.name, kn);

					EIDSet eid_set = s_year_kind[y][k];
					// Cell value is the EDB works of this year and kind plus, for Article in
					// finance mode, the Scopus supplement IDs of any type. For example, 10 EDB
					// works and 3 supplement IDs show 13. The link points at the anchor
					// year.tableEID.k that printDetail puts on the matching kind heading.
					int siz2 = eid_set.size();
					if (EdbSurvey.outcomesForFinance && this instanceof Article)
						siz2 += ((Article) this).getScopusSupplementallyIds(year, kind.eid, null).size();
					
					Container cell = createCell();
					// A zero count is shown as plain bold text without a link.
					if (siz2 > 0)
						cell.add(page.createLinkTo(wpage, year + "." + tbl.getTable().eid() + "." + k, "_blank",
								new IntegerText(siz2)).add(TextWeight.Bold));
					else
						cell.add(new IntegerText(siz2).add(TextWeight.Bold));

					truss_row.add(createCell(new IntegerText(siz2)));

					UPath p = new UPath(path);
					// dict receives the same value as the cell, supplements included. The year
					// total stored further down holds EDB works only.
					dict.addNodeObject(p, new UInteger(siz2));

					// The latin count goes into the cell and under a child key of the same dict
					// path.
					if (checkLatin) {
						int n = s_year_kind_latin[y][k].size();
						cell.add(NewLine, manager.createLatinValue(n));

						p = new UPath(p, "欧文");
						dict.addNodeObject(p, new UInteger(n));
					}

					// Finance mode splits the cell into EDB, AUID and AFID parts and keeps the
					// supplement IDs for the row and year totals.
					if (EdbSurvey.outcomesForFinance && this instanceof Article) {
						Set<Scopus.ScopusArticleId> sco_set_auid = ((Article) this)
								.getScopusSupplementallyIds(year, kind.eid, ScopusSupplementTypes[0]);
						Set<Scopus.ScopusArticleId> sco_set_afid = ((Article) this)
								.getScopusSupplementallyIds(year, kind.eid, ScopusSupplementTypes[1]);
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(eid_set.size()),
								new Text("]")));
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[AUID: +"), new IntegerText(sco_set_auid.size()),
								new Text("]")));
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[AFID: +"), new IntegerText(sco_set_afid.size()),
								new Text("]")));

						// The supplement IDs join both the row tally and the year tally, so both
						// totals count IDs rather than adding cell values.
						sum.sco_set_auid.addAll(sco_set_auid);
						sum.sco_set_afid.addAll(sco_set_afid);

						year_count[y].sco_set_auid.addAll(sco_set_auid);
						year_count[y].sco_set_afid.addAll(sco_set_afid);
					}

					html_row.add(cell);

					// all counts only EDB works; supplements enter at output time through
					// getScopusSetSize.
					sum.all += eid_set.size();
					if (checkLatin)
						sum.latin += s_year_kind_latin[y][k].size();

					year_count[y].all += eid_set.size();
					if (checkLatin)
						year_count[y].latin += s_year_kind_latin[y][k].size();
				}
			}

			Container cell = createCell().bgc(WorksPage.LightGRAY);
			// Row total is EDB works plus supplement IDs over the printed years. For example, 7
			// EDB works, 2 AUID and 1 AFID give 10.
			cell.add(new IntegerText(sum.all + sum.getScopusSetSize(null)).add(TextWeight.Bold));
			truss_row.add(createCell(new IntegerText(sum.all + sum.getScopusSetSize(null))));
			if (checkLatin)
				cell.add(NewLine, manager.createLatinValue(sum.latin));
			if (EdbSurvey.outcomesForFinance && this instanceof Article) {
				cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(sum.all), new Text("]")));
				for (String type : ScopusSupplementTypes)
					cell.add(NewLine,
							createBlock(TextSize.p90).add(new Text("[" + type + ": +"), new IntegerText(sum.getScopusSetSize(type)), new Text("]")));
			}
			html_row.add(cell);

			// The kind row's tally feeds the grand total; year_count already holds the per-year
			// column totals.
			count.accumulate(sum);
			
			page.print(F_HTML, html_row);
			page.print(fmt_truss, truss_row);

			// Truss-only latin row: the per-year latin counts of this kind, with their own total.
			if (checkLatin) {
				int num = 0;
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + "." + kn + "(欧文)"));

				for (int y = 0; y < YEARs; y++) {
					if (!wa.tobePrinted(y, wakind)) {
						truss_row.add(BlankCell);
					} else {
						int n = s_year_kind_latin[y][k].size();
						truss_row.add(createCell(new IntegerText(n)));
						num += n;
					}
				}

				truss_row.add(createCell(new IntegerText(num)));
				page.print(fmt_truss, truss_row);
			}

			// Finance-mode truss row of EDB works alone, read back through getKindOfYear rather
			// than from the tallies above.
			if (hasScopusSupplement()) {
				int num = 0;
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + "." + kn + "(EDB)"));

				for (int y = 0; y < YEARs; y++) {
					if (!wa.tobePrinted(y, wakind)) {
						truss_row.add(BlankCell);
					} else {
						int n = getKindOfYear(y, k);
						truss_row.add(createCell(new IntegerText(n)));
						num += n;
					}
				}

				truss_row.add(createCell(new IntegerText(num)));
				page.print(fmt_truss, truss_row);
			}

			// One truss row per supplement type, with counts from getScopusSupplementKindOfYear.
			if (hasScopusSupplement())
				for (String type : ScopusSupplementTypes) {
					int num = 0;
					truss_row = createTableRow();
					truss_row.add(createCell(tbl.name + "." + kn + "(+" + type + ")"));

					for (int y = 0; y < YEARs; y++) {
						if (!wa.tobePrinted(y, wakind)) {
							truss_row.add(BlankCell);
						} else {
							int n = getScopusSupplementKindOfYear(y, k, type);
							truss_row.add(createCell(new IntegerText(n)));
							num += n;
						}
					}

					truss_row.add(createCell(new IntegerText(num)));
					page.print(fmt_truss, truss_row);
				}
		}

		// Total row: per-year totals over all kinds, then the grand total.
		Container html_row = createTableRow(TextAlign.Right).bgc(WorksPage.LightGRAY),
				truss_row = createTableRow();
		html_row.add(createCell("合計", new AttributeSpi[] { CellType.Header, TextAlign.Center }));
		truss_row.add(createCell(tbl.name + ".合計"));
		for (int y = 0; y < YEARs; y++) {
			if (!wa.tobePrinted(y, wakind)) {
				html_row.add(BlankCell);
				truss_row.add(BlankCell);
			} else {
				int year = manager.y2year(y);
				UPath path = new UPath(year + "", tbl.name);

				Container cell = createCell();
				cell.add(new IntegerText(year_count[y].all + year_count[y].getScopusSetSize(null)).add(TextWeight.Bold));
				truss_row.add(createCell(new IntegerText(year_count[y].all + year_count[y].getScopusSetSize(null))));

				UPath p = new UPath(path);
				// Only EDB works are stored under the year and table path, without supplement IDs,
				// unlike the kind cells.
				dict.addNodeObject(p, new UInteger(year_count[y].all));

				if (checkLatin) {
					cell.add(NewLine, manager.createLatinValue(year_count[y].latin));

					p = new UPath(p, "欧文");
					dict.addNodeObject(p, new UInteger(year_count[y].latin));
				}

				if (EdbSurvey.outcomesForFinance && this instanceof Article) {
					cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(year_count[y].all),
							new Text("]")));
					for (String type : ScopusSupplementTypes)
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[" + type + ": +"),
								new IntegerText(year_count[y].getScopusSetSize(type)), new Text("]")));
				}

				html_row.add(cell);
			}
		}

		// Grand total over every kind and printed year, with the same latin and supplement
		// breakdown as the kind rows.
		Container cell = createCell().bgc(WorksPage.LightGRAY);
		cell.add(new IntegerText(count.all + count.getScopusSetSize(null)).add(TextWeight.Bold));
		truss_row.add(createCell(new IntegerText(count.all + count.getScopusSetSize(null))));
		if (checkLatin)
			cell.add(NewLine, manager.createLatinValue(count.latin));
		if (EdbSurvey.outcomesForFinance && this instanceof Article) {
			cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(count.all), new Text("]")));
			for (String type : ScopusSupplementTypes)
				cell.add(NewLine,
						createBlock(TextSize.p90).add(new Text("[" + type + ": +"), new IntegerText(count.getScopusSetSize(type)), new Text("]")));
		}
		html_row.add(cell);

		page.print(F_HTML, html_row);
		page.print(fmt_truss, truss_row);

		// The latin, EDB-only and per-type total rows go to the truss formats only, mirroring the
		// extra rows of each kind.
		if (checkLatin) {
			truss_row = createTableRow();
			truss_row.add(createCell(tbl.name + ".合計(欧文)"));

			for (int y = 0; y < YEARs; y++)
				if (!wa.tobePrinted(y, wakind))
					truss_row.add(BlankCell);
				else
					truss_row.add(createCell(new IntegerText(year_count[y].latin)));
			truss_row.add(createCell(new IntegerText(count.latin)));

			page.print(fmt_truss, truss_row);
		}

		if (hasScopusSupplement()) {
			truss_row = createTableRow();
			truss_row.add(createCell(tbl.name + ".合計(EDB)"));

			for (int y = 0; y < YEARs; y++)
				if (!wa.tobePrinted(y, wakind))
					truss_row.add(BlankCell);
				else
					truss_row.add(createCell(new IntegerText(year_count[y].all)));
			truss_row.add(createCell(new IntegerText(count.all)));

			page.print(fmt_truss, truss_row);
		}

		if (hasScopusSupplement())
			for (String type : ScopusSupplementTypes) {
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + ".合計(+" + type + ")"));

				for (int y = 0; y < YEARs; y++)
					if (!wa.tobePrinted(y, wakind))
						truss_row.add(BlankCell);
					else
						truss_row.add(createCell(new IntegerText(year_count[y].getScopusSetSize(type))));
				truss_row.add(createCell(new IntegerText(count.getScopusSetSize(type))));

				page.print(fmt_truss, truss_row);
			}


	}

    /**
     * Journal indicator sets filled by checkForOrganizationEvaluation and read by the summaries
     * and detail lists. They are static and synchronized, so values found by one instance or
     * thread are seen by all.
     */
    private static Set<EdbEID> s_eids_natureIndexed2018 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_natureIndexed2023 = Collections.synchronizedSet(new HashSet<>());
    /**
     * Cumulative journal tiers: every EID in journalTop1 is also in journalTop5, journalTop10 and
     * journalTop25.
     */
    private static Set<EdbEID> s_eids_journalTop1 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop5 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop10 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop25 = Collections.synchronizedSet(new HashSet<>());

    /**
     * Re-counts the article sets into twenty fixed rows for organization evaluation, combining
     * kinds by position. The positions are those of Article.myKinds: 0 著書, 1 論文/審, 2 論文/紀, 3 レター,
     * 4 総・解, 5 国際会議, 6 国内講演, 7 作品等, 8 その他, 9 報告書. The method therefore needs Article's kind order
     * and its latin sets. Counts go to HTML, truss and dict, and no supplement IDs are counted.
     */
    void printSummaryForOrganizationEvaluation(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
        String[] columns = new String[]{
            "論文(和文)", "論文(欧文)", "著書(和文)", "著書(欧文)", "作品等", "その他",
            "NatureIndex2018", "NatureIndex2023", "Top1%", "Top5%", "Top10%", "Top25%",
            "N.I.2018 ∪ Top1%", "N.I.2023 ∪ Top1%", "N.I.2018 ∪ Top5%", "N.I.2023 ∪ Top5%",
            "N.I.2018 ∪ Top10%", "N.I.2023 ∪ Top10%", "N.I.2018 ∪ Top25%", "N.I.2023 ∪ Top25%",
        };

        boolean firstRow = true;
        // Each name is both the row label and the dict key for its per-year counts.
        for (String kn : columns) {
            EdbDoc.Container html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Right);

            EdbDoc.Container truss_row = EdbDoc.createTableRow();

            // Only the first row opens with a caption cell stating which kinds each row counts and
            // which year the journal percentile comes from.
            if (firstRow) {
                EdbDoc.Container cell = EdbDoc.createCell(columns.length, 1,
                    "（組織別評価用）" + tbl.name + "（再集計）", EdbDoc.CellType.Header, EdbDoc.TextAlign.Left,
                    HTML.Attr.v_width("20%"), new HTML.Style("white-space", "normal"));

                EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
                listing.add(EdbDoc.createListItem("「論文」の対象：学術論文(査読論文), 学術論文(紀要その他)，学術レター"));
                listing.add(EdbDoc.createListItem("「著書」の対象：著書"));
                listing.add(EdbDoc.createListItem("「作品等」の対象：作品等"));
                listing.add(EdbDoc.createListItem("「その他」の対象：総説・解説，国際会議，国内講演発表，その他・研究会，報告書"));
                listing.add(EdbDoc.createListItem("「NatureIndex」「Top?%」の対象：査読論文，学術レター，国際会議（いずれも欧文論文）"));
                // This note follows the same mode switch that checkForOrganizationEvaluation uses
                // to pick the indicator year.
                listing.add(EdbDoc.createListItem(EdbSurvey.forMT4Evaluation
                    ? "ジャーナルパーセンタイルは論文発表年度の値，属する分野のうち最高のものを採用．"
                    : "ジャーナルパーセンタイルは論文発表年度の前年の値，属する分野のうち最高のものを採用．"));
                cell.add(listing);

                html_row.add(cell);
                firstRow = false;
            }

            String cap = kn;
            // Indicator rows get a caption naming the journal filter; the kind rows keep their own
            // name.
            switch (kn) {
                case "NatureIndex2018":
                case "NatureIndex2023":
                case "Top1%":
                case "Top5%":
                case "Top10%":
                case "Top25%":
                case "N.I.2018 ∪ Top1%":
                case "N.I.2018 ∪ Top5%":
                case "N.I.2018 ∪ Top10%":
                case "N.I.2018 ∪ Top25%":
                case "N.I.2023 ∪ Top1%":
                case "N.I.2023 ∪ Top5%":
                case "N.I.2023 ∪ Top10%":
                case "N.I.2023 ∪ Top25%":
                    cap = "論文 in " + kn + " Journal";
                    break;
            }
            html_row.add(EdbDoc.createCell(cap,
                new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Center, HTML.Attr.v_width("20%")}));
            truss_row.add(EdbDoc.createCell(tbl.name + "." + kn));

            WorkCount sum = new WorkCount();
            for (int y = 0; y < YEARs; ++y) {
                if (!wa.tobePrinted(y, wakind)) {
                    html_row.add(EdbDoc.BlankCell);
                    truss_row.add(EdbDoc.BlankCell);
                    continue;
                }

                int year = manager.y2year(y);
                UPath path = new UPath("" + year);
                path = new UPath(path, tbl.name, kn);

                // A fresh set per year and row, so an EID found in several of the combined kinds
                // counts once.
                WorksRetriever.EIDSet eid_set = new WorksRetriever.EIDSet();
                switch (kn) {
                    // Non-latin papers are kinds 1 to 3 minus their latin subsets; for example, 5
                    // works of which 2 are latin give 3.
                    case "論文(和文)":
                        eid_set.addAll(s_year_kind[y][1]);
                        eid_set.addAll(s_year_kind[y][2]);
                        eid_set.addAll(s_year_kind[y][3]);
                        eid_set.removeAll(s_year_kind_latin[y][1]);
                        eid_set.removeAll(s_year_kind_latin[y][2]);
                        eid_set.removeAll(s_year_kind_latin[y][3]);
                        break;
                    case "論文(欧文)":
                        eid_set.addAll(s_year_kind_latin[y][1]);
                        eid_set.addAll(s_year_kind_latin[y][2]);
                        eid_set.addAll(s_year_kind_latin[y][3]);
                        break;
                    // Books are split the same way on kind 0.
                    case "著書(和文)":
                        eid_set.addAll(s_year_kind[y][0]);
                        eid_set.removeAll(s_year_kind_latin[y][0]);
                        break;
                    case "著書(欧文)":
                        eid_set.addAll(s_year_kind_latin[y][0]);
                        break;
                    case "作品等":
                        eid_set.addAll(s_year_kind[y][7]);
                        break;
                    // The other row mixes languages: kinds 4, 5, 6, 8 and 9 with no latin split.
                    case "その他":
                        eid_set.addAll(s_year_kind[y][4]);
                        eid_set.addAll(s_year_kind[y][5]);
                        eid_set.addAll(s_year_kind[y][6]);
                        eid_set.addAll(s_year_kind[y][8]);
                        eid_set.addAll(s_year_kind[y][9]);
                        break;
                    case "NatureIndex2018":
                    case "NatureIndex2023":
                    case "Top1%":
                    case "Top5%":
                    case "Top10%":
                    case "Top25%":
                    case "N.I.2018 ∪ Top1%":
                    case "N.I.2018 ∪ Top5%":
                    case "N.I.2018 ∪ Top10%":
                    case "N.I.2018 ∪ Top25%":
                    case "N.I.2023 ∪ Top1%":
                    case "N.I.2023 ∪ Top5%":
                    case "N.I.2023 ∪ Top10%":
                    case "N.I.2023 ∪ Top25%":
                        // Latin works of kinds 1, 3 and 5, narrowed to the indexed/top-journal EIDs below.
                        eid_set.addAll(s_year_kind_latin[y][1]);
                        eid_set.addAll(s_year_kind_latin[y][3]);
                        eid_set.addAll(s_year_kind_latin[y][5]);
                        // set becomes one indicator set, or the union of a Nature Index set and a
                        // tier, and retainAll then keeps the latin works found in it. With latin
                        // works {a, b, c}, Nature Index {a} and Top1 {c, d}, the union row counts
                        // 2.
                        Set<EdbEID> set = new HashSet<>();
                        switch (kn) {
                            case "NatureIndex2018":
                                // Each copy holds the set's own lock, because addAll iterates the
                                // synchronized set and iteration is not covered by the wrapper's
                                // per-call locking.
                                synchronized (s_eids_natureIndexed2018) {
                                    set.addAll(s_eids_natureIndexed2018);
                                }
                                break;
                            case "NatureIndex2023":
                                synchronized (s_eids_natureIndexed2023) {
                                    set.addAll(s_eids_natureIndexed2023);
                                }
                                break;
                            case "Top1%":
                                synchronized (s_eids_journalTop1) {
                                    set.addAll(s_eids_journalTop1);
                                }
                                break;
                            case "Top5%":
                                synchronized (s_eids_journalTop5) {
                                    set.addAll(s_eids_journalTop5);
                                }
                                break;
                            case "Top10%":
                                synchronized (s_eids_journalTop10) {
                                    set.addAll(s_eids_journalTop10);
                                }
                                break;
                            case "Top25%":
                                synchronized (s_eids_journalTop25) {
                                    set.addAll(s_eids_journalTop25);
                                }
                                break;
                            case "N.I.2018 ∪ Top1%":
                                synchronized (s_eids_natureIndexed2018) {
                                    set.addAll(s_eids_natureIndexed2018);
                                }
                                synchronized (s_eids_journalTop1) {
                                    set.addAll(s_eids_journalTop1);
                                }
                                break;
                            case "N.I.2018 ∪ Top5%":
                                synchronized (s_eids_natureIndexed2018) {
                                    set.addAll(s_eids_natureIndexed2018);
                                }
                                synchronized (s_eids_journalTop5) {
                                    set.addAll(s_eids_journalTop5);
                                }
                                break;
                            case "N.I.2018 ∪ Top10%":
                                synchronized (s_eids_natureIndexed2018) {
                                    set.addAll(s_eids_natureIndexed2018);
                                }
                                synchronized (s_eids_journalTop10) {
                                    set.addAll(s_eids_journalTop10);
                                }
                                break;
                            case "N.I.2018 ∪ Top25%":
                                synchronized (s_eids_natureIndexed2018) {
                                    set.addAll(s_eids_natureIndexed2018);
                                }
                                synchronized (s_eids_journalTop25) {
                                    set.addAll(s_eids_journalTop25);
                                }
                                break;
                            case "N.I.2023 ∪ Top1%":
                                synchronized (s_eids_natureIndexed2023) {
                                    set.addAll(s_eids_natureIndexed2023);
                                }
                                synchronized (s_eids_journalTop1) {
                                    set.addAll(s_eids_journalTop1);
                                }
                                break;
                            case "N.I.2023 ∪ Top5%":
                                synchronized (s_eids_natureIndexed2023) {
                                    set.addAll(s_eids_natureIndexed2023);
                                }
                                synchronized (s_eids_journalTop5) {
                                    set.addAll(s_eids_journalTop5);
                                }
                                break;
                            case "N.I.2023 ∪ Top10%":
                                synchronized (s_eids_natureIndexed2023) {
                                    set.addAll(s_eids_natureIndexed2023);
                                }
                                synchronized (s_eids_journalTop10) {
                                    set.addAll(s_eids_journalTop10);
                                }
                                break;
                            case "N.I.2023 ∪ Top25%":
                                synchronized (s_eids_natureIndexed2023) {
                                    set.addAll(s_eids_natureIndexed2023);
                                }
                                synchronized (s_eids_journalTop25) {
                                    set.addAll(s_eids_journalTop25);
                                }
                                break;
                        }
                        eid_set.retainAll(set);
                        break;
                }
                int siz2 = eid_set.size();
                EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.IntegerText(siz2),
                    new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold});
                truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(siz2)));

                dict.addNodeObject(new UPath(path), new UInteger(siz2));

                html_row.add(cell);
                // No supplement IDs are added here, so the total cell equals the sum of the year
                // counts.
                sum.all += eid_set.size();
            }
            EdbDoc.Container cell = EdbDoc.createCell().bgc(WorksPage.LightGRAY);
            cell.add(new EdbDoc.IntegerText(sum.all+sum.getScopusSetSize(null)).add(EdbDoc.TextWeight.Bold));
            truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(sum.all+sum.getScopusSetSize(null))));

            html_row.add(cell);

            page.print(WorksPage.F_HTML, html_row);
            page.print(fmt_truss, truss_row);
        }
    }

    // 研究業績要約表作成 MT4
    void printSummaryForMT4Evaluation(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
        // MT4 variant of the re-count. It has the same book, paper, works and other rows at the
        // same kind positions, then four journal tiers without Nature Index rows. Its percentile
        // note is fixed to the publication year.
        String[] columns = new String[] {
            "論文(和文)", "論文(欧文)", "著書(和文)", "著書(欧文)", "作品等", "その他", "Top1%", "Top5%", "Top10%", "Top25%"
        };
        boolean firstRow = true;
        for(String kn : columns) {
            EdbDoc.Container html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Right), truss_row = EdbDoc.createTableRow();
            if(firstRow) {
                EdbDoc.Container cell = EdbDoc.createCell(columns.length, 1, "（第4期法人評価用）"+tbl.name+"（再集計）", EdbDoc.CellType.Header, EdbDoc.TextAlign.Left, HTML.Attr.v_width("20%"), new HTML.Style("white-space","normal"));
                EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
                listing.add(EdbDoc.createListItem("「論文」の対象：学術論文(審査論文), 学術論文(紀要その他)，学術レター"));
                listing.add(EdbDoc.createListItem("「著書」の対象：著書"));
                listing.add(EdbDoc.createListItem("「作品等」の対象：作品等"));
                listing.add(EdbDoc.createListItem("「その他」の対象：総説・解説，国際会議，国内講演発表，その他・研究会，報告書"));
                listing.add(EdbDoc.createListItem("「Top?%」の対象：審査論文，学術レター，国際会議（いずれも欧文論文）"));
                listing.add(EdbDoc.createListItem("ジャーナルパーセンタイルは論文発表年度の値，属する分野のうち最高のものを採用．"));
                cell.add(listing);
                html_row.add(cell);
                firstRow = false;
            }
            String cap = kn;
            switch(kn) {
                case "Top1%": case "Top5%": case "Top10%": case "Top25%": cap = "論文 in "+kn+" Journal"; break;
            }
            html_row.add(EdbDoc.createCell(cap, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Center, HTML.Attr.v_width("20%")})); // 列見出し
            truss_row.add(EdbDoc.createCell(tbl.name + "." + kn));

            WorkCount sum = new WorkCount();

            // 年度ごとの列
            for(int y=0; y<YEARs; y++) {
                if(!wa.tobePrinted(y, wakind)) {
                    html_row.add(EdbDoc.BlankCell);
                    truss_row.add(EdbDoc.BlankCell);
                    continue;
                }
                int year = manager.y2year(y);
                UPath path = new UPath(""+year); path = new UPath(path, tbl.name, kn);

                //// 研究業績
                EIDSet eid_set = new EIDSet();
                switch(kn) {
                    case "論文(和文)":{
                        // 全体 - latin
                        eid_set.addAll(s_year_kind[y][1]); eid_set.addAll(s_year_kind[y][2]); eid_set.addAll(s_year_kind[y][3]); 
                        eid_set.removeAll(s_year_kind_latin[y][1]); eid_set.removeAll(s_year_kind_latin[y][2]); eid_set.removeAll(s_year_kind_latin[y][3]); 
                    } break;
                    case "論文(欧文)":{ 
                        eid_set.addAll(s_year_kind_latin[y][1]); eid_set.addAll(s_year_kind_latin[y][2]); eid_set.addAll(s_year_kind_latin[y][3]); 
                    } break;
                    case "著書(和文)":{
                        // 著書 - latin
                        eid_set.addAll(s_year_kind[y][0]);
                        eid_set.removeAll(s_year_kind_latin[y][0]); 
                    } break;
                    case "著書(欧文)":{ 
                        eid_set.addAll(s_year_kind_latin[y][0]); 
                    } break;
                    case "作品等":{ 
                        eid_set.addAll(s_year_kind[y][7]); 
                    } break;
                    case "その他":{ 
                        eid_set.addAll(s_year_kind[y][4]); eid_set.addAll(s_year_kind[y][5]); eid_set.addAll(s_year_kind[y][6]); eid_set.addAll(s_year_kind[y][8]); eid_set.addAll(s_year_kind[y][9]); 
                    } break;
                    // Tier rows keep latin works of kinds 1, 3 and 5 whose journal reached the
                    // tier, as the caption listing states.
                    case "Top1%": case "Top5%": case "Top10%": case "Top25%":{
                        eid_set.addAll(s_year_kind_latin[y][1]); eid_set.addAll(s_year_kind_latin[y][3]); eid_set.addAll(s_year_kind_latin[y][5]); 
                        Set<EdbEID> set = new HashSet<EdbEID>();
                        switch(kn) {
                            case "Top1%": synchronized(s_eids_journalTop1) { set.addAll(s_eids_journalTop1); } break;
                            case "Top5%": synchronized(s_eids_journalTop5) { set.addAll(s_eids_journalTop5); } break;
                            case "Top10%": synchronized(s_eids_journalTop10) { set.addAll(s_eids_journalTop10); } break;
                            case "Top25%": synchronized(s_eids_journalTop25) { set.addAll(s_eids_journalTop25); } break;
                        }
                        eid_set.retainAll(set);
                    } break;
                }

                int siz2 = eid_set.size();
                EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.IntegerText(siz2), new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold});
                truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(siz2)));
                dict.addNodeObject(new UPath(path), new UInteger(siz2));
                html_row.add(cell);

                sum.all += eid_set.size();
            }
            EdbDoc.Container cell = EdbDoc.createCell().bgc(WorksPage.LightGRAY);
            cell.add(new EdbDoc.IntegerText(sum.all + sum.getScopusSetSize(null)).add(EdbDoc.TextWeight.Bold));
            truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(sum.all + sum.getScopusSetSize(null))));
            html_row.add(cell); // 右端の合計

            // 表記
            page.print(WorksPage.F_HTML, html_row);
            page.print(fmt_truss, truss_row);
        }
    }

    /**
     * Sum of set sizes over every year and kind, so an EID classified under two years counts once
     * per year.
     */
    int getSum() {
        int sum = 0;
        for(int y=0; y<YEARs; y++) for(int k=0; k<kinds.length; k++) sum += s_year_kind[y][k].size();
        return sum;
    }
    int getSumKind(int k) {
        int sum = 0;
        for(int y=0; y<YEARs; y++) sum += s_year_kind[y][k].size();
        return sum;
    }
    int getSumOfYear(int y) {
        int sum = 0;
        for(int k=0; k<kinds.length; k++) sum += s_year_kind[y][k].size();
        return sum;
    }
    int getKindOfYear(int y, int k) {
        return s_year_kind[y][k].size();
    }

    /**
     * Latin counterparts of the sums above. Each returns 0 when checkLatin is false, before the
     * null latin grid is touched.
     */
    int getLatinSum() {
        if(!checkLatin) return 0;
        int sum = 0;
        for(int y=0; y<YEARs; y++) for(int k=0; k<kinds.length; k++) sum += s_year_kind_latin[y][k].size();
        return sum;
    }
    int getLatinSumKind(int k) {
        if(!checkLatin) return 0;
        int sum = 0;
        for(int y=0; y<YEARs; y++) sum += s_year_kind_latin[y][k].size();
        return sum;
    }
    int getLatinSumOfYear(int y) {
        if(!checkLatin) return 0;
        int sum = 0;
        for(int k=0; k<kinds.length; k++) sum += s_year_kind_latin[y][k].size();
        return sum;
    }
    int getLatinKindOfYear(int y, int k) {
        if(!checkLatin) return 0;
        return s_year_kind_latin[y][k].size();
    }

    /**
     * Supplement IDs exist only for Article in outcomesForFinance mode; every supplement getter
     * below gives 0 otherwise.
     */
    boolean hasScopusSupplement() {
        return EdbSurvey.outcomesForFinance && this instanceof Article;
    }
    /**
     * Union of supplement IDs over all years and kinds, so the result counts distinct IDs; a null
     * or empty type takes every type.
     */
    int getScopusSupplementSum(String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            Set<Scopus.ScopusArticleId> set = new HashSet<Scopus.ScopusArticleId>();
            for(int y=0; y<YEARs; y++) {
                int year = manager.y2year(y);
                for(int k=0; k<kinds.length; k++) set.addAll(((Article)this).getScopusSupplementallyIds(year, kinds[k].eid, type));
            }
            return set.size();
        }
        return 0;
    }
    /**
     * Distinct IDs of one kind over all years, looked up by the kind's EID and each year's
     * calendar year.
     */
    int getScopusSupplementSumOfKind(int k, String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            Set<Scopus.ScopusArticleId> set = new HashSet<Scopus.ScopusArticleId>();
            for(int y=0; y<YEARs; y++) {
                int year = manager.y2year(y);
                set.addAll(((Article)this).getScopusSupplementallyIds(year, kinds[k].eid, type));
            }
            return set.size();
        }
        return 0;
    }
    /**
     * Distinct IDs of one year over all kinds.
     */
    int getScopusSupplementSumOfYear(int y, String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            Set<Scopus.ScopusArticleId> set = new HashSet<Scopus.ScopusArticleId>();
                for(int k=0; k<kinds.length; k++) set.addAll(((Article)this).getScopusSupplementallyIds(manager.y2year(y), kinds[k].eid, type));
            return set.size();
        }
        return 0;
    }
    /**
     * IDs of one year and kind, taken from the map built by classifyScopusSupplement.
     */
    int getScopusSupplementKindOfYear(int y, int k, String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            return ((Article)this).getScopusSupplementallyIds(manager.y2year(y), kinds[k].eid, type).size();
        }
        return 0;
    }
    /**
     * Reads wr_all, so the date reflects the whole period rather than any single year.
     */
    EdbDate getLatestUpdate() {
        return wr_all.getLatestUpdateDate();
    }

    /**
     * Rows printed with this format go to the WP, USS and XLSX outputs.
     */
    static WorksPage.FMT fmt_truss = new WorksPage.FMT(WorksPage.F_WP,
            WorksPage.F_USS,
            WorksPage.F_XLSX
    );
    /**
     * Cells limited to this format appear in USS and XLSX but not in WP.
     */
    static WorksPage.FMT fmt_ss = new WorksPage.FMT(
            WorksPage.F_USS,
            WorksPage.F_XLSX
    );
    /**
     * Journal percentile per article, stored only when some source gives a value of 0 or more. The
     * detail lists show n/a or a blank when it is absent.
     */
    private static Map<EdbEID, Double> m_eid2journalPercentile = Collections.synchronizedMap(new HashMap<EdbEID, Double>());

    /**
     * 詳細リスト出力
     */
    private void printDetailList(WorksPage page, EIDSet ca, String name, int year, String kname, int kind) {
        // Prints the works of one year and kind in two forms. The first is an HTML table row per
        // work. The second is a list item for the truss formats with year, kind, EID,
        // bibliography, indicators, Scopus IDs and teacher columns. The bibliography also goes to
        // LaTeX.
        page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
        int n = 1;
        List<EdbTuple> l_tuples = new ArrayList<EdbTuple>();
        // Only EIDs of ca that also appear in tbl.l_all are listed, and they come in that list's
        // order.
        for (EdbEID eid : tbl.l_all) {
            if (!ca.contains(eid)) continue;
            l_tuples.add(edb.getTuple(eid));
        }
        // Supplement IDs are turned into Scopus article tuples and appended after the registered
        // works; IDs with no article found are left out.
        if (EdbSurvey.outcomesForFinance && (this instanceof Article)) {
            for (Scopus.ScopusArticleId id : ((Article) this).getScopusSupplementallyIds(year, kind, null)) {
                EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
                if (scopus_article != null) {
                    l_tuples.add(scopus_article);
                }
            }
        }
        for (EdbTuple tuple : l_tuples) {
            EdbEID eid = tuple.eid();

            EdbDoc.Content con = page.createContent(tuple);
            boolean natureIndexed2018 = false;
            boolean natureIndexed2023 = false;
            double JournalPercentile = -1;
            // Indicators are looked up only in organization-evaluation mode and only for articles;
            // otherwise the flags stay false and the percentile stays -1.
            if (EdbSurvey.forOrganizationEvaluation && tuple instanceof EdbArticle) {
                if (Works.s_eids_natureIndexed2018.contains(tuple.eid()))
                    natureIndexed2018 = true;
                if (Works.s_eids_natureIndexed2023.contains(tuple.eid()))
                    natureIndexed2023 = true;
                if (m_eid2journalPercentile.containsKey(tuple.eid()))
                    JournalPercentile = m_eid2journalPercentile.get(tuple.eid());
            }

            // Outside organization-evaluation mode the three indicator cells are passed as null,
            // in the same positions where the header printed by printDetail also has null, so rows
            // and header keep one shape. Row colours alternate with the parity of n.
            page.print(WorksPage.F_HTML,
                    EdbDoc.createTableRow(EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Right)
                            .bgc((n % 2 == 0) ? "#e0e0ff" : "#e0ffe0")
                            .add(EdbDoc.createCell(n + ")", EdbDoc.TextSize.p80),
                                    EdbDoc.createCell(new EdbDoc.IntegerText(year)),
                                    EdbDoc.createCell(kname),
                                    EdbDoc.createCell(con, EdbDoc.TextAlign.Left),
                                    EdbSurvey.forOrganizationEvaluation ? natureIndexed2018 ? EdbDoc.createCell("◯", EdbDoc.TextAlign.Center) : EdbDoc.BlankCell : null,
                                    EdbSurvey.forOrganizationEvaluation ? natureIndexed2023 ? EdbDoc.createCell("◯", EdbDoc.TextAlign.Center) : EdbDoc.BlankCell : null,
                                    EdbSurvey.forOrganizationEvaluation ? (JournalPercentile >= 0) ? EdbDoc.createCell(TextUtility.textFromReal(1, JournalPercentile) + "%", EdbDoc.TextAlign.Right) : EdbDoc.createCell("n/a") : null,
                                    eid.isValid() ? EdbDoc.createCell(page.createLinkToEDBBySelector(eid, 3), EdbDoc.TextSize.p80) : EdbDoc.BlankCell
                            )
            );
            // List item numbered n; the columns added below follow the header printed by
            // printDetail.
            EdbDoc.Container items = EdbDoc.createListItem(new EdbDoc.ItemLabel(n + ")", n));
            items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.IntegerText(year), EdbDoc.TextSize.p80)));
            items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(kname, EdbDoc.TextSize.p80)));
            EdbDoc.Content cell = EdbDoc.BlankCell;
            // EID column: a registered work links to its EDB page. A Scopus-only supplement shows
            // its supplement types instead, one per line, and stays blank when none is found.
            if (eid.isValid()) {
                cell = EdbDoc.createCell(new EdbDoc.Text("" + eid.get())
                        .linkTo(EDB.createWebBrowserURL(eid).toString())
                        , EdbDoc.TextSize.p80);
            } else if ((this instanceof Article) && (tuple instanceof EdbExtDB_Scopus.Article)) {
                EdbDoc.Container ccell = EdbDoc.createCell(EdbDoc.TextSize.p80);
                for (Scopus.ScopusArticleId id : ((EdbArticle) tuple).getScopusArticleIds()) {
                    String type = ((Article) this).getScopusSupplementType(id);
                    if (TextUtility.textIsValid(type)) {
                        if (ccell.hasContent()) {
                            ccell.add(EdbDoc.Text.NewLine);
                        }
                        ccell.add(new EdbDoc.Text(type));
                    }
                }
                if (ccell.hasContent()) {
                    cell = ccell;
                }
            }
            items.add(page.limitFMT(fmt_ss, cell));
            items.add(con);
            // USS additionally gets page.getUSS().createContent of the tuple, limited to that one
            // format.
            items.add(page.limitFMT(WorksPage.F_USS, page.getUSS().createContent(tuple)));
            // The two Nature Index cells and the percentile cell exist only in
            // organization-evaluation mode, matching the optional header cells.
            if (EdbSurvey.forOrganizationEvaluation) {
                EdbDoc.Content ni_cell = EdbDoc.BlankCell;
                if (natureIndexed2018)
                    ni_cell = EdbDoc.createCell("◯", EdbDoc.TextAlign.Center);
                items.add(page.limitFMT(fmt_ss, ni_cell));
                EdbDoc.Content ni_cell1 = EdbDoc.BlankCell;
                if (natureIndexed2023)
                    ni_cell1 = EdbDoc.createCell("◯", EdbDoc.TextAlign.Center);
                items.add(page.limitFMT(fmt_ss, ni_cell1));
            }
            if (EdbSurvey.forOrganizationEvaluation) {
                items.add(page.limitFMT(fmt_ss, (JournalPercentile >= 0) ? EdbDoc.createCell(new EdbDoc.RealText(1, JournalPercentile), EdbDoc.TextAlign.Right) : EdbDoc.BlankCell));
            }
            // Scopus ID cell with one linked ID per line, for any article, Scopus-only ones
            // included; non-articles get a blank.
            EdbDoc.Content sco_eid_cell = EdbDoc.BlankCell;
            if (tuple.isArticle()) {
                EdbDoc.Container cell1 = EdbDoc.createCell();
                sco_eid_cell = cell1;
                for (Scopus.ScopusArticleId id : retrieveScopusIds(tuple)) {
                    if (cell1.hasContent())
                        cell1.add(EdbDoc.Text.NewLine);
                    cell1.add(new EdbDoc.Text(id.getLocalId(1)).linkTo(id.createURL()));
                }
            }
            items.add(page.limitFMT(fmt_ss, sco_eid_cell));
            // Collects the teachers among the work's person-column data. A person counts when
            // their title, taken at the work's date or at the database's present date when the
            // work has no usable date, is a teacher title. The map is keyed by person EID, so
            // someone listed in two columns appears once.
            CollectTeacher ct = new CollectTeacher();
            ct.xns = getPersonXN();
            ct.present = tuple.getDate();
            if (ct.present == null || !ct.present.isUsable()) ct.present = edb.getPresentDate();
            // The callback sees each datum of the work and passes over those without a valid EID
            // or outside the person columns.
            tuple.TCDCallback(new EdbTuple.TCDCallbackListener<CollectTeacher>(ct) {
                @Override
                public boolean callback(EdbDatum datum) {
                    if (!datum.eidIsValid()) return true;
                    CollectTeacher ct = getContext();
                    boolean match = false;
                    for (String xn : ct.xns) {
                        if (datum.equalsXN(xn)) match = true;
                    }
                    if (!match) return true;
                    EdbPerson person = edb.getPerson(datum);
                    if (person == null) return true;
                    EdbEID t = person.getTitle(ct.present);
                    // The title is taken at ct.present, so a person who was not a teacher when the
                    // work appeared is left out even if they hold a teacher title now.
                    if (!edb.titleIsTeacher(t)) return true;
                    if (!ct.m_teachers.containsKey(person.eid()))
                        ct.m_teachers.put(person.eid(), person);
                    return true;
                }
            });
            // The four teacher cells walk the same unmodified keySet in the same order, one line
            // per teacher, so matching lines describe the same person.
            EdbDoc.Container cell1 = EdbDoc.createCell();
            String delim = "";
            for (EdbEID e : ct.m_teachers.keySet()) {
                EdbPerson person = ct.m_teachers.get(e);
                if (person == null) continue;
                EdbCaption cap = person.getCaption();
                cell1.addText(delim);
                cell1.addText(cap.getMainJapanese());
                delim = "\n";
            }
            items.add(page.limitFMT(fmt_ss, cell1));
            EdbDoc.Container cell2 = EdbDoc.createCell();
            String delim1 = "";
            for (EdbEID e : ct.m_teachers.keySet()) {
                EdbPerson person = ct.m_teachers.get(e);
                if (person == null) continue;
                cell2.addText(delim1);
                EdbEID t = person.getTitle(ct.present);
                if (t.isValid()) {
                    EdbCaption cap = edb.getCaption(t);
                    cell2.addText(cap.getMainJapanese());
                }
                delim1 = "\n";
            }
            items.add(page.limitFMT(fmt_ss, cell2));
            EdbDoc.Container cell3 = EdbDoc.createCell();
            String delim2 = "";
            for (EdbEID e : ct.m_teachers.keySet()) {
                EdbPerson person = ct.m_teachers.get(e);
                if (person == null) continue;
                cell3.addText(delim2);
                EdbEID a = person.getXXX("@.affiliation", ct.present);
                if (a.isValid()) {
                    EdbCaption cap = edb.getCaption(a);
                    cell3.addText(cap.getMainJapanese());
                }
                delim2 = "\n";
            }
            items.add(page.limitFMT(fmt_ss, cell3));
            EdbDoc.Container cell4 = EdbDoc.createCell();
            String delim3 = "";
            for (EdbEID e : ct.m_teachers.keySet()) {
                EdbPerson person = ct.m_teachers.get(e);
                if (person == null) continue;
                cell4.addText(delim3);
                // Fields come from every study entry of the person and are joined with commas.
                List<EdbEID> l_study = PWorks.getPersonStudy(edb, person);
                if (l_study == null) continue;
                for (EdbEID s : l_study) {
                    EdbTuple study = edb.getTuple(s);
                    if (study == null) continue;
                    String delim21 = "";
                    for (EdbDatum datum : study.iterable("@.field")) {
                        cell4.addText(delim21);
                        EdbCaption cap = datum.getCaption(8);
                        cell4.addText(cap.getMain());
                        delim21 = ", ";
                    }
                }
                delim3 = "\n";
            }
            items.add(page.limitFMT(fmt_ss, cell4));
            // The list item goes to WP, USS and XLSX, while LaTeX gets only the bibliography
            // followed by a blank line.
            page.print(fmt_truss, items);
            page.print(WorksPage.F_LaTeX,
                    con,
                    new EdbDoc.RawText("\n\n"));
            n++;
        }
        page.htmlPuts("</table>\n");
    }

    /**
     * 業績に関わる教員を収集するためのコンテキスト
     */
    static class CollectTeacher {
        /**
         * Keyed by person EID; HashMap gives no particular order to the output lines.
         */
        HashMap<EdbEID, EdbPerson> m_teachers = new HashMap<EdbEID, EdbPerson>();
        List<String> xns;
        EdbDate present;
    }
	
	/**
	 * SciVal publication info per Scopus ID for the MT4 list. A lookup that found nothing is kept
	 * as null, so containsKey, not a null test, decides a hit and the lookup is not repeated.
	 */
	private static Map<Scopus.ScopusArticleId, SciValPublications.PublicationInfo> m_scopusId2Publications =
			Collections.synchronizedMap(new HashMap<>());

	/**
	 * Journal SNIP per article, under the same rule as the percentile map: stored only when some
	 * source gives a value of 0 or more.
	 */
	private static Map<EdbEID,Double> m_eid2journalSNIP = Collections.synchronizedMap(new HashMap<>());

	/**
	 * One counter for a whole printDetail call, so research numbers continue across years and
	 * kinds.
	 */
	static class MT4Context {
		int resNo = 0;
	}
	
	/**
	 * Like CollectTeacher, but tests teacher status over a period instead of at one date.
	 */
	static class CollectTeacherInPeriod {
		HashMap<EdbEID, EdbPerson> m_teachers = new HashMap<>();
		List<String> xns;
		EdbDate2 period;
	}
	
	// Prints the MT4 evaluation detail list: one HTML table row and one list item per article.
	private EdbDoc.Container printDetailListForMT4Evaluation(WorksPage page, EIDSet ca, String name, int year, String kname, int kind, MT4Context mt4ctxt) {
		// Prints an HTML row per article and returns the matching list items in a container
		// instead of printing them. printDetail can then send all years to USS, WP and the XLSX
		// file at once.
		page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
		EdbDoc.Container container = new EdbDoc.Container();
		int n = 1;
		List<EdbTuple> l_tuples = new ArrayList<>();
		for (EdbEID eid : tbl.l_all) {
			if (!ca.contains(eid)) continue;
			l_tuples.add(edb.getTuple(eid));
		}
		if (EdbSurvey.outcomesForFinance && this instanceof Article) {
			for (Scopus.ScopusArticleId id : ((Article)this).getScopusSupplementallyIds(year, kind, null)) {
				EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
				if (scopus_article != null) l_tuples.add(scopus_article);
			}	
		}
		for (EdbTuple tuple : l_tuples) {
			// Non-articles are dropped before numbering, so n counts articles only.
			if (!tuple.isArticle()) continue;
			EdbArticle article = (EdbArticle)tuple;
			EdbEID eid = tuple.eid();
			EdbDoc.Content con = page.createContent(tuple);
			boolean natureIndexed2018 = false;
			boolean natureIndexed2023 = false;
			double journalPercentile = -1.0;
			double journalSNIP = -1.0;
			Set<SciValPublications.PublicationInfo> s_SVPs = new HashSet<>();
			// SciVal records for every Scopus ID of the work, fetched once per ID across all calls
			// and kept in m_scopusId2Publications.
			for (Scopus.ScopusArticleId id : retrieveScopusIds(tuple)) {
				SciValPublications.PublicationInfo svp = null;
				if (m_scopusId2Publications.containsKey(id)) {
					svp = m_scopusId2Publications.get(id);
				}
				else {
					m_scopusId2Publications.put(id,svp=SciValPublications.extrdbRetrievePublicationInfo(id));
				}
				if (svp != null) s_SVPs.add(svp);
			}
			// Indicators come from the static sets and maps that checkForOrganizationEvaluation
			// filled during classify; an article never checked shows blanks and n/a.
			if (s_eids_natureIndexed2018.contains(tuple.eid())) natureIndexed2018 = true;
			if (s_eids_natureIndexed2023.contains(tuple.eid())) natureIndexed2023 = true;
			
			if (journalPercentile < 0 && m_eid2journalPercentile.containsKey(tuple.eid())) {
				journalPercentile = m_eid2journalPercentile.get(tuple.eid());
			}
			if (journalSNIP < 0 && m_eid2journalSNIP.containsKey(tuple.eid())) {
				journalSNIP = m_eid2journalSNIP.get(tuple.eid());
			}
			// The HTML row always shows both Nature Index marks and the percentile, using a blank
			// or n/a when they are unknown.
			page.print(WorksPage.F_HTML,
					EdbDoc.createTableRow(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Right)
					.bgc(n%2==0 ? "#e0e0ff" : "#e0ffe0")
					.add(EdbDoc.createCell(n+")",EdbDoc.TextSize.p80),
							EdbDoc.createCell(new EdbDoc.IntegerText(year)),
							EdbDoc.createCell(kname),
							EdbDoc.createCell(con,EdbDoc.TextAlign.Left),
							natureIndexed2018 ? EdbDoc.createCell("◯",EdbDoc.TextAlign.Center) : EdbDoc.BlankCell,
							natureIndexed2023 ? EdbDoc.createCell("◯",EdbDoc.TextAlign.Center) : EdbDoc.BlankCell,
								(journalPercentile>=0)	?	EdbDoc.createCell(TextUtility.textFromReal(1, journalPercentile)+"%",EdbDoc.TextAlign.Right)
														:	EdbDoc.createCell("n/a"),
							eid.isValid() ? EdbDoc.createCell(page.createLinkToEDBBySelector(eid, 3),EdbDoc.TextSize.p80)
										  : EdbDoc.BlankCell
				));
			EdbDoc.Container items = EdbDoc.createListItem(new EdbDoc.ItemLabel(n + ")", n));
			// The first four columns are a blank, the research-number cell and two blanks, under
			// the headers 業績説明書, 研究No., 採用 and 推奨値.
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			EdbDoc.Container cell_resNo;
			// cell_resNo is kept so a number can be added at the end of this loop, once the
			// evidence is known.
			items.add(page.limitFMT(fmt_ss, cell_resNo=EdbDoc.createCell()));
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.IntegerText(year),EdbDoc.TextSize.p80)));	// year
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(kname,EdbDoc.TextSize.p80)));
			EdbDoc.Content cell = EdbDoc.BlankCell;
			if (eid.isValid()) cell = EdbDoc.createCell(new EdbDoc.Text(""+eid.get()).linkTo(EDB.createWebBrowserURL(eid).toString()),EdbDoc.TextSize.p80);
			else if (this instanceof Article && tuple instanceof EdbExtDB_Scopus.Article) {
				EdbDoc.Container ccell = EdbDoc.createCell(EdbDoc.TextSize.p80);
				for (Scopus.ScopusArticleId id : article.getScopusArticleIds()) {
					String type = ((Article)this).getScopusSupplementType(id);
					if (TextUtility.textIsValid(type)) {
						if (ccell.hasContent()) ccell.add(EdbDoc.Text.NewLine);
						ccell.add(new EdbDoc.Text(type));
					}
				}
				if (ccell.hasContent()) cell = ccell;
			}
			items.add(page.limitFMT(fmt_ss, cell));	// EID (@)
			items.add(con); //書誌情報
			EdbDoc.Content ni_cell = EdbDoc.BlankCell;
			if (natureIndexed2018) ni_cell = EdbDoc.createCell("◯",EdbDoc.TextAlign.Center);
			items.add(page.limitFMT(fmt_ss, ni_cell));	// nature index
			EdbDoc.Content ni_cell1 = EdbDoc.BlankCell;
			if (natureIndexed2023) ni_cell1 = EdbDoc.createCell("◯",EdbDoc.TextAlign.Center);
			items.add(page.limitFMT(fmt_ss, ni_cell1));	// nature index
			// SNIP, then journal Top%. The percentile is shown as 100 minus itself, so 92.3
			// appears as 7.7.
			items.add(page.limitFMT(fmt_ss,(journalSNIP>=0)	? EdbDoc.createCell(new EdbDoc.RealText(1, journalSNIP),EdbDoc.TextAlign.Right) : EdbDoc.BlankCell)); // SNIP
			items.add(page.limitFMT(fmt_ss,(journalPercentile>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(1, 100.0 - journalPercentile),EdbDoc.TextAlign.Right) : EdbDoc.BlankCell));
			EdbDoc.Content sco_eid_cell = EdbDoc.BlankCell;
			if (!s_SVPs.isEmpty()) {
				EdbDoc.Container cell1 = EdbDoc.createCell();
				sco_eid_cell = cell1;
				for (SciValPublications.PublicationInfo svp : s_SVPs) {
					if (cell1.hasContent()) cell1.add(EdbDoc.Text.NewLine);
					cell1.add(
							new EdbDoc.Text(svp.getScopusArticleId().getLocalId(1))
							.linkTo(svp.getScopusArticleId().createURL())
							);
				}					
			}
			items.add(page.limitFMT(fmt_ss,sco_eid_cell)); // Scopus EID
			// -1 marks an article metric as unknown; cells for unknown values stay blank.
			int article_timesCited = -1;
			double article_fwci = -1;
			double article_cb = -1;
			if (!s_SVPs.isEmpty()) {
				// Times cited is the sum over all SciVal records of the work. Without any record,
				// the EDB article's Scopus count is used.
				article_timesCited = s_SVPs.stream().mapToInt(svp->svp.v_citations).sum();
			}
			else article_timesCited = article.getTimesCitedOnScopus();
			items.add(page.limitFMT(fmt_ss,(
							article_timesCited>=0)	?	EdbDoc.createCell(new EdbDoc.IntegerText(article_timesCited),EdbDoc.TextAlign.Right) : EdbDoc.BlankCell));	// citation 被引用数
			if (!s_SVPs.isEmpty()) {
				// FWCI is the largest value over the records; a negative maximum leaves it
				// unknown.
				OptionalDouble od = s_SVPs.stream().mapToDouble(svp->svp.v_fwci).max();						
				if (od.isPresent()) {
					double v = od.getAsDouble(); 
					if (v >= 0) article_fwci = v;
				}
			}
			items.add(page.limitFMT(fmt_ss,(
							article_fwci>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(1, article_fwci),EdbDoc.TextAlign.Right)
												:	EdbDoc.BlankCell));	// FWCI
			if (!s_SVPs.isEmpty()) {
				// article_cb holds 100 minus the smallest v_fwo_tcp, and the cell prints 100 minus
				// that again. So v_fwo_tcp 7.5 gives article_cb 92.5 and shows 7.5, and any value
				// of 90 or more counts as strong evidence below.
				OptionalDouble od = s_SVPs.stream().mapToDouble(svp->svp.v_fwo_tcp).min();						
				if (od.isPresent()) {
					double v = od.getAsDouble(); 
					if (v >= 0) article_cb = 100.0 - v;
				}
			}
			items.add(page.limitFMT(fmt_ss,(
							article_cb>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(1, 100.0 - article_cb),EdbDoc.TextAlign.Right)
											:	EdbDoc.BlankCell));	// 論文影響度（Top 10%論文含む）
			// Years since publication, measured against the current clock with 365-day years, so
			// the impact value and the evidence text change with the run date; 18 months gives
			// about 1.5.
			double lapseYears = (ChronoUtility.nowAsEpochMillisecond()/1000 - article.getDate().toEpochSecond())/(365.0*24*3600);
			// Impact when both values are known: a weighted mean of SNIP with weight 2 and FWCI
			// with weight lapseYears. SNIP 1.2, FWCI 3.0 and 2 years give (2.4 + 6.0) / 4 = 2.1.
			// At 0 years the value equals SNIP, and FWCI takes over as the work ages.
			if (article_fwci >= 0 && journalSNIP >= 0) {
				double order = (2.0*journalSNIP+lapseYears*article_fwci)/(2+lapseYears);
				items.add(page.limitFMT(fmt_ss, (order>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, order),EdbDoc.TextAlign.Right)
						  :	EdbDoc.BlankCell));
			}
			else if (lapseYears>=2) {
				// One of the two is unknown and the work is 2 or more years old: FWCI alone, blank
				// when FWCI is the unknown one.
				items.add(page.limitFMT(fmt_ss, (article_fwci>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, article_fwci),EdbDoc.TextAlign.Right)
										  :	EdbDoc.BlankCell));
			}
			else {
				// Younger work with one value missing: SNIP, replaced by FWCI when FWCI exceeds
				// twice SNIP. An unknown SNIP (-1) with FWCI 0.5 gives 0.5, since 0.5 > -2; an
				// unknown FWCI with SNIP 1.0 gives 1.0.
				double order = journalSNIP;
				if (article_fwci > order*2.0) order = article_fwci;
				items.add(page.limitFMT(fmt_ss,(order>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, order),EdbDoc.TextAlign.Right)
						  :	EdbDoc.BlankCell));
			}
			// Topic columns come from the first record with a non-empty cluster name, or from the
			// last record iterated when none has one. HashSet order decides which record that is.
			if (!s_SVPs.isEmpty()) {
				SciValPublications.PublicationInfo svp0 = null;
				for (SciValPublications.PublicationInfo svp : s_SVPs) {
					svp0 = svp;
					if (TextUtility.textIsValid(svp0.v_topic_cluster_name)) break;
				}
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(svp0.v_topic_cluster_name))));
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(svp0.v_topic_name))));
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(svp0.v_topic_strength))));
			}
			else {
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text("(Not Found)"))));
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text("(Not Found)"))));
				items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text("(Not Found)"))));
			}
			// Teachers are those whose teacher status holds during the year before the work's
			// date, or before the database's present date when the work has none. Without any
			// usable date, ct.period stays null.
			CollectTeacherInPeriod ct = new CollectTeacherInPeriod();
			ct.xns = getPersonXN();
			EdbDate present = tuple.getDate();
			if (present == null || ! present.isUsable()) present = edb.getPresentDate();
			if (present != null && present.isUsable()) {
				ct.period = new EdbDate2(new EdbDate(present.year()-1,present.month(),present.day()),present);
			}
			tuple.TCDCallback( new EdbTuple.TCDCallbackListener<CollectTeacherInPeriod>(ct) {
				@Override
				public boolean callback(EdbDatum datum) {
					if (! datum.eidIsValid()) return true;
					CollectTeacherInPeriod ct = getContext();
					boolean match = false;
					for (String xn : ct.xns) {
						if (datum.equalsXN(xn)) match = true;
					}
					if (! match) return true;
					EdbPerson person = edb.getPerson(datum);
					if (person == null) return true;
					if (person.isTeacher(ct.period)) {
						if (! ct.m_teachers.containsKey(person.eid())) ct.m_teachers.put(person.eid(),person);
					}
					return true;
				}
			});
			// Corresponding-author check over every Scopus record of the work. m_corre_auids maps
			// an author ID to 2 when that record marks the author as corresponding, and to 1 when
			// the record gives no corresponding status. has_corre_authority becomes 2 when an
			// isEOI teacher is a marked corresponding author. It becomes 1 when a record has no
			// status and such a teacher is among its authors.
			Map<Scopus.ScopusAuId,Integer> m_corre_auids = new HashMap<>();
			int has_corre_authority = 0;
			Set<Scopus.ScopusAuId> s_auids = new HashSet<>();			
			for (EdbEID e : ct.m_teachers.keySet()) {
				EdbPerson person = ct.m_teachers.get(e);
				if (person == null) continue;
				if (page.getUSS().isEOI(person)) s_auids.addAll(person.getScopusAuIds());
			}
			// Author data come from ArticleAbstract for each of the work's Scopus IDs, so a work
			// with two Scopus records is checked against both.
			for (Scopus.ScopusArticleId id : retrieveScopusIds(tuple)) {
				for (ArticleAbstract.AuthorInfo ai : ArticleAbstract.extrdbRetrieveAuthorInfo(ArticleAbstract.idHandler.createId(id.getLocalId(1)))) {
					int cauth = (m_corre_auids.containsKey(ai.auid))	?	m_corre_auids.get(ai.auid)
							  							: 0;
					// Record with a corresponding status: unmarked authors are skipped, marked
					// ones get 2, and a marked teacher stops the author loop with 2.
					if (ai.st_corre) {
						if (! ai.corre) continue;
						m_corre_auids.put(ai.auid, 2);
						if (s_auids.contains(ai.auid)) {
							has_corre_authority = 2;
							break;
						}
					}
					else {
						// Record without a status: an author keeps an earlier 2 if there is one,
						// otherwise gets 1. The first teacher met sets 1, but only while nothing
						// has been found yet, and ends this record's loop, so authors after that
						// teacher get no entry from this record.
						if (cauth == 0) m_corre_auids.put(ai.auid, 1);
						if (has_corre_authority == 0 && s_auids.contains(ai.auid)) {
							has_corre_authority = 1;
							break;
						}
					}
				}
			}
			// ◎ for a corresponding teacher, △ when only an undesignated record matched, blank
			// when no teacher matched.
			EdbDoc.Content corr_auth = EdbDoc.BlankCell;
			switch(has_corre_authority) {
			case 1:
				corr_auth = EdbDoc.createCell("△",EdbDoc.TextAlign.Center);
				break;
			case 2:
				corr_auth = EdbDoc.createCell("◎",EdbDoc.TextAlign.Center);
				break;
			}
			items.add(page.limitFMT(fmt_ss, corr_auth));	// corresponding author
			// Teacher names, each prefixed ◎ or △ from that teacher's own entry in the author map,
			// with no prefix when absent.
			EdbDoc.Container cell1 = EdbDoc.createCell();
			String delim = "";
			for (EdbEID e : ct.m_teachers.keySet()) {
				EdbPerson person = ct.m_teachers.get(e);
				if (person == null) continue;
				EdbCaption cap = person.getCaption();
				cell1.addText(delim);
				// The prefix comes from the first of the person's author IDs found in the map.
				int corre_authority = 0;
				for (Scopus.ScopusAuId auid : person.getScopusAuIds()) {
					if (m_corre_auids.containsKey(auid)) {
						corre_authority = m_corre_auids.get(auid);
						break;
					}
				}
				cell1.addText(((corre_authority == 2)	?	"◎"
						:	(corre_authority == 1)		?	"△"
						:								"")
						+cap.getMainJapanese());
				delim = "\n";
			}
			items.add(page.limitFMT(fmt_ss, cell1));
			EdbDoc.Container cell2 = EdbDoc.createCell();
			String delim1 = "";
			for (EdbEID e : ct.m_teachers.keySet()) {
				EdbPerson person = ct.m_teachers.get(e);
				if (person == null) continue;
				cell2.addText(delim1);
				// Affiliation is read at the end of the teacher period, which is the work's date
				// or the present date.
				EdbEID a = person.getXXX("@.affiliation", ct.period.getDateTo());
				if (a.isValid()) {
					EdbCaption cap = edb.getCaption(a);
					cell2.addText(cap.getMainJapanese());
				}
				delim1 = "\n";
			}
			items.add(page.limitFMT(fmt_ss, cell2));
			//following: papers detailes							
			EdbPrint ep = page.getXLSX();
			ep.push("STANDARD"); 
			EdbDoc.Content con2 = page.createContent(tuple.eid()); 
			ep.pop();
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(con2,EdbDoc.TextAlign.Left)));
			//following:DOI
			DOI doi = article.getDOI();
			if (doi == null) {
				// Scopus articles are tried in order. The PubMed route is taken only when the
				// current one has no DOI but a valid PMID, and resolver or import errors leave the
				// DOI unset.
				for (EdbExtDB_Scopus.Article scopus_article : article.getScopusArticles()) {
					doi = scopus_article.getDOI();
					if (doi != null) break;
					PubMed.PMID pmid = scopus_article.getPMID();
					if (Logistics.isValid(pmid)) {
						try {
							UTLF u = EdbSurvey.utlfResolver.resolve(pmid.createXMLId());
							if (u != null) {
								EdbArticle pubmed_article = (new EdbExtDB_PubMed(edb)).importArticle(u,IOUtility.openPrintWriter(null));
								if (pubmed_article != null) doi = pubmed_article.getDOI();
							}
						} catch (UTLFException | IOException e) {}
					}
					if (doi != null) break;
				}					
			}
			items.add(page.limitFMT(fmt_ss, (doi!=null) ? EdbDoc.createCell(new EdbDoc.Text(doi.getLocalId(1)).linkTo(doi.createURL()),EdbDoc.TextAlign.Left) : EdbDoc.BlankCell));
			//following:evidence (recomendation)
			StringBuilder evidence_recomm = new StringBuilder();
			StringBuilder evidence_misc = new StringBuilder();
			// Evidence sentences go either to the recommended column or to the other column. For
			// work 2 or more years old, both the citation rate and the article percentile are
			// judged.
			if (lapseYears >= 2) {
				if (article_timesCited > 0) {
					StringBuilder sb = evidence_misc;
					// Citation rule: at 3.2 years the threshold is 8 citations, so 9 citations
					// recommend and 7 go to the other column.
					if (article_timesCited >= lapseYears*2.5) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("発表から"+TextUtility.textFromReal(1, lapseYears)+"年で"+article_timesCited+"回引用されている(Scopus)．");
				}
				if (article_cb >= 0) {
					StringBuilder sb = evidence_misc;
					// Article percentile rule: an article_cb of 90 or more, that is an article
					// Top% of 10 or less, recommends. The Top% is rounded, so 92.5 gives 7.5 and
					// prints Top8%.
					if (article_cb >= 90) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("Top"+Math.round(100-article_cb)+"%論文(Scopus)である．");
				}
			}
			else {
				// Younger work: the percentile sentence is not written, and the citation sentence
				// recommends only under a combined rule.
				if (article_timesCited > 0) {
					StringBuilder sb = evidence_misc;
					// The rule needs both an article percentile of 90 or more and at least 4
					// citations per year. At 0.8 years that means 3.2 citations, so 4 citations
					// with article_cb 95 pass.
					if ((article_cb >= 90) && (article_timesCited >= lapseYears*4)) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("発表から僅か"+TextUtility.textFromReal(1, lapseYears)+"年で"+article_timesCited+"回引用されている(Scopus)．");
				}
			}
			// The journal rule applies at any age: a percentile of 90 or more recommends, and the
			// Top% shown is 100 minus it, rounded.
			if (journalPercentile >= 0) {
				StringBuilder sb = (journalPercentile >= 90) ? evidence_recomm : evidence_misc;
				if (TextUtility.textIsValid(sb)) sb.append("\n");
				sb.append("Top"+Math.round(100-journalPercentile)+"%ジャーナル(Scopus)に掲載されている．");
			}
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(evidence_recomm),EdbDoc.TextAlign.Left)));
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(evidence_misc),EdbDoc.TextAlign.Left)));
			// A research number is given only when a unit teacher is among the authors, some
			// recommended evidence exists, and the kind name is one of the three listed. Those
			// three match Article.myKinds entries 1, 3 and 5. Each assignment increments the
			// shared counter first, so numbering starts at 1.
			if (has_corre_authority > 0 && TextUtility.textIsValid(evidence_recomm)) {
				switch(kname) {
				case "学術論文 (審査論文)":
				case "学術レター":
				case "国際会議":
					cell_resNo.add(new EdbDoc.IntegerText(++mt4ctxt.resNo));	// research work ID
					break;
				}
			}
			// The last column, under the repeated research-number header, is left blank.
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
	    	// Collected for the caller instead of printed, unlike the HTML row above.
	    	container.add(items); //リストに追加
			// LaTeX receives only the bibliography, with a blank line between works.
			page.print(WorksPage.F_LaTeX,
					con,
		    		new EdbDoc.RawText("\n\n")
				);
			n++;
    	}
		page.htmlPuts("</table>\n");
	    return container;
    }

  //##########################################################################
  //Page & Control
  //##########################################################################

  private static boolean datumIsStudent(SWorks wa, EdbDatum datum) {
    // True when any studentcode entry of the datum has usable English text that wa recognizes as a
    // student. A null datum, or one without a studentcode, gives false.
    if (datum == null) return false;
    for (EdbDatum studentcode : datum.iterable("@.studentcode")) {
      if (studentcode.EnglishIsValid() && wa.isStudent(studentcode.getUsableEnglish())) return true;
    }
    return false;
  }

  // Lists the works that have student contributors, one row per student
  private void printDetailListForStudent(WorksPage page, SWorks wa, EIDSet ca, String name, int year, String kname) {
    // Lists works with student contributors: one HTML row and one list item per student datum, in
    // each column that can hold students. n advances once per listed work, after all its student
    // rows. So students of one work share a number, and a work with no student row still uses one.
    page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
    int n = 1;
    // Walks tbl.l_all in order and keeps only EIDs of ca.
    for (EdbEID eid : tbl.l_all) {
      if (!ca.contains(eid)) continue;
      // Only columns marked as sometimes holding students are scanned; a work yields one row per
      // student datum in each such column.
      for (EdbColumn ci : tbl.getTable()) {
        if (!ci.isSometimesStudent()) continue;
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) continue;
        // nthAuthor counts every datum in the column, students or not, so it is the student's
        // position in that column.
        int nthAuthor = 0;
        for (EdbDatum datum : tuple.iterable(ci.getXN())) {
          ++nthAuthor;
          if (!datumIsStudent(wa, datum)) continue;
          EdbDoc.Container html_row = EdbDoc.createTableRow(TextAlign.Top, TextAlign.Right).bgc(n % 2 == 0 ? "#e0e0ff" : "#e0ffe0");
          html_row.add(createCell(new EdbDoc.IntegerText(year), TextSize.p80));
          html_row.add(createCell(kname, TextSize.p80));
          html_row.add(createCell(n + ")", TextSize.p80));
          EdbDoc.Container items = EdbDoc.createListItem(new EdbDoc.ItemLabel(n + ")", n));
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.IntegerText(year))));
          items.add(page.limitFMT(WorksPage.F_USS, createCell(kname)));
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.IntegerText(n))));
          //Student name
          EdbCaption cap = datum.getCaption(8);
          html_row.add(createCell(cap.getMain(), TextAlign.Left, TextSize.p80));
          items.add(page.limitFMT(WorksPage.F_USS, createCell(cap.getMain())));
          //Student code
          String studentcode = "";
          // Only the first studentcode entry supplies the code and its caption.
          EdbDatum cdatum = null;
          for (EdbDatum d : datum.iterable("@.studentcode")) {
            cdatum = d;
            break;
          }
          if (cdatum != null) studentcode = cdatum.getUsableEnglish();
          if (cdatum != null) {
            cap = cdatum.getCaption(8);
            html_row.add(createCell(cap.getMain(), TextAlign.Left, TextSize.p80));
            items.add(page.limitFMT(WorksPage.F_USS, createCell(cap.getMain())));
          } else {
            // A student datum with no code has its work's EID recorded in s_nonCodeStudentInfo,
            // and gets blanks for the code and register columns.
            EdbSurvey.s_nonCodeStudentInfo.add(eid);
            html_row.add(EdbDoc.BlankCell);
            items.add(EdbDoc.BlankCell);
          }
          //Student register information
          if (TextUtility.textIsValid(studentcode)) {
            // Register lookup by code. Affiliation falls back from DIVISION to DEPARTMENT to
            // FACULTY, taking the first non-empty one.
            UTLF u = edb.egLookup("studentcode", studentcode + " LANG=code");
            String aff = "";
            String title = "";
            String intl = "";
            if (u != null) {
              // The loop ends after its first dict; title and study-abroad status also come from
              // that dict.
              for (UDict ud : u.getObjectList(UDict.class)) {
                if (!TextUtility.textIsValid(aff)) aff = ud.getText(new UPath("所属", "DIVISION"), aff);
                if (!TextUtility.textIsValid(aff)) aff = ud.getText(new UPath("所属", "DEPARTMENT"), aff);
                if (!TextUtility.textIsValid(aff)) aff = ud.getText(new UPath("所属", "FACULTY"), aff);
                title = ud.getText(new UPath("所属", "学生等区分"), title);
                intl = ud.getText(new UPath("留学区分"), intl);
                break;
              }
            }
            html_row.add(createCell(aff, TextAlign.Left, TextSize.p80));
            items.add(page.limitFMT(WorksPage.F_USS, createCell(aff)));
            html_row.add(createCell(title, TextAlign.Left, TextSize.p80));
            html_row.add(createCell(intl, TextAlign.Left, TextSize.p80));
            items.add(page.limitFMT(WorksPage.F_USS, createCell(title)));
            items.add(page.limitFMT(WorksPage.F_USS, createCell(intl)));
            //Count student contributors by table and kind
            EdbSurvey.addStudentContributor(new UPath(tbl.name, kname), new SA.StudentCode(studentcode));
            // Each coded student is counted under table and kind, and again under a 1st child key
            // when first in the column.
            if (nthAuthor == 1) EdbSurvey.addStudentContributor(new UPath(tbl.name, kname, "1st"), new SA.StudentCode(studentcode));
          } else {
            html_row.add(EdbDoc.BlankCell, EdbDoc.BlankCell, EdbDoc.BlankCell);
            items.add(EdbDoc.BlankCell, EdbDoc.BlankCell, EdbDoc.BlankCell);
          }
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.IntegerText(nthAuthor))));
          //EID
          html_row.add(createCell(tuple.eid() + "", TextAlign.Left, TextSize.p80));
          // USS gets the EID linked to the EDB web page, while the HTML row shows it as plain
          // text.
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.Text(tuple.eid() + "").linkTo(EDB.createWebBrowserURL(tuple).toString()))));
          //article
          EdbDoc.Content con = page.createContent(eid);
          html_row.add(createCell(con, TextAlign.Left));
          items.add(con);
          items.add(page.limitFMT(WorksPage.F_USS, page.getUSS().createContent(tuple)));
          //Link to EDB
          html_row.add(createCell(page.createLinkToEDBBySelector(eid, 3), TextSize.p80));
          //WP
          EdbDoc.Container wp_items = items.duplicate();
          //EXT(Scopus)
          if (tuple.isArticle()) {
            // wp_items was duplicated just before this block, so WP output lacks the Scopus and
            // FWCI columns that USS gets here.
            Set<Scopus.ScopusArticleId> s_ids = new LinkedHashSet<>();
            for (EdbExtDB_Scopus.Article scopus_article : scopus_resolver.resolve((EdbArticle) tuple)) {
              s_ids.addAll(scopus_article.getScopusArticleIds());
            }
            EdbDoc.Container hcell = createCell();
            html_row.add(hcell);
            EdbDoc.Container icell = createCell();
            items.add(icell);
            for (Scopus.ScopusArticleId scopusid : s_ids) {
              if (hcell.hasContent()) hcell.add(EdbDoc.Text.NewLine);
              hcell.add(new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(scopusid.createURL(), HTML.Attr.Target_blank));
              if (icell.hasContent()) icell.add(EdbDoc.Text.NewLine);
              icell.add(new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(scopusid.createURL()));
            }
            //FWCI
            ArticleMetricResolver.Metrics metrics = EdbSurvey.articleMetricResolver_scopus.resolve(tuple);
            // No FWCI cell is added when metrics are missing or negative, so such rows end one
            // column early.
            if (metrics != null && metrics.v_fwci >= 0.0) {
              html_row.add(createCell(new RealText(3, metrics.v_fwci)));
              items.add(createCell(new RealText(3, metrics.v_fwci)));
            }
          }
          //print
          page.print(WorksPage.F_HTML, html_row);
          // Each student row goes to HTML, USS, WP and LaTeX separately.
          page.print(WorksPage.F_USS, items);
          page.print(WorksPage.F_WP, wp_items);
          page.print(WorksPage.F_LaTeX, con, new RawText("\n\n"));
        }
      }
      n += 1;
    }
    page.htmlPuts("</table>\n");
  }

  /**
   * Prints the detail section for every printed year and kind. It writes headings with the anchors
   * year.tableEID and year.tableEID.k that printSummary links to, then the query condition, then
   * the list chosen by mode: student, MT4 or normal. Finance and MT4 modes use a single listing
   * with one header for all years; other modes open a listing with its own header per year.
   */
  void printDetail(WorksPage page, WorksAbs.Kind wakind, WorksAbs wa, boolean all) {
    boolean beSingleSheet = EdbSurvey.outcomesForFinance;
    beSingleSheet = beSingleSheet || EdbSurvey.forMT4Evaluation;
    if (beSingleSheet) {
      // The single-sheet header is printed once, before the year loop; its cells line up with the
      // list items of the MT4 or normal list.
      page.listingStart(fmt_truss, 3);
      if (EdbSurvey.forMT4Evaluation) {
        page.print(fmt_ss, EdbDoc.createListItem(new EdbDoc.ItemLabel(0)).add(
          createCell("業績説明書"), createCell("研究No."), createCell("採用"), createCell("推奨値"),
          createCell("YEAR"), createCell("KIND"),
          createCell("EID"), createCell("N.I.2018"), createCell("N.I.2023"), createCell("雑誌SNIP"), createCell("Top%雑誌"),
          createCell("Scopus.eid"), createCell("被引用数"), createCell("FWCI"), createCell("Top%論文"),
          createCell("インパクト"), createCell("トピッククラスタ"), createCell("トピック"), createCell("トピック関連強度"),
          createCell("責任著者"), createCell("教員名"), createCell("所属(当時)"),
          createCell("書誌情報等"), createCell("掲載論文のDOI"),
          createCell("客観的指標（推奨）"), createCell("客観的指標（その他）"), createCell("研究No.（再掲）")));
      } else {
        // The three indicator headers are null outside the evaluation modes, as in the per-year
        // header below.
        page.print(fmt_ss, EdbDoc.createListItem(new EdbDoc.ItemLabel(0)).add(
          createCell("YEAR"), createCell("KIND"),
          createCell("EID"), page.getUSS().createContent(tbl.getTable()),
          !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("N.I.2018"),
          !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("N.I.2023"),
          !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("Journal %ile"),
          createCell("Scopus.eid"), createCell("教員名"), createCell("職位(当時)"), createCell("所属(当時)"), createCell("専門分野")));
      }
      page.print(fmt_ss, EdbDoc.createListingTitle("リスト"));
    }
    // Gathers the MT4 containers of every year and kind, while mt4ctxt numbers research items
    // across all of them.
    EdbDoc.Container mt4container = new EdbDoc.Container();
    MT4Context mt4ctxt = new MT4Context();
    for (int y = 0; y < YEARs; ++y) {
      if (wa.tobePrinted(y, wakind)) {
        int year = manager.y2year(y);
        page.print(WorksPage.F_HTML, EdbDoc.createHeading(3, manager.year2name(year) + "(" + manager.year2name_ja(year) + ")", HTML.Attr.v_id(year + "." + tbl.getTable().eid())));
        page.htmlPuts("<div class=\"contents\" style=\"border-width:0px;\">\n");
        //Query condition
        if (wr_year[y].queried()) {
          // Shows the year's query as an EG condition string in which each backslash is doubled,
          // so one backslash in the condition becomes two in the text.
          page.print(WorksPage.F_HTML, EdbDoc.createListing(ListingType.Definition)
            .add(new EdbDoc.Container(CT.DefinitionDescription, TextSize.p70).add(new Text(wr_year[y].getCondition().makeEGCondition().replaceAll("\\\\", "\\\\\\\\")))));
        }
        //listing per year
        if (!beSingleSheet) {
          page.listingStart(fmt_truss, 3);
          if (EdbSurvey.studentContribution) {
            page.print(fmt_ss, EdbDoc.createListItem(new EdbDoc.ItemLabel(0)).add(
              createCell("YEAR"), createCell("KIND"), createCell("#"), createCell("学生名"), createCell("学籍番号"), createCell("学籍所属(教務)"), createCell("学籍肩書(教務)"), createCell("留学区分(教務)"), createCell("nth著者"),
              createCell("EID"), page.getUSS().createContent(tbl.getTable()),
              createCell("Scopus.eid"), createCell("Scopus.FWCI")
              ));
          } else {
            page.print(fmt_ss, EdbDoc.createListItem(new EdbDoc.ItemLabel(0)).add(
              createCell("YEAR"), createCell("KIND"),
              createCell("EID"), page.getUSS().createContent(tbl.getTable()),
              !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("N.I.2018"),
              !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("N.I.2023"),
              !EdbSurvey.forOrganizationEvaluation && !EdbSurvey.forMT4Evaluation?null:createCell("Journal %ile"),
              createCell("Scopus.eid"), createCell("教員名"), createCell("職位(当時)"), createCell("所属(当時)"), createCell("専門分野")));
          }
          page.print(fmt_truss, EdbDoc.createListingTitle(manager.year2name(year) + "(" + manager.year2name_ja(year) + ")"));
        }
        for (int k = 0; k < kinds.length; ++k) {
          Kind ki = kinds[k];
          //Detail heading
          page.print(WorksPage.F_HTML, EdbDoc.createHeading(4, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") / " + ki.name, HTML.Attr.v_id(year + "." + tbl.getTable().eid() + "." + k)));
          page.htmlPuts("<div class=\"contents\" style=\"border-width:0px;\">\n");
          page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\begin{著作リスト}{"), new EdbDoc.Text(manager.year2name(year) + "(" + manager.year2name_ja(year) + ") / " + ki.name), new EdbDoc.RawText("}\n"));
          EIDSet set = s_year_kind[y][k];
          // A kind is empty only when it has no EDB works and, for Article in finance mode, no
          // supplement IDs for that year and kind; then only "(なし)" is printed.
          if (set.size() == 0 && (!EdbSurvey.outcomesForFinance || !(this instanceof Works.Article) || ((Works.Article) this).getScopusSupplementallyIds(year, kinds[k].eid, null).size() <= 0)) {
            page.print(WorksPage.F_HTML, new EdbDoc.Text("(なし)"), RawText.NewLine);
          } else if (EdbSurvey.studentContribution) {
            printDetailListForStudent(page, (SWorks) wa, set, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") " + ki.name, year, ki.name);
          } else {
            if (EdbSurvey.forMT4Evaluation) {
              mt4container.add(printDetailListForMT4Evaluation(page, set, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") " + ki.name, year, ki.name, ki.eid, mt4ctxt));
            } else {
              printDetailList(page, set, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") " + ki.name, year, ki.name, ki.eid);
            }
          }
          page.htmlPuts("</div>\n");
          page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\end{著作リスト}\n"));
        }
        if (!beSingleSheet) page.listingEnd(fmt_truss);
        page.htmlPuts("</div>\n");
      }
    }
    //Output of the collected MT4 evaluation rows
    if (EdbSurvey.forMT4Evaluation) {
      // The gathered MT4 rows go to USS and WP only after every year is done.
      page.print(WorksPage.F_USS, mt4container);
      page.print(WorksPage.F_WP, mt4container);
      File file = new File(page.getDir0(), "" + page.getFilename() + ".xlsx");
      // The XLSX file, named after the page's file in its directory, is written on a new thread
      // that printDetail does not wait for. mt4container is read by that thread after this point.
      new Thread(new XLSXCreatorForMT4Evaluation(file, mt4container)).start();
    }
    if (beSingleSheet) page.listingEnd(fmt_truss);
  }

  /**
   * Issues the whole-period request and each year's request only when doQuery is true. Year
   * entries that subclasses left null for years outside the period are passed on as null.
   */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition[] tcon, boolean doQuery) {
    if (doQuery) wr_all.request(tcon_all);
    for (int y = 0; y < YEARs; ++y) {
      if (doQuery) wr_year[y].request(tcon[y]);
    }
  }

  //##########################################################################

  /** The kinds. */
  Kind[] kinds;

  /** A kind of work. */
  static public class Kind extends WorkKind {
    public Kind(int id, String n) {
      super(id, n);
    }

    public Kind(int id, String s, String n) {
      super(id, s, n);
    }

    public Kind(int id, String s, String n, String kn) {
      super(id, s, n, kn);
    }
  }

  /**
	 * Adds the condition to every table condition and executes the request.
	 */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon[],
      EdbCondition c, boolean doQuery) {
    // Adds c in place to the whole-period condition and to every non-null year condition, then
    // requests, so the caller's condition objects change too.
    tcon_all.addCondition(c);
    for(int y = 0; y < YEARs; y++)
      if(tcon[y] != null) tcon[y].addCondition(c);
    requestExec(tcon_all, tcon, doQuery);
  }

  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon[],
      EdbCondition c[], boolean doQuery) {
    // Same as above with several conditions added at once.
    tcon_all.addConditions(c);
    for(int y = 0; y < YEARs; y++)
      if(tcon[y] != null) tcon[y].addConditions(c);
    requestExec(tcon_all, tcon, doQuery);
  }

  /** Cache from EDB EID to Scopus article IDs. */
  static Map<EdbEID, Set<Scopus.ScopusArticleId>> m_edbid2scopusid =
      Collections
          .synchronizedMap(new HashMap<EdbEID, Set<Scopus.ScopusArticleId>>());

  /** Cache from Scopus article ID to Scopus article. */
  static Map<Scopus.ScopusArticleId, EdbExtDB_Scopus.Article> m_scopusid2article =
      Collections
          .synchronizedMap(new HashMap<Scopus.ScopusArticleId, EdbExtDB_Scopus.Article>());

  /**
   * Condition matching tuples whose studentcode column holds any value, wrapped by applyLogic.
   */
  static EdbCondition studentCondition(EdbTable tbl, EdbEIDHolder o) {
    return EdbCondition.applyLogic(edb, 2,
        EdbColumnCondition.createCondition(tbl, "@.studentcode").addValueANY());
  }

  /**
   * Only an SWorks can tell students. For any other wa the answer is false, so classifyWork in
   * student mode drops every work.
   */
  static boolean isStudentContributed(WorksAbs wa, EdbTuple tuple, String cxn) {
    if(!(wa instanceof SWorks)) return false;
    for(EdbDatum datum : tuple.iterable(cxn)) {
      if(datumIsStudent((SWorks)wa, datum)) return true;
    }
    return false;
  }

  /** Retrieve the Scopus ID related to EDBEID. */
  static Set<Scopus.ScopusArticleId> retrieveScopusIds(EdbEIDHolder eh) {
    // Scopus IDs of an EDB work, cached per valid EID. On a miss it asks the metric resolver. For
    // a registered article it also caches each linked Scopus article under its first Scopus ID, so
    // retrieveScopusArticle finds it without a fetch.
    EdbEID eid = eh.eid();
    // A cache hit happens only for valid EIDs and returns the cached set itself, shared by all
    // callers.
    if(eid.isValid() && m_edbid2scopusid.containsKey(eid)) return m_edbid2scopusid.get(eid);

    Set<Scopus.ScopusArticleId> s_scopusIds =
        EdbSurvey.articleMetricResolver_scopus.retrieveScopusArticleIds(eh);

    // Stored before the linked Scopus articles are looked up, and stored again at the end.
    if(eid.isValid()) m_edbid2scopusid.put(eid, s_scopusIds);

    if(eid.isValid()) {
      EdbArticle article = edb.getTuple(EdbArticle.class, eid);
      if(article != null) {
        for(EdbExtDB_Scopus.Article scopus_article : article.getScopusArticles()) {
          for(Scopus.ScopusArticleId id : scopus_article.getScopusArticleIds()) {
            m_scopusid2article.put(id, scopus_article);
            // Only the first ID of each linked Scopus article is used as a cache key.
            break;
          }
        }
      }
    }

    // The result is stored even for an invalid EID. The lookup at the top reads the cache only for
    // valid EIDs, so Scopus-only tuples are resolved on every call.
    m_edbid2scopusid.put(eid, s_scopusIds);
    return s_scopusIds;
  }

  /** Retrieve the Scopus article related to Scopus ID. */
  static EdbExtDB_Scopus.Article retrieveScopusArticle(Scopus.ScopusArticleId scopusid) {
    // Entries may hold null, because lookups that found no article are stored too, so containsKey
    // rather than a null check decides a hit. Such a Scopus ID is never fetched again while the
    // map lives; one whose lookup failed with an error is not stored and is tried again.
    if(m_scopusid2article.containsKey(scopusid)) return m_scopusid2article.get(scopusid);

    EdbExtDB_Scopus.Article scopus_article = null;

    if(scopus_article == null) {
      // A Scopus details identifier is built from the article ID and resolved through the survey's
      // UTLF resolver.
      Logistics.Id details = EdbExtDB_Scopus.createId_DetailsEID(scopusid);
      UTLF ua = null;
      try {
        // Resolver errors are printed and null is returned without caching it.
        ua = EdbSurvey.utlfResolver.resolve(details);
      } catch (UTLFException | IOException ex) {
        System.err.println(ex);
        return null;
      }
      if(ua == null)
        System.err.println(details + " is not found.");
      else
        try {
          // An import failure is printed and leaves the article null, which is then cached like a
          // not-found lookup.
          scopus_article =
              new EdbExtDB_Scopus(edb).importArticleFromDetails(ua, null);
          // The imported result is replaced by the first Scopus article it holds, when it holds
          // any.
          if(scopus_article != null)
            for(EdbExtDB_Scopus.Article art : scopus_article.getScopusArticles()) {
              scopus_article = art;
              break;
            }
        } catch (UTLFException ex) {
          System.err.println(ex);
        }
    }

    if(scopus_article != null) {
      Set<Scopus.ScopusArticleId> s_ids = scopus_article.getScopusArticleIds();
      // A returned article whose IDs do not include the requested one is reported on stderr but
      // still returned and cached.
      if(!s_ids.contains(scopusid)) {
        System.err.print("retrieveScopusArticle: scopusid are different " + scopusid + " : ");
        for(Scopus.ScopusArticleId id : s_ids) System.err.print("[" + id + "]");
        System.err.println();
      }
    }

    // Stored even when null (not found), and even when the ID check above failed, so later calls
    // return the same result without resolving again.
    m_scopusid2article.put(scopusid, scopus_article);

    return scopus_article;
  }

  /**
	 * Social Cooperation.
	 */
  static class SocialCooperation extends Works {
    /**
     * Table with a single kind, so classifyWork always adds to kind position 0, and works are
     * placed by their @.period column.
     */
    static TableInfo myTbl = new TableInfo("社会連携", "socialcooperation");
    static Kind[] myKinds = new Kind[] {
        new Kind(0, "社会連携", "社会連携", "社会連携")
    };

    SocialCooperation() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.person"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    /**
     * The base condition selects works whose @.period matches p; requestWorks reuses it for the
     * whole period and for each year's intersection.
     */
    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", p));
    }

    /**
     * Builds the whole-period condition, plus one condition per overlapping year from the
     * intersection, and null for the other years. If p covers three of five year spans, those
     * three get conditions and the other two get null.
     */
    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    /**
     * Person requests match the person EID in @.person; organization requests match
     * @.organization.
     */
    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    /**
     * Student requests do nothing for this table, so student surveys count no social cooperation.
     */
    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    /**
     * In student mode, only works with a student in @.person count.
     */
    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.person")) return;
      s_year_kind[y][0].add(tuple.eid());
    }

    /**
     * Any @.period datum overlapping period is enough, so an activity spanning several years
     * passes for every period it touches.
     */
    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple == null) return false;
      for(EdbDatum datum : tuple.seek("@.period")) {
        if(period.isOverlap(datum.getDate2())) return true;
      }
      return false;
    }
  }

  /**
	 * Social Activity.
	 */
  static class SocialActivity extends Works {
    /**
     * Same structure as SocialCooperation, with @.post.period as the period column in both the
     * base condition and isInPeriod.
     */
    static TableInfo myTbl = new TableInfo("社会活動", "socialactivity");
    static Kind[] myKinds = new Kind[] {
        new Kind(0, "社会活動", "社会活動", "社会活動")
    };

    SocialActivity() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.person"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.post.period", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.person")) return;
      s_year_kind[y][0].add(tuple.eid());
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple == null) return false;
      for(EdbDatum datum : tuple.seek("@.post.period")) {
        if(period.isOverlap(datum.getDate2())) return true;
      }
      return false;
    }
  }

  /**
	 * Prize.
	 */
  static class Prize extends Works {
    /**
     * Three kinds whose EIDs are the prize category values; classifyWork maps each category to one
     * of these positions.
     */
    static TableInfo myTbl = new TableInfo("賞", "prize");
    /**
     * Order fixes the positions used by classifyWork: education 0, research 1, social contribution
     * 2.
     */
    static Kind[] myKinds = new Kind[] {
        new Kind(147935, "賞(教育)", "賞(教育)", "教育"),
        new Kind(147936, "賞(研究)", "賞(研究)", "研究"),
        new Kind(147937, "賞(社会)", "賞(社会貢献)", "社会貢献"),
    };

    Prize() {
      super(myTbl, myKinds, false);
    }
    /**
     * The person column is @.awardee, used both for requests and for the teacher columns of the
     * detail list.
     */
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.awardee"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    /**
     * Selects prizes whose awardee entries carry an affiliation of o and a title from titles, or
     * any non-null title when titles is null. The two parts are combined by applyLogic and
     * attached to the awardee column condition as its collateral condition.
     */
    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition awardee =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee");
      {
        EdbColumnCondition title;
        // Null titles accept any non-null title instead of a fixed list.
        if(titles != null)
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title", titles);
        else
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title").addValueNotNULL();
        EdbCondition sc = EdbCondition.applyLogic(edb, 1,
            EdbColumnCondition.createCondition(myTbl.getTable(), "@.affiliate", o.eid()),
            title);
        awardee.setCollateralCondition(sc);
      }
      requestWorks(wa, p, awardee, doQuery);
    }

    /**
     * Awardee condition whose collateral condition requires a student code to be present.
     */
    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition awardee =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee");
      awardee.setCollateralCondition(studentCondition(myTbl.getTable(), o));
      requestWorks(wa, p, awardee, doQuery);
    }

    /**
     * The category is the first valid EID in @.category. 147935 goes to position 0 and 147937 to
     * position 2; 147936, 0 and any other value go to position 1, so every prize is counted once.
     */
    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.awardee")) return;
      int kind = Integer.MIN_VALUE;
      switch (EdbTC.getFirstValidEID(tuple.seek("@.category")).get()) {
        case 0 :
          kind = 1;
          break;
        case 147935 :
          kind = 0;
          break;
        case 147936 :
          kind = 1;
          break;
        case 147937 :
          kind = 2;
          break;
        default :
          kind = 1;
          break;
      }
      s_year_kind[y][kind].add(tuple.eid());
    }

    /**
     * Inside test on the prize date, unlike the overlap test of the social tables.
     */
    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbPrize prize = edb.getTuple(EdbPrize.class, eid);
      if(prize == null) return false;
      return period.isInner(prize.getDate());
    }
  }

  /**
	 * Patent.
	 */
  static class Patent extends Works {
    /**
     * Three kinds, matched against the @.kind EID.
     */
    static TableInfo myTbl = new TableInfo("特許", "patent");
    static Kind[] myKinds = new Kind[] {
        new Kind(10463, "特許", "特許", "特許"),
        new Kind(10464, "実用新案", "実用新案", "実用新案"),
        new Kind(373934, "意匠", "意匠", "意匠")
    };

    Patent() {
      super(myTbl, myKinds, false);
    }
    /**
     * The teacher columns consider both inventors and applicants, while requestPerson and the
     * student requests filter on @.inventor only.
     */
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.inventor", "@.applicant"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.apply.date", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition inventor =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor");
      {
        EdbColumnCondition title;
        if(titles != null)
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title", titles);
        else
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title").addValueNotNULL();
        EdbCondition sc = EdbCondition.applyLogic(edb, 1,
            EdbColumnCondition.createCondition(myTbl.getTable(), "@.affiliate", o.eid()),
            title);
        inventor.setCollateralCondition(sc);
      }
      requestWorks(wa, p, inventor, doQuery);
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition inventor =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor");
      inventor.setCollateralCondition(studentCondition(myTbl.getTable(), o));
      requestWorks(wa, p, inventor, doQuery);
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.inventor")) return;
      // A patent whose kind EID matches none of myKinds is not counted.
      int kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
      for(int k = 0; k < kinds.length; k++) {
        if(kinds[k].eid == kind) s_year_kind[y][k].add(tuple.eid());
      }
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbPatent patent = edb.getTuple(EdbPatent.class, eid);
      if(patent == null) return false;
      return period.isInner(patent.getApplyDate());
    }
  }

  /**
   * Works table with ten kinds in a fixed order, which printSummaryForOrganizationEvaluation and
   * printSummaryForMT4Evaluation address by position. It is the only subclass that asks for latin
   * tracking and Scopus supplements.
   */
  static class Article extends Works {
    static WorksRetriever.TableInfo myTbl = new WorksRetriever.TableInfo("著作","article");
    /**
     * Positions 1, 3 and 5 carry the names that printDetailListForMT4Evaluation tests before
     * giving a research number.
     */
    static Kind[] myKinds = new Kind[]{
      new Kind(10442,"著書","著書"),
      new Kind(10443,"論文/審","学術論文 (審査論文)"),
      new Kind(60752,"論文/紀","学術論文 (紀要その他)"),
      new Kind(10444,"レター","学術レター"),
      new Kind(10445,"総・解","総説・解説"),
      new Kind(10446,"国際会議","国際会議"),
      new Kind(20015,"国内講演","国内講演発表"),
      new Kind(60746,"作品等","作品等"),
      new Kind(10447,"その他","その他・研究会"),
      new Kind(60753,"報告書","報告書")
    };
    /**
     * Asks for latin tracking; the base constructor still turns it off in outcomesForFinance mode.
     */
    Article() {
      super(myTbl,myKinds,true);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[]{ "@.author", });
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[]{ "@.organization", });
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
        EdbColumnCondition.createCondition(myTbl.getTable(),"@.date",p)
        );
    }

    @Override
    void requestWorks(WorksAbs wa,EdbDate2 p,EdbCondition condition,boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = (p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null);
      }
      requestExec(tcon_all,tcon,condition,doQuery);
    }

    /**
     * Besides the period request, finance mode sets up wr_anytime for the same author over every
     * date and gathers the person's Scopus IDs found through author identifiers.
     */
    @Override
    void requestPerson(WorksAbs wa,EdbDate2 p,EdbPerson person,boolean doQuery){
      requestWorks(wa,p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.author",person.eid()),doQuery);
      if(EdbSurvey.outcomesForFinance){
        // A fresh retriever replaces any earlier one on each person request.
        wr_anytime = new Retriever();
        // The unrestricted author request is issued only when doQuery is true.
        if(doQuery) wr_anytime.request(new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.author",person.eid())));
        // Runs whether or not doQuery is set.
        retrieve_person_scopus_eids(person,p);
      }
    }
    @Override
    void requestOrganization(WorksAbs wa,EdbDate2 p,EdbOrganization o,boolean doQuery) {
      requestWorks(wa,p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.organization",o.eid()),doQuery);
    }

    /**
     * Student-title request built as in Prize, on the @.author column.
     */
    @Override
    void requestOrganizationByStudent(WorksAbs wa,EdbDate2 p,EdbOrganization o,Collection<EdbEID> titles,boolean doQuery) {
      EdbColumnCondition author = EdbColumnCondition.createCondition(myTbl.getTable(),"@.author");
      EdbColumnCondition title =
          titles != null ?
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.title",titles) :
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.title").addValueNotNULL();
      EdbCondition sc = EdbCondition.applyLogic(edb,1,
        EdbColumnCondition.createCondition(myTbl.getTable(),"@.affiliate",o.eid()),
        title);
      author.setCollateralCondition(sc);
      requestWorks(wa,p,author,doQuery);
    }
    @Override
    void requestByStudent(WorksAbs wa,EdbDate2 p,EdbOrganization o,Collection<EdbEID> titles,boolean doQuery) {
      EdbColumnCondition author = EdbColumnCondition.createCondition(myTbl.getTable(),"@.author");
      author.setCollateralCondition(studentCondition(myTbl.getTable(),o));
      requestWorks(wa,p,author,doQuery);
    }

    @Override
    void classifyWork(WorksAbs wa,EdbTuple tuple,int y) {

      if(EdbSurvey.studentContribution){
        if(!isStudentContributed(wa,tuple,"@.author")) return;
      }

      // A tuple whose kind matches no entry is not counted. A match may also add the work to the
      // latin grid.
      int kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
      for(int k=0;k<kinds.length;k++){
        if(kinds[k].eid == kind){
          s_year_kind[y][k].add(tuple.eid());
          // The latin test takes the language and title column names and runs only when checkLatin
          // is on.
          if(checkLatin && languageIsLatin(tuple,"@.language","@.title")){
            s_year_kind_latin[y][k].add(tuple.eid());
          }
        }
      }

      // Student mode only; classifyWork does not wait for the worker, and its results are not read
      // here.
      if(EdbSurvey.studentContribution){
        // resolve Scopus metrics of the matching Scopus articles in the background
        edb.startWorker((edb)->{
          for(EdbExtDB_Scopus.Article scopus_article : scopus_resolver.resolve((EdbArticle)tuple)){
            for(Scopus.ScopusArticleId scopusid : scopus_article.getScopusArticleIds()){
              EdbSurvey.articleMetricResolver_scopus.resolve(scopusid.getLocalId(1));
            }
          }
        },edb,0);
      }
    }
    /**
     * Inside test on the article date.
     */
    @Override
    boolean isInPeriod(EdbEID eid,EdbDate2 period){
      EdbArticle article = edb.getArticle(eid);
      if(article == null) return false;
      return period.isInner(article.getDate());
    }

    /**
     * Supplement IDs keyed by "year=Y:kind=K", with a calendar year and a Scopus kind EID. The map
     * is null until classifyScopusSupplement builds it, and the getter below needs it built.
     */
    Map<String,Set<Scopus.ScopusArticleId>> m_scopus_yearkind2set = null;
    /**
     * Unrestricted author retriever set by requestPerson in finance mode; when present,
     * classifyForOutcomesForFinance uses it in place of wr_all.
     */
    Retriever wr_anytime;
    /**
     * The adder and the getter build the key the same way; the set for a key is created on first
     * use.
     */
    void addScopusSupplementallyIds(int year,int kind,Scopus.ScopusArticleId id){
      String key = ("year=" + year + ":kind=" + kind);
      Set<Scopus.ScopusArticleId> set = m_scopus_yearkind2set.get(key);
      if(set == null) m_scopus_yearkind2set.put(key, set = new HashSet<>());
      set.add(id);
    }
    /**
     * With an empty type, returns the stored set itself, or a new empty set for an unknown key.
     * With a type, returns a new set of the IDs of that type.
     */
    Set<Scopus.ScopusArticleId> getScopusSupplementallyIds(int year,int kind,String type){
      String key = ("year=" + year + ":kind=" + kind);
      Set<Scopus.ScopusArticleId> set = m_scopus_yearkind2set.containsKey(key) ? m_scopus_yearkind2set.get(key) : new HashSet<>();
      if(TextUtility.textIsValid(type)){
        Set<Scopus.ScopusArticleId> set2 = new HashSet<>();
        for(Scopus.ScopusArticleId id : set){
          if(type.equals(getScopusSupplementType(id))) set2.add(id);
        }
        set = set2;
      }
      return set;
    }
    /**
     * AUID is checked first, so an ID in both sets reports AUID. An ID in neither gives the empty
     * string, which matches no type filter.
     */
    String getScopusSupplementType(Scopus.ScopusArticleId scopusid){
      if(s_scopus_ids_AUID.contains(scopusid)) return "AUID";
      if(s_scopus_ids_AFID.contains(scopusid)) return "AFID";
      return "";
    }
    /**
     * Supplement IDs by source. classifyScopusSupplement removes ignored IDs from both sets and
     * removes AUID IDs from the AFID set.
     */
    Set<Scopus.ScopusArticleId> s_scopus_ids_AUID = Collections.synchronizedSet(new HashSet<>());
    Set<Scopus.ScopusArticleId> s_scopus_ids_AFID = Collections.synchronizedSet(new HashSet<>());
    /**
     * IDs belonging to works already registered; these are never counted as supplements.
     */
    Set<Scopus.ScopusArticleId> s_ignore_scopus_ids = new HashSet<>();
    /**
     * Every AUID-linked ID of every person requested, before any period test; the set only grows.
     */
    Set<Scopus.ScopusArticleId> s_scopus_ids_AUID_anytime = new HashSet<>();
    /**
     * For each person, adds all AUID-linked IDs to the anytime set and then re-checks the whole
     * set. A kept ID must have an article that is found, not retracted and dated inside period.
     * Every ID of a kept article is added, not only the one looked up.
     */
    void retrieve_person_scopus_eids(EdbPerson p,EdbDate2 period){
      // The anytime set grows across persons, so each call also re-checks earlier persons' IDs
      // against this period.
      s_scopus_ids_AUID_anytime.addAll(retrieveScopusArticleIdsViaAUID(p));
      for(Scopus.ScopusArticleId scopusid : s_scopus_ids_AUID_anytime){
        // Cheap date check first when the external cluster is configured; an ID with no stored
        // date still goes on to the fetch.
        if(Logistics.extrdbCluster != null){
          UDate date = com.elsevier.scopus.Article.extrdbGetDate(com.elsevier.scopus.Article.idHandler.createId(scopusid));
          if(date != null && !period.isInner(new EdbDate(date))) continue;
        }
        EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(scopusid);
        // Missing or retracted articles are dropped, and so are articles dated outside period on
        // the next line.
        if(scopus_article == null || scopus_article.hasBeenRetracted()) continue;
        if(!period.isInner(scopus_article.getDate())) continue;
        // retrieveScopusIds of the Scopus-only tuple gives all its IDs, so alternate IDs of one
        // article are added together.
        s_scopus_ids_AUID.addAll(retrieveScopusIds(scopus_article));
      }
    }
    /**
     * In finance mode, after the base merge, takes the other instance's AUID IDs that are dated in
     * period or affiliated to the organization, adds its ignore set, and rebuilds the year and
     * kind map.
     */
    @Override
    void merge(Works w,WorksAbs dst,WorksAbs src, EdbDate2 period){
      super.merge(w,dst,src,period);
      // Nothing beyond the base merge happens outside finance mode.
      if(EdbSurvey.outcomesForFinance){
        boolean modified = false;
        if(w instanceof Article){
          Article a = (Article)w;
          // Walks a copy of the other instance's synchronized set, skipping IDs already present.
          for(Scopus.ScopusArticleId id : new ArrayList<>(a.s_scopus_ids_AUID)){
            if(s_scopus_ids_AUID.contains(id)) continue;
            EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
            if(period.isInner(scopus_article.getDate()) || scopus_article.affiliatedToMyOrganization())
              if(s_scopus_ids_AUID.add(id)) modified = true;
          }
          // The other ignore set is a plain HashSet, so its monitor is held while it is copied.
          synchronized(a.s_ignore_scopus_ids){
            s_ignore_scopus_ids.addAll(a.s_ignore_scopus_ids);
          }
        }
        // Rebuilt after every merge, so the map reflects the merged sets.
        classifyScopusSupplement();
      }
    }
    /**
     * Ignore set shared by every Article instance. classifyForOutcomesForFinance adds each
     * instance's registered IDs to it before any organization query is filtered by it.
     */
    static Set<Scopus.ScopusArticleId> s_ignore_scopus_ids_all = Collections.synchronizedSet(new HashSet<>());
    @Override
    void classifyForOutcomesForFinance(WorksAbs wa){
      // Registered works come from wr_anytime when a person request created it, otherwise from
      // wr_all. All their Scopus IDs, and every ID of the Scopus articles found for them, go to
      // the ignore set.
      Retriever wr = null;
      if(wr_anytime != null){
        wr_anytime.retrieve();
        wr = wr_anytime;
      }else{
        wr_all.retrieve();
        wr = wr_all;
      }
      // Scopus articles already registered in the database are not counted as supplements
      for(EdbEID eid : new ArrayList<>(wr.getResultEIDList())){
        // retrieveScopusIds accepts the EID itself as the holder.
        for(Scopus.ScopusArticleId id : retrieveScopusIds(eid)){
          s_ignore_scopus_ids.add(id);
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(scopus_article != null) s_ignore_scopus_ids.addAll(retrieveScopusIds(scopus_article));
        }
      }
      // The instance ignore set is added to the static one, so works registered for any unit are
      // removed from later organization queries.
      synchronized(s_ignore_scopus_ids_all){
        s_ignore_scopus_ids_all.addAll(s_ignore_scopus_ids);
      }

      Set<Scopus.ScopusArticleId> s_ids = null;
      // Organization-wide IDs are fetched only when the subject is the top organization, for the
      // years from y2year(0) to y2year(YEARs).
      if(wa.subject != null && wa.subject.eid().equals(EDB.EID_MyOrganizationTop)){
        s_ids = retrieveMyOrganizationScopusIds(manager.y2year(0),manager.y2year(YEARs),manager.isFiscal(),null);
      }
      // Registered IDs known so far across all instances are removed first; every ID of each
      // remaining article found then goes to the AFID set.
      if(s_ids != null){
        synchronized(s_ignore_scopus_ids_all){
          s_ids.removeAll(s_ignore_scopus_ids_all);
        }
        for(Scopus.ScopusArticleId id : s_ids){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(scopus_article != null)
            s_scopus_ids_AFID.addAll(retrieveScopusIds(scopus_article));
        }
      }
      classifyScopusSupplement();
    }
    /**
     * Rebuilds the year and kind map from scratch. Each remaining ID goes into the year whose
     * period contains its Scopus date, under the Scopus article's kind. An ID dated outside every
     * year stays in its set but is counted nowhere.
     */
    void classifyScopusSupplement(){
      m_scopus_yearkind2set = new HashMap<>();
      // Ignored IDs leave the AUID set before placement.
      s_scopus_ids_AUID.removeAll(s_ignore_scopus_ids);
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        int year = manager.y2year(y);
        for(Scopus.ScopusArticleId id : new ArrayList<>(s_scopus_ids_AUID)){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(pp.isInner(scopus_article.getDate()))
            addScopusSupplementallyIds(year,scopus_article.getKind().get(),id);
        }
      }
      s_scopus_ids_AFID.removeAll(s_ignore_scopus_ids);
      // Removing AUID IDs leaves AFID with only what the author route did not find, so each ID
      // sits in at most one source.
      s_scopus_ids_AFID.removeAll(s_scopus_ids_AUID);
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        int year = manager.y2year(y);
        for(Scopus.ScopusArticleId id : new ArrayList<>(s_scopus_ids_AFID)){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(pp.isInner(scopus_article.getDate()))
            addScopusSupplementallyIds(year,scopus_article.getKind().get(),id);
        }
      }
    }

    /**
     * Queries the external Scopus tables for article IDs flagged as the organization's own, with a
     * fiscal or calendar year in the given range, that have at least one subject-area row. That
     * row is limited to s_subjects when given. A SQL error is printed, and whatever was collected
     * so far, possibly nothing, is returned.
     */
    Set<Scopus.ScopusArticleId> retrieveMyOrganizationScopusIds(int year_from,int year_to,boolean fiscal,Set<String> s_subjects) {
      Set<Scopus.ScopusArticleId> set = new HashSet<>();
      try{
        PgRDB.Table t_abstract  = com.elsevier.scopus.ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
        PgRDB.Table t_area  = com.elsevier.scopus.ArticleAbstract.extrdb_t_area.getTable().as("t2");
        PgRDB.Column c_abstract_eid = com.elsevier.scopus.ArticleAbstract.extrdb_c_eid.of(t_abstract);
        PgRDB.Column c_area_eid = com.elsevier.scopus.ArticleAbstract.extrdb_c_eid.of(t_area);
        // Subject filter: the area row must share the abstract's eid and, if subjects are given,
        // have one of them.
        PgRDB.Where subject_where = new PgRDB.Where(c_abstract_eid.eq(c_area_eid));
        if(s_subjects != null) subject_where.append(com.elsevier.scopus.ArticleAbstract.extrdb_c_subject.in(s_subjects));
        // select1 returns one text column; empty IDs are skipped.
        for(String id : Logistics.extrdbCluster.select1(
          new PgRDB.Fields(com.elsevier.scopus.ArticleAbstract.extrdb_c_eid),
          new PgRDB.From(t_abstract),
          new PgRDB.Where(
            com.elsevier.scopus.ArticleAbstract.extrdb_c_ours,
            fiscal ?
              com.elsevier.scopus.ArticleAbstract.extrdb_c_fyear.between(year_from,year_to) :
              com.elsevier.scopus.ArticleAbstract.extrdb_c_year.between(year_from,year_to),
            new PgRDB.Condition(
              new PgRDB.Exists(
                new PgRDB.From(t_area),
                subject_where)
              )
          )
        )){
          if(TextUtility.textIsValid(id)) set.add(new Scopus.ScopusArticleId(id));
        }
      }catch(SQLException ex){
        ex.printStackTrace(System.err);
      }
      return set;
    }

  }

  /**
   * Writes the MT4 list to an XLSX file with two sheets. The first describes the columns; the
   * second is the list, whose header comes from the name table and whose body is the gathered
   * container.
   */
  static class XLSXCreatorForMT4Evaluation implements Runnable {
    File file;
    EdbDoc.Container mt4container;
    XLSXCreatorForMT4Evaluation(File f,EdbDoc.Container con){
      this.file = f;
      this.mt4container = con;
    }
    @Override
    public void run(){
      // Written to a temporary file beside the target and renamed only after a clean write, so the
      // target name appears only once the whole file exists. On error the method returns and the
      // target is untouched.
      File tmp = new File(""+file+"2.tmp");
      // Description sheet: a header row, then one row per name and description pair.
      EdbDoc.Container table1 = EdbDoc.createTable("説明");

      EdbDoc.Container row = EdbDoc.createTableRow();
      row.add(EdbDoc.createCell("項目名"));
      row.add(EdbDoc.createCell("説明"));
      table1.add(EdbDoc.createTableHead().add(row));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for(Column_NameDescription cnd : XLSXCreatorForMT4Evaluation_nameDescriptions){
        row = EdbDoc.createTableRow();
        row.add(EdbDoc.createCell(cnd.name));
        row.add(EdbDoc.createCell(cnd.description));
        body.add(row);
      }
      table1.add(body);

      // List sheet: the names as header and the gathered items as body.
      EdbDoc.Container table2 = EdbDoc.createTable("業績リスト");
      EdbDoc.Container row1 = EdbDoc.createTableRow();
      for(Column_NameDescription cnd : XLSXCreatorForMT4Evaluation_nameDescriptions){
        row1.add(EdbDoc.createCell(cnd.name));
      }
      table2.add(EdbDoc.createTableHead().add(row1));
      // mt4container is added to the body as it is, so the items built by
      // printDetailListForMT4Evaluation become the sheet rows.
      table2.add(EdbDoc.createTableBody().add(mt4container));
      try(PrintStream ps = new PrintStream(new FileOutputStream(tmp)) ){
        EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,"XLSX",ps));
        ep.printStart("業績リスト");
        ep.print(table1,table2);
        ep.printEnd();
        // PrintStream does not throw on write failures, so checkError is tested to send a failed
        // write down the IOException path.
        if(ps.checkError()) throw new IOException("cannot write " + tmp);
      }catch(IOException ex){
        System.err.println(ex);
        return;
      }
      tmp.renameTo(file);
    }
  }

  /**
   * Exposes one kind of one Works through YearlyIntValueSupplier, passing the kind position to the
   * matching Works getter for each value.
   */
  static class YearlySupplier_Kind implements YearlyIntValueSupplier {
    Works work;
    int kind;
    YearlySupplier_Kind(Works w,int k){
      work = w;
      kind = k;
    }
    @Override
    public int getYearlyIntValue(int y){
      return work.getKindOfYear(y,kind);
    }
    @Override
    public int getSum() {
      return work.getSumKind(kind);
    }
    @Override
    public boolean checkLatin(){
      return work.checkLatin;
    }
    @Override
    public int getYearlyIntValue_Latin(int y){
      return work.getLatinKindOfYear(y,kind);
    }
    @Override
    public int getSum_Latin() {
      return work.getLatinSumKind(kind);
    }
    @Override
    public boolean hasScopusSupplement(){
      return work.hasScopusSupplement();
    }
    @Override
    public int getYearlyIntValue_ScopusSupplement(int y,String type){
      return work.getScopusSupplementKindOfYear(y,kind,type);
    }
    @Override
    public int getSum_ScopusSupplement(String type){
      return work.getScopusSupplementSumOfKind(kind,type);
    }
  }

  /**
   * Per-year and total values of one series, with latin and Scopus supplement variants. The Works
   * getters behind YearlySupplier_Kind return 0 for variants that do not apply.
   */
  interface YearlyIntValueSupplier {
    public int getYearlyIntValue(int y);
    public int getSum();
    public boolean checkLatin();
    public int getYearlyIntValue_Latin(int y);
    public int getSum_Latin();
    public boolean hasScopusSupplement();
    public int getYearlyIntValue_ScopusSupplement(int y,String type);
    public int getSum_ScopusSupplement(String type);
  }

}
