import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

/**
 * 研究活動
 */
public abstract class Works extends WorksRetriever {

    /**
     * Columns wrapped with fmt_ss reach only the spreadsheet outputs, while content printed with
     * fmt_truss also goes to F_WP.
     */
    static WorksPage.FMT fmt_truss = new WorksPage.FMT(WorksPage.F_WP,
            WorksPage.F_USS,
            WorksPage.F_XLSX
    );
    static WorksPage.FMT fmt_ss = new WorksPage.FMT(
            WorksPage.F_USS,
            WorksPage.F_XLSX
    );
    /**
     * Shared by every instance and filled outside this method; the synchronized wrappers let
     * concurrent surveys read and write them.
     */
    private static Set<EdbEID> s_eids_natureIndexed2018 = Collections.synchronizedSet(new HashSet<EdbEID>());
    private static Set<EdbEID> s_eids_natureIndexed2023 = Collections.synchronizedSet(new HashSet<EdbEID>());
    private static Map<EdbEID, Double> m_eid2journalPercentile = Collections.synchronizedMap(new HashMap<EdbEID, Double>());

    /**
     * 詳細リスト出力
     */
    private void printDetailList(WorksPage page, EIDSet ca, String name, int year, String kname, int kind) {
        page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
        int n = 1;
        List<EdbTuple> l_tuples = new ArrayList<EdbTuple>();
        // Rows follow the order of tbl.l_all, keeping only EIDs in ca; supplementary Scopus
        // articles are appended after them.
        for (EdbEID eid : tbl.l_all) {
            if (!ca.contains(eid)) continue;
            l_tuples.add(edb.getTuple(eid));
        }
        // Supplementary Scopus articles have no valid EDB EID, so later steps branch on
        // eid.isValid() for them.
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
            // -1 marks "no percentile known"; every output checks for >= 0 before showing the
            // value.
            double JournalPercentile = -1;
            // Flags stay false and the percentile stays -1 unless the tuple is an article in an
            // organization evaluation survey.
            if (EdbSurvey.forOrganizationEvaluation && tuple instanceof EdbArticle) {
                if (Works.s_eids_natureIndexed2018.contains(tuple.eid()))
                    natureIndexed2018 = true;
                if (Works.s_eids_natureIndexed2023.contains(tuple.eid()))
                    natureIndexed2023 = true;
                if (m_eid2journalPercentile.containsKey(tuple.eid()))
                    JournalPercentile = m_eid2journalPercentile.get(tuple.eid());
            }

            // Rows alternate colour by n, and the three evaluation columns are passed as null when
            // the survey flag is off.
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
            EdbDoc.Container items = EdbDoc.createListItem(new EdbDoc.ItemLabel(n + ")", n));
            items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(new EdbDoc.IntegerText(year), EdbDoc.TextSize.p80)));
            items.add(page.limitFMT(fmt_ss, EdbDoc.createCell(kname, EdbDoc.TextSize.p80)));
            EdbDoc.Content cell = EdbDoc.BlankCell;
            // Valid EIDs link to the EDB page; otherwise a supplementary Scopus article shows its
            // supplement types, one per line.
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
                // An empty container is not used, so the cell stays blank when no supplement type
                // is valid.
                if (ccell.hasContent()) {
                    cell = ccell;
                }
            }
            items.add(page.limitFMT(fmt_ss, cell));
            items.add(con);
            items.add(page.limitFMT(WorksPage.F_USS, page.getUSS().createContent(tuple)));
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
            // Non-articles still get a blank cell, so column positions in the spreadsheet line up
            // across rows.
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
            CollectTeacher ct = new CollectTeacher();
            ct.xns = getPersonXN();
            ct.present = tuple.getDate();
            if (ct.present.compareTo(0) == 0) edb.getPresentDate();
            // When the work has no usable date, titles and affiliations are taken as of the
            // present date.
            if (ct.present == null || !ct.present.isUsable()) ct.present = edb.getPresentDate();
            tuple.TCDCallback(new EdbTuple.TCDCallbackListener<CollectTeacher>(ct) {
                @Override
                public boolean callback(EdbDatum datum) {
                    // Every path returns true, whether or not the datum is collected.
                    if (!datum.eidIsValid()) return true;
                    CollectTeacher ct = getContext();
                    boolean match = false;
                    for (String xn : ct.xns) {
                        if (datum.equalsXN(xn)) match = true;
                    }
                    if (!match) return true;
                    EdbPerson person = edb.getPerson(datum);
                    if (person == null) return true;
                    // The title is looked up at the work's date, so a person counts only if they
                    // were a teacher at that time.
                    EdbEID t = person.getTitle(ct.present);
                    if (!edb.titleIsTeacher(t)) return true;
                    // Keyed by person EID, so someone matched by several data is listed once; the
                    // first entry is kept.
                    if (!ct.m_teachers.containsKey(person.eid()))
                        ct.m_teachers.put(person.eid(), person);
                    return true;
                }
            });
            EdbDoc.Container cell1 = EdbDoc.createCell();
            String delim = "";
            // The cells built below walk the same unchanged map, so they list teachers in the same
            // order and their lines correspond.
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
                // A null study list adds no field text for this person.
                List<EdbEID> l_study = PWorks.getPersonStudy(edb, person);
                if (l_study == null) continue;
                for (EdbEID s : l_study) {
                    EdbTuple study = edb.getTuple(s);
                    if (study == null) continue;
                    String delim21 = "";
                    // Fields within one study are joined with ", ".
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
            // One list item per tuple, with con shared by the HTML row, this item and the LaTeX
            // output.
            page.print(fmt_truss, items);
            page.print(WorksPage.F_LaTeX,
                    con,
                    new EdbDoc.RawText("\n\n"));
            // Numbering counts every printed tuple, supplementary Scopus articles included.
            n++;
        }
        page.htmlPuts("</table>\n");
    }

    /**
     * 業績に関わる教員を収集するためのコンテキスト
     */
    static class CollectTeacher {
        HashMap<EdbEID, EdbPerson> m_teachers = new HashMap<EdbEID, EdbPerson>();
        List<String> xns;
        EdbDate present;
    }

}
