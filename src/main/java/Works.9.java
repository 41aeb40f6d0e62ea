import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works extends WorksRetriever {
  class WorkCount {
    int all = 0;
    int latin = 0;
    Set<Scopus.ScopusArticleId> sco_set_auid = new HashSet<>();
    Set<Scopus.ScopusArticleId> sco_set_afid = new HashSet<>();
    /**
     * Counts are added, but Scopus ids are united, so an article shared by two sources counts once
     * in the sets.
     */
    void accumulate(WorkCount wc) {
      all += wc.all;
      latin += wc.latin;
      sco_set_auid.addAll(wc.sco_set_auid);
      sco_set_afid.addAll(wc.sco_set_afid);
    }
    /**
     * A blank or null type gives the sum of both set sizes, and an unknown type gives 0.
     */
    int getScopusSetSize(String type){
      if(!TextUtility.textIsValid(type)){
        return sco_set_auid.size()+sco_set_afid.size();
      }
      if(type.equals("AUID")) return sco_set_auid.size();
      if(type.equals("AFID")) return sco_set_afid.size();
      return 0;
    }
  }

  public static class Kind extends WorkKind {
    public Kind(int id,String n) { super(id,n); }
    public Kind(int id,String s,String n) { super(id,s,n); }
    public Kind(int id,String s,String n,String kn) { super(id,s,n,kn); }
  }

  protected WorksRetriever.EIDSet[][] s_year_kind;
  boolean checkLatin = false;
  protected WorksRetriever.EIDSet[][] s_year_kind_latin;
  Kind[] kinds;

  Retriever wr_all;

  static class Article extends Works {
    static WorksRetriever.TableInfo myTbl = new WorksRetriever.TableInfo("著作","article");
    static Kind[] myKinds = new Kind[]{
      new Kind(10442,"著書","著書"),
      new Kind(10443,"論文/審","学術論文 (審査論文)"),
      new Kind(60752,"論文/紀","学術論文 (紀要その他)"),
      new Kind(10444,"レター","学術レター"),
      new Kind(10445,"総・解","総説・解説"),
      new Kind(10446,"国際会議","国際会議"),
      new Kind(20015,"国内講演","国内講演発表"),
      new Kind(60746,"作品等","作品等"),
      new Kind(10447,"その他","その他・研究会"),
      new Kind(60753,"報告書","報告書")
    };
    Article() {
      super(myTbl,myKinds,true);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[]{ "@.author", });
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[]{ "@.organization", });
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
        EdbColumnCondition.createCondition(myTbl.getTable(),"@.date",p)
        );
    }

    @Override
    void requestWorks(WorksAbs wa,EdbDate2 p,EdbCondition condition,boolean db) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        // A year slot outside the requested period gets null instead of a condition.
        tcon[y] = (p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null);
      }
      requestExec(tcon_all,tcon,condition,db);
    }

    @Override
    void requestPerson(WorksAbs wa,EdbDate2 p,EdbPerson person,boolean db){
      requestWorks(wa,p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.author",person.eid()),db);
      if(EdbSurvey.outcomesForFinance){
        wr_anytime = new Retriever();
        // The unrestricted author request is issued only when db is true.
        if(db) wr_anytime.request(new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.author",person.eid())));
        retrieve_person_scopus_eids(person,p);
      }
    }
    @Override
    void requestOrganization(WorksAbs wa,EdbDate2 p,EdbOrganization o,boolean db) {
      requestWorks(wa,p,EdbColumnCondition.createCondition(myTbl.getTable(),"@.organization",o.eid()),db);
    }

    @Override
    void requestOrganizationByStudent(WorksAbs wa,EdbDate2 p,EdbOrganization o,Collection<EdbEID> titles,boolean db) {
      EdbColumnCondition author = EdbColumnCondition.createCondition(myTbl.getTable(),"@.author");
      // With null titles, any author row with a non-null title qualifies. Otherwise the title must
      // be one of the given ones.
      EdbColumnCondition title =
          titles != null ?
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.title",titles) :
          EdbColumnCondition.createCondition(myTbl.getTable(),"@.title").addValueNotNULL();
      EdbCondition sc = EdbCondition.applyLogic(edb,1,
        EdbColumnCondition.createCondition(myTbl.getTable(),"@.affiliate",o.eid()),
        title);
      // The author condition is narrowed by the affiliation and title condition on the same row.
      author.setCollateralCondition(sc);
      requestWorks(wa,p,author,db);
    }
    @Override
    void requestByStudent(WorksAbs wa,EdbDate2 p,EdbOrganization o,Collection<EdbEID> titles,boolean db) {
      EdbColumnCondition author = EdbColumnCondition.createCondition(myTbl.getTable(),"@.author");
      author.setCollateralCondition(studentCondition(myTbl.getTable(),o));
      requestWorks(wa,p,author,db);
    }

    @Override
    void classifyWork(WorksAbs wa,EdbTuple tuple,int y) {

      // When student contribution is surveyed, works without a student contribution are left out
      // of every count.
      if(EdbSurvey.studentContribution){
        if(!isStudentContributed(wa,tuple,"@.author")) return;
      }

      int kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
      // A kind that matches no entry in kinds is not counted. Each matching entry gets the tuple
      // for year y.
      for(int k=0;k<kinds.length;k++){
        if(kinds[k].eid == kind){
          s_year_kind[y][k].add(tuple.eid());
          if(checkLatin && languageIsLatin(tuple,"@.language","@.title")){
            s_year_kind_latin[y][k].add(tuple.eid());
          }
        }
      }

      if(EdbSurvey.studentContribution){
        // resolve Scopus metrics of the matching Scopus articles in the background
        edb.startWorker((edb)->{
          for(EdbExtDB_Scopus.Article scopus_article : scopus_resolver.resolve((EdbArticle)tuple)){
            for(Scopus.ScopusArticleId scopusid : scopus_article.getScopusArticleIds()){
              EdbSurvey.articleMetricResolver_scopus.resolve(scopusid.getLocalId(1));
            }
          }
        },edb,0);
      }
    }
    @Override
    boolean isInPeriod(EdbEID eid,EdbDate2 period){
      // An eid with no article is treated as outside the period.
      EdbArticle article = edb.getArticle(eid);
      if(article == null) return false;
      return period.isInner(article.getDate());
    }

    Map<String,Set<Scopus.ScopusArticleId>> m_scopus_yearkind2set = null;
    Retriever wr_anytime;
    void addScopusSupplementallyIds(int year,int kind,Scopus.ScopusArticleId id){
      // For year y and kind k the key reads "year=y:kind=k". Adding and reading must build the key
      // the same way.
      String key = ("year=" + year + ":kind=" + kind);
      // The map stays null until classifyScopusSupplement has run, so this must not be called
      // before it.
      Set<Scopus.ScopusArticleId> set = m_scopus_yearkind2set.get(key);
      if(set == null) m_scopus_yearkind2set.put(key, set = new HashSet<>());
      set.add(id);
    }
    Set<Scopus.ScopusArticleId> getScopusSupplementallyIds(int year,int kind,String type){
      String key = ("year=" + year + ":kind=" + kind);
      // A year and kind pair with no entry yields an empty set. A valid type keeps only the ids
      // whose AUID or AFID origin matches it.
      Set<Scopus.ScopusArticleId> set = m_scopus_yearkind2set.containsKey(key) ? m_scopus_yearkind2set.get(key) : new HashSet<>();
      if(TextUtility.textIsValid(type)){
        Set<Scopus.ScopusArticleId> set2 = new HashSet<>();
        for(Scopus.ScopusArticleId id : set){
          if(type.equals(getScopusSupplementType(id))) set2.add(id);
        }
        set = set2;
      }
      return set;
    }
    String getScopusSupplementType(Scopus.ScopusArticleId scopusid){
      // The AUID set is checked first, so an id held in both sets reports "AUID". An id in neither
      // set reports "", which never matches a valid type filter.
      if(s_scopus_ids_AUID.contains(scopusid)) return "AUID";
      if(s_scopus_ids_AFID.contains(scopusid)) return "AFID";
      return "";
    }
    Set<Scopus.ScopusArticleId> s_scopus_ids_AUID = Collections.synchronizedSet(new HashSet<>());
    Set<Scopus.ScopusArticleId> s_scopus_ids_AFID = Collections.synchronizedSet(new HashSet<>());
    Set<Scopus.ScopusArticleId> s_ignore_scopus_ids = new HashSet<>();
    Set<Scopus.ScopusArticleId> s_scopus_ids_AUID_anytime = new HashSet<>();
    void retrieve_person_scopus_eids(EdbPerson p,EdbDate2 period){
      // Ids accumulate across calls, and every call re-checks the whole accumulated set against
      // the given period.
      s_scopus_ids_AUID_anytime.addAll(retrieveScopusArticleIdsViaAUID(p));
      for(Scopus.ScopusArticleId scopusid : s_scopus_ids_AUID_anytime){
        // The external date index is a cheap pre-filter. An article with no known date there still
        // goes through the full checks below.
        if(Logistics.extrdbCluster != null){
          UDate date = com.elsevier.scopus.Article.extrdbGetDate(com.elsevier.scopus.Article.idHandler.createId(scopusid));
          if(date != null && !period.isInner(new EdbDate(date))) continue;
        }
        EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(scopusid);
        // Missing and retracted articles are never counted.
        if(scopus_article == null || scopus_article.hasBeenRetracted()) continue;
        if(!period.isInner(scopus_article.getDate())) continue;
        s_scopus_ids_AUID.addAll(retrieveScopusIds(scopus_article));
      }
    }
    @Override
    void merge(Works w,WorksAbs dst,WorksAbs src, EdbDate2 period){
      super.merge(w,dst,src,period);
      if(EdbSurvey.outcomesForFinance){
        boolean modified = false;
        if(w instanceof Article){
          Article a = (Article)w;
          // This iterates a snapshot of the other instance's set, so changes to that set cannot
          // disturb the loop.
          for(Scopus.ScopusArticleId id : new ArrayList<>(a.s_scopus_ids_AUID)){
            if(s_scopus_ids_AUID.contains(id)) continue;
            EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
            // An article is taken over if it is published in the period or affiliated to the
            // organization.
            if(period.isInner(scopus_article.getDate()) || scopus_article.affiliatedToMyOrganization())
              if(s_scopus_ids_AUID.add(id)) modified = true;
          }
          // The other instance's ignore set is read under its own lock.
          synchronized(a.s_ignore_scopus_ids){
            s_ignore_scopus_ids.addAll(a.s_ignore_scopus_ids);
          }
        }
        classifyScopusSupplement();
      }
    }
    static Set<Scopus.ScopusArticleId> s_ignore_scopus_ids_all = Collections.synchronizedSet(new HashSet<>());
    @Override
    void classifyForOutcomesForFinance(WorksAbs wa){
      Retriever wr = null;
      // wr_anytime is set only by requestPerson in finance mode, where it covers the person's
      // works at any date. Otherwise the period retriever is used.
      if(wr_anytime != null){
        wr_anytime.retrieve();
        wr = wr_anytime;
      }else{
        wr_all.retrieve();
        wr = wr_all;
      }
      // Scopus articles already registered in the database are not counted as supplements
      for(EdbEID eid : new ArrayList<>(wr.getResultEIDList())){
        for(Scopus.ScopusArticleId id : retrieveScopusIds(eid)){
          s_ignore_scopus_ids.add(id);
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(scopus_article != null) s_ignore_scopus_ids.addAll(retrieveScopusIds(scopus_article));
        }
      }
      // The static set is shared by all instances, so it is written and read only under its lock.
      synchronized(s_ignore_scopus_ids_all){
        s_ignore_scopus_ids_all.addAll(s_ignore_scopus_ids);
      }

      Set<Scopus.ScopusArticleId> s_ids = null;
      // Organization-wide AFID ids are fetched only when the subject is the top organization.
      if(wa.subject != null && wa.subject.eid().equals(EDB.EID_MyOrganizationTop)){
        s_ids = retrieveMyOrganizationScopusIds(manager.y2year(0),manager.y2year(YEARs),manager.isFiscal(),null);
      }
      if(s_ids != null){
        synchronized(s_ignore_scopus_ids_all){
          s_ids.removeAll(s_ignore_scopus_ids_all);
        }
        for(Scopus.ScopusArticleId id : s_ids){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(scopus_article != null)
            s_scopus_ids_AFID.addAll(retrieveScopusIds(scopus_article));
        }
      }
      classifyScopusSupplement();
    }
    void classifyScopusSupplement(){
      // The map is rebuilt from scratch on every call, so repeated calls from merge and
      // classifyForOutcomesForFinance do not add the same id twice.
      m_scopus_yearkind2set = new HashMap<>();
      // Registered articles are dropped before bucketing, so a Scopus article that already exists
      // in the database is never counted as a supplement.
      s_scopus_ids_AUID.removeAll(s_ignore_scopus_ids);
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        int year = manager.y2year(y);
        for(Scopus.ScopusArticleId id : new ArrayList<>(s_scopus_ids_AUID)){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(pp.isInner(scopus_article.getDate()))
            addScopusSupplementallyIds(year,scopus_article.getKind().get(),id);
        }
      }
      s_scopus_ids_AFID.removeAll(s_ignore_scopus_ids);
      // An id found through both the author route and the organization route is kept only on the
      // AUID side, so it is counted once.
      s_scopus_ids_AFID.removeAll(s_scopus_ids_AUID);
      for(int y=0;y<YEARs;y++){
        EdbDate2 pp = manager.y2period(y);
        int year = manager.y2year(y);
        for(Scopus.ScopusArticleId id : new ArrayList<>(s_scopus_ids_AFID)){
          EdbExtDB_Scopus.Article scopus_article = retrieveScopusArticle(id);
          if(pp.isInner(scopus_article.getDate()))
            addScopusSupplementallyIds(year,scopus_article.getKind().get(),id);
        }
      }
    }

    Set<Scopus.ScopusArticleId> retrieveMyOrganizationScopusIds(int year_from,int year_to,boolean fiscal,Set<String> s_subjects) {
      Set<Scopus.ScopusArticleId> set = new HashSet<>();
      try{
        PgRDB.Table t_abstract  = com.elsevier.scopus.ArticleAbstract.extrdb_t_abstract.getTable().as("t1");
        PgRDB.Table t_area  = com.elsevier.scopus.ArticleAbstract.extrdb_t_area.getTable().as("t2");
        PgRDB.Column c_abstract_eid = com.elsevier.scopus.ArticleAbstract.extrdb_c_eid.of(t_abstract);
        PgRDB.Column c_area_eid = com.elsevier.scopus.ArticleAbstract.extrdb_c_eid.of(t_area);
        PgRDB.Where subject_where = new PgRDB.Where(c_abstract_eid.eq(c_area_eid));
        if(s_subjects != null) subject_where.append(com.elsevier.scopus.ArticleAbstract.extrdb_c_subject.in(s_subjects));
        // This selects only articles flagged as ours, within the fiscal or calendar year range,
        // that have at least one subject-area row. A null subject set accepts any subject.
        for(String id : Logistics.extrdbCluster.select1(
          new PgRDB.Fields(com.elsevier.scopus.ArticleAbstract.extrdb_c_eid),
          new PgRDB.From(t_abstract),
          new PgRDB.Where(
            com.elsevier.scopus.ArticleAbstract.extrdb_c_ours,
            fiscal ?
              com.elsevier.scopus.ArticleAbstract.extrdb_c_fyear.between(year_from,year_to) :
              com.elsevier.scopus.ArticleAbstract.extrdb_c_year.between(year_from,year_to),
            new PgRDB.Condition(
              new PgRDB.Exists(
                new PgRDB.From(t_area),
                subject_where)
              )
          )
        )){
          // Blank ids from the query are skipped.
          if(TextUtility.textIsValid(id)) set.add(new Scopus.ScopusArticleId(id));
        }
      }catch(SQLException ex){
        // On an SQL error the ids collected so far are returned.
        ex.printStackTrace(System.err);
      }
      return set;
    }

  }

  static class XLSXCreatorForMT4Evaluation implements Runnable {
    File file;
    EdbDoc.Container mt4container;
    XLSXCreatorForMT4Evaluation(File f,EdbDoc.Container con){
      this.file = f;
      this.mt4container = con;
    }
    @Override
    public void run(){
      File file0 = file;
      // The sheet is written to a temporary file and only then renamed onto the target, so the
      // target is not replaced by a partly written sheet.
      File tmp = new File(""+file0+"2.tmp");
      EdbDoc.Container table1 = EdbDoc.createTable("説明");

      EdbDoc.Container row = EdbDoc.createTableRow();
      row.add(EdbDoc.createCell("項目名"));
      row.add(EdbDoc.createCell("説明"));
      table1.add(EdbDoc.createTableHead().add(row));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for(Column_NameDescription cnd : XLSXCreatorForMT4Evaluation_nameDescriptions){
        row = EdbDoc.createTableRow();
        row.add(EdbDoc.createCell(cnd.name));
        row.add(EdbDoc.createCell(cnd.description));
        body.add(row);
      }
      table1.add(body);

      EdbDoc.Container table2 = EdbDoc.createTable("業績リスト");
      EdbDoc.Container row1 = EdbDoc.createTableRow();
      // Both tables take their columns from the same list, so the header order matches the
      // description table.
      for(Column_NameDescription cnd : XLSXCreatorForMT4Evaluation_nameDescriptions){
        row1.add(EdbDoc.createCell(cnd.name));
      }
      table2.add(EdbDoc.createTableHead().add(row1));
      table2.add(EdbDoc.createTableBody().add(mt4container));
      try(PrintStream ps = new PrintStream(new FileOutputStream(tmp)) ){
        EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,"XLSX",ps));
        ep.printStart("業績リスト");
        ep.print(table1,table2);
        ep.printEnd();
      }catch(IOException ex){
        System.err.println(ex);
      }
      tmp.renameTo(file0);
    }
  }

  static class Column_NameDescription {
    String name;
    String description;
    Column_NameDescription(String cn,String desc){
      name = cn;
      description = desc;
    }
  }

  static class MT4Context {
    int resNo = 0;
  }

  static class CollectTeacherInPeriod {
    HashMap<EdbEID,EdbPerson> m_teachers = new HashMap<>();
    List<String> xns;
    EdbDate2 period;
  }

  static class CollectTeacher {
    HashMap<EdbEID,EdbPerson> m_teachers = new HashMap<>();
    List<String> xns;
    EdbDate present;
  }

  static ExtDBArticleResolver.Scopus scopus_resolver = new ExtDBArticleResolver.Scopus();

  /**
   * Adapts one kind of a Works instance to the per-year supplier interface that the tables use.
   */
  static class YearlySupplier_Kind implements YearlyIntValueSupplier {
    Works work;
    int kind;
    YearlySupplier_Kind(Works w,int k){
      work = w;
      kind = k;
    }
    @Override
    public int getYearlyIntValue(int y){
      return work.getKindOfYear(y,kind);
    }
    @Override
    public int getSum() {
      return work.getSumKind(kind);
    }
    @Override
    public boolean checkLatin(){
      return work.checkLatin;
    }
    @Override
    public int getYearlyIntValue_Latin(int y){
      return work.getLatinKindOfYear(y,kind);
    }
    @Override
    public int getSum_Latin() {
      return work.getLatinSumKind(kind);
    }
    @Override
    public boolean hasScopusSupplement(){
      return work.hasScopusSupplement();
    }
    @Override
    public int getYearlyIntValue_ScopusSupplement(int y,String type){
      return work.getScopusSupplementKindOfYear(y,kind,type);
    }
    @Override
    public int getSum_ScopusSupplement(String type){
      return work.getScopusSupplementSumOfKind(kind,type);
    }
  }

  interface YearlyIntValueSupplier {
    public int getYearlyIntValue(int y);
    public int getSum();
    public boolean checkLatin();
    public int getYearlyIntValue_Latin(int y);
    public int getSum_Latin();
    public boolean hasScopusSupplement();
    public int getYearlyIntValue_ScopusSupplement(int y,String type);
    public int getSum_ScopusSupplement(String type);
  }

}
