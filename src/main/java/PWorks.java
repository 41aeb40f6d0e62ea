/*
 * Builds and prints one person's works tally for a works summary run. Instances are cached per
 * person EID and created through createPWorks, which also adds each REGULAR affiliation period the
 * caller passes in. The constructor looks up the person's birthdate through the EdbSurvey
 * resolvers. evaluate fetches and classifies the works once, then hands print to a shared worker,
 * which writes the person's own page. printDetail and printDetailWorkKind write this person's rows
 * into a caller's page, in HTML and in the fmt_truss format.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

public class PWorks extends WorksAbs {

	/**
	 * Set to the person's EID by the constructor; the print methods use it to look up the person
	 * again.
	 */
	EdbEID eid=EdbEID.NULL;
	/**
	 * Caches study lookups per person for the life of the process; an empty result is cached too,
	 * so the query runs at most once per person.
	 */
	static private Map<EdbEID,List<EdbEID>> hm_pstudy=new HashMap<>();
	static List<EdbEID> getPersonStudy(EDB edb,EdbPerson p){
		if(hm_pstudy.containsKey(p.eid()))return hm_pstudy.get(p.eid());
		// Queries the EDB for study records whose researcher is this person; later calls return
		// this same list.
		List<EdbEID> list=edb.egLook("study.{@.researcher=\\E{"+p.eid()+"}}").eidList();
		hm_pstudy.put(p.eid(),list);
		return list;
	}
	/**
	 * Holds one instance per person EID; createPWorks and getPWorks read and write it only while
	 * synchronized on the map.
	 */
	static Map<EdbEID,PWorks> hm_pworks=new HashMap<>();

	/**
	 * Set to the first birthdate the constructor finds, or left null, in which case ageAt returns
	 * -1.
	 */
	private UDate birthdate;
	EdbDate2 worksPeriod;
	/**
	 * This class adds only REGULAR periods here, and getPeriod and getMonths read only that type.
	 */
	private AffiliatePeriod affiliatePeriod;
	/**
	 * Must be assigned before evaluate runs, because evaluate calls startWorker on it.
	 */
	static WorksAbs.EvaluateManager personPrinters;

    @Override
    public EdbDate2 getPeriod() {
        // Unites every REGULAR period added through createPWorks calls for this person.
        return affiliatePeriod.union(AffiliatePeriod.Type.REGULAR);
    }

    @Override
    public double getMonths() {
        return affiliatePeriod.getMonths(AffiliatePeriod.Type.REGULAR);
    }

	PWorks(WorksManager m,EdbPerson p) {
        super(m,p);
		affiliatePeriod=new AffiliatePeriod(m);
		eid=p.eid();
        // Without a retriever there is no lookup, so birthdate stays null.
        if (EdbSurvey.eqIdRetriever == null) return;
        // Walks the person's equivalent IDs in the personnel scheme until one yields a birthdate.
        for (Logistics.Id id : EdbSurvey.eqIdRetriever.retrieveEqIds(p.createLogisticsId(), PA.idHandler_Personnel)) {
            try {
                UTLF utlf=EdbSurvey.utlfResolver.resolve(id);
                if(utlf==null){
                    System.err.println(id+" is not retrieved.");
                    continue;
                }
                // Only the first birthdate in the list is taken.
                for(UDate birthdate : utlf.getObjectList(UDate.class,PersonnelBook.Path_Birthdate)) {
                    this.birthdate=birthdate;
                    break;
                }
                if(this.birthdate!=null)break;
            } catch (UTLFException|IOException ex) {
                System.err.println(ex);
                continue;
            }
        }
	}
	@Override
	int ageAt(UDate at) {
        if(birthdate==null)return -1;
        // Counts whole years. For a birth on 1980-05-20 and at = 2020-05-10, the year difference
        // is 40, the months match and 10 < 20, so the result is 39.
        int age=at.year()-birthdate.year();
        int atMonth=at.month();
        int birthdateMonth=birthdate.month();
        if(atMonth<birthdateMonth)--age;
        else if(atMonth==birthdateMonth && at.day()<birthdate.day())--age;
        return age;
	}
	@Override
	boolean doMerge(WorksAbs src,int y){
		// Accepts every merge, whatever the source and year.
		return true;
	}
	/**
	 * Returns null for an omitted or unknown person. Otherwise it returns the cached instance
	 * after adding pbd to it as a REGULAR period, so repeated calls for one person build up its
	 * periods. The person is fetched from the EDB only on the first call.
	 */
	static PWorks createPWorks(WorksManager m,EdbEID p,EdbDate2 pbd) {
        if(m.isOmitted(p))return null;
		PWorks pw;
		synchronized(hm_pworks){
			if(!hm_pworks.containsKey(p)){
				EdbPerson ps=m.getEDB().getPerson(p); 
				if(ps==null)return null;
				hm_pworks.put(p,new PWorks(m,ps));
			}
			(pw=hm_pworks.get(p)).affiliatePeriod.add(AffiliatePeriod.Type.REGULAR, pbd);
		}
		return pw;
	}
	static PWorks getPWorks(EdbEID p){
        // Uses the static manager, not a parameter. Returns null for a person never passed to
        // createPWorks.
        if(manager.isOmitted(p))return null;
		synchronized(hm_pworks){
			return hm_pworks.get(p);
		}
	}
	boolean hasDoctoralDegree(){
		EdbPerson p=edb.getPerson(eid);
		// A person missing from the EDB counts as having no degree.
		if(p==null)return false;
		if(p.getDegree().equals(10349))return true;
		return false;
	}
	void printDetail(WorksPage page,WorksAbs oe){
		// Only warns; the rows are still printed from whatever the works hold.
		if (!pageIsEvaluated.get()) System.err.println("Warning: page is not created." + subject.eid());
		EdbPerson p=edb.getPerson(eid);
		if(p==null)return;

		// Two rows are built side by side. The person cells in html_row span one row per work
		// kind, while truss_row stays a single flat row that takes every kind's columns in turn.
		EdbDoc.Container html_row			=EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
		EdbDoc.Container truss_row			=EdbDoc.createTableRow();

		//eid
		truss_row.add(EdbDoc.createCell(""+eid.get()));

		//名前
		html_row.add(EdbDoc.createCell(achievement.works.length,1,
				page.createLinkTo(mainPage,null,"_blank",caption),
				EdbDoc.TextWeight.Bold
		));
		truss_row.add(EdbDoc.createCell(caption));

		//職名
		EdbEID e=EdbEID.NULL;
		// The job title is looked up over the whole united REGULAR period.
		if((e=p.getTitle(getPeriod().getDateFrom(), getPeriod().getDateTo())).isValid()){
			EdbDoc.Content con=page.createContent(edb.getTuple(e),"@.name");
			html_row			.add(EdbDoc.createCell(achievement.works.length,1,con));
			truss_row			.add(EdbDoc.createCell(con));
		}else{
			html_row			.add(EdbDoc.createCell(achievement.works.length,1));
			truss_row			.add(EdbDoc.BlankCell);
		}

		//学位
		if((e=p.getDegree()).isValid()){
			EdbDoc.Content con=page.createContent(edb.getTuple(e),"@.name");
			html_row			.add(EdbDoc.createCell(achievement.works.length,1,con));
			truss_row			.add(EdbDoc.createCell(con));
		}else{
			html_row			.add(EdbDoc.createCell(achievement.works.length,1));
			truss_row			.add(EdbDoc.BlankCell);
		}

		//在職期間
		EdbDoc.Content con=manager.createPeriodContent(oe.getPeriod(),getPeriod());
		html_row			.add(EdbDoc.createCell(achievement.works.length,1,con));
		truss_row			.add(EdbDoc.createCell(con));

		//月数
		html_row			.add(EdbDoc.createCell(achievement.works.length,1,new EdbDoc.RealText(1,getMonths())));
		truss_row			.add(EdbDoc.createCell(new EdbDoc.RealText(1,getMonths())));


		//最終更新日
		EdbDate latestUpdate=null;
		// Keeps the newest update date across all work kinds; a null date never replaces one
		// already found.
		for(int w=0;w<achievement.works.length;++w){
			EdbDate ld=achievement.works[w].getLatestUpdate();
			if(latestUpdate==null || (ld!=null && latestUpdate.compareTo(ld)<0))latestUpdate=ld;
		}
		EdbDoc.Content latestUpdateContent=(latestUpdate!=null)?(new EdbDoc.Text(latestUpdate.toString())):EdbDoc.Text.Blank;

		//業績件数
		final int targetYears=manager.getYears();
		for(int w=0;w<achievement.works.length;++w){
			// Each kind after the first starts a new HTML row, but all kinds keep adding to the
			// same truss_row.
			if(w>0)html_row			=EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
			//業績名
			EdbDoc.Container cell=EdbDoc.createCell(achievement.works[w].tbl.name);
			if(achievement.works[w].checkLatin)
				cell.add(HTML.Text.NewLine,manager.createLatinDescription(false));
			html_row			.add(cell);
			for(int y=0;y<targetYears;++y){
				EdbDoc.Container cel=EdbDoc.createCell(EdbDoc.TextAlign.Right);
				// Years that do not overlap the person's period get an empty HTML cell and a blank
				// truss cell, so columns stay aligned across persons.
				if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
					int num=achievement.works[w].getSumOfYear(y);
					cel.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
					if(achievement.works[w].checkLatin){
						cel.add(EdbDoc.Text.NewLine,manager.createLatinValue(achievement.works[w].getLatinSumOfYear(y)));
					}
					truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(num)));
				}else{
					truss_row	.add(EdbDoc.BlankCell);
				}

				html_row		.add(cel);
			}
			//合計
			EdbDoc.Container cel=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(WorksPage.LightGRAY);
			int num=achievement.works[w].getSum();
			cel.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
			if(achievement.works[w].checkLatin){
				cel.add(EdbDoc.Text.NewLine,manager.createLatinValue(achievement.works[w].getLatinSum()));
			}
			html_row			.add(cel);
			truss_row			.add(EdbDoc.createCell(new EdbDoc.IntegerText(num)));
			// For kinds flagged checkLatin, truss_row also gets the Latin count for each year and
			// the Latin total.
			if(achievement.works[w].checkLatin){
				for(int y=0;y<targetYears;++y){
					if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
						truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(achievement.works[w].getLatinSumOfYear(y))));
					}else{
						truss_row	.add(EdbDoc.BlankCell);
					}
				}
				truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(achievement.works[w].getLatinSum())));
			}
			// The EDB counts, then the Scopus supplement of each type, as the organization summary has them.
			if(achievement.works[w].hasScopusSupplement()){
				// With t = -1 the EDB counts are written again, then one block per supplement
				// type. Each block has targetYears year cells plus a total cell.
				for(int t=-1;t<Works.ScopusSupplementTypes.length;++t){
					for(int y=0;y<targetYears;++y){
						if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
							truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(t<0?achievement.works[w].getSumOfYear(y):achievement.works[w].getScopusSupplementSumOfYear(y,Works.ScopusSupplementTypes[t]))));
						}else{
							truss_row	.add(EdbDoc.BlankCell);
						}
					}
					truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(t<0?achievement.works[w].getSum():achievement.works[w].getScopusSupplementSum(Works.ScopusSupplementTypes[t]))));
				}
			}

			// The last-update cell is added only to the first HTML row and spans all kind rows.
			if(w==0){
				//最終更新
				html_row			.add(EdbDoc.createCell(achievement.works.length,1,latestUpdateContent));
			}
			page.print(WorksPage.F_HTML,html_row);
		}
		// The truss row is printed once, after all kinds, with the last update as its final
		// column.
		truss_row.add(EdbDoc.createCell(latestUpdateContent));
		page.print(fmt_truss,truss_row);
	}
	/**
	 * Writes a single row for one work kind whose numbers come from supplier, so no cells need row
	 * spans.
	 */
	void printDetailWorkKind(WorksPage page,WorksAbs oe,Works.YearlyIntValueSupplier supplier){
		if (!pageIsEvaluated.get()) System.err.println("Warning: page is not created." + subject.eid());
		EdbPerson p=edb.getPerson(eid);
		if(p==null)return;

		EdbDoc.Container html_row			=EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
		EdbDoc.Container truss_row			=EdbDoc.createTableRow();

		//eid
		truss_row.add(EdbDoc.createCell(""+eid.get()));

		//名前
		html_row			.add(EdbDoc.createCell(page.createLinkTo(mainPage,null,"_blank",caption),EdbDoc.TextWeight.Bold));
		truss_row			.add(EdbDoc.createCell(caption));

		//職名
		EdbEID e=EdbEID.NULL;
		if((e=p.getTitle(getPeriod().getDateFrom(), getPeriod().getDateTo())).isValid()){
			// The same cell object is added to both the HTML row and the truss row.
			EdbDoc.Content con=EdbDoc.createCell(page.createContent(edb.getTuple(e),"@.name"));
			html_row			.add(con);
			truss_row			.add(con);
		}else{
			html_row			.add(EdbDoc.BlankCell);
			truss_row			.add(EdbDoc.BlankCell);
		}

		//学位
		if((e=p.getDegree()).isValid()){
			EdbDoc.Content con=EdbDoc.createCell(page.createContent(edb.getTuple(e),"@.name"));
			html_row			.add(con);
			truss_row			.add(con);
		}else{
			html_row			.add(EdbDoc.BlankCell);
			truss_row			.add(EdbDoc.BlankCell);
		}

		//在職期間
		EdbDoc.Content con=EdbDoc.createCell(manager.createPeriodContent(oe.getPeriod(),getPeriod()));
		html_row			.add(con);
		truss_row			.add(con);

		//月数
		html_row			.add(EdbDoc.createCell(new EdbDoc.RealText(1,getMonths())));
		truss_row			.add(EdbDoc.createCell(new EdbDoc.RealText(1,getMonths())));

		//業績件数
		final int targetYears=manager.getYears();
		for(int y=0;y<targetYears;++y){
			EdbDoc.Container cel=EdbDoc.createCell(EdbDoc.TextAlign.Right);
			if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
				int num=supplier.getYearlyIntValue(y);
				cel.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
				if(supplier.checkLatin()){
					cel.add(EdbDoc.Text.NewLine,manager.createLatinValue(supplier.getYearlyIntValue_Latin(y)));
				}
				truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(num)));
			}else{
				truss_row	.add(EdbDoc.BlankCell);
			}

			html_row		.add(cel);
		}
		//合計
		EdbDoc.Container cel=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(WorksPage.LightGRAY);
		int num=supplier.getSum();
		cel.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
		if(supplier.checkLatin()){
			cel.add(EdbDoc.Text.NewLine,manager.createLatinValue(supplier.getSum_Latin()));
		}
		html_row			.add(cel);
		truss_row			.add(EdbDoc.createCell(new EdbDoc.IntegerText(num)));
		if(supplier.checkLatin()){
			for(int y=0;y<targetYears;++y){
				if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
					truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(supplier.getYearlyIntValue_Latin(y))));
				}else{
					truss_row	.add(EdbDoc.BlankCell);
				}
			}
			truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(supplier.getSum_Latin())));
		}
		if(supplier.hasScopusSupplement()){
			for(int t=-1;t<Works.ScopusSupplementTypes.length;++t){
				for(int y=0;y<targetYears;++y){
					if(EdbDate2.isOverlap(manager.y2period(y),getPeriod())){
						truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(t<0?supplier.getYearlyIntValue(y):supplier.getYearlyIntValue_ScopusSupplement(y,Works.ScopusSupplementTypes[t]))));
					}else{
						truss_row	.add(EdbDoc.BlankCell);
					}
				}
				truss_row	.add(EdbDoc.createCell(new EdbDoc.IntegerText(t<0?supplier.getSum():supplier.getSum_ScopusSupplement(Works.ScopusSupplementTypes[t]))));
			}
		}

		page.print(WorksPage.F_HTML,html_row);
		page.print(fmt_truss,truss_row);
	}
	synchronized void evaluate(){
        // 業績データを取得
        if(pageIsEvaluated.getAndSet(true)) return;
        requestWorks();
        classifyWorks();
        // Counts this record as exactly one person, weighted by its own months.
        numberOfPersons=1;
        personMonths=getMonths();
        // Registers a period for this person that spans the manager's whole period, as both
        // REGULAR and MEMBER.
        final AffiliatePeriod ap=new AffiliatePeriod(manager);
        ap.add(AffiliatePeriod.Type.REGULAR, manager.getPeriod());
        ap.add(AffiliatePeriod.Type.MEMBER, manager.getPeriod());
        m_personAffiliatePeriod.put(eid,ap);

        // トップページ
		mainPage = new WorksPage(edb,new File(subject.getXN()+"/"+subject.eid()),2,"index");
        // print runs on the worker, so the page may still be writing when evaluate returns.
        personPrinters.startWorker(this::print,0);
	}
	void print(){
        EdbEID myEID=subject.eid();
		// The default header and footer are turned off; the manager's own header and footer are
		// printed inside the container div.
		mainPage.omitHeader(true);
		mainPage.omitFooter(true);
		// Opens the page for both HTML and USS output.
		mainPage.open(caption+" (集計)",WorksPage.F_HTML,WorksPage.F_USS);
		mainPage.htmlPuts("\t<div id=\"container\">\n");
			mainPage.print(WorksPage.F_HTML,manager.createHTMLHeader(mainPage,caption+" (集計)"));


			mainPage.print(WorksPage.F_HTML,mainPage.createLinkToMedia(mainPage,WorksPage.F_USS)
					.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
			);
			mainPage.htmlPuts("\t\t<div class=\"contents\">\n");

				//期間情報
				mainPage.print(WorksPage.F_HTML,new EdbDoc.Text("期間: "));
				// The same period is passed on both sides, so the person's own period is shown.
				mainPage.print(WorksPage.F_HTML,manager.createPeriodContent(getPeriod(),getPeriod()));
				mainPage.print(WorksPage.F_HTML,EdbDoc.RawText.NewLine);

				//EDBへのリンク
				mainPage					.print(WorksPage.F_HTML,mainPage.createLinkToEdbClient(myEID, 1));
				mainPage					.print(WorksPage.F_HTML,mainPage.createLinkToEDB(myEID, 1));
				mainPage.print(WorksPage.F_HTML, HTML.HorizontalRule);




                //総集編の業績
				final UDict dict=new UDict();
                mainPage					.print(WorksPage.F_HTML, EdbDoc.createHeading(3,"集計"));
                // Passes a new empty UDict and false to the summary printer.
                printSummaryWorks(mainPage,achievement,dict,false);

			mainPage.htmlPuts("\t\t</div>\n");
			mainPage.print(WorksPage.F_HTML,manager.createHTMLFooter(mainPage));
		mainPage.htmlPuts("\t</div>\n");
		// Must come last, after the footer and closing div are written.
		mainPage.close();
	}
}
