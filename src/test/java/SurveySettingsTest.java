/*
 * Checks the options and conf settings that shape a survey: most tests read one shared run
 * narrowed by -top, calendar years and a reference date, while the usage and conf tests each start
 * their own run in a separate temp directory.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Usage errors and the settings that change the years, the reference date and the tree. */
class SurveySettingsTest {
	static final String P = "organization/323407/2015-01-01-2016-12-31";
	/** Calendar years 2015..2016 (over the config's FY2016..2021) below 理工学部, reference date y-09-30. */
	static SurveyRun r;
	@TempDir
	static Path out;

	@BeforeAll
	static void narrowed() throws Exception {
		r = SurveyRun.survey(out, "-top", "323407", "-year-from", "2015", "-year-to", "2016",
			"-use-civil-year", "-reference-year-delta", "0", "-reference-month", "9", "-reference-day", "30");
		assertEquals(0, r.status, r.err);
	}

	@Test
	void usageErrors(@TempDir Path dir) throws Exception {
		// No directory argument at all gives the usage text and exit 1.
		SurveyRun u = SurveyRun.run(dir, null, "-graph-conf", SurveyRun.conf("graph.utlf"));
		assertEquals(1, u.status);
		assertTrue(u.err.contains("Usage: EdbSurvey [-top EID]"), u.err);
		// A directory argument that does not exist below dir.
		u = SurveyRun.run(dir, null, "-graph-conf", SurveyRun.conf("graph.utlf"), "missing");
		assertEquals(1, u.status);
		assertTrue(u.err.contains("Directory (missing) is not exist."), u.err);
		// A directory but no -graph-conf.
		u = SurveyRun.run(dir, null, ".");
		assertEquals(1, u.status);
		assertTrue(u.err.contains("Option -graph-conf must be set."), u.err);
	}

	@Test
	void yearFromToNarrowTheYears() throws Exception {
		assertTrue(r.err.contains("Target: 2015 - 2016"), r.err);
		String index = r.read("index.uss.txt");
		// Header cells are quoted and hold a line break between the category and the year.
		assertTrue(index.contains("\"著作\n(2015)\"\t\"著作\n(2016)\"\t\"著作\n合計\"\t"), index);
		assertFalse(index.contains("(2017)"));
	}

	@Test
	void civilYearsCountCalendarYears() throws Exception {
		// 2015: 700020 (tagged 理工学部); 2016: 700001, 700002 (700003 of 2017-02-10 is in FY2016 only)
		assertTrue(r.read("index.uss.txt").contains("\n理工学部\t2015-01-01〜2016-12-31\t所属教員\t1\t2\t3\t1\t2\t3\t"));
		assertTrue(r.read(P + ".uss.txt").contains("\n年\t2015\t2016\t合計\n"));
	}

	@Test
	void referenceDateCountsTeachersOnThatDay() throws Exception {
		// 510001 joins on 2016-10-01: there in 2016, not yet on 2016-09-30
		assertTrue(r.read(P + ".uss.txt").contains("\n教員数\t1\t2\t3\n教員数@基準日\t1\t1\t2\n"));
		UDict d = new UTLF(r.dir.resolve("organization/323407/summary.utlf").toFile()).getContentDict();
		// The default -1 makes a missing key fail rather than pass as a count.
		assertEquals(2, d.getInteger(new UPath("2016", "教員数"), -1));
		assertEquals(1, d.getInteger(new UPath("2016", "教員数@基準日"), -1));
	}

	@Test
	void topLimitsTheTree() throws Exception {
		String index = r.read("index.uss.txt");
		assertTrue(index.contains("情報工学科\t"));
		assertFalse(index.contains("サンプル学院\t") || index.contains("医学部") || r.exists("organization/100000"));
	}

	static SurveyRun withConf(Path dir, String content) throws Exception {
		Path f = dir.resolve("conf.utlf");
		// Only the opening of the file is written; callers add the rest, or leave it unclosed to
		// break the file.
		Files.writeString(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<utlf><content><dict>" + content);
		// This -conf comes after the README one that survey puts first; the tests below expect
		// this later one to take effect.
		return SurveyRun.survey(dir.resolve("out"), "-top", "349713", "-conf", f.toUri().toString());
	}

	@Test
	void confTargetSetsTheYears(@TempDir Path dir) throws Exception {
		SurveyRun c = withConf(dir, "<dict key=\"Target\"><integer key=\"StartYear\">2018</integer><integer key=\"Years\">3</integer>"
			+ "</dict></dict></content></utlf>\n");
		assertEquals(0, c.status, c.err);
		// Three years from 2018 end with 2020, and the page's file name shows the fiscal period
		// that follows from them.
		assertTrue(c.err.contains("Target: 2018 - 2020"), c.err);
		assertTrue(c.exists("organization/349713/2018-04-01-2021-03-31.html"));
	}

	@Test
	void malformedConfGoesOnWithDefaults(@TempDir Path dir) throws Exception {
		SurveyRun c = withConf(dir, "<dict key=\"Target\"><integer key=\"StartYear\">2018</integer>\n");
		assertEquals(0, c.status, c.err);
		assertTrue(c.err.contains("UTLFException") && c.err.contains("conf.utlf"), c.err);
		// The target falls back to 2004–2012, not to the README conf's years, so a broken -conf
		// does not leave the earlier one in force.
		assertTrue(c.err.contains("Target: 2004 - 2012"), c.err);
		assertTrue(c.exists("organization/349713/2004-04-01-2013-03-31.html"));
	}
}
