import com.elsevier.scival.SciValPublications;
import com.elsevier.scopus.ArticleAbstract;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {

	/**
	 * Restricts a cell to the USS and XLSX outputs, so the spreadsheet columns below never reach
	 * HTML or LaTeX.
	 */
	static WorksPage.FMT fmt_ss =
			new WorksPage.FMT(new WorksPage.FMT[] { WorksPage.F_USS, WorksPage.F_XLSX });
	
	/**
	 * Shared by all instances and calls. A Scopus id whose lookup returned null is stored too, so
	 * it is not retrieved again.
	 */
	private static Map<Scopus.ScopusArticleId, SciValPublications.PublicationInfo> m_scopusId2Publications =
			Collections.synchronizedMap(new HashMap<>());
	
	private static Set<EdbEID> s_eids_natureIndexed2018 = Collections.synchronizedSet(new HashSet<>());
	private static Set<EdbEID> s_eids_natureIndexed2023 = Collections.synchronizedSet(new HashSet<>());
	
	/**
	 * An EID missing from these maps leaves the percentile or SNIP at -1, which is printed as
	 * blank or "n/a".
	 */
	private static Map<EdbEID,Double> m_eid2journalPercentile = Collections.synchronizedMap(new HashMap<>());
	private static Map<EdbEID,Double> m_eid2journalSNIP = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Passed in by the caller so that research numbers keep counting across calls rather than
	 * restarting at 1 for each list.
	 */
	static class MT4Context {
		int resNo = 0;
	}
	
	static class CollectTeacherInPeriod {
		HashMap<EdbEID, EdbPerson> m_teachers = new HashMap<>();
		List<String> xns;
		EdbDate2 period;
	}
	
	// Prints the MT4 evaluation detail list: one HTML table row and one list item per article.
	private EdbDoc.Container printDetailListForMT4Evaluation(WorksPage page, EIDSet ca, String name, int year, String kname, int kind, MT4Context mt4ctxt) {
		page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
		EdbDoc.Container container = new EdbDoc.Container();
		int n = 1;
		List<EdbTuple> l_tuples = new ArrayList<>();
		// Rows follow the order of tbl.l_all, filtered to the EIDs in ca.
		for (EdbEID eid : tbl.l_all) {
			if (!ca.contains(eid)) continue;
			l_tuples.add(edb.getTuple(eid));
		}
		// Scopus-only supplementary articles are appended after the database tuples. They carry no
		// valid EID, so their EID cell lists supplement types instead.
		if (EdbSurvey.outcomesForFinance && this instanceof Article) {
			for (Scopus.ScopusArticleId id : ((Article)this).getScopusSupplementallyIds(year, kind, null)) {
				EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
				if (scopus_article != null) l_tuples.add(scopus_article);
			}	
		}
		for (EdbTuple tuple : l_tuples) {
			if (!tuple.isArticle()) continue;
			EdbArticle article = (EdbArticle)tuple;
			EdbEID eid = tuple.eid();
			EdbDoc.Content con = page.createContent(tuple);
			boolean natureIndexed2018 = false;
			boolean natureIndexed2023 = false;
			double journalPercentile = -1.0;
			double journalSNIP = -1.0;
			Set<SciValPublications.PublicationInfo> s_SVPs = new HashSet<>();
			for (Scopus.ScopusArticleId id : retrieveScopusIds(tuple)) {
				SciValPublications.PublicationInfo svp = null;
				if (m_scopusId2Publications.containsKey(id)) {
					svp = m_scopusId2Publications.get(id);
				}
				else {
					// Stores null results as well, so a missing publication costs only one lookup.
					m_scopusId2Publications.put(id,svp=SciValPublications.extrdbRetrievePublicationInfo(id));
				}
				if (svp != null) s_SVPs.add(svp);
			}
			if (s_eids_natureIndexed2018.contains(tuple.eid())) natureIndexed2018 = true;
			if (s_eids_natureIndexed2023.contains(tuple.eid())) natureIndexed2023 = true;
			
			if (journalPercentile < 0 && m_eid2journalPercentile.containsKey(tuple.eid())) {
				journalPercentile = m_eid2journalPercentile.get(tuple.eid());
			}
			if (journalSNIP < 0 && m_eid2journalSNIP.containsKey(tuple.eid())) {
				journalSNIP = m_eid2journalSNIP.get(tuple.eid());
			}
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
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			EdbDoc.Container cell_resNo;
			// The reference is kept because the research number can only be filled in after the
			// evidence further down is known.
			items.add(page.limitFMT(fmt_ss, cell_resNo=EdbDoc.createCell()));
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.IntegerText(year),EdbDoc.TextSize.p80)));	// year
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(kname,EdbDoc.TextSize.p80)));
			EdbDoc.Content cell = EdbDoc.BlankCell;
			if (eid.isValid()) cell = EdbDoc.createCell(new EdbDoc.Text(""+eid.get()).linkTo(EDB.createWebBrowserURL(eid).toString()),EdbDoc.TextSize.p80);
			else if (this instanceof Article && tuple instanceof EdbExtDB_Scopus.Article) {
				EdbDoc.Container ccell = EdbDoc.createCell(EdbDoc.TextSize.p80);
				for (Scopus.ScopusArticleId id : ((EdbArticle)tuple).getScopusArticleIds()) {
					String type = ((Article)this).getScopusSupplementType(id);
					if (TextUtility.textIsValid(type)) {
						if (ccell.hasContent()) ccell.add(EdbDoc.Text.NewLine);
						ccell.add(new EdbDoc.Text(type));
					}
				}
				if (ccell.hasContent()) cell = ccell;
			}
			items.add(page.limitFMT(fmt_ss, cell));	// EID (@)
			items.add(con); //创作名称
			EdbDoc.Content ni_cell = EdbDoc.BlankCell;
			if (natureIndexed2018) ni_cell = EdbDoc.createCell("◯",EdbDoc.TextAlign.Center);
			items.add(page.limitFMT(fmt_ss, ni_cell));	// nature index
			EdbDoc.Content ni_cell1 = EdbDoc.BlankCell;
			if (natureIndexed2023) ni_cell1 = EdbDoc.createCell("◯",EdbDoc.TextAlign.Center);
			items.add(page.limitFMT(fmt_ss, ni_cell1));	// nature index
			items.add(page.limitFMT(fmt_ss,(journalSNIP>=0)	? EdbDoc.createCell(new EdbDoc.RealText(1, journalSNIP),EdbDoc.TextAlign.Right) : EdbDoc.BlankCell)); // SNIP
			// Shows the distance from the top, e.g. percentile 95.0 prints 5.0.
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
			int article_timesCited = -1;
			double article_fwci = -1;
			double article_cb = -1;
			if (!s_SVPs.isEmpty()) {
				// Citations are summed over all SciVal records for the article; Scopus times cited
				// is used only when no record was found.
				article_timesCited = s_SVPs.stream().mapToInt(svp->svp.v_citations).sum();
			}
			else article_timesCited = article.getTimesCitedOnScopus();
			items.add(page.limitFMT(fmt_ss,(
							article_timesCited>=0)	?	EdbDoc.createCell(new EdbDoc.IntegerText(article_timesCited),EdbDoc.TextAlign.Right) : EdbDoc.BlankCell));	// citation 被引用數
			if (!s_SVPs.isEmpty()) {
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
				OptionalDouble od = s_SVPs.stream().mapToDouble(svp->svp.v_fwo_tcp).min();						
				if (od.isPresent()) {
					double v = od.getAsDouble(); 
					// Uses the smallest v_fwo_tcp, i.e. the best rank. For example, min 3.0 gives
					// article_cb 97.0; the cell prints 3.0, and 97 >= 90 counts as top 10%.
					if (v >= 0) article_cb = 100.0 - v;
				}
			}
			items.add(page.limitFMT(fmt_ss,(
							article_cb>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(1, 100.0 - article_cb),EdbDoc.TextAlign.Right)
											:	EdbDoc.BlankCell));	// 論文影響度（Top 10%論文含む）
			// Elapsed years since publication on a 365-day year, e.g. 730 days gives 2.0.
			double lapseYears = (ChronoUtility.nowAsEpochMillisecond()/1000 - article.getDate().toEpochSecond())/(365.0*24*3600);
			if (article_fwci >= 0 && journalSNIP >= 0) {
				// Blends the journal and article measures, with SNIP weighted 2 and FWCI weighted
				// by age. For example, SNIP 1.5, FWCI 3.0 and 2 years give (3+6)/4 = 2.25, so
				// older articles lean on FWCI.
				double order = (2.0*journalSNIP+lapseYears*article_fwci)/(2+lapseYears);
				items.add(page.limitFMT(fmt_ss, (order>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, order),EdbDoc.TextAlign.Right)
						  :	EdbDoc.BlankCell));
			}
			else if (lapseYears>=2) {
				items.add(page.limitFMT(fmt_ss, (article_fwci>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, article_fwci),EdbDoc.TextAlign.Right)
										  :	EdbDoc.BlankCell));
			}
			else {
				// For younger articles, SNIP is used unless FWCI exceeds twice SNIP, e.g. SNIP 1.0
				// and FWCI 2.5 give 2.5. With SNIP at -1, any FWCI wins; with both missing, the
				// cell is blank.
				double order = journalSNIP;
				if (article_fwci > order*2.0) order = article_fwci;
				items.add(page.limitFMT(fmt_ss,(order>=0)	?	EdbDoc.createCell(new EdbDoc.RealText(3, order),EdbDoc.TextAlign.Right)
						  :	EdbDoc.BlankCell));
			}
			if (!s_SVPs.isEmpty()) {
				SciValPublications.PublicationInfo svp0 = null;
				// Takes the first record with a topic cluster name, otherwise the last one
				// visited; HashSet iteration order is unspecified.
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
			CollectTeacherInPeriod ct = new CollectTeacherInPeriod();
			ct.xns = getPersonXN();
			EdbDate present = tuple.getDate();
			if (present.compareTo(0) == 0) edb.getPresentDate();
			// Without a usable article date, the present date anchors the period.
			if (present == null || ! present.isUsable()) present = edb.getPresentDate();
			if (present != null && present.isUsable()) {
				// One-year window ending at the anchor date, used to decide who was a teacher at
				// publication.
				ct.period = new EdbDate2(new EdbDate(present.year()-1,present.month(),present.day()),present);
			}
			// Collects each teacher at most once, keyed by EID, from data whose XN matches one
			// from getPersonXN.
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
			Map<Scopus.ScopusAuId,Integer> s_corre_auids = new HashMap<>();
			int has_corre_authority = 0;
			Set<Scopus.ScopusAuId> s_auids = new HashSet<>();			
			for (EdbEID e : ct.m_teachers.keySet()) {
				EdbPerson person = ct.m_teachers.get(e);
				if (person == null) continue;
				// Only persons for whom isEOI holds contribute Scopus author ids for the
				// corresponding-author check.
				if (page.getUSS().isEOI(person)) s_auids.addAll(person.getScopusAuIds());
			}
			for (Scopus.ScopusArticleId id : retrieveScopusIds(tuple)) {
				for (ArticleAbstract.AuthorInfo ai : ArticleAbstract.extrdbRetrieveAuthorInfo(ArticleAbstract.idHandler.createId(id.getLocalId(1)))) {
					// Levels: 2 means marked as corresponding where Scopus states it; 1 means
					// listed as an author when no corresponding flag is given.
					int cauth = (s_corre_auids.containsKey(ai.auid))	?	s_corre_auids.get(ai.auid)
							  							: 0;
					if (ai.st_corre) {
						// When correspondence is stated, non-corresponding authors are neither
						// recorded nor matched.
						if (! ai.corre) continue;
						s_corre_auids.put(ai.auid, 2);
						if (s_auids.contains(ai.auid)) {
							has_corre_authority = 2;
							break;
						}
					}
					else {
						// Does not lower an author already recorded at level 2.
						if (cauth == 0) s_corre_auids.put(ai.auid, 1);
						// A level-1 match is taken only if nothing was found yet, so 2 is never
						// lowered. Each break ends only the current Scopus id's author list.
						if (has_corre_authority == 0 && s_auids.contains(ai.auid)) {
							has_corre_authority = 1;
							break;
						}
					}
				}
			}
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
			EdbDoc.Container cell1 = EdbDoc.createCell();
			String delim = "";
			for (EdbEID e : ct.m_teachers.keySet()) {
				EdbPerson person = ct.m_teachers.get(e);
				if (person == null) continue;
				EdbCaption cap = person.getCaption();
				cell1.addText(delim);
				int corre_authority = 0;
				// The first of the person's author ids found in the map decides the mark.
				for (Scopus.ScopusAuId auid : person.getScopusAuIds()) {
					if (s_corre_auids.containsKey(auid)) {
						corre_authority = s_corre_auids.get(auid);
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
			// The STANDARD style applies only while building this content; pop restores the
			// previous XLSX style.
			ep.push("STANDARD"); 
			EdbDoc.Content con2 = page.createContent(tuple.eid()); 
			ep.pop();
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(con2,EdbDoc.TextAlign.Left)));
			//following:DOI
			DOI doi = article.getDOI();
			// DOI fallback: first the linked Scopus articles, then PubMed through their PMID.
			// Resolution errors are ignored and the next Scopus article is tried.
			if (doi == null) {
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
			if (lapseYears >= 2) {
				if (article_timesCited > 0) {
					StringBuilder sb = evidence_misc;
					// Needs 2.5 citations per year to count as a recommendation, e.g. 10 citations
					// after 4 years.
					if (article_timesCited >= lapseYears*2.5) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("発表から"+TextUtility.textFromReal(1, lapseYears)+"年で"+article_timesCited+"回引用されている(Scopus)．");
				}
				if (article_cb >= 0) {
					StringBuilder sb = evidence_misc;
					// 90 or more means a Top 10% article.
					if (article_cb >= 90) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("Top"+Math.round(100-article_cb)+"%論文(Scopus)である．");
				}
			}
			else {
				if (article_timesCited > 0) {
					StringBuilder sb = evidence_misc;
					// Under two years, both Top 10% and 4 citations per year are required, e.g. 6
					// citations at 1.5 years.
					if ((article_cb >= 90) && (article_timesCited >= lapseYears*4)) sb = evidence_recomm;
					if (TextUtility.textIsValid(sb)) sb.append("\n");
					sb.append("発表から僅か"+TextUtility.textFromReal(1, lapseYears)+"年で"+article_timesCited+"回引用されている(Scopus)．");
				}
			}
			if (journalPercentile >= 0) {
				// Journals at the 90th percentile or above count as a recommendation; 92.4 prints
				// as Top8%.
				StringBuilder sb = (journalPercentile >= 90) ? evidence_recomm : evidence_misc;
				if (TextUtility.textIsValid(sb)) sb.append("\n");
				sb.append("Top"+Math.round(100-journalPercentile)+"%ジャーナル(Scopus)に掲載されている．");
			}
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(evidence_recomm),EdbDoc.TextAlign.Left)));
			items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.Text(evidence_misc),EdbDoc.TextAlign.Left)));
			// A research number is given only with a matching corresponding author, non-empty
			// recommendation evidence and one of these three kinds.
			if (has_corre_authority > 0 && TextUtility.textIsValid(evidence_recomm)) {
				switch(kname) {
				case "学術論文 (審査論文)":
				case "学術レター":
				case "国際会議":
					cell_resNo.add(new EdbDoc.IntegerText(++mt4ctxt.resNo));	// research work ID
					break;
				}
			}
			items.add(page.limitFMT(fmt_ss, EdbDoc.BlankCell));
	    	container.add(items); //作成列表
			page.print(WorksPage.F_LaTeX,
					con,
		    		new EdbDoc.RawText("\n\n")
				);
			// Counts only article tuples, since all others were skipped above.
			n++;
    	}
		page.htmlPuts("</table>\n");
	    return container;
    }
}
