/*
 * Runs the survey once with -student-contribution and the student organization file, then checks
 * that one run from several sides: the rows of index.uss.txt per top-level organization, a
 * department row on its faculty's page, one row of the medical faculty's article details, and the
 * student references in student-contributors.utlf. Every test reads the shared run held in r,
 * except the last, which starts a survey of its own with a broken organization file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -student-contribution with conf/student-organization.utlf (理工学部 with 情報工学科, 医学部, 総合科学部). */
class StudentContributionTest {
	// the student organizations' From (2004-04-01) sets the start of their period; the top keeps the survey's
	static final String P = "2004-04-01-2022-03-31", T = "\t2004-04-01〜2022-03-31\t学生\t";
	/**
	 * Set once by survey() before any test and only read afterwards, so the tests do not depend on
	 * their order.
	 */
	static SurveyRun r;

	@BeforeAll
	static void survey() throws Exception {
		// The shared run starts only after this check from EvaluationModesTest returns.
		EvaluationModesTest.needDatabase();
		r = SurveyRun.survey(Files.createTempDirectory("student"), "-student-contribution", "-student-organization", SurveyRun.conf("student-organization.utlf"));
		// The child's standard error is the failure message, so a failed run shows its cause.
		assertEquals(0, r.status, r.err);
	}

	@Test
	void indexCountsWorksWithStudentsPerOrganization() throws Exception {
		String html = r.read("index.html"), uss = r.read("index.uss.txt");
		assertTrue(html.contains("<title>学生貢献</title>") && html.contains("学生貢献のある研究業績等の集計"));
		// articles 700001 (S16001), 700003 (M18002), 700009 (D19003), 700012 (S20004), 700016 (S16001; X99999 is in no register),
		// then the Latin-script ones, patent 710001, prize 720001
		assertTrue(uss.contains("\nサンプル学院\t2016-04-01〜2022-03-31\t学生\t2\t0\t1\t1\t1\t0\t5\t1\t0\t1\t0\t0\t0\t2\t1\t0\t0\t0\t0\t0\t1\t1\t0\t0\t0\t0\t0\t1\n"), uss);
		// Rows of organizations below the top start with two spaces; T supplies their period and
		// kind columns, so only the counts follow it.
		assertTrue(uss.contains("\n  理工学部" + T + "2\t0\t0\t0\t1\t0\t3\t1\t0\t0\t0\t0\t0\t1\t1\t0\t0\t0\t0\t0\t1\t1\t0\t0\t0\t0\t0\t1\n"), uss);
		assertTrue(uss.contains("\n  医学部" + T + "0\t0\t1\t0\t0\t0\t1\t0\t0\t1\t0\t0\t0\t1\t"), uss);
		assertTrue(uss.contains("\n  総合科学部" + T + "0\t0\t0\t1\t0\t0\t1\t0\t0\t0\t0\t0\t0\t0\t"), uss);
		assertFalse(uss.contains("情報工学科"), "only the top-level organizations on the index");
		// The department appears only on its faculty's own page, with the same leading counts as
		// the faculty row checked above.
		assertTrue(r.read("organization/sci/" + P + ".uss.txt").contains("\n  情報工学科" + T + "2\t0\t0\t0\t1\t0\t3\t"));
	}

	@Test
	void detailRowOfAStudentAuthor() throws Exception {
		// row picks the line whose EID column holds 700009, and the loop below reads it as a map
		// from column name to cell.
		Map<String, String> d = EvaluationModesTest.row(r.read("organization/med/" + P + "-article-s.uss.txt"), "EID", "700009");
		String[][] want = {{"学生名", "李 偉"}, {"学籍番号", "D19003"}, {"学籍所属(教務)", "医学部.医学科.博士後期課程"},
			{"学籍肩書(教務)", "大学院生(博士後期)"}, {"留学区分(教務)", "留学生"}, {"nth著者", "1"}, {"@.date", "2018-12-01"},
			{"Scopus.eid", "2-s2.0-85000000005"}, {"Scopus.FWCI", "1.200"}};
		for (String[] w : want) assertEquals(w[1], d.get(w[0]), w[0]);
		// Student S16001 must not appear in this faculty's article details.
		assertFalse(r.read("organization/med/" + P + "-article-s.uss.txt").contains("S16001"));
	}

	/**
	 * The references found at path, as text; collecting them into a Set makes the checks ignore
	 * their order and any repeats.
	 */
	static Set<String> codes(UDict d, String... path) {
		return d.getObjectList(UReference.class, new UPath(path)).stream().map(Object::toString).collect(Collectors.toSet());
	}

	@Test
	void contributorsFileInTheWorkingDirectory() throws Exception {
		// The file lands in r.dir because that directory is the child's working directory.
		UDict d = new UTLF(r.dir.resolve("student-contributors.utlf").toFile()).getContentDict();
		assertEquals(Set.of("sa.studentcode:S16001", "sa.studentcode:D19003"), codes(d, "著作", "学術論文 (審査論文)"));
		// The 1st entry lists the students who are first author; here only one of the two above.
		assertEquals(Set.of("sa.studentcode:D19003"), codes(d, "著作", "学術論文 (審査論文)", "1st"));
		assertEquals(Set.of("sa.studentcode:M18002", "sa.studentcode:S16001"), codes(d, "著作", "国内講演発表"));
		assertEquals(Set.of("sa.studentcode:S20004"), codes(d, "著作", "その他・研究会"));
		assertEquals(Set.of("sa.studentcode:S16001"), codes(d, "特許", "特許"));
		assertEquals(Set.of("sa.studentcode:S16001"), codes(d, "賞", "賞(研究)"));
		assertEquals(Set.of(), codes(d, "著作", "国内講演発表", "1st"));
	}

	@Test
	void errorsOfTheStudentOrganizationFile(@TempDir Path dir) throws Exception {
		Path so = dir.resolve("so.utlf");
		// Organization A names a child id that no entry has, and B reuses A's UniqueID a.
		Files.writeString(so, "<utlf><content><dict>"
			+ "<dict key=\"Organization\"><string key=\"Name\">A</string><string key=\"UniqueID\">a</string><string key=\"FACULTY\">理工学部</string>"
			+ "<string key=\"Children\">nowhere</string></dict>"
			+ "<dict key=\"Organization\"><string key=\"Name\">B</string><string key=\"UniqueID\">a</string><string key=\"FACULTY\">医学部</string></dict>"
			+ "</dict></content></utlf>");
		SurveyRun e = SurveyRun.survey(dir.resolve("out"), "-student-contribution", "-student-organization", so.toString());
		// Both faults are reported on standard error, yet the run still exits with 0.
		assertEquals(0, e.status, e.err);
		assertTrue(e.err.contains("StudentOrganization: ERROR : unique_id(nowhere) is not found.\n"), e.err);
		assertTrue(e.err.contains("StudentOrganization: ERROR : duplicated unique_id : a\n"), e.err);
	}
}
