/*
 * Builds HTML and USS summary pages of research outcomes over a span of years for an organization
 * hierarchy read from an EDB database. main parses options, connects to EDB in one of three ways,
 * and loads optional UTLF files into static state: year range, omitted EIDs, listing order,
 * buddies, named groups and student organizations. It then calls execute on one EdbSurvey
 * instance. execute sets up the UTLF resolvers and graph configuration, then builds either the
 * student-contribution page from the StudentOrganization tree or the OWorks tree, which it
 * evaluates with background workers before writing the organization, group and affiliate
 * summaries. Most state lives in static fields, so main and the loaders must fill them before
 * execute runs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * One instance is created, by main, and stored in surveyer; it overrides the omit check and the
 * page header and footer of WorksManager.
 */
public class EdbSurvey extends WorksManager {
    private static final double EdbSurvey_VERSION = 1.0;
    private static EDB edb;
    /**
     * Printed line by line to standard error by usage_and_exit.
     */
    private static String[] usage = new String[] { 
	"Usage: EdbSurvey -version",
	"Usage: EdbSurvey [-top EID] [-conf config] [-user eid] directory"
    };
    /**
     * First target year; TARGET_YEARs is a count of years, so the defaults cover 2004 through
     * 2012, because the end year is start + years - 1. The config keys Target/StartYear and
     * Target/Years override both, and -year-from/-year-to then override the config.
     */
    private static int TARGET_YEAR_S = 2004;
    static int TARGET_YEARs = 9;
    static boolean debug = false;
    static UTLFResolver utlfResolver;
    static Logistics.EqIdRetriever eqIdRetriever;
    /**
     * A negative value turns the limit off; with 0 or more it is logged and appended to the index
     * title as "age<N".
     */
    static int underAge = -1;

    /**
     * Prints every usage line to standard error and ends the JVM with the given status, so callers
     * never continue after it.
     */
    private static void usage_and_exit(int state) {
	for (int i=0; i<usage.length; i++) System.err.println(usage[i]);
	System.exit(state);
    }

    /**
     * Each edb_connect overload replaces the static edb with a new EDB and returns false after a
     * message if connect fails; main then exits with status 1. This overload authenticates with a
     * PKCS#12 file and its password.
     */
    private static boolean edb_connect(String pkcs12file, char[] pas) {
	edb = new EDB();
	if (! edb.connect(pkcs12file, pas)) {
	    System.err.println("Cannot connect to EDB");
	    return false;
	}
	return true;
    }
    private static boolean edb_connect() {
	edb = new EDB();
	if (! edb.connect()) {
	    System.err.println("Cannot connect to EDB");
	    return false;
	}
	return true;
    }
    /**
     * Used by the -user path, with a password typed on standard input.
     */
    private static boolean edb_connect(EdbEID uid, char[] pas) {
	edb = new EDB();
	if (! edb.connect(uid, pas)) {
	    System.err.println("Cannot connect to EDB");
	    return false;
	}
	return true;
    }

    /**
     * Set from the last argument that matches no option; main exits if it is still null or does
     * not exist.
     */
    private static File storeDir = null;
    static URL config = null;
    static URL buddies_config = null;
    static File graphConfigFile = null;
    static StringBuilder css_content = new StringBuilder();
    static StringBuilder javascript_content = new StringBuilder();
    /**
     * Filled from OMIT-EID entries of the config; isOmitted answers by membership here.
     */
    static HashSet<EdbEID> s_omit = new HashSet<EdbEID>();

    /**
     * Wraps a plain int EID so both overloads use the same set.
     */
    boolean isOmitted(final int eid) { return isOmitted(new EdbEID(eid)); }
    @Override
    public boolean isOmitted(EdbEIDHolder eh) {
	return s_omit.contains(eh.eid());
    }

    /**
     * Groups in creation order; makeGroup gives each a 1-based index equal to its position plus
     * one.
     */
    static List<GWorks> groups = new ArrayList<GWorks>();

    /**
     * Looks up a group by exact name or appends a new one, then adds each EID text converted with
     * TextUtility.textToInteger. Repeated names merge: two Group entries named G with members 5
     * and 7 give one group holding both EIDs.
     */
    private void makeGroup(String name, String[] eids) {
	GWorks gw0=null;
	for (GWorks gw : groups) { if (gw.name.equals(name)) { gw0=gw; break; } }
	if (gw0==null) { gw0=new GWorks(this,name,groups.size()+1); groups.add(gw0); }
	
	for (int i=0; i<eids.length; i++) { gw0.add(TextUtility.textToInteger(eids[i])); }
    }

    /**
     * Hands w to every group containing eid, so one works object can land in several groups or in
     * none.
     */
    static void regist(EdbEID eid, WorksAbs w) {
	for (GWorks gw : groups) { if (gw.contains(eid)) gw.regist(eid,w); }
    }

    /**
     * Filled from LAYER1-ORDER; execute moves the top's children with these EIDs to the front, in
     * this order.
     */
    static List<EdbEID> layer1_listing_order = new ArrayList<EdbEID>();

