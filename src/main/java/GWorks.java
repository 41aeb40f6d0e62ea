/*
 * Builds one aggregate report for a group of child organizations identified by EID. Children are
 * declared with add and filled in later with regist; evaluate then runs once. It merges each
 * child's person affiliation periods into the inherited map while person evaluations run in a
 * worker pool. It then evaluates each child organization, merges its works and merges its persons
 * again. Finally it writes an HTML page under GROUP/<number> with headcounts, a person list,
 * per-achievement summaries and a child table, and saves the yearly figures to summary.utlf beside
 * it.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

public class GWorks extends WorksAbs {
    /**
     * Keys are member EIDs; the value stays null until regist supplies the works object, and null
     * or non-OWorks values are skipped in evaluate and in the child table.
     */
    HashMap<EdbEID, WorksAbs> m_children = new HashMap<>();
    EdbDate2 worksPeriod;
    String name;
    int group_number;

    @Override
    int ageAt(UDate at) {
        return -1;
    }

    // With an age limit set, only persons of known age below the limit are merged
    @Override
    boolean doMerge(WorksAbs src, int y) {
        // Example with underAge 40: a person aged 39 at the reference date of year index y is
        // merged, while one aged 40 or of unknown age (-1) is refused; objects other than PWorks
        // always merge.
        if ((EdbSurvey.underAge >= 0) && (src instanceof PWorks)) {
            int age = src.ageAt(manager.y2referenceDate(y).toUDate());
            if ((age < 0) || (age >= EdbSurvey.underAge)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public EdbDate2 getPeriod() {
        return worksPeriod;
    }

    GWorks(WorksManager mgr, String n, int no) {
        super(mgr, null);
        // The period is fixed at construction, and getPeriod returns it for the page label and the
        // period line.
        worksPeriod = mgr.getPeriod();
        this.name = n;
        this.caption = "Group: " + name;
        group_number = no;
    }

    void add(int eid) {
        // Marks membership only; calling add after regist for the same EID resets its value to
        // null.
        m_children.put(new EdbEID(eid), null);
    }

    boolean contains(EdbEID eid) {
        return m_children.containsKey(eid);
    }

    void regist(EdbEID eid, WorksAbs w) {
        m_children.put(eid, w);
    }

    /**
     * A person's first appearance inserts an entry; later appearances from other children merge
     * into it, so each person keeps one combined period. When startEvaluator is set, each person
     * with a PWorks has evaluate queued; persons without one still get their period recorded.
     */
    private void mergePerson(Map<EdbEID, AffiliatePeriod> m_ap, boolean startEvaluator) {
        for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_ap.entrySet()) {
            PWorks p = PWorks.getPWorks(entry.getKey());
            if (p != null && startEvaluator) {
                personEvaluators.startWorker(p::evaluate, 0);
            }
            AffiliatePeriod ap = m_personAffiliatePeriod.get(entry.getKey());
            if (ap == null) {
                m_personAffiliatePeriod.put(entry.getKey(), entry.getValue().duplicate());
            } else {
                ap.merge(entry.getValue().duplicate());
            }
        }
    }

    private void mergePerson(OWorks ow, boolean startEvaluator) {
        mergePerson(ow.m_personAffiliatePeriod, startEvaluator);
    }

    /**
     * Pool for person evaluations, built from the inherited evaluateManager and manager with the
     * argument 16; waitForWorkers in evaluate blocks until the queued jobs finish.
     */
    EvaluateManager personEvaluators = new EvaluateManager(evaluateManager, manager, 16);
    static EvaluateManager groupEvaluators;

    @Override
    public void requestWorks() {
    }

    synchronized void evaluate() {
        System.err.println("Evaluate: " + caption);
        // getAndSet makes the body run once; later calls return at once, and synchronized keeps a
        // concurrent caller waiting until the first run ends.
        if (pageIsEvaluated.getAndSet(true)) {
            return;
        }
        resetWorks();
        if (m_children.size() > 0) {
            ArrayList<OWorks> l_children = new ArrayList<>();
            for (Map.Entry<EdbEID, WorksAbs> entry : m_children.entrySet()) {
                WorksAbs o = entry.getValue();
                if (o == null) {
                    continue;
                }
                if (o instanceof OWorks) {
                    l_children.add((OWorks) o);
                }
            }
            // The first pass records the affiliations known before any child is evaluated, and the
            // wait lets every queued person evaluation finish before the children run.
            for (OWorks ow : l_children) {
                mergePerson(ow, true);
            }
            personEvaluators.waitForWorkers();
            // Each child is evaluated with arguments 2 and true, its works are merged over the
            // manager's period, and its persons are merged again so entries present after its
            // evaluation also reach the group map.
            for (OWorks ow : l_children) {
                ow.evaluate(2, true);
                mergeOrganizationWorks(ow, manager.getPeriod());
                mergePerson(ow, true);
            }
            personEvaluators.waitForWorkers();
        }
        classifyWorks();
        // The page's own header and footer are omitted because the manager's header and footer are
        // printed inside the container div below.
        mainPage = new WorksPage(edb, new File("GROUP/" + group_number), 2, getPeriod().getDateFrom() + "-" + getPeriod().getDateTo());
        mainPage.omitHeader(true);
        mainPage.omitFooter(true);
        mainPage.open(caption + " (集計)", WorksPage.F_HTML, WorksPage.F_USS);

        mainPage.htmlPuts("\t<div id=\"container\">\n");
        mainPage.print(WorksPage.F_HTML, manager.createHTMLHeader(mainPage, caption + " (集計)"));
        mainPage.print(WorksPage.F_HTML, mainPage.createLinkToMedia(mainPage, WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
        mainPage.print(WorksPage.F_HTML, new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add(new EdbDoc.Text("期間: "), manager.createPeriodContent(getPeriod(), getPeriod())));
        // A person can count in both totals: 12 REGULAR months and 24 MEMBER months add 1 to each
        // count, 12 to personRegularMonths and 24 to personMonths.
        numberOfPersons = 0;
        numberOfRegularPersons = 0;
        personMonths = 0.0;
        personRegularMonths = 0.0;
        for (AffiliatePeriod ap : m_personAffiliatePeriod.values()) {
            if (ap.affiliated(AffiliatePeriod.Type.REGULAR)) {
                numberOfRegularPersons++;
                personRegularMonths += ap.getMonths(AffiliatePeriod.Type.REGULAR);
            }
            if (ap.affiliated(AffiliatePeriod.Type.MEMBER)) {
                numberOfPersons++;
                personMonths += ap.getMonths(AffiliatePeriod.Type.MEMBER);
            }
        }
        HashMap<EdbEID, PWorks> m_p = new HashMap<>();
        // With an age limit, the list keeps persons affiliated as MEMBER in the period whose age
        // at year index 0's reference date is known and below the limit. Without one, every person
        // who has a PWorks is listed, whatever the type.
        if (EdbSurvey.underAge >= 0) {
            UDate refDate = manager.y2referenceDate(0).toUDate();
            for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
                PWorks pw = PWorks.getPWorks(entry.getKey());
                if (pw == null) {
                    continue;
                }
                AffiliatePeriod ap = entry.getValue();
                if (!ap.affiliated(AffiliatePeriod.Type.MEMBER)) {
                    continue;
                }
                int age = pw.ageAt(refDate);
                if ((age >= 0) && (age < EdbSurvey.underAge)) {
                    m_p.put(pw.eid, pw);
                }
            }
        } else {
            for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
                PWorks pw = PWorks.getPWorks(entry.getKey());
                if (pw == null) {
                    continue;
                }
                m_p.put(pw.eid, pw);
            }
        }
        WorksPage wpage = printPersonList(mainPage, m_p);
        UDict dict = new UDict();
        int no = 0;
        // Only the first processed achievement is printed even when empty, and later ones only
        // when non-empty. A skipped Teacher entry does not advance no, so the next entry takes the
        // first-entry rule.
        for (Achievement achi : l_achievements) {
            if (EdbSurvey.onlyRegularTeachers && (achi.kind == Kind.Teacher) && hideTeacherSummary) {
                continue;
            }
            if ((no == 0) || !achi.isEmpty()) {
                mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "業績集計 (" + achi.getName() + ")"));
                mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
                printSummary(mainPage, wpage, achi, dict);
                mainPage.htmlPuts("\t\t</div>\n");
            }
            no++;
        }
        if (m_children.size() > 0) {
            mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "下位組織"));
            mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
            mainPage.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:70%\">\n");
            printOSummaryHeader(mainPage, "組織");
            printOSummaryContent(mainPage, this, null, true);
            // The group's own row comes first; an unregistered child holds null, fails the
            // instanceof test and gets no row.
            for (Map.Entry<EdbEID, WorksAbs> entry : m_children.entrySet()) {
                WorksAbs o = entry.getValue();
                if (!(o instanceof OWorks)) {
                    continue;
                }
                OWorks ow = (OWorks) o;
                if (ow == null) {
                    continue;
                }
                printOSummaryContent(mainPage, ow, null, true);
            }
            mainPage.htmlPuts("</table>\n");
            printOSummaryTrailer(mainPage);
            mainPage.htmlPuts("\t\t</div>\n");
        }
        mainPage.print(WorksPage.F_HTML, manager.createHTMLFooter(mainPage));
        mainPage.htmlPuts("\t</div>\n");

        mainPage.close();
        // The summary is saved after the page is closed; a failure is only printed to stderr, and
        // the page stays written.
        try {
            UTLF u = new UTLF();
            u.setContent(new UTLFContent(dict));
            u.save(new File(mainPage.getDir() + "/summary.utlf"));
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
    }

    private void printSummary(WorksPage page, WorksPage wpage, Achievement achi, UDict dict) {
        if (achi.byTeacher()) {
            boolean regular = achi.byRegularTeacher();
            double m = getMonths();
            // The rate divides accumulated months by getMonths(): 36 person-months over 24 gives
            // 1.5, passed to textFromReal with argument 1. When m is 0 or less the rate is left
            // out, so no division by zero happens.
            page.print(WorksPage.F_HTML, new EdbDoc.Text("教員構成: " + (regular ? numberOfRegularPersons : numberOfPersons) + "名").add(EdbDoc.TextWeight.Bold), (m > 0.0) ? new EdbDoc.Text("(" + TextUtility.textFromReal(1, regular ? (personRegularMonths / m) : (personMonths / m)) + "人/年)") : null, EdbDoc.RawText.NewLine, new EdbDoc.Text(" -> "), page.createLinkTo(wpage, "teacher", "_blank", "教員業績").add(EdbDoc.TextWeight.Bold), EdbDoc.RawText.NewLine);
            int targetYears = manager.getYears();
            // For each year index, persons count when they have any months inside that year's
            // period, and their months are summed. The reference-date count is kept separately
            // because it tests a single day.
            for (int y = 0; y < targetYears; y++) {
                int year = manager.y2year(y);
                EdbDate2 yperiod = manager.y2period(y);
                int persons = 0;
                int personsAtRefDate = 0;
                EdbDate refDate = manager.y2referenceDate(y);
                double months = 0.0;
                for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
                    PWorks person = PWorks.getPWorks(entry.getKey());
                    if (person == null) {
                        continue;
                    }
                    AffiliatePeriod ap = entry.getValue();
                    double mm = ap.getMonths(regular ? AffiliatePeriod.Type.REGULAR : AffiliatePeriod.Type.MEMBER, yperiod);
                    if (mm > 0.0) {
                        persons++;
                        months += mm;
                    }
                    if (ap.affiliatedAt(regular ? AffiliatePeriod.Type.REGULAR : AffiliatePeriod.Type.MEMBER, refDate)) {
                        // The age limit applies only to the reference-date count. As in the list,
                        // a person of unknown age (-1) is not counted.
                        int age = person.ageAt(refDate.toUDate());
                        if ((EdbSurvey.underAge < 0) || ((age >= 0) && (age < EdbSurvey.underAge))) {

                            personsAtRefDate++;
                        }
                    }
                }
                // Regular figures go under an extra 本務 level; 教員年 is months divided by 12, so 30
                // summed months store 2.5.
                if (regular) {
                    dict.addNodeObject(new UPath("" + year, "教員数", "本務"), new UInteger(persons));
                    dict.addNodeObject(new UPath("" + year, "教員数@基準日", "本務"), new UInteger(personsAtRefDate));
                    dict.addNodeObject(new UPath("" + year, "教員年", "本務"), new UReal(months / 12.0));
                } else {
                    dict.addNodeObject(new UPath("" + year, "教員数"), new UInteger(persons));
                    dict.addNodeObject(new UPath("" + year, "教員数@基準日"), new UInteger(personsAtRefDate));
                    dict.addNodeObject(new UPath("" + year, "教員年"), new UReal(months / 12.0));
                }
            }

        }

        // The works summary follows for every achievement, after the teacher block when there is
        // one.
        printSummaryWorks(page, achi, dict, true);
    }
    
}
