/*
 * Holds the achievement groups of one organization or person and writes them out as summary
 * tables, per-person lists, detail pages and histograms. Each instance keeps a list of Achievement
 * groups (teacher, regular teacher or student), and each group holds an array of Works categories
 * chosen by EdbSurvey flags. Callers request works and then classify them; classifyWorks calls
 * requestWorks itself, and both run at most once per instance until resetWorks clears their flags.
 * Organization totals come from merging person or sub-organization groups position by position, so
 * merged groups must line up in count and order. The print methods then read the static manager
 * for years, periods and headers, and write HTML and WP/USS output through WorksPage.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.WorksBody;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * Organization/Person基底クラス
 */
public abstract class WorksAbs extends WorksBody{

    /**
     * Taken from the manager in the constructor and passed to every Achievement and every
     * WorksPage built here.
     */
    EDB edb;

    /**
     * May be null; the captions then stay null and the detail pages leave out the links to the
     * subject.
     */
    EdbTuple subject;
    /**
     * caption heads pages and summary rows; longCaption is only returned by its getter.
     */
    String caption,longCaption;

    @Override
    public CharSequence getCaption(){
        return caption;
    }
    @Override
    public CharSequence getLongCaption(){
        return longCaption;
    }
    /**
     * Only read here: printOSummaryContent uses another instance's mainPage as the link target of
     * its caption cell.
     */
    WorksPage mainPage;

    @Override
    public WorksPage getMainPage(){
        return mainPage;
    }
    /**
     * When true, and EdbSurvey.onlyRegularTeachers is set, printOSummaryContent leaves out
     * Teacher-kind groups, so only the regular-teacher and student rows appear.
     */
    static boolean hideTeacherSummary=true;