    /**
     * Missing Target keys keep the current values, and missing EID keys become 0. Any exception is
     * printed and gives false, but entries already added to the static collections stay. main
     * ignores the return value.
     */
    private boolean load_utlf_config(URL url) {
	System.err.println("Config file: " + url);
	try {
	    UTLF config = new UTLF(url);
	    UDict dict = config.getContentDict();

	    // The integers are read as long and cast to int.
	    TARGET_YEAR_S = (int) dict.getInteger(new UPath("Target","StartYear"), TARGET_YEAR_S);
	    TARGET_YEARs = (int) dict.getInteger(new UPath("Target","Years"), TARGET_YEARs);
	    
	    for (UDict ud : dict.getObjectList(UDict.class,"OMIT-EID")) {
		s_omit.add(new EdbEID((int) ud.getInteger("EID", 0)));
	    }

	    for (UDict ud : dict.getObjectList(UDict.class,"LAYER1-ORDER")) {
		int eid = (int) ud.getInteger("EID", 0);
		layer1_listing_order.add(new EdbEID(eid));
	    }

	    // Buddy entries here and in the separate -buddies file both go through registBuddy.
	    for (UDict ud : dict.getObjectList(UDict.class,"BUDDIES")) {
		registBuddy(ud);
	    }

	    // JavaScript blocks are concatenated in file order; execute passes the result to
	    // WorksPage.makeJavaScript.
	    for (UString us : dict.getObjectList(UString.class,"JavaScript")) {
		javascript_content.append(us.getText());
	    }
	    
	    // Each Member's EID text, defaulting to "0", joins the group named by Name; Group entries
	    // without a Name all merge into one group named "".
	    for (UDict g : dict.getObjectList(UDict.class,"Group")) {
		String name = g.getText("Name", "");
		for (UDict m : g.getObjectList(UDict.class,"Member")) {
		    makeGroup(name,new String[] { m.getText("EID","0") });
		}
	    }
            return true;
        } catch (Exception ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * Reads only the BUDDIES list; errors are handled as in load_utlf_config.
     */
    private boolean load_utlf_buddies_config(URL url) {
	System.err.println("Buddies Config file: " + url);
	try {
	    UTLF config = new UTLF(url);
	    UDict dict = config.getContentDict();

	    for (UDict ud : dict.getObjectList(UDict.class,"BUDDIES")) {
		registBuddy(ud);
	    }
            return true;
        } catch (Exception ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * Every StudentOrganization registers itself here by unique_id in its constructor; setup
     * resolves Children ids only through this map.
     */
    static Map<String,StudentOrganization> m_id2student_organization = new HashMap<String,StudentOrganization>();

    /**
     * A node of the student organization tree: layer 0 is the synthetic top, layer 1 the top-level
     * entries of the file, and deeper layers nested Children. The three sets hold normalized
     * faculty, department and division names; after setup each node's sets also contain its
     * descendants' names.
     */
    static class StudentOrganization {
	int layer;
	String name;
	String unique_id;
	UDict dict;
	UDate from;
	UDate to;
	Set<String> s_facs = new HashSet<String>();
	Set<String> s_depts = new HashSet<String>();
	Set<String> s_divs = new HashSet<String>();
	List<StudentOrganization> l_children = new ArrayList<StudentOrganization>();
	
	SWorks sworks;

	/**
	 * On a duplicate unique_id the first node keeps the map entry; this object is still built but
	 * cannot be found by id.
	 */
	StudentOrganization(int l, String n, String id, UDict d) {
	    layer=l; name=n; unique_id=id; dict=d;
	    if (m_id2student_organization.containsKey(unique_id)) {
		System.err.println("StudentOrganization: ERROR : duplicated unique_id : " + unique_id);
	    } else {
		m_id2student_organization.put(unique_id,this);
	    }

	}
	
	/**
	 * Runs its body only once, because sworks becomes non-null first. Each Children entry, either
	 * a dict with UniqueID or a plain string, is resolved through the map; empty ids are skipped,
	 * and unknown ids are reported and skipped. Each child is set up recursively and its sets
	 * merged into this node. The SWorks is created before the merge. All nodes must already be
	 * constructed, and surveyer and topEID set.
	 */
	void setup() {
	    if (sworks!=null) return;
	    sworks = SWorks.createSWorks(surveyer,this,topEID,surveyer.getPeriod());
	    for (UObject uo : dict.getObjectList(UObject.class, "Children")) {
		String id = null;
		if (uo.isDict()) {
		    id = uo.asDict().getText("UniqueID","");
		} else if (uo.isString()) {
		    id = uo.asString().getText();
		}
		if (! TextUtility.textIsValid(id)) continue;
		StudentOrganization child = m_id2student_organization.get(id);
		if (child == null) {
		    System.err.println("StudentOrganization: ERROR : unique_id(" + id + ") is not found.");
		    continue;
		}
		l_children.add(child);
		child.setup();
		s_facs.addAll(child.s_facs);
		s_depts.addAll(child.s_depts);
		s_divs.addAll(child.s_divs);
	    }
	}
	
	/**
	 * Prefix stripped by add before a name is stored.
	 */
	final static String T_top1 = "徳島大学|";
	/**
	 * Normalizes a name: T_top1 + "A|B" and plain "A|B" are both stored as "A.B". Pattern.quote is
	 * needed because a bare "|" is regex alternation and would match the empty string everywhere;
	 * quoteReplacement keeps the replacement literal.
	 */
	void add(Set<String> set, String text) {
	    if (text.startsWith(T_top1)) text = text.substring(T_top1.length());
	    text = text.replaceAll(Pattern.quote("|"), Matcher.quoteReplacement("."));
	    set.add(text);
	}
	
	/**
	 * One line with the name, id and any non-empty sets, then each child one tab deeper.
	 */
	void print(PrintStream out, String indent) {
	    out.print(indent + name + " (" + unique_id + ") ");
	    if (! s_facs.isEmpty()) out.print("Faculty: " + s_facs);
	    if (! s_depts.isEmpty()) out.print("Department: " + s_depts);
	    if (! s_divs.isEmpty()) out.print("Division: " + s_divs);
	    out.println();
	    for (StudentOrganization c : l_children) c.print(out, indent + "\t");
	}
	
	/**
	 * Looks up the code with egLookup, returning false on null. It returns true at the first
	 * record whose faculty, department or division is in this node's matching set; an empty set
	 * never matches. Faculty warnings appear only at layer 0, and department or division warnings
	 * only after an earlier level in the same record has matched.
	 */
	boolean isStudent(String studentcode) {
	    UTLF u = edb.egLookup("studentcode", studentcode + " LANG=code");
	    if (u == null) return false;
	    for (UDict dict : u.getObjectList(UDict.class)) {
		boolean is = false;
		String fac = dict.getText(new UPath("所属","FACULTY"),"");
		String dept = dict.getText(new UPath("所属","DEPARTMENT"),"");
		String div = dict.getText(new UPath("所属","DIVISION"),"");
		if (TextUtility.textIsValid(fac)) {
		    if (! s_facs.isEmpty()) {
			if (s_facs.contains(fac)) {
			    is = true;
			} else if (layer==0) {
			    System.err.println("isStudent: WARNING : (FACULTY) " + fac + " is not found.");
			}
		    }
		}
		if (TextUtility.textIsValid(dept)) {
		    if (! s_depts.isEmpty()) {
			if (s_depts.contains(dept)) {
			    is = true;
			} else if (layer>=1) {
			    if (is) System.err.println("isStudent: WARNING : (DEPARTMENT) " + dept + " is not found.");
			}
		    }
		}
		if (TextUtility.textIsValid(div)) {
		    if (! s_divs.isEmpty()) {
			if (s_divs.contains(div)) {
			    is = true;
			} else if (layer>=2) {
			    if (is) System.err.println("isStudent: WARNING : (DIVISION) " + div + " is not found.");
			}
		    }
		}
		if (is) return true;
	    }
	    return false;
	}
    }

    /**
     * Builds the node and, recursively at layer+1, one node for each nested Children dict. Their
     * return values are dropped because the constructor already registered them; setup links them
     * later by UniqueID. Only the first From and the first To date are kept.
     */
    private static StudentOrganization parse_student_organization(UDict so, int layer) {
	StudentOrganization org = new StudentOrganization(layer,so.getText("Name",""), so.getText("UniqueID",""), so);
	for (UString o : so.getObjectList(UString.class,"FACULTY")) org.add(org.s_facs,o.getText());
	for (UString o : so.getObjectList(UString.class,"DEPARTMENT")) org.add(org.s_depts,o.getText());
	for (UString o : so.getObjectList(UString.class,"DIVISION")) org.add(org.s_divs,o.getText());
	for (UDate o : so.getObjectList(UDate.class,"From")) { org.from=o; break; }
	for (UDate o : so.getObjectList(UDate.class,"To")) { org.to=o; break; }
	for (UDict o : so.getObjectList(UDict.class, "Children")) {
	    parse_student_organization(o,layer+1);
	}
	return org;
    }

    /**
     * Creates the synthetic layer-0 top with id "all" before parsing, then parses each top-level
     * dict at layer 1 and records its unique_id as a string child of the top, for setup to
     * resolve. On an exception the error is printed and false returned, which main ignores.
     */
    private static boolean load_student_organization(File path) {
	System.err.println("Student Organizations file: " + path);
	try {
	    UTLF orgs = new UTLF(path);
	    UDict topDict = new UDict();
	    topDict.addNodeObject("Name", new UString("サンプル学院"));
	    topDict.addNodeObject("UniqueID", new UString("all"));
	    student_organization_top = new StudentOrganization(0,"サンプル学院","all",topDict);
	    for (UDict so : orgs.getObjectList(UDict.class)) {
		StudentOrganization org = parse_student_organization(so,1);
		topDict.addNodeObject("Children", new UString(org.unique_id));
	    }
            return true;
        } catch (Exception ex) {
	    System.err.println(ex);
	}
	return false;
    }

    /**
     * EdbEID.NULL means no -user was given, so main uses another connection path.
     */
    private static EdbEID userEID = EdbEID.NULL;
    static WorksGraph.Config graphConfig;
    static String gridName;
    static boolean studentContribution = false;
    static boolean outcomesForFinance = false;
    static boolean forOrganizationEvaluation = false;
    static boolean forMT4Evaluation = false;

    /**
     * Organization evaluation wins when both flags are set; empty when neither is.
     */
    static String getTitlePrefix() {
	if (forOrganizationEvaluation) {
	    return "（組織別評価用）";
	} else if (forMT4Evaluation) {
	    return "（第4期法人評価用）";
	}
	return "";
    }
    static boolean onlyRegularTeachers = false;
    static boolean withGroup = true;
    static boolean onlyArticle = false;

    static File path_student_organization = null;
    static StudentOrganization student_organization_top;

    /**
     * Synchronized so worker threads can add concurrently.
     */
    static Set<EdbEID> s_nonCodeStudentInfo = Collections.synchronizedSet(new HashSet<EdbEID>());

    /**
     * Filled from worker threads under the lock on this dict; the student branch of execute saves
     * it as student-contributors.utlf after all workers finish.
     */
    static UDict dict_studentContributors = new UDict();
    static void addStudentContributor(UPath path, UTLFId sid) {
	synchronized(dict_studentContributors) {
	    dict_studentContributors.addNodeObject(path, new UReference(sid), true);
	}
    }

    /**
     * The SSL client socket factory is initialized only when CA certificates, CRL entries, a
     * PKCS#12 file and a password file are all given.
     */
    private static Set<File> pkiCACerts = new HashSet<File>();
    private static Set<File> pkiCRLURLs = new HashSet<File>();
    private static String pkcs12file = null;
    /**
     * A file path, not the password itself: main reads the password from its first line, and it is
     * also passed as a File to RMSSLClientSocketFactory.
     */
    private static String pkcs12pass = null;
    private static boolean rmiSSL = false;

    static EdbEID topEID;
    static ArticleMetricResolver.ArticleMetricResolver_Scopus articleMetricResolver_scopus;
    static EdbSurvey surveyer;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
	// Autoflushing UTF-8 streams so the non-ASCII titles and messages print intact.
	System.setOut(new PrintStream(System.out,true,"UTF-8"));
	System.setErr(new PrintStream(System.err,true,"UTF-8"));
	// -version is recognized only as the first argument.
	if (args.length >= 1 && args[0].equals("-version")) {
	    System.out.println(Double.toString(EdbSurvey_VERSION));
	    System.exit(0);
	}
	// Reference date defaults to +1 year, March 31; the three values are copied into the surveyer
	// unchanged.
	int Reference_YearDelta=1;
	int Reference_Month=3;
	int Reference_Day=31;
	int yearFrom=0;
	int yearTo=0;
	boolean fiscal=true;
	topEID = EDB.EID_MyOrganizationTop;
	// A valued option takes the next argument. If it is last, its i+1 test fails and it falls to
	// the final else, becoming storeDir. Any other argument also replaces storeDir, so "-top 123 a
	// b" sets topEID 123 and storeDir b.
	for (int i=0; i<args.length; i++) {
	    if (args[i].equals("-top") && i+1<args.length) {
		topEID = new EdbEID(TextUtility.textToInteger(args[++i]));
	    } else if (args[i].equals("-conf") && i+1<args.length) {
		config = new URI(args[++i]).toURL();
	    } else if (args[i].equals("-buddies") && i+1<args.length) {
		buddies_config = new URI(args[++i]).toURL();
	    } else if (args[i].equals("-graph-conf") && i+1<args.length) {
		graphConfigFile = new File(args[++i]);
	    } else if (args[i].equals("-user") && i+1<args.length) {
		userEID = new EdbEID(TextUtility.textToInteger(args[++i]));
	    } else if (args[i].equals("-grid") && i+1<args.length) {
		gridName = args[++i];
	    } else if ("-pki-ca-crt".equals(args[i]) && i+1<args.length) {
		pkiCACerts.add(new File(args[++i]));
	    } else if ("-pki-crl-url".equals(args[i]) && i+1<args.length) {
		pkiCRLURLs.add(new File(args[++i]));
	    } else if (args[i].equals("-pkcs12") && i+1<args.length) {
		pkcs12file = args[++i];
	    } else if (args[i].equals("-pass") && i+1<args.length) {
		pkcs12pass = args[++i];
	    } else if (args[i].equals("-rmi-ssl")) {
		rmiSSL = true;
	    } else if (args[i].equals("-under-age") && i+1<args.length) {
		underAge = TextUtility.textToInteger(args[++i]);
	    } else if (args[i].equals("-reference-year-delta") && i+1<args.length) {
		Reference_YearDelta = TextUtility.textToInteger(args[++i]);
	    } else if (args[i].equals("-reference-month") && i+1<args.length) {
		Reference_Month = TextUtility.textToInteger(args[++i]);
	    } else if (args[i].equals("-reference-day") && i+1<args.length) {
		Reference_Day = TextUtility.textToInteger(args[++i]);
	    } else if (args[i].equals("-rtf")) {
	    } else if (args[i].equals("-student-contribution")) {
		studentContribution = true;
	    } else if (args[i].equals("-outcomes-for-finance")) {
		outcomesForFinance = true;
	    } else if (args[i].equals("-for-organization-evaluation")) {
		forOrganizationEvaluation = true;
	    } else if (args[i].equals("-for-mt4-evaluation")) {
		forMT4Evaluation = true;
	    } else if (args[i].equals("-year-from") && i+1<args.length) {
		yearFrom = TextUtility.textToInteger(args[++i]);
	    } else if (args[i].equals("-year-to") && i+1<args.length) {
		yearTo = TextUtility.textToInteger(args[++i]);
	    } else if ("-use-fiscal-year".equals(args[i])) {
		fiscal = true;
	    } else if ("-use-civil-year".equals(args[i])) {
		fiscal = false;
	    } else if (args[i].equals("-student-organization") && i+1<args.length) {
		path_student_organization = new File(args[++i]);
	    } else {
		storeDir = new File(args[i]);
	    }
	}

	if (underAge>=0) System.err.println("UnderAge: " + underAge);
	System.err.println("ReferenceDate: +" + Reference_YearDelta + "/" + Reference_Month + "/" + Reference_Day);

	if (pkiCACerts.size()>0 && TextUtility.textIsValid(pkcs12file) && TextUtility.textIsValid(pkcs12pass) && pkiCRLURLs.size()>0) {
	    RMSSLClientSocketFactory.initialize(pkiCACerts.toArray(new File[0]),new File(pkcs12file),new File(pkcs12pass),pkiCRLURLs.toArray(new File[0]));
	}

	if (TextUtility.textIsValid(gridName)) Media.setupDefaultGrid(gridName);

	// Finance mode limits output to regular teachers and articles; both evaluation modes do the
	// same and also drop the group section.
	if (outcomesForFinance) {
	    onlyRegularTeachers = true;
	    onlyArticle = true;
	}
	
	if (forOrganizationEvaluation || forMT4Evaluation) {
	    onlyRegularTeachers = true;
	    withGroup = false;
	    onlyArticle = true;
	}

	// Connection priority is PKCS#12 first, then -user, then EDB's default connect; the last two
	// choose the "public" database unless finance mode is on.
	if (pkcs12file != null) {
	    String s = null;
	    if (TextUtility.textIsValid(pkcs12pass)) {
		BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12pass))));
		s = sin.readLine();
		sin.close();
	    }
	    // Prompts on standard input when no password file was given or it yields no line.
	    if (s == null) {
		BufferedReader sin = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
		System.err.print("pkcs12 decryption password: ");
		s = sin.readLine();
	    }
	    if (! edb_connect(pkcs12file,s.toCharArray())) usage_and_exit(1);
	} else if (userEID.isValid()) {
	    BufferedReader sin = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
	    System.err.print(userEID + "'s password: ");
	    String s = sin.readLine();
	    if (! edb_connect(userEID,s.toCharArray())) usage_and_exit(1);
	    // A successful login as a different operator EID still exits.
	    if (! edb.operator().equals(userEID)) usage_and_exit(1);
	    if (!outcomesForFinance) edb.egChooseDB("public");
	} else {
	    if (! edb_connect()) usage_and_exit(1);
	    if (!outcomesForFinance) edb.egChooseDB("public");
	}
	surveyer = new EdbSurvey(edb);
	WorksAbs.manager = surveyer;
	surveyer.Reference_YearDelta = Reference_YearDelta; 
	surveyer.Reference_Month = Reference_Month;
	surveyer.Reference_Day = Reference_Day;
	// The config loads after connecting, and -year-from then overrides it: -year-from 2010
	// -year-to 2015 gives start 2010 and 6 years. -year-to alone is ignored, and -year-from alone
	// keeps the configured count.
	if (config != null) surveyer.load_utlf_config(config);
	if (yearFrom != 0) {
	    TARGET_YEAR_S = yearFrom;
	    if (yearTo!=0) TARGET_YEARs = yearTo - yearFrom + 1;
	}
	if (buddies_config != null) surveyer.load_utlf_buddies_config(buddies_config);

