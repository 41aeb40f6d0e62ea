import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPatent;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPrize;
import jp.ac.ixteria.edb.works.WorksRetriever;

/**
 * Each subclass fixes its table, its kinds, its person and organization columns, and the way a
 * tuple is counted into s_year_kind[year][kind index]. The kind index is the position in its Kind
 * array.
 */
public abstract class Works extends WorksRetriever {

  /** The kinds. */
  Kind[] kinds;

  /** A kind of work. */
  static public class Kind extends WorkKind {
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

  /** Set of eids. */
  protected EIDSet s_year_kind[][];

  /**
	 * Adds the condition to every table condition and executes the request.
	 */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon[],
      EdbCondition c, boolean doQuery) {
    // The same condition goes into the whole-period request and into every per-year request. Null
    // slots mark years that do not overlap the period and are skipped.
    tcon_all.addCondition(c);
    for(int y = 0; y < YEARs; y++)
      if(tcon[y] != null) tcon[y].addCondition(c);
    requestExec(tcon_all, tcon, doQuery);
  }

  /**
   * Same as above for several conditions at once, all added to each request.
   */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon[],
      EdbCondition c[], boolean doQuery) {
    tcon_all.addConditions(c);
    for(int y = 0; y < YEARs; y++)
      if(tcon[y] != null) tcon[y].addConditions(c);
    requestExec(tcon_all, tcon, doQuery);
  }

  /** Cache from EDB EID to Scopus article IDs. */
  static Map<EdbEID, Set<Scopus.ScopusArticleId>> m_edbid2scopusid =
      Collections
          .synchronizedMap(new HashMap<EdbEID, Set<Scopus.ScopusArticleId>>());

  /** Cache from Scopus article ID to Scopus article. */
  static Map<Scopus.ScopusArticleId, EdbExtDB_Scopus.Article> m_scopusid2article =
      Collections
          .synchronizedMap(new HashMap<Scopus.ScopusArticleId, EdbExtDB_Scopus.Article>());

  /**
   * Matches tuples whose @.studentcode has any value.
   */
  static EdbCondition studentCondition(EdbTable tbl, EdbEIDHolder o) {
    return EdbCondition.applyLogic(edb, 2,
        EdbColumnCondition.createCondition(tbl, "@.studentcode").addValueANY());
  }

  /**
   * Only SWorks can report students. For any other WorksAbs this returns false, so with
   * studentContribution on, classifyWork drops every tuple. One student datum in the column is
   * enough for true.
   */
  static boolean isStudentContributed(WorksAbs wa, EdbTuple tuple, String cxn) {
    if(!(wa instanceof SWorks)) return false;
    for(EdbDatum datum : tuple.iterable(cxn)) {
      if(datumIsStudent((SWorks)wa, datum)) return true;
    }
    return false;
  }

  /** Retrieve the Scopus ID related to EDBEID. */
  static Set<Scopus.ScopusArticleId> retrieveScopusIds(EdbEIDHolder eh) {
    EdbEID eid = eh.eid();
    // Only a valid EID can be served from the cache; otherwise the resolver is asked every time.
    if(eid.isValid() && m_edbid2scopusid.containsKey(eid)) return m_edbid2scopusid.get(eid);

    Set<Scopus.ScopusArticleId> s_scopusIds =
        EdbSurvey.articleMetricResolver_scopus.retrieveScopusArticleIds(eh);

    if(eid.isValid()) m_edbid2scopusid.put(eid, s_scopusIds);

    // Also fills the Scopus-ID-to-article cache from the EDB article's own Scopus records, so
    // retrieveScopusArticle can often skip the resolver.
    if(eid.isValid()) {
      EdbArticle article = edb.getTuple(EdbArticle.class, eid);
      if(article != null) {
        for(EdbExtDB_Scopus.Article scopus_article : article.getScopusArticles()) {
          for(Scopus.ScopusArticleId id : scopus_article.getScopusArticleIds()) {
            m_scopusid2article.put(id, scopus_article);
            // Only the first ID of each Scopus record is registered. A lookup by any other ID of
            // the same record misses and goes through the resolver.
            break;
          }
        }
      }
    }

    m_edbid2scopusid.put(eid, s_scopusIds);
    return s_scopusIds;
  }

  /** Retrieve the Scopus article related to Scopus ID. */
  static EdbExtDB_Scopus.Article retrieveScopusArticle(Scopus.ScopusArticleId scopusid) {
    // Entries may hold null, because failed lookups are stored too, so containsKey rather than a
    // null check decides a hit. A Scopus ID that could not be resolved once is therefore never
    // fetched again while the map lives.
    if(m_scopusid2article.containsKey(scopusid)) return m_scopusid2article.get(scopusid);

    EdbExtDB_Scopus.Article scopus_article = null;

    if(scopus_article == null) {
      Logistics.Id details = EdbExtDB_Scopus.createId_DetailsEID(scopusid);
      UTLF ua = null;
      try {
        // Resolver errors are only printed; ua stays null and the method goes on to return and
        // cache null.
        ua = EdbSurvey.utlfResolver.resolve(details);
      } catch (UTLFException | IOException ex) {
        System.err.println(ex);
      }
      if(ua == null)
        System.err.println(details + " is not found.");
      else
        try {
          // The imported object is replaced by the first entry of its getScopusArticles(). If that
          // collection is empty, the imported object itself is kept.
          scopus_article =
              new EdbExtDB_Scopus(edb).importArticleFromDetails(ua, null);
          if(scopus_article != null)
            for(EdbExtDB_Scopus.Article art : scopus_article.getScopusArticles()) {
              scopus_article = art;
              break;
            }
        } catch (UTLFException ex) {
          System.err.println(ex);
        }
    }

    // A mismatch between the requested ID and the article's own IDs is only logged; the article is
    // still returned and cached under the requested ID.
    if(scopus_article != null) {
      Set<Scopus.ScopusArticleId> s_ids = scopus_article.getScopusArticleIds();
      if(!s_ids.contains(scopusid)) {
        System.err.print("retrieveScopusArticle: scopusid are different " + scopusid + " : ");
        for(Scopus.ScopusArticleId id : s_ids) System.err.print("[" + id + "]");
        System.err.println();
      }
    }

    // Stored even when null, and even when the ID check above failed, so later calls return the
    // same result without resolving again.
    m_scopusid2article.put(scopusid, scopus_article);

    return scopus_article;
  }

  /**
	 * Social Cooperation.
	 */
  static class SocialCooperation extends Works {
    static TableInfo myTbl = new TableInfo("社会連携", "socialcooperation");
    static Kind[] myKinds = new Kind[] {
        new Kind(0, "社会連携", "社会連携", "社会連携")
    };

    SocialCooperation() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.person"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      // Slot y holds the request for the part of p that falls in year period y, or null when they
      // do not overlap. Example: if p overlaps only the last two year periods, every other slot
      // stays null.
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      // No request is issued for this table, so student-based counts stay empty.
      return;
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      // With studentContribution on, only tuples whose @.person includes a student are counted.
      // This table has a single kind, so the bucket is always 0.
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.person")) return;
      s_year_kind[y][0].add(tuple.eid());
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple == null) return false;
      for(EdbDatum datum : tuple.seek("@.period")) {
        if(period.isOverlap(datum.getDate2())) return true;
      }
      return false;
    }
  }

  /**
	 * Social Activity.
	 */
  static class SocialActivity extends Works {
    static TableInfo myTbl = new TableInfo("社会活動", "socialactivity");
    static Kind[] myKinds = new Kind[] {
        new Kind(0, "社会活動", "社会活動", "社会活動")
    };

    SocialActivity() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.person"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.post.period", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      // No request is issued for this table, so student-based counts stay empty.
      return;
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      return;
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.person")) return;
      s_year_kind[y][0].add(tuple.eid());
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple == null) return false;
      for(EdbDatum datum : tuple.seek("@.post.period")) {
        if(period.isOverlap(datum.getDate2())) return true;
      }
      return false;
    }
  }

  /**
	 * Prize.
	 */
  static class Prize extends Works {
    static TableInfo myTbl = new TableInfo("賞", "prize");
    static Kind[] myKinds = new Kind[] {
        new Kind(147935, "賞(教育)", "賞(教育)", "教育"),
        new Kind(147936, "賞(研究)", "賞(研究)", "研究"),
        new Kind(147937, "賞(社会)", "賞(社会貢献)", "社会貢献"),
    };

    Prize() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.awardee"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition awardee =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee");
      {
        EdbColumnCondition title;
        if(titles != null)
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title", titles);
        else
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title").addValueNotNULL();
        // The collateral condition ties the awardee to the organization through @.affiliate,
        // together with the title restriction. When titles is null, any non-null title passes.
        EdbCondition sc = EdbCondition.applyLogic(edb, 1,
            EdbColumnCondition.createCondition(myTbl.getTable(), "@.affiliate", o.eid()),
            title);
        awardee.setCollateralCondition(sc);
      }
      requestWorks(wa, p, awardee, doQuery);
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition awardee =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee");
      awardee.setCollateralCondition(studentCondition(myTbl.getTable(), o));
      requestWorks(wa, p, awardee, doQuery);
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.awardee")) return;
      // Every branch below overwrites this, so this value never reaches the array index.
      int kind = Integer.MIN_VALUE;
      // The branch index must follow the order of myKinds: 0 education, 1 research, 2 social
      // contribution. A category of 0 or any unlisted EID counts as research, so every tuple lands
      // in some bucket.
      switch (EdbTC.getFirstValidEID(tuple.seek("@.category")).get()) {
        case 0 :
          kind = 1;
          break;
        case 147935 :
          kind = 0;
          break;
        case 147936 :
          kind = 1;
          break;
        case 147937 :
          kind = 2;
          break;
        default :
          kind = 1;
          break;
      }
      s_year_kind[y][kind].add(tuple.eid());
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbPrize prize = edb.getTuple(EdbPrize.class, eid);
      if(prize == null) return false;
      return period.isInner(prize.getDate());
    }
  }

  /**
	 * Patent.
	 */
  static class Patent extends Works {
    static TableInfo myTbl = new TableInfo("特許", "patent");
    static Kind[] myKinds = new Kind[] {
        new Kind(10463, "特許", "特許", "特許"),
        new Kind(10464, "実用新案", "実用新案", "実用新案"),
        new Kind(373934, "意匠", "意匠", "意匠")
    };

    Patent() {
      super(myTbl, myKinds, false);
    }
    @Override
    public List<String> getPersonXN() {
      return Arrays.asList(new String[] {"@.inventor", "@.applicant"});
    }
    @Override
    public List<String> getOrganizationXN() {
      return Arrays.asList(new String[] {"@.organization"});
    }

    @Override
    public EdbTableCondition baseCondition(EdbDate2 p) {
      return new EdbTableCondition(myTbl.getTable(),
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.apply.date", p));
    }

    @Override
    void requestWorks(WorksAbs wa, EdbDate2 p, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = baseCondition(p);
      EdbTableCondition[] tcon = new EdbTableCondition[YEARs];
      for(int y = 0; y < YEARs; y++) {
        EdbDate2 pp = manager.y2period(y);
        tcon[y] = p.isOverlap(pp) ? baseCondition(p.intersection(pp)) : null;
      }
      requestExec(tcon_all, tcon, condition, doQuery);
    }

    @Override
    void requestPerson(WorksAbs wa, EdbDate2 p, EdbPerson person, boolean doQuery) {
      // Person requests match only @.inventor, although getPersonXN also lists @.applicant.
      requestWorks(wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor", person.eid()),
          doQuery);
    }

    @Override
    void requestOrganization(WorksAbs wa, EdbDate2 p, EdbOrganization o, boolean doQuery) {
      requestWorks(
          wa, p, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()),
          doQuery);
    }

    @Override
    void requestOrganizationByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition inventor =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor");
      {
        EdbColumnCondition title;
        if(titles != null)
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title", titles);
        else
          title = EdbColumnCondition.createCondition(myTbl.getTable(), "@.title").addValueNotNULL();
        // Same construction as for prizes, applied to @.inventor.
        EdbCondition sc = EdbCondition.applyLogic(edb, 1,
            EdbColumnCondition.createCondition(myTbl.getTable(), "@.affiliate", o.eid()),
            title);
        inventor.setCollateralCondition(sc);
      }
      requestWorks(wa, p, inventor, doQuery);
    }

    @Override
    void requestByStudent(
        WorksAbs wa, EdbDate2 p, EdbOrganization o, Collection<EdbEID> titles, boolean doQuery) {
      EdbColumnCondition inventor =
          EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor");
      inventor.setCollateralCondition(studentCondition(myTbl.getTable(), o));
      requestWorks(wa, p, inventor, doQuery);
    }

    @Override
    void classifyWork(WorksAbs wa, EdbTuple tuple, int y) {
      if(EdbSurvey.studentContribution && !isStudentContributed(wa, tuple, "@.inventor")) return;
      // Counted only where @.kind equals the EID of some entry in kinds; a patent of any other
      // kind is not added to any bucket.
      int kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
      for(int k = 0; k < kinds.length; k++) {
        if(kinds[k].eid == kind) s_year_kind[y][k].add(tuple.eid());
      }
    }

    @Override
    boolean isInPeriod(EdbEID eid, EdbDate2 period) {
      EdbPatent patent = edb.getTuple(EdbPatent.class, eid);
      if(patent == null) return false;
      return period.isInner(patent.getApplyDate());
    }
  }

}
