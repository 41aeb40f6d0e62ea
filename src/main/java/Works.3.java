import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

/**
 * Base for the works tables. s_year_kind and s_year_kind_latin are indexed [year offset][kind
 * number], and the latin table holds the latin-script subset of each kind.
 */
public abstract class Works extends WorksRetriever {
    
    protected WorksRetriever.EIDSet[][] s_year_kind;
    protected WorksRetriever.EIDSet[][] s_year_kind_latin;

    static WorksPage.FMT fmt_truss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP, WorksPage.F_USS,
            WorksPage.F_XLSX});

    /**
     * These EID sets are static, so every instance shares them. Each is wrapped by
     * Collections.synchronizedSet, and anyone iterating over one must hold that set's lock.
     */
    private static Set<EdbEID> s_eids_natureIndexed2018 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_natureIndexed2023 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop1 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop5 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop10 = Collections.synchronizedSet(new HashSet<>());
    private static Set<EdbEID> s_eids_journalTop25 = Collections.synchronizedSet(new HashSet<>());

    /**
     * Per-row totals. accumulate adds the integer counts and merges the Scopus ID sets, so an
     * article ID present in both operands is kept only once.
     */
    class WorkCount {
        int all = 0;
        int latin = 0;
        Set<Scopus.ScopusArticleId> sco_set_auid = new HashSet<>();
        Set<Scopus.ScopusArticleId> sco_set_afid = new HashSet<>();

        void accumulate(WorkCount wc) {
            this.all += wc.all;
            this.latin += wc.latin;
            sco_set_auid.addAll(wc.sco_set_auid);
            sco_set_afid.addAll(wc.sco_set_afid);
        }

        /**
         * An invalid type returns the AUID and AFID sizes added together, so an ID held in both
         * sets counts twice. Any type other than "AUID" or "AFID" returns 0.
         */
        int getScopusSetSize(String type) {
            if (!TextUtility.textIsValid(type)) {
                return sco_set_auid.size() + sco_set_afid.size();
            }
            if (type.equals("AUID")) {
                return sco_set_auid.size();
            }
            if (type.equals("AFID")) {
                return sco_set_afid.size();
            }
            return 0;
        }
    }

    /**
     * Prints one table row per entry in columns, with one cell per year offset and a grey total
     * cell. Each row goes out twice: as HTML, and as a truss row for the WP, USS and XLSX formats.
     * Each yearly count is also stored in dict under year/tbl.name/column.
     */
    void printSummaryForOrganizationEvaluation(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
        WorkCount count = new WorkCount();

        // These strings must match the case labels of both switches exactly. A column missing from
        // a switch keeps its plain caption and gets an empty EID set, so it prints 0 every year.
        String[] columns = new String[]{
            "論文(和文)", "論文(欧文)", "著書(和文)", "著書(欧文)", "作品等", "その他",
            "NatureIndex2018", "NatureIndex2023", "Top1%", "Top5%", "Top10%", "Top25%",
            "N.I.2018 ∪ Top1%", "N.I.2023 ∪ Top1%", "N.I.2018 ∪ Top5%", "N.I.2023 ∪ Top5%",
            "N.I.2018 ∪ Top10%", "N.I.2023 ∪ Top10%", "N.I.2018 ∪ Top25%", "N.I.2023 ∪ Top25%",
        };

        boolean firstRow = true;
        for (String kn : columns) {
            EdbDoc.Container html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Right);

            EdbDoc.Container truss_row = EdbDoc.createTableRow();

            // The explanatory header cell goes into the first HTML row only. The truss row never
            // receives it.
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
                listing.add(EdbDoc.createListItem(EdbSurvey.forMT4Evaluation
                    ? "ジャーナルパーセンタイルは論文発表年度の値，属する分野のうち最高のものを採用．"
                    : "ジャーナルパーセンタイルは論文発表年度の前年の値，属する分野のうち最高のものを採用．"));
                cell.add(listing);

                html_row.add(cell);
                firstRow = false;
            }

            String cap = kn;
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
            // The truss rows and dict paths use the raw column key, not the caption built above.
            truss_row.add(EdbDoc.createCell(tbl.name + "." + kn));

            WorkCount sum = new WorkCount();
            for (int y = 0; y < YEARs; ++y) {
                // A skipped year still gets a blank cell in both rows, so the year columns stay
                // aligned.
                if (!wa.tobePrinted(y, wakind)) {
                    html_row.add(EdbDoc.BlankCell);
                    truss_row.add(EdbDoc.BlankCell);
                    continue;
                }

                int year = manager.y2year(y);
                UPath path = new UPath("" + year);
                path = new UPath(path, tbl.name, kn);

                WorksRetriever.EIDSet eid_set = new WorksRetriever.EIDSet();
                switch (kn) {
                    // Every add must come before the removals. If a removal ran first, a latin
                    // work of kind 1 that is also filed under kind 2 would be added back by the
                    // later add.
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
                        // A union column such as "N.I.2018 ∪ Top5%" collects both sets here.
                        // retainAll then keeps the latin works whose EID is in either set.
                        Set<EdbEID> set = new HashSet<>();
                        switch (kn) {
                            case "NatureIndex2018":
                                // The addAll below iterates the synchronized set, so it runs under
                                // that set's own lock. This keeps concurrent writers out while the
                                // set is being copied.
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
                        // This runs after the set has been filled. For a kn that matched no case,
                        // the set is empty, and the cell becomes 0.
                        eid_set.retainAll(set);
                        break;
                }
                int siz2 = eid_set.size();
                EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.IntegerText(siz2),
                    new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold});
                truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(siz2)));

                UPath p = new UPath(path);
                dict.addNodeObject(p, new UInteger(siz2));

                html_row.add(cell);
                // The total adds each year's size rather than taking a union. A work that appears
                // under two printed years is therefore counted twice.
                sum.all += eid_set.size();
            }
            EdbDoc.Container cell = EdbDoc.createCell().bgc(WorksPage.LightGRAY);
            // Nothing in this method fills sum's Scopus sets. The total therefore rests on
            // sum.all, the summed yearly sizes.
            cell.add(new EdbDoc.IntegerText(sum.all+sum.getScopusSetSize(null)).add(EdbDoc.TextWeight.Bold));
            truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(sum.all+sum.getScopusSetSize(null))));

            html_row.add(cell);
            count.accumulate(sum);

            page.print(WorksPage.F_HTML, html_row);
            page.print(fmt_truss, truss_row);
        }
    }
}
