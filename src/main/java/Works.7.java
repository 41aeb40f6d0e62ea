import static jp.ac.ixteria.edb.EdbDoc.createCell;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.RealText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {

  //##########################################################################
  //Parameters
  //##########################################################################

  protected EIDSet[][] s_year_kind;
  Kind[] kinds;

  /**
   * fmt_truss adds WP to the spreadsheet formats. fmt_ss is used for headers so they stay out of
   * WP output.
   */
  static WorksPage.FMT fmt_truss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP, WorksPage.F_USS, WorksPage.F_XLSX});
  static WorksPage.FMT fmt_ss = new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_USS, WorksPage.F_XLSX});

  Retriever wr_all;
  Retriever[] wr_year;

  static ExtDBArticleResolver.Scopus scopus_resolver = new ExtDBArticleResolver.Scopus();

  //##########################################################################
  //Kind
  //##########################################################################

  public static class Kind extends WorksRetriever.WorkKind {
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

  //##########################################################################
  //Page & Control
  //##########################################################################

  private static boolean datumIsStudent(SWorks wa, EdbDatum datum) {
    // A null datum counts as not a student.
    if (datum == null) return false;
    for (EdbDatum studentcode : datum.iterable("@.studentcode")) {
      if (studentcode.EnglishIsValid() && wa.isStudent(studentcode.getUsableEnglish())) return true;
    }
    return false;
  }

  // Lists the works that have student contributors, one row per student
  private void printDetailListForStudent(WorksPage page, SWorks wa, EIDSet ca, String name, int year, String kname) {
    page.htmlPuts("<table border=\"0\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
    int n = 1;
    for (EdbEID eid : tbl.l_all) {
      if (!ca.contains(eid)) continue;
      for (EdbColumn ci : tbl.getTable()) {
        if (!ci.isSometimesStudent()) continue;
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) continue;
        int nthAuthor = 0;
        for (EdbDatum datum : tuple.iterable(ci.getXN())) {
          // nthAuthor counts every datum in the column, students or not, so it gives the author's
          // position in the full author list.
          boolean isFirst = ++nthAuthor == 1;
          if (!datumIsStudent(wa, datum)) continue;
          // Row colour alternates with the parity of n.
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
          EdbDatum cdatum = null;
          // Only the first studentcode datum is used, even if the datum carries several.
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
            EdbSurvey.s_nonCodeStudentInfo.add(eid);
            html_row.add(EdbDoc.BlankCell);
            items.add(EdbDoc.BlankCell);
          }
          //Student register information
          if (TextUtility.textIsValid(studentcode)) {
            UTLF u = edb.egLookup("studentcode", studentcode + " LANG=code");
            String aff = "";
            String title = "";
            String intl = "";
            if (u != null) {
              for (UDict ud : u.getObjectList(UDict.class)) {
                // The affiliation falls back from DIVISION to DEPARTMENT to FACULTY. Only the
                // first UDict is read because of the break below.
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
            // A student who is first author is counted a second time under the extra "1st" path.
            if (nthAuthor == 1) EdbSurvey.addStudentContributor(new UPath(tbl.name, kname, "1st"), new SA.StudentCode(studentcode));
          } else {
            // Three blanks stand in for affiliation, title and study-abroad status, so later cells
            // stay under their header columns.
            html_row.add(EdbDoc.BlankCell, EdbDoc.BlankCell, EdbDoc.BlankCell);
            items.add(EdbDoc.BlankCell, EdbDoc.BlankCell, EdbDoc.BlankCell);
          }
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.IntegerText(nthAuthor))));
          //EID
          html_row.add(createCell(tuple.eid() + "", TextAlign.Left, TextSize.p80));
          items.add(page.limitFMT(WorksPage.F_USS, createCell(new EdbDoc.Text(tuple.eid() + "").linkTo(EDB.createWebBrowserURL(tuple).toString()))));
          //article
          EdbDoc.Content con = page.createContent(eid);
          html_row.add(createCell(con, TextAlign.Left));
          items.add(con);
          //Link to EDB
          html_row.add(createCell(page.createLinkToEDBBySelector(eid, 3), TextSize.p80));
          //WP
          EdbDoc.Container wp_items = items.duplicate();
          //EXT(Scopus)
          if (tuple.isArticle()) {
            // A LinkedHashSet drops Scopus ids repeated across resolved articles and keeps them in
            // resolve order.
            Set<Scopus.ScopusArticleId> s_ids = new LinkedHashSet<>();
            for (EdbExtDB_Scopus.Article scopus_article : scopus_resolver.resolve((EdbArticle) tuple)) {
              s_ids.addAll(scopus_article.getScopusArticleIds());
            }
            EdbDoc.Container hcell = createCell();
            html_row.add(hcell);
            EdbDoc.Container icell = createCell();
            items.add(icell);
            for (Scopus.ScopusArticleId scopusid : s_ids) {
              // A newline goes only between ids, never before the first one.
              if (hcell.hasContent()) hcell.add(EdbDoc.Text.NewLine);
              // The HTML link opens in a new window. The spreadsheet link below has no target.
              hcell.add(new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(scopusid.createURL(), HTML.Attr.Target_blank));
              if (icell.hasContent()) icell.add(EdbDoc.Text.NewLine);
              icell.add(new EdbDoc.Text(scopusid.getLocalId(1)).linkTo(scopusid.createURL()));
            }
            //FWCI
            ArticleMetricResolver.Metrics metrics = EdbSurvey.articleMetricResolver_scopus.resolve(tuple);
            // A negative FWCI is treated as unknown. In that case the cell is left out, so the row
            // ends one column early.
            if (metrics != null && metrics.v_fwci >= 0.0) {
              html_row.add(createCell(new RealText(3, metrics.v_fwci)));
              items.add(createCell(new RealText(3, metrics.v_fwci)));
            }
          }
          //print
          page.print(WorksPage.F_HTML, html_row);
          page.print(WorksPage.F_USS, items);
          page.print(WorksPage.F_WP, wp_items);
          page.print(WorksPage.F_LaTeX, con, new RawText("\n\n"));
        }
      }
      // n advances once per work in ca, not once per student row, so all student rows of one work
      // share the same number and background colour.
      n += 1;
    }
    page.htmlPuts("</table>\n");
  }

  /**
   * Holds the running research number so it persists across separate
   * printDetailListForMT4Evaluation calls.
   */
  static class MT4Context {
    int resNo = 0;
  }

  /**
   * s_year_kind[y][k] must be non-null for every printed year y and every kind k.
   */
  void printDetail(WorksPage page, WorksAbs.Kind wakind, WorksAbs wa, boolean all) {
    // For finance outcomes or MT4 evaluation, one listing covers all years and its header is
    // printed once. Otherwise each year opens and closes its own listing.
    boolean beSingleSheet = EdbSurvey.outcomesForFinance;
    beSingleSheet = beSingleSheet || EdbSurvey.forMT4Evaluation;
    if (beSingleSheet) {
      page.listingStart(fmt_truss, 3);
      if (EdbSurvey.forMT4Evaluation) {
        // The MT4 header fixes the column order that the collected MT4 rows follow.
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
    EdbDoc.Container mt4container = new EdbDoc.Container();
    MT4Context mt4ctxt = new MT4Context();
    for (int y = 0; y < YEARs; ++y) {
      if (wa.tobePrinted(y, wakind)) {
        int year = manager.y2year(y);
        // Anchor ids are "year.tableEID" here and "year.tableEID.k" for each kind below.
        page.print(WorksPage.F_HTML, EdbDoc.createHeading(3, manager.year2name(year) + "(" + manager.year2name_ja(year) + ")", HTML.Attr.v_id(year + "." + tbl.getTable().eid())));
        page.htmlPuts("<div class=\"contents\" style=\"border-width:0px;\">\n");
        //Query condition
        if (wr_year[y].queried()) {
          // Each backslash in the query condition is doubled, e.g. a\b is shown as a\\b.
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
          String kn = tbl.name;
          if (TextUtility.textIsValid(ki.kname)) kn += ":" + ki.kname; else kn += ":" + ki.eid;
          //Detail heading
          page.print(WorksPage.F_HTML, EdbDoc.createHeading(4, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") / " + ki.name, HTML.Attr.v_id(year + "." + tbl.getTable().eid() + "." + k)));
          page.htmlPuts("<div class=\"contents\" style=\"border-width:0px;\">\n");
          page.print(WorksPage.F_LaTeX, new EdbDoc.RawText("\\begin{著作リスト}{"), new EdbDoc.Text(manager.year2name(year) + "(" + manager.year2name_ja(year) + ") / " + ki.name), new EdbDoc.RawText("}\n"));
          EIDSet set = s_year_kind[y][k];
          // An empty set prints "(なし)" with one exception. For finance outcomes, an Article with
          // supplemental Scopus ids for this year and kind is still listed.
          if (set.size() == 0 && (!EdbSurvey.outcomesForFinance || !(this instanceof Works.Article) || ((Works.Article) this).getScopusSupplementallyIds(year, kinds[k].eid, null).size() <= 0)) {
            page.print(WorksPage.F_HTML, new EdbDoc.Text("(なし)"), RawText.NewLine);
          } else if (EdbSurvey.studentContribution) {
            // When studentContribution is set, wa must be an SWorks or this cast throws.
            printDetailListForStudent(page, (SWorks) wa, set, manager.year2name(year) + "(" + manager.year2name_ja(year) + ") " + ki.name, year, ki.name);
          } else {
            if (EdbSurvey.forMT4Evaluation) {
              // MT4 rows from every year and kind go into one container. mt4ctxt is shared so
              // numbering continues across calls.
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
      // The collected MT4 rows are printed only after all years, so they follow the single header.
      page.print(WorksPage.F_USS, mt4container);
      page.print(WorksPage.F_WP, mt4container);
      File file = new File(page.getDir0(), "" + page.getFilename() + ".xlsx");
      // The XLSX file is written on its own thread, which is not joined. This method may return
      // before the file is complete.
      Thread th = new Thread(new XLSXCreatorForMT4Evaluation(file, mt4container));
      th.start();
    }
    // Closes the single listing opened at the top.
    if (beSingleSheet) page.listingEnd(fmt_truss);
  }

  /**
   * Nothing is requested unless doQuery is set. tcon and wr_year need at least YEARs entries.
   */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition[] tcon, boolean doQuery) {
    if (doQuery) wr_all.request(tcon_all);
    for (int y = 0; y < YEARs; ++y) {
      if (doQuery) wr_year[y].request(tcon[y]);
    }
  }

  //##########################################################################
}