    /**
     * Output format sets: HTML plus USS, WP plus USS, and USS alone for the teacher list page.
     */
    static WorksPage.FMT fmt_htruss=new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_HTML,WorksPage.F_USS});
    static WorksPage.FMT fmt_truss=new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_WP,WorksPage.F_USS});
    static WorksPage.FMT fmt_teachers=new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_USS});
    abstract int ageAt(UDate day);

    abstract boolean doMerge(WorksAbs wa,int y);

    /**
     * Shared by all instances and read by almost every method for year indexes, year periods,
     * headers and footers, so it must be assigned before any request, merge or print call.
     */
    static WorksManager manager;

    static EvaluateManager evaluateManager;

    /**
     * A TaskWorkers with a worker limit; the two-argument form passes a null parent and the
     * three-argument form passes the given parent.
     */
    static class EvaluateManager extends TaskWorkers{
        EvaluateManager(WorksManager mgr,int maxworkers){
            super(null,maxworkers);
        }
        EvaluateManager(TaskWorkers p,WorksManager mgr,int maxworkers){
            super(p,maxworkers);
        }
    }

    /**
     * 業績カテゴリ
     */
    public enum Kind {Teacher,RTeacher,Student}

    /**
     * 業績群クラス
     */
    class Achievement{
        /**
         * Works categories of this group; their order is the same in every group built under the
         * same flags, which merge and the person-list code rely on.
         */
        Works[] works;
        Kind kind;
        String name;
        /**
         * Title EIDs that narrow the student request; null means no narrowing, and the first entry
         * also goes into the file suffix.
         */
        List<EdbEID> l_titles;
        Achievement(EDB edb,Kind k,String n,List<EdbEID> list){
            // studentContribution is tested first, so it wins over onlyArticle; under it there are
            // three categories, under onlyArticle one, and otherwise five.
            if(EdbSurvey.studentContribution)
                works=new Works[]{
                    new Works.Article(),
                    new Works.Patent(),
                    new Works.Prize()
                };
            else if(EdbSurvey.onlyArticle)
                works=new Works[]{
                    new Works.Article()
                };
            else
                works=new Works[]{
                    new Works.Article(),
                    new Works.Patent(),
                    new Works.Prize(),
                    new Works.SocialActivity(),
                    new Works.SocialCooperation()
                };
            kind=k;
            name=n;
            l_titles=list;
        }
        /**
         * Student groups copy the title list into a HashSet for lookups and pass null when there
         * is no list; teacher and regular-teacher groups both use plain request with this
         * instance's period and subject.
         */
        void request(WorksAbs wa){
            if(kind==Kind.Student){
                HashSet<EdbEID> titles=null;
                if(l_titles!=null){
                    titles=new HashSet<EdbEID>();
                    titles.addAll(l_titles);
                }
                for(Works w:works)
                    w.requestStudent(wa,WorksAbs.this.getPeriod(),WorksAbs.this.subject,titles);
            }
            else // kind==Kind.Teacher||kind==Kind.RTeacher
                for(Works w:works)
                    w.request(wa,WorksAbs.this.getPeriod(),WorksAbs.this.subject);
        }
        /**
         * Regular-teacher groups call the two-argument classify with false; the other kinds use
         * the one-argument form.
         */
        void classify(WorksAbs wa){
            if(kind==Kind.RTeacher)
                for(Works w:works)
                    w.classify(wa,false);
            else
                for(Works w:works)
                    w.classify(wa);
        }
        /**
         * Pairs categories by index with the source group e, so e must have been built under the
         * same flags; a shorter e.works would throw.
         */
        void merge(Achievement e,WorksAbs dst,WorksAbs src,EdbDate2 period){
            for(int w=0;w<works.length;++w)
                works[w].merge(e.works[w],dst,src,period);
        }
        /**
         * Empty only when every category is empty; a group with no categories also counts as
         * empty.
         */
        boolean isEmpty(){
            for(Works w:works)
                if(!w.isEmpty())
                    return false;
            return true;
        }
        Kind getKind(){
            return kind;
        }
        String getName(){
            return name;
        }
        /**
         * Row background per kind, the same colours printOSummaryTrailer shows as legend swatches;
         * the default case is unreachable with the three kinds.
         */
        String getBGC(){
            switch(kind){
                case Teacher:
                    return "#ffffff";
                case RTeacher:
                    return "#ffe0e0";
                case Student:
                    return "#e0ffe0";
                default:
                    return "#ffffff";
            }
        }
        /**
         * Keeps file names of each group apart: Teacher adds nothing, RTeacher adds "-r", and
         * Student adds "-s" followed by the first title EID when a list is given, or just "-s".
         */
        String getSuffix(){
            String suffix="";
            switch(kind){
                case Teacher:
                    suffix="";
                    break;
                case RTeacher:
                    suffix="-r";
                    break;
                case Student:
                    if(l_titles!=null&&l_titles.size()>0)
                        suffix="-s"+l_titles.get(0);
                    else
                        suffix="-s";
                    break;
            }
            return suffix;
        }
        boolean byTeacher(){
            return kind==Kind.Teacher||kind==Kind.RTeacher;
        }
        boolean byRegularTeacher(){
            return kind==Kind.RTeacher;
        }
        boolean byStudent(){
            return kind==Kind.Student;
        }
    }

    /**
     * y is a year index into the manager's target years. The year must overlap the combined
     * period; past that, students always print, while teachers print only when the matching
     * person-months (regular or member) for that year are above zero.
     */
    boolean tobePrinted(int y,WorksAbs.Kind kind){
        if(!EdbDate2.isOverlap(manager.y2period(y),getCombinedPeriod()))
            return false;
        if(kind==Kind.Student)
            return true;
        else
            return getPersonMonths(y,kind==Kind.RTeacher)>0;
    }

    /**
     * Teacher-kind group; mergePersonWorks always writes into it, and person lists and
     * organization headers take their columns from its categories.
     */
    Achievement achievement;
    /**
     * Regular-teacher group; resetWorks leaves it null for PWorks instances.
     */
    Achievement opr_achievement;

    int numberOfRegularPersons;
    double personRegularMonths;
    int numberOfPersons;
    double personMonths;
    /**
     * Compared in printOSummaryContent: a row for an instance with a higher layer than this one is
     * indented.
     */
    int myLayer;

    AtomicBoolean pageIsEvaluated=new AtomicBoolean();
    /**
     * requested and classified serve both as one-shot flags and as lock objects for their methods.
     */
    AtomicBoolean requested=new AtomicBoolean();
    AtomicBoolean classified=new AtomicBoolean();

    /**
     * Listing order sets the merge pairing in mergeOrganizationWorks and the row order of the
     * organization summary.
     */
    List<Achievement> l_achievements;

    /**
     * コンストラクタ
     * @param mgr 業績統括クラス
     * @param s EDBエンティティ（所属・人）
     */
    WorksAbs(WorksManager mgr,EdbTuple s){
        // edb must be set before resetWorks, because each Achievement is built with it.
        super(mgr);
        edb=mgr.getEDB();
        subject=s;
        if(subject!=null){
            caption=subject.makeCaption(2);
            longCaption=subject.makeCaption(1);
        }
        resetWorks();
    }

    /**
     * 業績群を初期の空に戻す.
     */
    void resetWorks(){
        // Three layouts: a PWorks holds only the teacher group; with studentContribution the
        // teacher and regular groups are created but only the student group is listed; otherwise
        // the teacher and regular groups are both listed in that order.
        l_achievements=new ArrayList<Achievement>();
        if(this instanceof PWorks){
            achievement=new Achievement(edb,Kind.Teacher,"教員",null);
            l_achievements.add(achievement);
        }
        else if(EdbSurvey.studentContribution){
            achievement=new Achievement(edb,Kind.Teacher,"所属教員",null);
            opr_achievement=new Achievement(edb,Kind.RTeacher,"本務教員",null);

            l_achievements.add(new Achievement(edb,Kind.Student,"学生",null));
        }
        else{
            achievement=new Achievement(edb,Kind.Teacher,"所属教員",null);
            opr_achievement=new Achievement(edb,Kind.RTeacher,"本務教員",null);
            l_achievements.add(achievement);
            l_achievements.add(opr_achievement);
        }
        // Clearing both flags lets the next requestWorks and classifyWorks run again on the fresh
        // groups.
        requested.set(false);
        classified.set(false);
    }

    @Override
    public void requestWorks(){
        // The flag is swapped inside the lock, so only the first caller issues requests; later
        // callers wait on the lock until that finishes and then return, so requests are always
        // issued by the time any call returns.
        synchronized(requested){
            if(requested.getAndSet(true))
                return;
            // With underAge set to zero or more, organizations issue no requests; the flag stays
            // set, so they stay skipped until resetWorks.
            if(EdbSurvey.underAge>=0&&this instanceof OWorks)
                return;
            for(Achievement a:l_achievements)
                a.request(this);
        }
    }
    @Override
    public void retrieveWorks(){
    }
    @Override
    public void classifyWorks(){
        // Run first so classification never sees groups that were not requested; after the first
        // call the one-shot flag makes this extra call return at once.
        requestWorks();
        // Same pattern as requestWorks: the first caller classifies and later callers wait, then
        // return.
        synchronized(classified){
            if(classified.getAndSet(true))
                return;
            if(EdbSurvey.underAge>=0&&this instanceof OWorks)
                return;
            for(Achievement a:l_achievements)
                a.classify(this);
            return;
        }
    }
    /**
     * Merges each listed group of the organization e into the group at the same index here; e
     * needs at least as many groups, which holds when both were reset under the same flags.
     */
    void mergeOrganizationWorks(OWorks e,EdbDate2 period){
        int size=l_achievements.size();
        for(int i=0;i<size;++i)
            l_achievements.get(i).merge(e.l_achievements.get(i),this,e,period);
    }
    /**
     * The person's teacher group feeds this teacher group, and for a regular member the regular
     * group too; a true regular needs opr_achievement, which resetWorks creates only for
     * non-PWorks instances.
     */
    void mergePersonWorks(PWorks e,boolean regular,EdbDate2 period){
        achievement.merge(e.achievement,this,e,period);
        if(regular)
            opr_achievement.merge(e.achievement,this,e,period);
    }

    /**
     * For each category this opens a detail page and then writes that category's summary rows into
     * the parent page's table. The detail file name is the parent name, "-", the table's XN and
     * the group suffix.
     */
    private void printSummaryWorksSub(WorksPage page,Achievement achi,UDict dict,boolean all){
        for(int w=0;w<achi.works.length;++w){
            WorksPage wpage=new WorksPage(edb,page.getDir0(),page.getDepth(),page.getFilename()+"-"+achi.works[w].tbl.getTable().getXN()+achi.getSuffix());
            wpage.omitHeader(true);
            wpage.omitFooter(true);
            // Under forMT4Evaluation the detail page gets a USS output mask and an extra output
            // format, and the MT4 summary rows are written below.
            if(EdbSurvey.forMT4Evaluation)
                wpage.setUSSOutputMask(5);
            // When the page does not open, the detail body is skipped, but the summary rows after
            // this block are still written to the parent page.
            if(wpage.open(caption+" (詳細)",WorksPage.F_HTML,fmt_truss,new WorksPage.FMT(EdbSurvey.forMT4Evaluation?512:0))){
                wpage.htmlPuts("\t<div id=\"container\">\n");
                wpage.print(WorksPage.F_HTML,manager.createHTMLHeader(wpage,caption+" (詳細)"));
                wpage.print(WorksPage.F_HTML,
                    wpage.createLinkToMedia(wpage,WorksPage.F_WP,WorksPage.F_USS)
                        .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents)
                );
                wpage.htmlPuts("\t\t<div class=\"contents\">\n");
                wpage.print(WorksPage.F_HTML,new EdbDoc.Text("期間: "));
                wpage.print(WorksPage.F_HTML,manager.createPeriodContent(getPeriod(),getPeriod()));
                if(subject!=null){
                    wpage.print(WorksPage.F_HTML,EdbDoc.RawText.NewLine);
                    wpage.print(WorksPage.F_HTML,wpage.createLinkToEdbClient(subject,1));
                    wpage.print(WorksPage.F_HTML,wpage.createLinkToEDB(subject,1));
                }
                wpage.print(WorksPage.F_HTML,HTML.HorizontalRule);
                // The EOI set is filled from the keys of m_personAffiliatePeriod just for
                // printDetail and cleared again, so the next page starts with an empty set.
                wpage.clearEOI();
                for(Map.Entry<EdbEID,AffiliatePeriod> entry:m_personAffiliatePeriod.entrySet())
                    wpage.addEOI(entry.getKey());
                achi.works[w].printDetail(wpage,achi.getKind(),this,all);
                wpage.clearEOI();
                wpage.htmlPuts("\t\t</div>\n");
                wpage.print(WorksPage.F_HTML,manager.createHTMLFooter(wpage));
                wpage.htmlPuts("\t</div>\n");
                wpage.close();
            }
            // Always written, whether or not the detail page opened; the organization and MT4 rows
            // are added only for Article categories under their flags.
            achi.works[w].printSummary(page,wpage,achi.getKind(),dict,this,all);
            if(EdbSurvey.forOrganizationEvaluation&&achi.works[w] instanceof Works.Article)
                achi.works[w].printSummaryForOrganizationEvaluation(page,wpage,achi.getKind(),dict,this,all);
            if(EdbSurvey.forMT4Evaluation&&achi.works[w] instanceof Works.Article)
                achi.works[w].printSummaryForMT4Evaluation(page,wpage,achi.getKind(),dict,this,all);
        }
    }

    /**
     * Writes one summary table for a group: a label column, one column per target year and a total
     * column, so five target years give 7 columns. After the table it draws the histograms and
     * links them below.
     */
    void printSummaryWorks(WorksPage page,Achievement achi,UDict dict,boolean all){
        int targetYears=manager.getYears();

        // サマリ
        page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%; background-color:"+achi.getBGC()+";\">\n");
        // The column count matches the header row: one label, targetYears years, one total.
        page.tableStart(fmt_truss,achi.getName(),0,2+targetYears);
        EdbDoc.Container row=EdbDoc.createTableRow();
        // In HTML the year-mode label is one cell spanning two columns; WP/USS gets a single plain
        // cell.
        row.add(
            page.limitFMT(WorksPage.F_HTML,
                EdbDoc.createCell(1,2,manager.year_mode_string(),EdbDoc.CellType.Header)
            )
        );
        row.add(
            page.limitFMT(fmt_truss,
                EdbDoc.createCell(manager.year_mode_string())
            )
        );
        row.add(manager.createYearsHeader(),
            EdbDoc.createCell("合計")
        );
        page.print(fmt_htruss,row.enclosedBy(EdbDoc.CT.TableHead,EdbDoc.TextSize.p80));

        // Three organization-only rows, all read from dict under the year number: teacher count,
        // teacher count at the reference date, and teacher-years. Regular-teacher groups read the
        // "本務" sub-key. A missing key gives 0, and a UTLFException is printed while that year
        // shows 0.
        if(this instanceof OWorks){
            EdbDoc.Container row1=EdbDoc.createTableRow();
            row1.add(
                page.limitFMT(WorksPage.F_HTML,
                    EdbDoc.createCell(1,2,"教員数",EdbDoc.CellType.Header)
                )
            );
            row1.add(
                page.limitFMT(fmt_truss,
                    EdbDoc.createCell("教員数",EdbDoc.CellType.Header)
                )
            );
            int sum=0;
            for(int y=0;y<targetYears;++y){
                int year=manager.y2year(y);
                int num=0;
                try{
                    if(achi.byRegularTeacher())
                        num=(int)dict.getInteger(new UPath(""+year,"教員数","本務"),0);
                    else
                        num=(int)dict.getInteger(new UPath(""+year,"教員数"),0);
                } catch(UTLFException ex){
                    System.err.println(ex);
                }
                row1.add(
                    EdbDoc.createCell(
                        new EdbDoc.IntegerText(num),
                        EdbDoc.TextAlign.Right
                    )
                );
                // Running total for the shaded last cell, e.g. counts 3, 4 and 5 give 12.
                sum+=num;
            }
            row1.add(
                EdbDoc.createCell(
                    new EdbDoc.IntegerText(sum),
                    EdbDoc.TextAlign.Right
                ).bgc(WorksPage.LightGRAY)
            );
            page.print(fmt_htruss,row1);
        }

        if(this instanceof OWorks){
            EdbDoc.Container row1=EdbDoc.createTableRow();
            row1.add(
                page.limitFMT(WorksPage.F_HTML,
                    EdbDoc.createCell(1,2,"教員数@基準日",EdbDoc.CellType.Header)
                )
            );
            row1.add(
                page.limitFMT(fmt_truss,
                    EdbDoc.createCell("教員数@基準日",EdbDoc.CellType.Header)
                )
            );
            int sum=0;
            for(int y=0;y<targetYears;++y){
                int year=manager.y2year(y);
                int num=0;
                try{
                    if(achi.byRegularTeacher())
                        num=(int)dict.getInteger(new UPath(""+year,"教員数@基準日","本務"),0);
                    else
                        num=(int)dict.getInteger(new UPath(""+year,"教員数@基準日"),0);
                } catch(UTLFException ex){
                    System.err.println(ex);
                }
                // The cell's title attribute gives the year's reference date in ISO 8601.
                row1.add(
                    EdbDoc.createCell(
                        new EdbDoc.IntegerText(num),
                        EdbDoc.TextAlign.Right,
                        HTML.Attr.v_title("@"+manager.y2referenceDate(y).toISO8601())
                    )
                );
                sum+=num;
            }
            row1.add(
                EdbDoc.createCell(
                    new EdbDoc.IntegerText(sum),
                    EdbDoc.TextAlign.Right
                ).bgc(WorksPage.LightGRAY)
            );
            page.print(fmt_htruss,row1);
        }

        if(this instanceof OWorks){
            EdbDoc.Container row1=EdbDoc.createTableRow();
            row1.add(
                page.limitFMT(WorksPage.F_HTML,
                    EdbDoc.createCell(1,2,"教員年",EdbDoc.CellType.Header)
                )
            );
            row1.add(
                page.limitFMT(fmt_truss,
                    EdbDoc.createCell("教員年",EdbDoc.CellType.Header)
                )
            );
            // Teacher-years are real numbers, so this row sums doubles.
            double sum=0;
            for(int y=0;y<targetYears;++y){
                int year=manager.y2year(y);
                double num=0;
                try{
                    if(achi.byRegularTeacher())
                        num=dict.getReal(new UPath(""+year,"教員年","本務"),0);
                    else
                        num=dict.getReal(new UPath(""+year,"教員年"),0);
                } catch(UTLFException ex){
                    System.err.println(ex);
                }
                row1.add(EdbDoc.createCell(new EdbDoc.RealText(1,num),EdbDoc.TextAlign.Right));
                sum+=num;
            }
            row1.add(EdbDoc.createCell(new EdbDoc.RealText(1,sum),EdbDoc.TextAlign.Right).bgc(WorksPage.LightGRAY));
            page.print(fmt_htruss,row1);
        }

        // The per-category rows go inside the same table before it is closed.
        printSummaryWorksSub(page,achi,dict,all);

        page.htmlPuts("</table>");

        page.tableEnd(fmt_truss);

        // グラフ
        makeWorksGraph(caption,manager.getTopDir()+"/"+page.getDir0()+"/"+page.getFilename(),achi);
        if(achi!=null){
            EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,new HTML.Style("align","center"));
            for(int w=0;w<achi.works.length;++w){
                String fn=page.getFilename()+"-"+w+achi.getSuffix()+".png";
                div.add(EdbDoc.createImage(fn,
                    HTML.Attr.v_alt("Graph"+w),
                    HTML.Attr.v_width("160"),
                    HTML.Attr.v_height("224"),
                    HTML.Style.Display_inline
                ).linkTo(fn,HTML.Attr.Target_blank));
            }
            page.print(WorksPage.F_HTML,div);
        }
    }

    /**
     * Months in the part of this instance's period that falls inside year y.
     */
    double getMonths(int y){
        return manager.periodToMonths(getPeriod().intersection(manager.y2period(y)));
    }

    /**
     * Person-months within year y, counting regular affiliation when regular is true and plain
     * membership otherwise.
     */
    double getPersonMonths(int y,boolean regular){
        return getPersonMonths(regular?AffiliatePeriod.Type.REGULAR:AffiliatePeriod.Type.MEMBER,manager.y2period(y));
    }

    // 業績表目次
    /**
     * 【所属】教員業績概要を表示する.
     * @param ppage 親ページ
     * @param m_p 教員の業績
     * @return 作成したページ（開けなければnull）
     */
    protected WorksPage printPersonList(WorksPage ppage,HashMap<EdbEID,PWorks> m_p){
        // The page file is the parent's name plus "-person", in the parent's directory at the same
        // depth.
        WorksPage page=new WorksPage(edb,ppage.getDir0(),ppage.getDepth(),ppage.getFilename()+"-person");
        page.omitHeader(true);
        page.omitFooter(true);
        if(!page.open(caption+" (教員集計)",WorksPage.F_HTML,fmt_teachers))
            return null;
        page.htmlPuts("\t<div id=\"container\">\n");
        page.print(WorksPage.F_HTML,manager.createHTMLHeader(page,caption+" (教員集計)"));
        page.print(WorksPage.F_HTML,
            page.createLinkToMedia(page,fmt_teachers)
                .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents)
        );
        page.htmlPuts("\t\t<div class=\"contents\">\n");
        printPersonListSub(page,m_p);
        page.htmlPuts("\t\t</div>\n");
        page.print(WorksPage.F_HTML,manager.createHTMLFooter(page));
        page.htmlPuts("\t</div>\n");
        page.close();
        return page;
    }
    /**
     * Writes the teacher list: a short HTML table and a wider WP/USS table with per-year columns,
     * then one table per kind for each category that has more than one kind. Nothing but the
     * heading is written when m_p is empty.
     */
    protected void printPersonListSub(WorksPage page,HashMap<EdbEID,PWorks> m_p){
        page.print(WorksPage.F_HTML,
            EdbDoc.createHeading(3,"教員",HTML.Attr.v_id("teacher"))
        );

        if(m_p.size()>0){
            int targetYears=manager.getYears();

            // HTML版（概要）
            page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%;\">\n");
            EdbDoc.Container html_row=EdbDoc.createTableRow();
            html_row.add(EdbDoc.createCell("氏名"));
            html_row.add(EdbDoc.createCell("肩書"));
            html_row.add(EdbDoc.createCell("学位"));
            html_row.add(EdbDoc.createCell("在籍期間"));
            html_row.add(EdbDoc.createCell("在籍\n月数"));
            html_row.add(EdbDoc.createCell("業績種別"));
            html_row.add(manager.createYearsHeader());
            html_row.add(EdbDoc.createCell("合計"));
            html_row.add(EdbDoc.createCell("最終更新"));
            page.print(WorksPage.F_HTML,html_row.enclosedBy(EdbDoc.CT.TableHead));

            // WP/USS版（詳細）
            int cols=7;
            for(int w=0;w<achievement.works.length;++w){
                cols+=targetYears+1;
                if(achievement.works[w].checkLatin) cols+=targetYears+1;
                if(achievement.works[w].hasScopusSupplement()) cols+=(targetYears+1)*(1+Works.ScopusSupplementTypes.length);
            }
            page.tableStart(fmt_truss,"教員リスト",0,cols);
            EdbDoc.Container row=EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("EID"));
            row.add(EdbDoc.createCell("氏名"));
            row.add(EdbDoc.createCell("肩書"));
            row.add(EdbDoc.createCell("学位"));
            row.add(EdbDoc.createCell("在籍期間"));
            row.add(EdbDoc.createCell("在籍月数"));
            // Header cells are added in the same order the column count was built, so the two stay
            // in step.
            for(int w=0;w<achievement.works.length;++w){
                for(int y=0;y<targetYears;++y)
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n("+manager.y2year(y)+")"));
                row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計"));
                if(achievement.works[w].checkLatin){
                    for(int y=0;y<targetYears;++y)
                        row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(欧文)\n("+manager.y2year(y)+")"));
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(欧文)"));
                }
                if(achievement.works[w].hasScopusSupplement()){
                    for(int y=0;y<targetYears;++y)
                        row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(EDB)\n("+manager.y2year(y)+")"));
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(EDB)"));
                    for(String type:Works.ScopusSupplementTypes){
                        for(int y=0;y<targetYears;++y)
                            row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(+"+type+")\n("+manager.y2year(y)+")"));
                        row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(+"+type+")"));
                    }
                }
            }
            row.add(EdbDoc.createCell("最終更新"));
            page.print(fmt_truss,row);

            // 教員リスト
            for(EdbEID peid:Works.tbl_person.l_all){
                PWorks person=m_p.get(peid);
                if(person==null) continue;  // 対象外の人は飛ばす
                person.printDetail(page,this);
            }

            page.htmlPuts("</table>\n");
            page.tableEnd(fmt_truss);

            // 教員リスト (区分別)
            for(int w=0;w<achievement.works.length;++w){
                if(achievement.works[w].kinds.length>1)
                    for(int k=0;k<achievement.works[w].kinds.length;++k)
                        printPersonListSubKind(page,m_p,w,k);
            }
        }
    }
    /**
     * Same layout as the main list, but for one kind k of category w only, with a two-row HTML
     * header: fixed columns span both rows, and the category cell spans the year and total
     * columns.
     */
    protected void printPersonListSubKind(WorksPage page,HashMap<EdbEID,PWorks> m_p,int w,int k){
        final String workName=achievement.works[w].tbl.name;
        final String kindName=achievement.works[w].kinds[k].getKindName();
        page.print(WorksPage.F_HTML,
            EdbDoc.createHeading(3,"教員（"+workName+"."+kindName+"）",HTML.Attr.v_id("teacher-"+w+"-"+k))
        );
        if(m_p.size()>0){
            int targetYears=manager.getYears();

            // HTML版（概要）
            page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%;\">\n");
            EdbDoc.Container html_row1=EdbDoc.createTableRow().bgc(WorksPage.LightGRAY);
            // Copied before any cell is added, so the second row gets the same grey background but
            // no cells.
            EdbDoc.Container html_row2=html_row1.duplicate();
            html_row1.add(EdbDoc.createCell(2,1,"氏名"));
            html_row1.add(EdbDoc.createCell(2,1,"肩書"));
            html_row1.add(EdbDoc.createCell(2,1,"学位"));
            html_row1.add(EdbDoc.createCell(2,1,"在籍期間"));
            html_row1.add(EdbDoc.createCell(2,1,"在籍\n月数"));
            EdbDoc.Container cell=EdbDoc.createCell(1,targetYears+1,workName+"."+kindName);
            if(achievement.works[w].checkLatin) cell.add(HTML.RawText.NBSpace,manager.createLatinDescription(false));
            html_row1.add(cell);
            for(int y=0;y<targetYears;++y)
                html_row2.add(EdbDoc.createCell(""+manager.y2year(y)));
            html_row2.add(EdbDoc.createCell("合計"));
            page.print(WorksPage.F_HTML,EdbDoc.createTableHead().add(html_row1,html_row2));

            // WP/USS版（詳細）
            int cols=7;
            cols+=targetYears+1;
            if(achievement.works[w].checkLatin) cols+=targetYears+1;
            if(achievement.works[w].hasScopusSupplement()) cols+=(targetYears+1)*(1+Works.ScopusSupplementTypes.length);
            page.tableStart(fmt_truss,workName+"."+kindName,0,cols);
            EdbDoc.Container row=EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("EID"));
            row.add(EdbDoc.createCell("氏名"));
            row.add(EdbDoc.createCell("肩書"));
            row.add(EdbDoc.createCell("学位"));
            row.add(EdbDoc.createCell("在籍期間"));
            row.add(EdbDoc.createCell("在籍月数"));
            for(int y=0;y<targetYears;++y)
                row.add(EdbDoc.createCell(achievement.works[w].tbl.name+""+manager.y2year(y)));
            row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計"));
            if(achievement.works[w].checkLatin){
                for(int y=0;y<targetYears;++y)
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+""+manager.y2year(y)+"\n(欧文)"));
                row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(欧文)"));
            }
            if(achievement.works[w].hasScopusSupplement()){
                for(int y=0;y<targetYears;++y)
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+""+manager.y2year(y)+"\n(EDB)"));
                row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(EDB)"));
                for(String type:Works.ScopusSupplementTypes){
                    for(int y=0;y<targetYears;++y)
                        row.add(EdbDoc.createCell(achievement.works[w].tbl.name+""+manager.y2year(y)+"\n(+"+type+")"));
                    row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(+"+type+")"));
                }
            }
            page.print(fmt_truss,row);

            // 教員リスト
            for(EdbEID peid:Works.tbl_person.l_all){
                PWorks person=m_p.get(peid);
                if(person==null) continue;  // 対象外の人は飛ばす
                // Takes category w from each person's own teacher group, which relies on person
                // groups having the same category order as this group.
                person.printDetailWorkKind(page,this,new Works.YearlySupplier_Kind(person.achievement.works[w],k));
            }
            page.htmlPuts("</table>\n");
            page.tableEnd(fmt_truss);
        }
    }

    // 業績サマリ
    void printOSummaryHeader(WorksPage page,String name){
        int targetYears=manager.getYears();

        // Three fixed columns, then per category the same year, Latin and supplement blocks as the
        // person list, in the order the WP/USS header adds them.
        int cols=3;
        for(int w=0;w<achievement.works.length;++w){
            cols+=targetYears+1;
            if(achievement.works[w].checkLatin) cols+=targetYears+1;
            if(achievement.works[w].hasScopusSupplement()) cols+=(targetYears+1)*(1+Works.ScopusSupplementTypes.length);
        }
        page.tableStart(fmt_truss,name,0,cols);
        EdbDoc.Container html_row=EdbDoc.createTableRow(EdbDoc.TextSize.p90);
        EdbDoc.Container truss_row=EdbDoc.createTableRow();
        html_row.add(EdbDoc.createCell("組織"));
        truss_row.add(EdbDoc.createCell("組織"));
        html_row.add(EdbDoc.createCell("期間"));
        truss_row.add(EdbDoc.createCell("期間"));
        html_row.add(EdbDoc.createCell("対象"));
        truss_row.add(EdbDoc.createCell("対象"));
        html_row.add(EdbDoc.createCell("種別"));
        html_row.add(manager.createYearsHeader());
        html_row.add(EdbDoc.createCell("合計"));
        for(int w=0;w<achievement.works.length;++w){
            for(int y=0;y<targetYears;++y)
                truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n("+manager.y2year(y)+")"));
            truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計"));
            if(achievement.works[w].checkLatin){
                for(int y=0;y<targetYears;++y)
                    truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(欧文)\n("+manager.y2year(y)+")"));
                truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(欧文)"));
            }
            if(achievement.works[w].hasScopusSupplement()){
                for(int y=0;y<targetYears;++y)
                    truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(EDB)\n("+manager.y2year(y)+")"));
                truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(EDB)"));
                for(String type:Works.ScopusSupplementTypes){
                    for(int y=0;y<targetYears;++y)
                        truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n(+"+type+")\n("+manager.y2year(y)+")"));
                    truss_row.add(EdbDoc.createCell(achievement.works[w].tbl.name+"\n合計\n(+"+type+")"));
                }
            }
        }
        page.print(WorksPage.F_HTML,html_row.enclosedBy(EdbDoc.CT.TableHead,EdbDoc.TextSize.p80));
        page.print(fmt_truss,truss_row);
    }

    /**
     * Closes the table and adds footnotes to the HTML output only. The wording depends on
     * studentContribution, and the colour swatch legend appears only when not limited to regular
     * teachers.
     */
    void printOSummaryTrailer(WorksPage page){
        page.tableEnd(fmt_truss);

        EdbDoc.Container dl=EdbDoc.createListing(EdbDoc.ListingType.Definition,EdbDoc.TextSize.p90);
        if(EdbSurvey.studentContribution){
            dl.add(new EdbDoc.Text("※…学生貢献のある研究業績等は，著者，発明者，受賞者等が学生として登録されている全業績を抽出している．").enclosedBy(EdbDoc.CT.DefinitionDescription));
            dl.add(new EdbDoc.Text("※…転学部，転学科の学生の所属については，同一学籍番号における最終所属でカウントしている．").enclosedBy(EdbDoc.CT.DefinitionDescription));
            dl.add(new EdbDoc.Text("※…業績の集計は，著者，発明者，受賞者等の登録を元に全業績を抽出した後，重複するものは除いている．したがって，複数の学生が関与する業績についても1にカウントされている．また，複数の組織およびそれらの所属学生が関与する業績ついても，同様のカウント方法を用いているため，下位組織の業績数の単純な合計が上位組織の業績数になるとは限らない．").enclosedBy(EdbDoc.CT.DefinitionDescription));
        }
        else{
            dl.add(new EdbDoc.Text("※…業績の集計は，帰属組織および，著者，発明者，受賞者等の登録を元に全業績を抽出した後，重複するものは除いている．したがって，複数の教員が関与する業績についても1にカウントされている．また，複数の組織およびそれらの所属教員が関与する業績ついても，同様のカウント方法を用いているため，下位組織の業績数の単純な合計が上位組織の業績数になるとは限らない．").enclosedBy(EdbDoc.CT.DefinitionDescription));
            if(!EdbSurvey.onlyRegularTeachers)
                dl.add(new EdbDoc.Container(
                    new EdbDoc.Text("※…"),
                    EdbDoc.createCell().enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.Table,HTML.Style.Display_inlineBlock).bgc("#ffffff"),
                    new EdbDoc.Text("は業績の帰属組織および併任を含む所属教員によって業績抽出集計を行った業績数，"),
                    EdbDoc.createCell().enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.Table,HTML.Style.Display_inlineBlock).bgc("#ffe0e0"),
                    new EdbDoc.Text("は本務教員のみによって業績抽出集計を行った業績数である(両者の差が併任教員による業績数でないことに注意)．")
                ).enclosedBy(EdbDoc.CT.DefinitionDescription));
        }
        page.getHTML().print(dl);
    }

    /**
     * Uses the instance's own caption and normal text size.
     */
    void printOSummaryContent(WorksPage page,WorksAbs wa){
        printOSummaryContent(page,wa,null,false);
    }

    /**
     * Builds one category's cells for the summary row. HTML gets one cell per year plus a total,
     * showing EDB plus supplement counts in bold, with Latin counts and a per-source breakdown
     * under their flags. WP/USS gets combined, Latin, EDB-only and per-type blocks in the order
     * printOSummaryHeader lays out.
     */
    private EdbDoc.Container createOSummaryContentSub(WorksPage page,WorksAbs wa,Achievement achi,Works works){
        EdbDoc.Container html_container=new EdbDoc.Container();
        EdbDoc.Container truss_container=new EdbDoc.Container();
        int targetYears=manager.getYears();
        for(int y=0;y<targetYears;++y){
            EdbDoc.Container html_cell=EdbDoc.createCell();
            // Years that should not print leave an empty HTML cell and a blank WP/USS cell,
            // keeping the columns aligned.
            if(wa.tobePrinted(y,achi.getKind())){
                html_cell.add(new EdbDoc.IntegerText(works.getSumOfYear(y)+works.getScopusSupplementSumOfYear(y,null)).add(EdbDoc.TextWeight.Bold));
                truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getSumOfYear(y)+works.getScopusSupplementSumOfYear(y,null))));
                if(works.checkLatin)
                    html_cell.add(EdbDoc.Text.NewLine,manager.createLatinValue(works.getLatinSumOfYear(y)));
                if(EdbSurvey.outcomesForFinance){
                    html_cell.add(EdbDoc.Text.NewLine,EdbDoc.createBlock(EdbDoc.TextSize.p90)
                        .add(new EdbDoc.Text("[EDB: "),new EdbDoc.IntegerText(works.getSumOfYear(y)),new EdbDoc.Text("]")));
                    for(String type:Works.ScopusSupplementTypes)
                        html_cell.add(EdbDoc.Text.NewLine,EdbDoc.createBlock(EdbDoc.TextSize.p90)
                            .add(new EdbDoc.Text("["+type+": +"),new EdbDoc.IntegerText(works.getScopusSupplementSumOfYear(y,type)),new EdbDoc.Text("]")));
                }
            }
            else
                truss_container.add(EdbDoc.BlankCell);
            html_container.add(html_cell);
        }
        // The total cell is always filled, whatever tobePrinted says for single years.
        EdbDoc.Container html_cell=EdbDoc.createCell().bgc(WorksPage.LightGRAY);
        html_cell.add(new EdbDoc.IntegerText(works.getSum()+works.getScopusSupplementSum(null)).add(EdbDoc.TextWeight.Bold));
        truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getSum()+works.getScopusSupplementSum(null))));
        if(works.checkLatin)
            html_cell.add(EdbDoc.Text.NewLine,manager.createLatinValue(works.getLatinSum()));
        if(EdbSurvey.outcomesForFinance){
            html_cell.add(EdbDoc.Text.NewLine,EdbDoc.createBlock(EdbDoc.TextSize.p90)
                .add(new EdbDoc.Text("[EDB: "),new EdbDoc.IntegerText(works.getSum()),new EdbDoc.Text("]")));
            for(String type:Works.ScopusSupplementTypes)
                html_cell.add(EdbDoc.Text.NewLine,EdbDoc.createBlock(EdbDoc.TextSize.p90)
                    .add(new EdbDoc.Text("["+type+": +"),new EdbDoc.IntegerText(works.getScopusSupplementSum(type)),new EdbDoc.Text("]")));
        }
        html_container.add(html_cell);
        if(works.checkLatin){
            for(int y=0;y<targetYears;++y)
                if(wa.tobePrinted(y,achi.getKind()))
                    truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getLatinSumOfYear(y))));
                else
                    truss_container.add(EdbDoc.BlankCell);
            truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getLatinSum())));
        }
        if(works.hasScopusSupplement()){
            for(int y=0;y<targetYears;++y)
                if(wa.tobePrinted(y,achi.getKind()))
                    truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getSumOfYear(y))));
                else
                    truss_container.add(EdbDoc.BlankCell);
            truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getSum())));
            for(String type:Works.ScopusSupplementTypes){
                for(int y=0;y<targetYears;++y)
                    if(wa.tobePrinted(y,achi.getKind()))
                        truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getScopusSupplementSumOfYear(y,type))));
                    else
                        truss_container.add(EdbDoc.BlankCell);
                truss_container.add(EdbDoc.createCell(new EdbDoc.IntegerText(works.getScopusSupplementSum(type))));
            }
        }
        // Each half is limited to its own formats, so the same container can be added to both the
        // HTML and the WP/USS row.
        return new EdbDoc.Container(
            page.limitFMT(WorksPage.F_HTML,html_container),
            page.limitFMT(fmt_truss,truss_container)
        );
    }

    /**
     * Writes wa's groups as rows of this instance's summary table. A first pass counts the rows
     * that the organization and period cells must span. The first group not hidden always counts,
     * later groups only when non-empty, each adding its number of categories. A non-empty teacher
     * group with three categories and an empty regular group give rows = 3.
     */
    void printOSummaryContent(WorksPage page,WorksAbs wa,String cap,boolean big){
        int row=0;
        int rows=0;
        for(Achievement achi:wa.l_achievements){
            // row is not advanced for hidden groups, so the first group shown still takes the
            // row==0 branch.
            if(EdbSurvey.onlyRegularTeachers&&achi.kind==Kind.Teacher&&hideTeacherSummary) continue;
            if(row==0||!achi.isEmpty())
                rows+=achi.works.length;
            ++row;
        }
        row=0;
        for(Achievement achi:wa.l_achievements){
            if(EdbSurvey.onlyRegularTeachers&&achi.kind==Kind.Teacher&&hideTeacherSummary) continue;
            if(row==0||!achi.isEmpty()){
                EdbDoc.Container html_row=EdbDoc.createTableRow(EdbDoc.TextAlign.Center,big?EdbDoc.TextSize.p100:null).bgc(achi.getBGC());
                EdbDoc.Container truss_row=EdbDoc.createTableRow();
                if(row==0){
                    EdbDoc.Container html_cell=EdbDoc.createCell(rows,1,EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Left);
                    if(!TextUtility.textIsValid(cap)) cap=wa.caption;
                    // When wa sits deeper than this instance, HTML indents with two non-breaking
                    // spaces and WP/USS prefixes two spaces.
                    if(wa.myLayer>myLayer) html_cell.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace);
                    html_cell.add(page.createLinkTo(wa.mainPage,null,"_blank",cap));
                    if(wa.myLayer>myLayer) cap="  "+cap;
                    truss_row.add(EdbDoc.createCell(cap));
                    html_row.add(html_cell);
                    html_row.add(EdbDoc.createCell(rows,1,manager.createPeriodContent(getPeriod(),wa.getPeriod())));
                    truss_row.add(EdbDoc.createCell(manager.createPeriodContent(getPeriod(),wa.getPeriod())));
                }
                else{
                    // Later groups leave the organization and period columns blank in WP/USS,
                    // since only HTML uses row spans.
                    truss_row.add(EdbDoc.BlankCell);
                    truss_row.add(EdbDoc.BlankCell);
                }
                truss_row.add(EdbDoc.createCell(achi.getName()));
                for(int w=0;w<achi.works.length;++w){
                    // The first category row reuses the row that holds the spanning cells and gets
                    // the group-name cell spanning all categories. Each later category starts a
                    // fresh row, because each HTML row is printed and dropped below.
                    if(html_row!=null)
                        html_row.add(EdbDoc.createCell(achi.works.length,1,achi.getName()));
                    else
                        html_row=EdbDoc.createTableRow(EdbDoc.TextAlign.Center,big?EdbDoc.TextSize.p100:null).bgc(achi.getBGC());
                    EdbDoc.Container cell=EdbDoc.createCell(achi.works[w].tbl.name);
                    if(achi.works[w].checkLatin)
                        cell.add(EdbDoc.Text.NewLine,manager.createLatinDescription(false));
                    html_row.add(cell);
                    EdbDoc.Container con=createOSummaryContentSub(page,wa,achi,achi.works[w]);
                    html_row.add(con);
                    truss_row.add(con);
                    page.print(WorksPage.F_HTML,html_row);
                    html_row=null;
                }
                // WP/USS gets one row per group, holding every category's cells side by side.
                page.print(fmt_truss,truss_row);
            }
            ++row;
        }
    }

    /**
     * 業績群をもとに，研究業績数グラフを作成する.
     * @param cap 見出し
     * @param fn 出力ファイル名（拡張子なし）
     * @param achi 業績群
     */
    private void makeWorksGraph(String cap,String fn,Achievement achi){
        // Draws one histogram per category, with the category's kinds as series over the target
        // years. Values add supplement counts when the category has them.
        if(achi==null) return;
        int targetYears=manager.getYears();
        for(int w=0;w<achi.works.length;++w){
            String title="組織業績数 ("+achi.getName()+") ("+cap+":"+achi.works[w].tbl.name+")";
            int[] years=new int[targetYears];
            for(int y=0;y<targetYears;++y)
                years[y]=manager.y2year(y);
            String[] yk=new String[achi.works[w].kinds.length];
            for(int k=0;k<achi.works[w].kinds.length;++k)
                yk[k]=achi.works[w].kinds[k].sname;
            WorksGraph gp=new WorksGraph(manager.getGrapher(),title,manager.year_mode_string(),years,"業績数 [件]",yk);
            gp.legend_margin=3.5;
            for(int k=0;k<achi.works[w].kinds.length;++k){
                for(int y=0;y<targetYears;++y){
                    if(achi.works[w].hasScopusSupplement())
                        gp.data[k].values[y]=achi.works[w].getKindOfYear(y,k)+achi.works[w].getScopusSupplementKindOfYear(y,k,null);
                    else
                        gp.data[k].values[y]=achi.works[w].getKindOfYear(y,k);
                    gp.data[k].str[y]=""+gp.data[k].values[y];
                    gp.data[k].chk[y]=true;
                }
            }
            // Teacher groups also get a right-hand series of teacher-years, person-months divided
            // by 12 (18 months give 1.5). Only years overlapping this instance's period are marked
            // for display.
            if(achi.byTeacher()){
                String[] yk2={"教員数"};
                gp.rightside=new WorksGraph(manager.getGrapher(),title,manager.year_mode_string(),years,"教員数 [人年]",yk2);
                for(int y=0;y<targetYears;++y){
                    double m=getPersonMonths(y,achi.byRegularTeacher());
                    gp.rightside.data[0].values[y]=m/12;
                    gp.rightside.data[0].str[y]=""+gp.rightside.data[0].values[y];
                    gp.rightside.data[0].chk[y]=EdbDate2.isOverlap(manager.y2period(y),getPeriod());
                }
            }
            // The file base is fn, "-", the category index and the group suffix, matching the
            // image names printSummaryWorks links to.
            gp.makeHistogramOnPNG(new File(fn+"-"+w+achi.getSuffix()),"1536","768");
        }
    }

    /**
     * ヘルプの表示：学生貢献
     * @param page ページ
     */
    static void printExplainForStudentContribution(WorksPage page){
        // One "../" per page depth, so the document link resolves from the page's directory; depth
        // 2 gives "../../document/".
        StringBuilder dir=new StringBuilder();
        int depth=page.getDepth();
        for(int i=0;i<depth;++i) dir.append("../");
        page.getHTML().print(
            new EdbDoc.Container(EdbDoc.CT.UnorderedList)
                .add(
                    new EdbDoc.Text("本頁の集計値は，EDB登録データを元に作成しています．（原則として毎日更新）")
                        .enclosedBy(EdbDoc.CT.ListItem),
                    new EdbDoc.Container(EdbDoc.CT.ListItem)
                        .add(
                            new EdbDoc.Text("集計値（特に直近年）が過少と思われる場合には，該当教育組織の所属教員に対してEDBへの学生貢献情報の登録依頼を行って下さい．（参考:"),
                            new EdbDoc.Text("平成30年3月20日「EDBによる学部学生及び大学院生の研究業績収集について（通知）」").linkTo(dir+"document/"),
                            new EdbDoc.Text("）")
                        )
                )
                .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_infoBox));
    }

}
