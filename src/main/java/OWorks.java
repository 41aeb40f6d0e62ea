/*
 * Builds organization-level summaries of works (research outputs) and the people affiliated with
 * each organization over a period. createOWorks makes and caches one OWorks per organization and
 * clipped period, and each instance holds a WorksStratum that links its child and buddy
 * organizations. adjustBuddies runs over every cached instance after creation. evaluate walks down
 * that hierarchy: it requests and classifies the works of child organizations and merges their
 * works and affiliation periods into this one. It then writes an HTML summary page and a
 * summary.utlf file built from per-year counts. dumpAffiliates produces member table rows that
 * recurse into children, and their column order matches createDumpAffiliatesHeader.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksStratum;

public class OWorks extends WorksAbs {

    ////////////////////////////////////////////////////////////////

    private EdbOrganization organization;

    /**
     * Built in the constructor and never replaced; supplies this organization's period, its own
     * people with their affiliation periods, its children and its buddies.
     */
    WorksStratum<OWorks, PWorks> worksStratum;

    @Override
    public WorksStratum<OWorks, PWorks> getWorksStratum(){ return worksStratum; }

    ////////////////////////////////////////////////////////////////

    @Override
    public EdbDate2 getPeriod(){ return worksStratum.worksPeriod; }

    ////////////////////////////////////////////////////////////////

    static Map<String, OWorks> hm_oworks = new HashMap<>();

    ////////////////////////////////////////////////////////////////

    @Override
    int ageAt(UDate at){ return -1; }

    /**
     * Without an age limit (underAge below 0), every source is merged. With a limit, person works
     * merge only when the age at year index y's reference date is known and below it. For example,
     * with underAge 40, age 39 merges, while age 40 or an unknown age (-1) is rejected;
     * organization sources always merge.
     */
    @Override
    boolean doMerge(WorksAbs src, int y){
	if(EdbSurvey.underAge >= 0 && src instanceof PWorks){
	    int age = src.ageAt(manager.y2referenceDate(y).toUDate());
	    if(age < 0 || age >= EdbSurvey.underAge) return false;
	}
	return true;
    }

    ////////////////////////////////////////////////////////////////

    private OWorks(WorksManager mgr, EdbOrganization o, EdbDate2 peri){
	super(mgr, o);
	organization = o;
	// The two factories let the stratum create linked organization and person objects on demand;
	// super has already run, so manager and subject are set.
	worksStratum = new WorksStratum<>(mgr, this, organization, peri, OWorks::createOWorks, PWorks::createPWorks);
	// Seeds m_personAffiliatePeriod from this organization's own people without starting person
	// evaluators; evaluate starts them later.
	mergePerson(worksStratum.m_personPeriod, false);
    }

    ////////////////////////////////////////////////////////////////

    static OWorks createOWorks(WorksManager mgr, EdbEID eid, EdbDate2 peri){
	// Returns null for omitted EIDs, unknown organizations, or organizations whose expanded
	// available period never overlaps the requested one; callers must handle null.
	if(mgr.isOmitted(eid)) return null;
	EdbOrganization o = mgr.getEDB().getOrganization(eid);
	if(o == null) return null;
	EdbDate2 expanded = mgr.periodExpand(o.getAvailablePeriod());
	if(!EdbDate2.isOverlap(peri, expanded)) return null;
	expanded = expanded.intersection(peri);
	// The key uses the clipped period, not the requested one, so two requests whose clipped ranges
	// coincide get the same instance, and a different clipped range gets a separate instance.
	String key = "EID=" + eid + ":" + expanded.getDateFrom().intValue() + "-" + expanded.getDateTo().intValue();
	OWorks ow = hm_oworks.get(key);
	if(ow != null) return ow;
	ow = new OWorks(mgr, o, expanded);
	hm_oworks.put(key, ow);
	// Registration happens only for newly built instances; cache hits return before this point.
	EdbSurvey.regist(eid, ow);
	return ow;
    }

    /**
     * The values are copied into a list because adjustBuddies may call createOWorks, which adds to
     * hm_oworks while the loop runs. The second pass copies again, so instances created during the
     * first pass are also checked for loops.
     */
    static void adjustBuddies(WorksManager mgr){
	for(OWorks ow: new ArrayList<>(hm_oworks.values()))
	    ow.worksStratum.adjustBuddies(mgr, OWorks::createOWorks);
	for(OWorks ow: new ArrayList<>(hm_oworks.values()))
	    if(!ow.worksStratum.checkHierarchy(new LinkedHashSet<>()))
		System.err.println("OWorks.checkHierarchy: " + ow.organization.eid() + " is looped.");
    }

    ////////////////////////////////////////////////////////////////

    private void mergePerson(Map<EdbEID, AffiliatePeriod> m_ap, boolean startEvaluator){
	// Each AffiliatePeriod is duplicated before storing or merging, so later merges into this map
	// never change the source map, which may be a child's.
	for(Map.Entry<EdbEID, AffiliatePeriod> entry: m_ap.entrySet()){
            PWorks p = PWorks.getPWorks(entry.getKey());
	    // Person evaluation is started here only when asked to, as it is for children merged
	    // during evaluate.
	    if(p != null && startEvaluator)
		personEvaluators.startWorker(p::evaluate, 0);
	    AffiliatePeriod ap = m_personAffiliatePeriod.get(entry.getKey());
	    if(ap == null)
		m_personAffiliatePeriod.put(entry.getKey(), entry.getValue().duplicate());
	    else 
		ap.merge(entry.getValue().duplicate());
	}
    }

    private void mergePerson(OWorks ow, boolean startEvaluator){
	mergePerson(ow.m_personAffiliatePeriod, startEvaluator);
    }
	
    /**
     * Per-organization pool for person evaluations, tied to the shared evaluateManager; evaluate
     * waits on it before building the page, so every person evaluate started here has finished
     * first.
     */
    EvaluateManager personEvaluators = new EvaluateManager(evaluateManager, manager, 16);

    ////////////////////////////////////////////////////////////////

    boolean isBottom(){
	// True when there is nothing below, or when every child and buddy has already been marked
	// evaluated. evaluate hands such children to worker threads and evaluates the rest on the
	// current thread.
	if(worksStratum.m_children.isEmpty() && worksStratum.m_buddies.isEmpty()) return true;
	for(OWorks ow: worksStratum.m_children.values()) if(!ow.pageIsEvaluated.get()) return false;
	for(OWorks ow: worksStratum.m_buddies.values()) if(!ow.pageIsEvaluated.get()) return false;
	return true;
    }

    /**
     * Synchronized on this instance, so concurrent callers are serialized, and getAndSet below
     * makes every call after the first return at once. Progress is logged only for layers 0 and 1
     * in multithreaded mode, indented two spaces per layer.
     */
    synchronized void evaluate(int layer, boolean mt){
        EdbEID myEID = subject.eid();
        if(layer < 2 && mt){
            StringBuilder sb = new StringBuilder();
            sb.append("Evaluate: ");
            for(int l = 0; l < layer; l++) sb.append("  ");
            System.err.println(sb + caption + " (" + myEID + ")");
        }
        // The flag is set before any work, so recursive or repeated calls (including the one in
        // the merge loop below) do not evaluate twice.
        if(pageIsEvaluated.getAndSet(true)) return;

        // Mark my layer
        if(myLayer == 0 || myLayer > layer) myLayer = layer;

        // Start person evaluators
        for(EdbEID e: worksStratum.m_personPeriod.keySet()){
            PWorks p = PWorks.getPWorks(e);
            if(p != null)
                personEvaluators.startWorker(p::evaluate, 0);
        }

        // I requestWorks()
        requestWorks();
	// Children and buddies are handled alike for evaluation and merging.
	ArrayList<OWorks> l_children = new ArrayList<>();
	l_children.addAll(worksStratum.m_children.values());
	l_children.addAll(worksStratum.m_buddies.values());

        // Deeper layers (above 2) use a fresh pool of worker threads; shallower layers work on
        // this thread.
        if(layer > 2){
	    EvaluateManager evaluators = new EvaluateManager(manager, 8);
	    ArrayList<OWorks> l_middles = new ArrayList<>();
            // Children requestWorks() in worker threads
            for(OWorks ow: l_children)
		evaluators.startWorker(()->{
			ow.requestWorks();
			ow.classifyWorks();
		    }, 0);
            // Bottom children are evaluated in worker threads, the others here
	    for(OWorks ow: l_children){
		// Bottom children are handed to workers; the others recurse here, so their own subtrees
		// are expanded before this level waits.
		if(ow.isBottom())
		    evaluators.startWorker(()->{
			    ow.evaluate(layer + 1, mt);
			}, 0);
		else
		    l_middles.add(ow);
	    }
	    for(OWorks ow: l_middles){
		ow.evaluate(layer + 1, mt);
	    }
            // Wait for all evaluators
            evaluators.waitForWorkers();
        }else{
            // in a layer up to 0, 1, or 2,
            // children requestWorks() here,
            // without spawning another bunch of worker threads
	    for(OWorks ow: l_children)
		ow.requestWorks();
	    for(OWorks ow: l_children)
		ow.classifyWorks();
        }
        // Merge works and persons of children
	for(OWorks ow: l_children){
	    // For children already evaluated this returns immediately. Their works are then merged
	    // over the child's combined period, and their people are merged with evaluators started.
	    ow.evaluate(layer + 1, mt);
	    mergeOrganizationWorks(ow, ow.getCombinedPeriod());
	    mergePerson(ow, true);
	}
	// Person works must be complete before mergePersonWorks reads them below.
	personEvaluators.waitForWorkers();

        // Build the summary page
	EdbDate2 cp = getCombinedPeriod();
        // The page directory is derived from the subject's XN and EID, and the period label comes
        // from the combined period after the children were merged.
        mainPage = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()),
				 2, cp.getDateFrom() + "-" + cp.getDateTo());
        mainPage.omitHeader(true);
        mainPage.omitFooter(true);
        mainPage.open(caption + " (集計)", WorksPage.F_HTML, WorksPage.F_USS);

	mainPage.htmlPuts("\t<div id=\"container\">\n");
        mainPage.print(WorksPage.F_HTML, manager.createHTMLHeader(
                                                 mainPage, EdbSurvey.getTitlePrefix() + caption + " (集計)" +
						 (EdbSurvey.underAge >= 0 ? " - (age<" + EdbSurvey.underAge + ")" : "")));
        mainPage.print(WorksPage.F_HTML, mainPage.createLinkToMedia(mainPage, WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
        mainPage.print(WorksPage.F_HTML,
                       new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add
                       (new EdbDoc.Text("期間: "), manager.createPeriodContent(getCombinedPeriod(), getPeriod()),
			EdbDoc.RawText.NewLine, mainPage.createLinkToEdbClient(myEID, 1), mainPage.createLinkToEDB(myEID, 1)));

	// 集計対象
	mainPage.print(WorksPage.F_HTML,
		       EdbDoc.createHeading(2, "集計対象"),
		       createTargetOrganizationTable(mainPage, caption).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

	// 構成員
        for(Map.Entry<EdbEID, AffiliatePeriod> entry: worksStratum.m_personPeriod.entrySet()){
            // Only this organization's own people are merged here (children's works were merged
            // above). REGULAR periods are merged with the flag set and MEMBER periods without it,
            // and people with no affiliation of any type are skipped.
            PWorks p = PWorks.getPWorks(entry.getKey());
	    if(p == null) continue;
	    AffiliatePeriod ap = entry.getValue();
	    if(ap == null || !ap.affiliated(AffiliatePeriod.Type.ANY)) continue;
	    for(EdbDate2 d2: ap.get(AffiliatePeriod.Type.REGULAR)) mergePersonWorks(p, true, d2);
	    for(EdbDate2 d2: ap.get(AffiliatePeriod.Type.MEMBER)) mergePersonWorks(p, false, d2);
        }

	// Classification is redone after person works were merged, so the summaries count them.
	classifyWorks();

	// 教員構成 (INT)
	EdbDate2 cp2 = getCombinedPeriod();
	// Counts and person-months are taken over the combined period, which can extend beyond
	// getPeriod() through merged children.
	numberOfRegularPersons = getNumberOfPersons(AffiliatePeriod.Type.REGULAR, cp2);
	numberOfPersons = getNumberOfPersons(AffiliatePeriod.Type.MEMBER, cp2);
	personRegularMonths = getPersonMonths(AffiliatePeriod.Type.REGULAR, cp2);
	personMonths = getPersonMonths(AffiliatePeriod.Type.MEMBER, cp2);
	HashMap<EdbEID, PWorks> m_p = new HashMap<>();
	// With an age limit, the listed people are MEMBER affiliates whose age at year index 0's
	// reference date is known and below the limit. For example, with underAge 35, age 34 is listed
	// and age -1 is not; without a limit, everyone with a PWorks is listed.
	if(EdbSurvey.underAge >= 0){
	    UDate refDate = manager.y2referenceDate(0).toUDate();
	    for(Map.Entry<EdbEID, AffiliatePeriod> entry: m_personAffiliatePeriod.entrySet()){
		PWorks pw = PWorks.getPWorks(entry.getKey());
		if(pw == null) continue;
		AffiliatePeriod ap = entry.getValue();
		if(!ap.affiliated(AffiliatePeriod.Type.MEMBER)) continue;
		int age = pw.ageAt(refDate);
		if(age >= 0 && age < EdbSurvey.underAge) m_p.put(pw.eid, pw);
	    }
	}else{
	    for(Map.Entry<EdbEID, AffiliatePeriod> entry: m_personAffiliatePeriod.entrySet()){
		PWorks pw = PWorks.getPWorks(entry.getKey());
		if(pw == null) continue;
		m_p.put(pw.eid, pw);
	    }
	}
        WorksPage wpage = printPersonList(mainPage, m_p);

	// 業績集計 (一般/本務 教員)
	UDict dict = new UDict();
	int no = 0;
	// The first achievement that is not skipped gets its heading even when empty, and later ones
	// only when non-empty; skipped teacher summaries do not advance no.
	for(Achievement achi: l_achievements){
	    if(EdbSurvey.onlyRegularTeachers && achi.kind == Kind.Teacher && hideTeacherSummary) continue;
	    if(no == 0 || !achi.isEmpty()){
                mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "業績集計 (" + achi.getName() + ")"));
		mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
		printSummary(mainPage, wpage, achi, dict);
		mainPage.htmlPuts("\t\t</div>\n");
	    }
	    no++;
	}

	// The table starts with this organization's own row, followed by children and buddies,
	// omitting any that the manager reports as succeeded by one of this organization's
	// descendants.
	if(worksStratum.m_children.size() > 0 || worksStratum.m_buddies.size() > 0){
	    mainPage.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "下位＆関連組織"));
	    mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
	    mainPage.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:80%\">\n");
	    printOSummaryHeader(mainPage, "組織");
	    printOSummaryContent(mainPage, this, null, true);
	    Set<EdbEID> s_decendants = worksStratum.getDecendants();
	    if(myLayer == 0){
	    }
	    for(OWorks ow: worksStratum.m_children.values()){
		if(manager.buddyIsSucceededBy(ow.organization.eid(), s_decendants)) continue;
		printOSummaryContent(mainPage, ow, null, true);
	    }
	    for(OWorks ow: worksStratum.m_buddies.values()){
		if(manager.buddyIsSucceededBy(ow.organization.eid(), s_decendants)) continue;
		printOSummaryContent(mainPage, ow, null, true);
	    }
	    mainPage.htmlPuts("</table>\n");
	    printOSummaryTrailer(mainPage);
	    mainPage.htmlPuts("\t\t</div>\n");
	}
  	
        mainPage.print(WorksPage.F_HTML, manager.createHTMLFooter(mainPage));
	mainPage.htmlPuts("\t</div>\n");
        mainPage.close();
	// Runs after the page is closed; save failures are only printed, so the HTML page still
	// stands.
	try{
	    UTLF u = new UTLF();
	    u.setContent(new UTLFContent(dict));
	    u.save(new File(mainPage.getDir() + "/summary.utlf"));
	}catch(UTLFException | IOException ex){
	    System.err.println(ex);
	}
    }


    /**
     * For teacher-based achievements, prints the head count and average persons per year, where
     * person-months are divided by getMonths() only when that is positive. It then records
     * per-year counts in dict before the works summary, which is always printed.
     */
    private void printSummary(WorksPage page, WorksPage wpage, Achievement achi, UDict dict){
	if(achi.byTeacher()){
	    boolean regular = achi.byRegularTeacher();
	    AffiliatePeriod.Type type = regular ? AffiliatePeriod.Type.REGULAR : AffiliatePeriod.Type.MEMBER;
	    double m = getMonths();
	    page.print(WorksPage.F_HTML,
		       new EdbDoc.Text("教員構成: " +
				       (regular ? numberOfRegularPersons : numberOfPersons) + "名").add(EdbDoc.TextWeight.Bold),
		       m > 0 ?
		       new EdbDoc.Text("(" + TextUtility.textFromReal(1, regular ? personRegularMonths / m : personMonths / m) + "人/年)") : null,
		       EdbDoc.RawText.NewLine, new EdbDoc.Text(" -> "),
		       page.createLinkTo(wpage, "teacher", "_blank", "教員業績").add(EdbDoc.TextWeight.Bold), EdbDoc.RawText.NewLine);

	    // 教員構成 (EXT) -- どの年に何人いたのか？
	    int targetYears = manager.getYears();
	    // For each year, persons counts anyone with more than zero affiliated months in that year,
	    // and months adds their months. For example, one person affiliated for 6 months gives
	    // persons 1 and a stored value of 6/12 = 0.5. personsAtRefDate also requires affiliation
	    // on the reference date and, when a limit is set, a known age below it.
	    for(int y = 0; y < targetYears; y++){
		int year = manager.y2year(y);
		EdbDate2 yperiod = manager.y2period(y);
		int persons = 0;
		int personsAtRefDate = 0;
		EdbDate refDate = manager.y2referenceDate(y);
		double months = 0.0;
		for(Map.Entry<EdbEID, AffiliatePeriod> entry: m_personAffiliatePeriod.entrySet()){
		    PWorks person = PWorks.getPWorks(entry.getKey());
		    if(person == null) continue;
		    AffiliatePeriod ap = entry.getValue();
		    double mm = ap.getMonths(type, yperiod);
		    if(mm > 0.0){
			persons ++;
			months += mm;
		    }
		    int age = person.ageAt(refDate.toUDate());
		    if(ap.affiliatedAt(type, refDate) &&
                       (EdbSurvey.underAge < 0 || (age >= 0 && age < EdbSurvey.underAge)))
                        personsAtRefDate ++;
                }
		// Regular-teacher figures are stored under an extra path component so they sit beside, not
		// over, the MEMBER figures for the same year.
		if(regular){
		    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u6570", "\u672c\u52d9"), new UInteger(persons));
                    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u6570@\u57fa\u6e96\u65e5", "\u672c\u52d9"), new UInteger(personsAtRefDate));
		    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u5e74", "\u672c\u52d9"), new UReal(months / 12.0));
		}else{
		    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u6570"), new UInteger(persons));
                    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u6570@\u57fa\u6e96\u65e5"), new UInteger(personsAtRefDate));
		    dict.addNodeObject(new UPath("" + year, "\u6559\u54e1\u5e74"), new UReal(months / 12.0));
		}
	    }
	}
	printSummaryWorks(page, achi, dict, false);
    }

    ////////////////////////////////////////////////////////////////

    enum DumpAFM { EDB, AUID, ERAD };

    /**
     * Returns five cells: the first surname (Japanese, English), the first given name (Japanese,
     * English) and the first title that is current, with a blank cell wherever no datum exists.
     */
    private EdbDoc.Container dumpAffiliates_person(EdbEIDHolder p){
        EdbDoc.Container container = new EdbDoc.Container();
        EdbPerson person = edb.getPerson(p);
        EdbDoc.Content cell_ja = EdbDoc.BlankCell;
        EdbDoc.Content cell_en = EdbDoc.BlankCell;
	for(EdbDatum datum: person.iterable("@.surname")){
	    EdbCaption cap = datum.getCaption();
	    cell_ja = EdbDoc.createCell("" + cap.getMainJapanese());
	    cell_en = EdbDoc.createCell("" + cap.getMainEnglish());
	    break;
	}
	container.add(cell_ja, cell_en);
        EdbDoc.Content cell_ja2 = EdbDoc.BlankCell;
        EdbDoc.Content cell_en2 = EdbDoc.BlankCell;
	for(EdbDatum datum: person.iterable("@.givenname")){
	    EdbCaption cap = datum.getCaption();
	    cell_ja2 = EdbDoc.createCell("" + cap.getMainJapanese());
	    cell_en2 = EdbDoc.createCell("" + cap.getMainEnglish());
	    break;
	}
	container.add(cell_ja2, cell_en2);
        EdbDoc.Content cell = EdbDoc.BlankCell;
	for(EdbDatum target: person.iterable("@.title")){
	    if(!target.atPresent()) continue;
	    cell = EdbDoc.createCell("" + target.getCaption(8));
	    break;
	}
	container.add(cell);
	return container;
    }

    /**
     * Every person row starts as a copy of row0 (organization EID, parent EID or blank, Japanese
     * and English names). It adds an identifier cell and the person cells, then hands the row to
     * dumpPeriods. In AUID or ERAD mode a person yields one row per retrieved ID (possibly none);
     * otherwise one row per expanded EID.
     */
    public EdbDoc.Container dumpAffiliates(DumpAFM afm, int layer){
        EdbDoc.Container container = new EdbDoc.Container();
        EdbDoc.Container row0 = EdbDoc.createTableRow();
        row0.add(EdbDoc.createCell("" + organization.eid()));
	EdbDoc.Content cell = EdbDoc.BlankCell;
	EdbEID peid = organization.getParent();
	if(peid.isValid()) cell = EdbDoc.createCell("" + peid);
        row0.add(cell);
        EdbCaption cap = organization.getCaption(2);
        row0.add(EdbDoc.createCell("" + cap.getMainJapanese()));
        row0.add(EdbDoc.createCell("" + cap.getMainEnglish()));
	for(Map.Entry<EdbEID, AffiliatePeriod> entry: m_personAffiliatePeriod.entrySet()){
            EdbPerson person = edb.getPerson(entry.getKey());
	    if(person == null) continue;
	    person.mapping();
            AffiliatePeriod ap = entry.getValue();
	    switch(afm){
	    case AUID:
		for(Logistics.Id id: EdbSurvey.eqIdRetriever.retrieveEqIds(person.createLogisticsId(), Scopus.auidHandler)){
                    EdbDoc.Container row1 = row0.duplicate();
		    row1.add(EdbDoc.createCell(id.getLocalId(1)));
		    row1.add(dumpAffiliates_person(person));
		    container.add(ap.dumpPeriods(row1));
		}
		break;
	    case ERAD:
		for(Logistics.Id id: EdbSurvey.eqIdRetriever.retrieveEqIds(person.createLogisticsId(), ERAD.eradHandler)){
                    EdbDoc.Container row1 = row0.duplicate();
		    row1.add(EdbDoc.createCell(id.getLocalId(1)));
		    row1.add(dumpAffiliates_person(person));
		    container.add(ap.dumpPeriods(row1));
		}
		break;
	    default:
		for(EdbEID p: person.getExpand()){
                    EdbDoc.Container row1 = row0.duplicate();
		    row1.add(EdbDoc.createCell("" + p.eid()));
		    row1.add(dumpAffiliates_person(p));
		    container.add(ap.dumpPeriods(row1));
		}
		break;
	    }
        }
	// propagates to children
	if(layer >= 0)
	    for(OWorks ch: worksStratum.m_children.values())
		container.add(ch.dumpAffiliates(afm, layer - 1));
	return container;
    }

    /**
     * Returns a single header row with 13 column names in the same order as dumpAffiliates fills
     * its rows; only the fifth column's name changes with the mode.
     */
    public static EdbDoc.Container createDumpAffiliatesHeader(DumpAFM afm){
	EdbDoc.Container row = EdbDoc.createTableRow();
	String[] cns = new String[] { "組織EID", "上位組織EID", "組織名(日)", "組織名(英)",
				      "個人EID", "姓(日)", "姓(英)", "名(日)", "名(英)", "職位@現在", "BEGIN", "END", "属性" };
	switch(afm){
	case AUID:
	    cns = new String[] { "組織EID", "上位組織EID", "組織名(日)", "組織名(英)",
				 "AUID", "姓(日)", "姓(英)", "名(日)", "名(英)", "職位@現在", "BEGIN", "END", "属性" };
	    break;
	case ERAD:
	    cns = new String[] { "組織EID", "上位組織EID", "組織名(日)", "組織名(英)",
				 "ERAD", "姓(日)", "姓(英)", "名(日)", "名(英)", "職位@現在", "BEGIN", "END", "属性" };
	    break;
	default:
	}
	for(String cn: cns) row.add(EdbDoc.createCell(cn));
	return row;
    }
}