	if (path_student_organization != null) load_student_organization(path_student_organization);
	System.err.println("Using " + (fiscal ? "FISCAL" : "CIVIL") + " Year");
	// The end year is start + years - 1, e.g. 2004 and 9 give 2004 to 2012.
	surveyer.setTerm(TARGET_YEAR_S,TARGET_YEAR_S+TARGET_YEARs-1,fiscal);
	// Groups were created during config loading, before the term existed, so their period is
	// assigned only now.
	for (GWorks g : groups) g.worksPeriod = surveyer.getPeriod();

	// The output directory is checked only after connecting.
	if (storeDir == null) usage_and_exit(1);
	if (! storeDir.exists()) {
	    System.err.println("Directory (" + storeDir + ") is not exist.");	    
	    usage_and_exit(1);
	}

	surveyer.setTopDir(storeDir);
	edb.setWorkers(64);
	edb.setTaskQueueSize(1024);
	surveyer.execute(topEID);
	edb.egClose();
	System.exit(0);
    }

    EdbSurvey(EDB edb) { super(edb); }

    /**
     * Requires main's static setup. The order is page and resolver setup, mandatory graph config,
     * the EDB transaction, then one of two page builds, and finally egEnd and graph termination.
     */
    void execute(EdbEID topEID) {

	// Pages are rooted at storeDir; with delayed writes nothing is final until
	// WorksPage.waitWriters returns.
	WorksPage.initialize(storeDir.toString());
	WorksPage.setGlobalUSSOutputMask(69);
	WorksPage.setDelayWrite(true);
	WorksPage.setStyleSheet(new File("css/common.css"));
	WorksPage.makeJavaScript(javascript_content);

	// The student mode builds a repository resolver with a 262144-entry cache. The other mode
	// passes false as the second client argument, also creates eqIdRetriever and makes the
	// resolver UTLFFactory's default.
	if (studentContribution) {
	    UTLFRepositoryClient repository = Logistics.createRepositoryClient(true,true);
	    utlfResolver = new UTLFRepositoryResolver(repository,1);
	    utlfResolver.setCacheCapacity(262144);
	    Logistics.setUTLFResolver(utlfResolver);
	    edb.setUTLFResolver(utlfResolver);

	} else {
	
	    UTLFRepositoryClient repository = Logistics.createRepositoryClient(true,false);
	    utlfResolver = new UTLFRepositoryResolver(repository,1);
	    Logistics.setUTLFResolver(utlfResolver);
	    eqIdRetriever = new Logistics.EqIdRetriever(utlfResolver,true);
	    utlfResolver.setCacheCapacity(262144);
	    UTLFFactory.setDefaultResolver(utlfResolver);
	    edb.setUTLFResolver(utlfResolver);
	}
	articleMetricResolver_scopus = new ArticleMetricResolver.ArticleMetricResolver_Scopus(edb);
	edb.setTextOperationVerbose(false);

	// The graph configuration is mandatory: if it is absent or unreadable, the JVM exits with
	// status 1 before any EDB transaction begins.
	if (graphConfigFile != null) {
	    try {
		UTLF u = new UTLF(graphConfigFile);
		if (u!=null) {
		    graphConfig = new WorksGraph.Config(u.getContentDict());
		    graphConfig.setNumberOfMakers(64);
		}
	    }
	    catch (UTLFException |IOException ex) {
		System.err.println(ex);
		System.exit(1);
	    }
	} else {
	    System.err.println("Option -graph-conf must be set.");
	    System.exit(1);
	}
	// setGrapher runs before target and initialize are set; graphConfig.terminate is called at the
	// end of execute.
	setGrapher(graphConfig);
	graphConfig.target = -1;
	graphConfig.initialize();
	// 32 evaluation workers; personPrinters starts with one worker and is raised later.
	WorksAbs.evaluateManager = new WorksAbs.EvaluateManager(surveyer,32);
	PWorks.personPrinters = new WorksAbs.EvaluateManager(surveyer,1);

	System.err.println("Target: " + TARGET_YEAR_S + " - " + (TARGET_YEAR_S+TARGET_YEARs-1));

	if (studentContribution) {
	    edb.setLookupCacheCapacity(16384);
	}
	
	edb.egBegin();
	// The present date is May 1 of the year after the range, e.g. 2004 + 9 gives 2013-05-01; set
	// inside the transaction begun just above.
	edb.setPresent(new EdbDate(TARGET_YEAR_S+TARGET_YEARs,5,1).intValue());

	Works.initialize(this);

	if (studentContribution) {
	    // Student mode needs the tree from -student-organization and exits without it.
	    if (student_organization_top == null) usage_and_exit(1);
	    student_organization_top.setup();
	    student_organization_top.sworks.evaluate(0,true);
	    
	    WorksPage page = new WorksPage(edb,"index");
	    page.omitHeader(true);
	    page.omitFooter(true);
	    if (! page.open("学生貢献", WorksPage.F_HTML, WorksPage.F_USS)) usage_and_exit(1);
	    page.htmlPuts("\t<div id=\"container\">\n");
	    page.print(WorksPage.F_HTML, createHTMLHeader(page, "学生貢献のある研究業績等"));
	    page.clearEOI();
	    page.print(WorksPage.F_HTML, page.createLinkToMedia(page,WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
	    WorksAbs.printExplainForStudentContribution(page);
	    page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "学生貢献のある研究業績等の集計"));
	    page.htmlPuts("\t\t<div class=\"contents\">\n");
	    page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:95%\">\n");
	    student_organization_top.sworks.printOSummaryHeader(page,"組織");
	    student_organization_top.sworks.printOSummaryContent(page, student_organization_top.sworks, null, true);
	    // After the top's own row comes one row per layer-1 child; deeper levels get no rows here,
	    // and each name is logged as progress.
	    for (StudentOrganization so : student_organization_top.l_children) {
		System.err.println(so.name);
		student_organization_top.sworks.printOSummaryContent(page, so.sworks, null, true);
	    }
	    page.htmlPuts("</table>");
	    student_organization_top.sworks.printOSummaryTrailer(page);
	    page.htmlPuts("\t\t</div>\n");
	    // Raises personPrinters to 32, then waits for it, the page writers and the EDB workers, so
	    // the contributor dict is complete before saving.
	    PWorks.personPrinters.setWorkers(32);
	    PWorks.personPrinters.waitForWorkers();
	    WorksPage.waitWriters();
	    EdbSurvey.edb.waitForWorkers();

	    // A failed save is only printed; the page is still completed.
	    try {
		UTLF u = new UTLF();
		u.setTitle("貢献した学生のリスト");
		u.setDateNow();
		u.setContentDict(dict_studentContributors);
		u.save(new File("student-contributors.utlf"));
	    } catch (UTLFException | IOException ex) {
		System.err.println(ex);
	    }

	    page.print(WorksPage.F_HTML, createHTMLFooter(page));
	    page.htmlPuts("\t</div>\n");
	    page.close();
	} else {

	    OWorks top = OWorks.createOWorks(this, topEID, surveyer.getPeriod());
	    // A null OWorks for topEID exits with status 1.
	    if (top==null) usage_and_exit(1);
	    // LAYER1-ORDER entries of the config come first among the top's children, in that order.
	    Map<EdbEID,OWorks> m_layer1 = new java.util.LinkedHashMap<EdbEID,OWorks>();
	    // With order [B] and children A, B, C, m_layer1 gets B, then putAll adds A and C while B
	    // keeps its place, giving B, A, C; the result is written back into m_children.
	    for (EdbEID e : layer1_listing_order) { if (top.worksStratum.m_children.containsKey(e)) m_layer1.put(e, top.worksStratum.m_children.get(e)); }
	    m_layer1.putAll(top.worksStratum.m_children);
	    top.worksStratum.m_children.clear();
	    top.worksStratum.m_children.putAll(m_layer1);
	    
	    // Buddies are adjusted after the reordering and before any evaluation.
	    OWorks.adjustBuddies(this);

	    // Six daemon workers, so they never keep the JVM alive. Each person task skips pages
	    // already evaluated, and the marker task queued after them raises personPrinters to two
	    // workers.
	    WorksAbs.EvaluateManager backgroundWorkers = new WorksAbs.EvaluateManager(this,6);
	    backgroundWorkers.setWorkerAsDaemon(true);
	    for (PWorks w : PWorks.hm_pworks.values()) backgroundWorkers.startWorker(()->{
		    if (w.pageIsEvaluated.get()) return;
		    w.evaluate();
		}, 0);
	    backgroundWorkers.startWorker(()->{
		    System.err.println("[END-OF-PERSON]");
		    PWorks.personPrinters.setWorkers(2);
		}, 0);

	    if (! forMT4Evaluation) {
		// Five rounds, each requesting works for every bottom-level organization, then evaluating
		// them, then logging a marker. ll is needed because the lambda can only capture an
		// effectively final local, and l changes.
		for (int l=0; l<5; l++) {
		    for (OWorks w : OWorks.hm_oworks.values()) backgroundWorkers.startWorker(()->{
			    if (w.pageIsEvaluated.get()) return;
			    if (w.isBottom()) {
				w.requestWorks();
			    }
			}, 0);
		    for (OWorks w : OWorks.hm_oworks.values()) backgroundWorkers.startWorker(()->{
			    if (w.pageIsEvaluated.get()) return;
			    if (w.isBottom()) {
				w.evaluate(10,false);
			    }
			}, 0);
		    final int ll=l;
		    backgroundWorkers.startWorker(()->{ System.err.println("[END-OF-BOTTOM: " + ll + "]"); }, 0);
		}
	    }

	    // The top is evaluated on this thread while the background tasks may still run; those
	    // tasks check pageIsEvaluated first.
	    top.evaluate(0,true);

	    WorksPage page = new WorksPage(edb,"index");
	    page.omitHeader(true);
	    page.omitFooter(true);
	    // Both evaluation prefixes can apply; the MT4 prefix is added last and so appears first.
	    String title = outcomesForFinance ? "成果を中心とする実績状況" : "組織業績";
	    if (forOrganizationEvaluation) title = "（組織別評価用）" + title;
	    if (forMT4Evaluation) title = "（第4期法人評価用）" + title;
	    if (underAge >= 0) title += " - (age<" + underAge + ")";
	    if (! page.open(title, WorksPage.F_HTML, WorksPage.F_USS)) usage_and_exit(1);
	    page.htmlPuts("\t<div id=\"container\">\n");
	    page.print(WorksPage.F_HTML, createHTMLHeader(page, title));
	    page.clearEOI();
	    page.print(WorksPage.F_HTML, page.createLinkToMedia(page,WorksPage.F_USS).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

	    page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "組織階層による集計"));
	    page.htmlPuts("\t\t<div class=\"contents\">\n");
	    page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:70%\">\n");
	    top.printOSummaryHeader(page,"組織");
	    // The first row summarises the top itself.
	    top.printOSummaryContent(page, top, null, true);
	    Set<EdbEID> s_decendants = top.worksStratum.getDecendants();

	    // Evaluation modes print only children whose EIDs are in a fixed set; the default prints
	    // every child and then every buddy. In all modes an entry is skipped when
	    // buddyIsSucceededBy reports true for its EID against the top's descendants.
	    if (forOrganizationEvaluation) {
		// organizations shown for this evaluation
		HashSet<EdbEID> s_tobe_prints = new HashSet<EdbEID>();
		s_tobe_prints.add(new EdbEID(323407));
		s_tobe_prints.add(new EdbEID(293182));
		s_tobe_prints.add(new EdbEID(310345));
		s_tobe_prints.add(new EdbEID(349713));
		s_tobe_prints.add(new EdbEID(444699));
		for (OWorks oe : top.worksStratum.m_children.values()) {
		    if (buddyIsSucceededBy(oe.worksStratum.eid(), s_decendants)) continue;
		    if (s_tobe_prints.contains(oe.worksStratum.eid())) top.printOSummaryContent(page, oe, oe.caption, true);
		}
	    } else if (forMT4Evaluation) {
		// organizations shown for this evaluation
		HashSet<EdbEID> s_tobe_prints = new HashSet<EdbEID>();
		s_tobe_prints.add(new EdbEID(323407));
		s_tobe_prints.add(new EdbEID(293182));
		s_tobe_prints.add(new EdbEID(310345));
		s_tobe_prints.add(new EdbEID(349713));
		s_tobe_prints.add(new EdbEID(371887));
		for (OWorks oe : top.worksStratum.m_children.values()) {
		    if (buddyIsSucceededBy(oe.worksStratum.eid(), s_decendants)) continue;
		    if (s_tobe_prints.contains(oe.worksStratum.eid())) top.printOSummaryContent(page, oe, oe.caption, true);
		}
	    } else {
		for (OWorks oe : top.worksStratum.m_children.values()) {
		    if (buddyIsSucceededBy(oe.worksStratum.eid(), s_decendants)) continue;
		    top.printOSummaryContent(page, oe, oe.caption, true);
		}
		
		for (OWorks oe : top.worksStratum.m_buddies.values()) {
		    if (buddyIsSucceededBy(oe.worksStratum.eid(), s_decendants)) continue;
		    top.printOSummaryContent(page, oe, oe.caption, true);
		}
	    }

	    page.htmlPuts("</table>");
	    top.printOSummaryTrailer(page);
	    // Notes under the table state which organizations are shown; MT4 mode adds a policy box
	    // whose thresholds are formatted with one decimal by textFromReal.
	    if (forOrganizationEvaluation) {
		EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition, EdbDoc.TextSize.p90);
		dl.add(new EdbDoc.Text("※…本ページでは，組織別評価の対象組織（研究）のみを表示しています．")
		       .enclosedBy(EdbDoc.CT.DefinitionDescription));
		page.getHTML().print(dl);
	    } else if (forMT4Evaluation) {
		EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition, EdbDoc.TextSize.p90);
		dl.add(new EdbDoc.Text("※…本ページでは，第4期法人評価の現況分析単位（研究）の組織のみを表示しています．")
		       .enclosedBy(EdbDoc.CT.DefinitionDescription));
		page.getHTML().print(dl);
		page.getHTML().print(new EdbDoc.Container(EdbDoc.CT.DefinitionList)
				     .add(new EdbDoc.Text("業績抽出の方針").enclosedBy(EdbDoc.CT.DefinitionTerm),
					  new EdbDoc.Container(EdbDoc.CT.UnorderedList)
					  .add(new EdbDoc.Text("被引用数，論文インパクト（FWCI，C.B.），掲載ジャーナルのインパクト（SNIP，TOP%ile）等のエビデンスが提示できる業績を抽出する．").enclosedBy(EdbDoc.CT.ListItem),
					       new EdbDoc.Container().add(new EdbDoc.Text("抽出の条件:"),
									  new EdbDoc.Container(EdbDoc.CT.UnorderedList)
									  .add(new EdbDoc.Text("業績発表前1年間に責任著者が当該組織に所属していること").enclosedBy(EdbDoc.CT.ListItem),
									       EdbDoc.createListItem().add(new EdbDoc.Text("発表後" + TextUtility.textFromReal(1, 2.0) + "年以上の業績："),
													   new EdbDoc.Container(EdbDoc.CT.UnorderedList)
													   .add(new EdbDoc.Text("被引用数が経過年数×" + TextUtility.textFromReal(1, 2.5) + "回以上（被引用数を示す）").enclosedBy(EdbDoc.CT.ListItem),
														new EdbDoc.Text("論文Top% ≦" + TextUtility.textFromReal(1, 10.0) + "（論文Top%を示す）").enclosedBy(EdbDoc.CT.ListItem))),
									       EdbDoc.createListItem().add(new EdbDoc.Text("発表後" + TextUtility.textFromReal(1, 2.0) + "年未満の業績："),
													   new EdbDoc.Container(EdbDoc.CT.UnorderedList)
													   .add(new EdbDoc.Text("論文Top% ≦" + TextUtility.textFromReal(1, 10.0) + " かつ 被引用数が" + TextUtility.textFromReal(1, 4.0) + "回以上（被引用数を示す）").enclosedBy(EdbDoc.CT.ListItem))),
									       new EdbDoc.Text("ジャーナルTop% ≦" + TextUtility.textFromReal(1, 10.0) + "のジャーナルに掲載されている．（ジャーナルTop%を示す）").enclosedBy(EdbDoc.CT.ListItem)))
					       .enclosedBy(EdbDoc.CT.ListItem),
					       new EdbDoc.Text("「論文の被引用数，ジャーナルTOP%はエルゼビア社の文献情報データベースScopusに基づくものである．なお，一論文に対応するScopusの登録情報が複数存在する場合には被引用数はそれらの合計を用い，ジャーナルTOP%が複数の分野で示される場合にはそれらうち最上位のものを用いた．」").enclosedBy(EdbDoc.CT.ListItem))
					  .enclosedBy(EdbDoc.CT.DefinitionDescription))
				     .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox));
	    }
	    page.htmlPuts("\t\t</div>\n");

	    // Groups are evaluated on eight workers, and waitForWorkers must return before printing
	    // because each row uses the evaluated results; rows follow the order of groups.
	    if (withGroup) {
		page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "グループによる集計"));
		page.htmlPuts("\t\t<div class=\"contents\">\n");
		page.htmlPuts("<table border=\"1\" width=\"100%\" cellspacing=\"0\" style=\"font-size:70%\">\n");
		top.printOSummaryHeader(page,"グループ");
		GWorks.groupEvaluators = new WorksAbs.EvaluateManager(surveyer,8);
		for (GWorks gw : groups) GWorks.groupEvaluators.startWorker(gw::evaluate,0);
		GWorks.groupEvaluators.waitForWorkers();
		for (GWorks gw : groups) gw.printOSummaryContent(page, gw, null, true);

		page.htmlPuts("</table>");
		top.printOSummaryTrailer(page);
		page.htmlPuts("\t\t</div>\n");
	    }

	    // Everything is flushed before the affiliate export and the footer: person printers first,
	    // then page writers, then EDB workers.
	    PWorks.personPrinters.setWorkers(32);
	    PWorks.personPrinters.waitForWorkers();
	    WorksPage.waitWriters();
	    edb.waitForWorkers();

	    // Only when a resource directory exists is the export written: three sheets from
	    // top.dumpAffiliates in EDB, Scopus AUID and ERAD modes, each with argument 3, printed as
	    // XLSX through a new EDB object. An IOException is printed, and the link is still added.
	    File resourceDir = new File(getTopDir(),"resource");
	    if (resourceDir.isDirectory()) {
		EdbDoc.Container sheets = new EdbDoc.Container();
		EdbDoc.Container head = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.EDB));
		EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(top.dumpAffiliates(OWorks.DumpAFM.EDB,3));
		sheets.add(EdbDoc.createTable("EDB.EID").add(head,body));
		EdbDoc.Container head1 = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.AUID));
		EdbDoc.Container body1 = EdbDoc.createTableBody();
		body1.add(top.dumpAffiliates(OWorks.DumpAFM.AUID,3));
		sheets.add(EdbDoc.createTable("Scopus.AUID").add(head1,body1));
		EdbDoc.Container head2 = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.ERAD));
		EdbDoc.Container body2 = EdbDoc.createTableBody();
		body2.add(top.dumpAffiliates(OWorks.DumpAFM.ERAD,3));
		sheets.add(EdbDoc.createTable("ERAD.RID").add(head2,body2));
		try (PrintStream ps = new PrintStream(new FileOutputStream(new File(resourceDir,"affiliates.xlsx")))) {
		    EDB edb = new EDB();
		    EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb,"XLSX",ps));
		    ep.printStart("構成員");
		    ep.print(sheets);
		    ep.printEnd();
		} catch (IOException ex) {
		    ex.printStackTrace(System.err);
		}
		page.print(new EdbDoc.Text("affiliates.xlsx").linkTo(resourceDir.getName() + "/affiliates.xlsx").enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
	    }

	    // The footer closes the container div opened after the page was opened.
	    page.print(WorksPage.F_HTML, createHTMLFooter(page));
	    page.htmlPuts("\t</div>\n");
	    page.close();
	}
	// Closes the transaction opened by egBegin, then releases the graph configuration.
	edb.egEnd();
	graphConfig.terminate();
    }

    @Override
    public EdbDoc.Content createHTMLHeader(WorksPage page, String title) {
	return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
	    .add(EdbDoc.createHeading(1, title));
    }
    @Override
    public EdbDoc.Content createHTMLFooter(WorksPage page) {
	return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("footer"))
	    .add(new EdbDoc.Text("本ページの内容は『サンプル学院 教育・研究者情報データベース(EDB)』の登録内容を元に作成されています．"),
		 new EdbDoc.Text("各組織のEDBへの情報登録が不完全な場合，実態を表す集計値になっていない可能性があります．"),
		 new EdbDoc.Text("(Created by "),
		 new EdbDoc.Text("サンプル学院 IR室").add(EdbDoc.TextShape.Italic, EdbDoc.TextWeight.Bold),
		 new EdbDoc.Text(" at "),
		 new EdbDoc.Text(ChronoUtility.toDateTimeText(edb.getNow())).add(EdbDoc.TextShape.Italic),
		 new EdbDoc.Text(")."));
    }
}
