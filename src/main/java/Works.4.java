import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {

    Kind[] kinds;

    protected EIDSet[][] s_year_kind;
    boolean checkLatin = false;
    protected EIDSet[][] s_year_kind_latin;

    static WorksPage.FMT fmt_truss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP, WorksPage.F_USS, WorksPage.F_XLSX});
    WorksRetriever.Retriever wr_all;

    // Journal percentile groups; read under their own lock
    private static Set<EdbEID> s_eids_journalTop1 = Collections.synchronizedSet(new HashSet<EdbEID>());
    private static Set<EdbEID> s_eids_journalTop5 = Collections.synchronizedSet(new HashSet<EdbEID>());
    private static Set<EdbEID> s_eids_journalTop10 = Collections.synchronizedSet(new HashSet<EdbEID>());
    private static Set<EdbEID> s_eids_journalTop25 = Collections.synchronizedSet(new HashSet<EdbEID>());

    class WorkCount {
        int all = 0, latin = 0;
        Set<Scopus.ScopusArticleId> sco_set_auid= new HashSet<Scopus.ScopusArticleId>(), sco_set_afid = new HashSet<Scopus.ScopusArticleId>();
        /**
         * Counts add up, while the Scopus id sets are merged, so a shared id is kept once.
         */
        void accumulate(WorkCount wc) {
            all += wc.all;
            latin += wc.latin;
            sco_set_auid.addAll(wc.sco_set_auid);
            sco_set_afid.addAll(wc.sco_set_afid);
        }
        int getScopusSetSize(String type) {
            // A type that textIsValid rejects gives both set sizes added together. Any other type
            // except "AUID" or "AFID" gives 0.
            if(!TextUtility.textIsValid(type)) return sco_set_auid.size() + sco_set_afid.size();
            if(type.equals("AUID")) return sco_set_auid.size();
            if(type.equals("AFID")) return sco_set_afid.size();
            return 0;
        }
    }

    // 研究業績要約表作成 MT4
    void printSummaryForMT4Evaluation(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
        WorkCount count = new WorkCount();
        String[] columns = new String[] {
            "論文(和文)", "論文(欧文)", "著書(和文)", "著書(欧文)", "作品等", "その他", "Top1%", "Top5%", "Top10%", "Top25%"
        };
        boolean firstRow = true;
        for(String kn : columns) {
            EdbDoc.Container html_row = EdbDoc.createTableRow(EdbDoc.TextAlign.Right), truss_row = EdbDoc.createTableRow();
            // The header cell spans all columns.length columns and goes only into the HTML output.
            // It is placed before the first row's own caption cell.
            if(firstRow) {
                EdbDoc.Container cell = EdbDoc.createCell(columns.length, 1, "（第4期法人評価用）"+tbl.name+"（再集計）", EdbDoc.CellType.Header, EdbDoc.TextAlign.Left, HTML.Attr.v_width("20%"), new HTML.Style("white-space","normal"));
                EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
                listing.add(EdbDoc.createListItem("「論文」の対象：学術論文(審査論文), 学術論文(紀要その他)，学術レター"));
                listing.add(EdbDoc.createListItem("「著書」の対象：著書"));
                listing.add(EdbDoc.createListItem("「作品等」の対象：作品等"));
                listing.add(EdbDoc.createListItem("「その他」の対象：総説・解説，国際会議，国内講演発表，その他・研究会，報告書"));
                listing.add(EdbDoc.createListItem("「Top?%」の対象：審査論文，学術レター，国際会議（いずれも欧文論文）"));
                listing.add(EdbDoc.createListItem("ジャーナルパーセンタイルは論文発表年度の前年の値，属する分野のうち最高のものを採用．"));
                cell.add(listing);
                html_row.add(cell);
                firstRow = false;
            }
            String cap = kn;
            switch(kn) {
                // Only the HTML caption is reworded. The truss cell keeps the raw key, e.g.
                // "<tbl.name>.Top5%".
                case "Top1%": case "Top5%": case "Top10%": case "Top25%": cap = "論文 in "+kn+" Journal"; break;
            }
            html_row.add(EdbDoc.createCell(cap, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Center, HTML.Attr.v_width("20%")})); // 列見出し
            truss_row.add(EdbDoc.createCell(tbl.name + "." + kn));

            WorkCount sum = new WorkCount();

            // 年度ごとの列
            for(int y=0; y<YEARs; y++) {
                // Years that are not printed still get a blank cell in both outputs, so every row
                // keeps the same column layout.
                if(!wa.tobePrinted(y, wakind)) {
                    html_row.add(EdbDoc.BlankCell);
                    truss_row.add(EdbDoc.BlankCell);
                    continue;
                }
                int year = manager.y2year(y);
                // The key has the form year / tbl.name / kn. For example, y mapping to 2021 stores
                // the count under 2021/<tbl.name>/論文(欧文).
                UPath path = new UPath(""+year); path = new UPath(path, tbl.name, kn);

                //// 研究業績
                EIDSet eid_set = new EIDSet();
                switch(kn) {
                    case "論文(和文)":{
                        // 全体 - latin
                        eid_set.addAll(s_year_kind[y][1]); eid_set.addAll(s_year_kind[y][2]); eid_set.addAll(s_year_kind[y][3]); 
                        // Removal must follow the three additions. The result is kinds 1 to 3
                        // minus their Latin-script works, so it relies on every Latin set being a
                        // subset of the matching full set.
                        eid_set.removeAll(s_year_kind_latin[y][1]); eid_set.removeAll(s_year_kind_latin[y][2]); eid_set.removeAll(s_year_kind_latin[y][3]); 
                    } break;
                    case "論文(欧文)":{ 
                        eid_set.addAll(s_year_kind_latin[y][1]); eid_set.addAll(s_year_kind_latin[y][2]); eid_set.addAll(s_year_kind_latin[y][3]); 
                    } break;
                    case "著書(和文)":{
                        // 著書 - latin
                        eid_set.addAll(s_year_kind[y][0]);
                        // Same rule for kind 0: all books minus the Latin-script ones.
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
                    case "Top1%": case "Top5%": case "Top10%": case "Top25%":{
                        // The Top rows draw on Latin-script kinds 1, 3 and 5, unlike the article
                        // rows, which use 1, 2 and 3.
                        eid_set.addAll(s_year_kind_latin[y][1]); eid_set.addAll(s_year_kind_latin[y][3]); eid_set.addAll(s_year_kind_latin[y][5]); 
                        Set<EdbEID> set = new HashSet<EdbEID>();
                        switch(kn) {
                            // The group is copied while holding its own lock, because iterating a
                            // Collections.synchronizedSet needs the caller to hold the set's
                            // monitor. The copy can then be used without the lock.
                            case "Top1%": synchronized(s_eids_journalTop1) { set.addAll(s_eids_journalTop1); } break;
                            case "Top5%": synchronized(s_eids_journalTop5) { set.addAll(s_eids_journalTop5); } break;
                            case "Top10%": synchronized(s_eids_journalTop10) { set.addAll(s_eids_journalTop10); } break;
                            case "Top25%": synchronized(s_eids_journalTop25) { set.addAll(s_eids_journalTop25); } break;
                        }
                        // Keeps only the Latin-script works of kinds 1, 3 and 5 whose EIDs are in
                        // the selected percentile group. An EID counts in every group it belongs
                        // to, so one work can appear under Top1% and Top25% alike.
                        eid_set.retainAll(set);
                    } break;
                }

                int siz2 = eid_set.size();
                EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.IntegerText(siz2), new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold});
                truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(siz2)));
                UPath p = new UPath(path);
                dict.addNodeObject(p, new UInteger(siz2));
                html_row.add(cell);

                // Adds the same count shown in the year cell, so the right-hand total is the sum
                // of the printed year cells. An EID found in two years is counted once per year.
                sum.all += eid_set.size();
            }
            EdbDoc.Container cell = EdbDoc.createCell().bgc(WorksPage.LightGRAY);
            cell.add(new EdbDoc.IntegerText(sum.all + sum.getScopusSetSize(null)).add(EdbDoc.TextWeight.Bold));
            truss_row.add(EdbDoc.createCell(new EdbDoc.IntegerText(sum.all + sum.getScopusSetSize(null))));
            html_row.add(cell); // 右端の合計

            count.accumulate(sum);

            // 表記
            page.print(WorksPage.F_HTML, html_row);
            page.print(fmt_truss, truss_row);
        }
    }

    /**
     * Sums set sizes. An EID filed under two kinds or two years counts once for each.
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
     * Returns 0 whenever checkLatin is false, without reading s_year_kind_latin.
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
     * Only an Article instance gets Scopus supplements, and only while
     * EdbSurvey.outcomesForFinance is set.
     */
    boolean hasScopusSupplement() {
        return EdbSurvey.outcomesForFinance && this instanceof Article;
    }
    /**
     * Ids are merged across all years and kinds, so this total can be lower than the sum of the
     * per-kind or per-year totals.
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
    int getScopusSupplementSumOfYear(int y, String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            Set<Scopus.ScopusArticleId> set = new HashSet<Scopus.ScopusArticleId>();
                for(int k=0; k<kinds.length; k++) set.addAll(((Article)this).getScopusSupplementallyIds(manager.y2year(y), kinds[k].eid, type));
            return set.size();
        }
        return 0;
    }
    /**
     * Unlike the totals above, this returns the size of a single lookup without merging.
     */
    int getScopusSupplementKindOfYear(int y, int k, String type) {
        if(EdbSurvey.outcomesForFinance && this instanceof Article) {
            return ((Article)this).getScopusSupplementallyIds(manager.y2year(y), kinds[k].eid, type).size();
        }
        return 0;
    }
    EdbDate getLatestUpdate() {
        return wr_all.getLatestUpdateDate();
    }
}
