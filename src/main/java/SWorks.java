/*
 * Builds one HTML report page per organization and saves a UTLF summary beside it. createSWorks
 * filters and clips the period, the constructor narrows it further with the student organization's
 * bounds, and evaluate renders the page once. Rendering fetches and classifies works, prints one
 * summary section per achievement category into a shared dictionary, then evaluates child
 * organizations recursively and adds a comparison table. The dictionary is written to summary.utlf
 * in the page directory.
 */
import java.io.File;
import java.io.IOException;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

public class SWorks extends WorksAbs {
	private EdbSurvey.StudentOrganization student_organization;
	EdbDate2 worksPeriod;
	/**
	 * With no student organization attached, every code counts as a student.
	 */
	boolean isStudent(String studentcode){
		if(student_organization == null){
			return true;
		}
		return student_organization.isStudent(studentcode);
	}
	@Override
	int ageAt(UDate at){
			return -1;
	}
	
	@Override
	boolean doMerge(WorksAbs src, int y) {
		return true;
	}
	
	@Override
	public EdbDate2 getPeriod() {
		return worksPeriod;
	}
	
	/**
	 * A non-null from or to of the student organization replaces that end of the period. The
	 * result passes through periodExpand again, even though the factory already expanded it.
	 */
	private SWorks(WorksManager mgr,EdbOrganization o,EdbSurvey.StudentOrganization so,EdbDate2 peri) {
		super(mgr, o);
		student_organization = so;
		if(student_organization != null){
			caption = student_organization.name;
			if(student_organization.from != null){
				peri = new EdbDate2(new EdbDate(student_organization.from),peri.getDateTo());
			}
			if(student_organization.to != null){
				peri = new EdbDate2(peri.getDateFrom(),new EdbDate(student_organization.to));
			}
		}
		worksPeriod = mgr.periodExpand(peri);
	}

	/**
	 * Returns null when the EID is omitted, the organization is unknown, or its expanded available
	 * period does not overlap peri. Otherwise the two periods are intersected: requested 2020–2022
	 * with available 2021–2025 gives 2021–2022.
	 */
	static SWorks createSWorks(WorksManager mgr,EdbSurvey.StudentOrganization so,EdbEID eid,EdbDate2 peri) {
		if(mgr.isOmitted(eid))return null;
		EdbOrganization o=mgr.getEDB().getOrganization(eid);
		if(o==null)return null;
		EdbDate2 expanded=mgr.periodExpand(o.getAvailablePeriod());
		if(!EdbDate2.isOverlap(peri, expanded))return null;
		expanded=expanded.intersection(peri);
		return new SWorks(mgr,o,so,expanded);
	}

	
	boolean isBottom() {
		return true;
	}

	synchronized void evaluate(int layer, boolean mt) {
		EdbEID myEID = subject.eid();
		// Progress is logged only for layers 0 and 1 with mt set. The log comes before the guard,
		// so repeated calls still print.
		if(layer < 2 && mt){
			StringBuilder sb = new StringBuilder();
			sb.append("Evaluate: ");
			for(int l = 0; l < layer; l++){
				sb.append("  ");
			}
			System.err.println(sb+caption+" ("+myEID+")");
		}
		// getAndSet makes only the first call build the page; any later call returns at once.
		if(pageIsEvaluated.getAndSet(true)){
			return;
		}
		// The student organization's own layer overrides the layer argument.
		myLayer = (student_organization == null ? layer : student_organization.layer);

		this.requestWorks();
		EdbDate2 cp = getCombinedPeriod();


		// The output directory is the XN path plus the unique_id, or plus the EID when no student
		// organization exists.
		mainPage = new WorksPage(edb,new File(subject.getXN()+"/"+(student_organization == null ? ""+subject.eid() : student_organization.unique_id)),2,cp.getDateFrom()+"-"+cp.getDateTo());
		mainPage.omitHeader(true);
		mainPage.omitFooter(true);
		mainPage.open(caption+" (学生貢献のある研究業績等の集計)",WorksPage.F_HTML,WorksPage.F_USS);

		mainPage.htmlPuts("\t<div id=\"container\">\n");
		mainPage.print(WorksPage.F_HTML,manager.createHTMLHeader(mainPage,caption+" (学生貢献のある研究業績等の集計)"));
		
		mainPage.print(WorksPage.F_HTML,mainPage.createLinkToMedia(mainPage, WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

		printExplainForStudentContribution(mainPage);

		mainPage.print(WorksPage.F_HTML,
				new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
						new EdbDoc.Text("期間: "),manager.createPeriodContent(getCombinedPeriod(),getPeriod()),EdbDoc.RawText.NewLine,mainPage.createLinkToEdbClient(myEID, 1),mainPage.createLinkToEDB(myEID, 1)
				)
		);
		mainPage.print(WorksPage.F_HTML,
				new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
						new EdbDoc.Text(caption),
						new EdbDoc.Text(" ("),manager.createPeriodContent(getPeriod(),getPeriod()),new EdbDoc.Text(")")
				)
		);
		classifyWorks();
		
		UDict dict = new UDict();
		int no = 0;
		for(WorksAbs.Achievement achi:l_achievements){
			// The first category is always printed, even when empty; later ones are printed only
			// when non-empty. All of them feed the same dict.
			if(no == 0 || !achi.isEmpty()){
				mainPage.print(WorksPage.F_HTML,
						EdbDoc.createHeading(2, "学生貢献のある研究業績等の集計 ("+achi.getName()+")")
				);
				mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
				printSummaryWorks(mainPage,achi,dict,false);
				mainPage.htmlPuts("\t\t</div>\n");
			}
			no++;
		}

		//子組織の集計
		if(student_organization != null){
			// Children are evaluated in parallel only from layer 0; deeper levels run sequentially
			// inside those threads. Children must finish before the table below reads their
			// results.
			if(layer == 0){
				student_organization.l_children.stream().parallel().forEach((so) -> {
						so.sworks.evaluate(layer+1,true);
					});
			}else{
				for(EdbSurvey.StudentOrganization so:student_organization.l_children){
					so.sworks.evaluate(layer+1,true);
				}
			}
			mainPage.print(WorksPage.F_HTML,
					EdbDoc.createHeading(2,"下位組織")
			);
			mainPage.htmlPuts("\t\t<div class=\"contents\">\n");
			mainPage.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:90%\">\n");
			printOSummaryHeader(mainPage,"組織");
			// This organization's row comes first, followed by one row per child.
			printOSummaryContent(mainPage,this,null,true);
			for(EdbSurvey.StudentOrganization so:student_organization.l_children){
				printOSummaryContent(mainPage,so.sworks,null,true);
			}
			mainPage.htmlPuts("</table>\n");
			printOSummaryTrailer(mainPage);
			mainPage.htmlPuts("\t\t</div>\n");
		}
		
		
		mainPage.print(WorksPage.F_HTML,manager.createHTMLFooter(mainPage));
		mainPage.htmlPuts("\t</div>\n");
		mainPage.close();
		// A save failure is only logged to stderr; the HTML page is already closed by this point.
		try{
			UTLF u=new UTLF();
			u.setContent(new UTLFContent(dict));
			u.save(new File(mainPage.getDir()+"/summary.utlf"));
		}catch(UTLFException|IOException ex){
			System.err.println(ex);
		}
	}	
}
