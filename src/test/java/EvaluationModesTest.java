/*
 * Runs the survey program once per evaluation mode and checks what it writes: index and
 * organization pages as HTML, tab-separated USS listings, and one xlsx workbook. Each nested class
 * is PER_CLASS, so its non-static @BeforeAll runs the survey once into a fresh temporary
 * directory, and every test of that class reads the same SurveyRun. tsv and row turn USS text into
 * header-keyed rows, while text and htmlRow flatten HTML table rows into spaced numbers. The MT4
 * and finance modes call needDatabase before running, because they read an external database named
 * by environment variables.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The four modes (organization evaluation, MT4 evaluation, outcomes for finance, an age limit) on the sample institution, FY2016..FY2021, one run each. */
class EvaluationModesTest {
	/**
	 * P is the period as it appears in output file names. T is the same period as a USS cell, with
	 * a tab on each side, so a match pins it between the organization name and the staff-kind
	 * cell.
	 */
	static final String P = "2016-04-01-2022-03-31", T = "\t2016-04-01〜2022-03-31\t";

	static void needDatabase() {
		assertNotNull(System.getenv("EXTRDB_URL"), "EXTRDB_URL is not set: this mode reads the sample Scopus database; "
			+ "start it with eval \"$(bash .ci/pg-setup.sh)\" and export EXTRDB_URL, EXTRDB_USER, EXTRDB_PASSWORD");
	}

	/**
	 * A nonzero exit status fails the test, with the run's captured error output as the message.
	 */
	static SurveyRun run(String... mode) throws Exception {
		SurveyRun r = SurveyRun.survey(Files.createTempDirectory("mode"), mode);
		assertEquals(0, r.status, r.err);
		return r;
	}

	/** USS lines split into cells (quoted cells may hold tabs and line breaks). */
	static List<List<String>> tsv(String s) {
		// Cells are built in c and rows in row. The flag q is true while inside a quoted cell.
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder c = new StringBuilder();
		boolean q = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Inside quotes, a doubled quote adds one quote and skips the second, and a lone quote
			// closes the cell. For example, a⇥"b""c"⏎ yields the single row [a, b"c].
			if (q) {
				if (ch != '"') c.append(ch);
				else if (i + 1 < s.length() && s.charAt(i + 1) == '"') c.append(s.charAt(++i));
				else q = false;
			} else if (ch == '"' && c.length() == 0) q = true;
			else if (ch == '\t' || ch == '\n') {
				// Both a tab and a line break close the cell, but only a line break closes the
				// row.
				row.add(c.toString());
				c.setLength(0);
				if (ch == '\n') { rows.add(row); row = new ArrayList<>(); }
			} else c.append(ch);
		}
		// Only rows closed by a line break are returned.
		return rows;
	}

	/** The listing row whose column col holds value, keyed by the header line after the listing's "# title". */
	static Map<String, String> row(String uss, String col, String value) {
		// A row whose first cell starts with "# " is a listing title, and the row after it becomes
		// the header. Later rows are matched against that header until the next title.
		List<String> head = null;
		boolean title = false;
		for (List<String> r : tsv(uss)) {
			if (title) { head = r; title = false; }
			else if (r.get(0).startsWith("# ")) title = true;
			else if (head != null && head.indexOf(col) >= 0 && head.indexOf(col) < r.size() && r.get(head.indexOf(col)).equals(value)) {
				// A row longer than its header would lose cells in the map, so it fails instead.
				assertTrue(r.size() <= head.size(), "row longer than its header " + head + ": " + r);
				Map<String, String> m = new LinkedHashMap<>();
				// Cells are keyed by header name in header order. For a short row, get returns
				// null for the trailing headers.
				for (int i = 0; i < r.size(); i++) m.put(head.get(i), r.get(i));
				return m;
			}
		}
		// fail always throws, so this return only satisfies the compiler.
		return fail("no row with " + col + " " + value + " in\n" + uss);
	}

	/** The text of the HTML with tags taken out and white space collapsed. */
	static String text(String html) {
		// Tags become spaces rather than vanishing, so adjacent cells stay apart. For example,
		// <td>1</td><td>2</td> ends as " 1 2 " once the non-breaking spaces are replaced and each
		// run of white space is collapsed.
		return html.replaceAll("<[^>]+>", " ").replace("&#160;", " ").replaceAll("\\s+", " ");
	}

	/** The numbers of an HTML table row headed by caption. */
	static String htmlRow(String html, String caption) {
		// The caption is quoted, so its dots and other symbols match literally. The lazy group
		// stops at the first </tr> after the caption's </th>, and DOTALL lets it span line breaks.
		Matcher m = Pattern.compile(Pattern.quote(caption) + "</th>(.*?)</tr>", Pattern.DOTALL).matcher(html);
		assertTrue(m.find(), "no row " + caption);
		// The cells come back as one trimmed, space-separated string, such as "1 0 1 0 0 0 2".
		return text(m.group(1)).trim();
	}

	@Nested @TestInstance(TestInstance.Lifecycle.PER_CLASS)
	class OrganizationEvaluation {
		SurveyRun r;
		@BeforeAll void survey() throws Exception { r = run("-for-organization-evaluation"); }

		@Test
		void indexShowsOnlyTheFixedListOfOrganizations() throws Exception {
			String html = r.read("index.html"), uss = r.read("index.uss.txt");
			assertTrue(html.contains("<h1>（組織別評価用）組織業績</h1>") && html.contains("組織別評価の対象組織（研究）のみを表示"));
			assertFalse(html.contains("グループによる集計") || uss.contains("所属教員"), "no group table, regular teachers only");
			// articles only: per-year counts and the Latin-script part, nothing after them
			assertTrue(uss.contains("\nサンプル学院" + T + "本務教員\t3\t3\t4\t3\t3\t3\t19\t2\t2\t2\t1\t1\t3\t11\n"), uss);
			// Each listed child must start a line, indented two spaces and followed by a tab.
			for (String o : new String[] {"理工学部", "医学部", "総合科学部", "研究推進機構", "教養教育院"}) assertTrue(uss.contains("\n  " + o + "\t"), o);
			assertFalse(uss.contains("先端研究所") || uss.contains("連携研究センター"));
		}

		@Test
		void recountWithNatureIndexAndJournalPercentileOfTheYearBefore() throws Exception {
			assertTrue(r.read("organization/100000/" + P + ".html").contains("（組織別評価用）著作（再集計）"));
			String uss = r.read("organization/100000/" + P + ".uss.txt");
			// percentiles of FY-1: 700001 96.0, 700006 97.5, 700009 99.2, 700013 85.0, 700015 88.0, 700019 93.0
			// (600001's second ISSN, 1234-5679, has no metrics and clears none of them)
			for (String l : new String[] {"論文(和文)\t0\t0\t1\t0\t0\t0\t1", "論文(欧文)\t1\t2\t1\t1\t1\t1\t7", "その他\t2\t0\t2\t1\t2\t1\t8",
					"NatureIndex2018\t1\t1\t1\t0\t1\t0\t4", "NatureIndex2023\t0\t1\t0\t1\t0\t1\t3", "Top1%\t0\t0\t1\t0\t0\t0\t1",
					"Top5%\t1\t1\t1\t0\t0\t0\t3", "Top10%\t1\t1\t1\t0\t0\t1\t4", "Top25%\t1\t1\t1\t1\t1\t1\t6",
					"N.I.2023 ∪ Top5%\t1\t2\t1\t1\t0\t1\t6", "N.I.2018 ∪ Top10%\t1\t1\t1\t0\t1\t1\t5"})
				assertTrue(uss.contains("\n著作." + l + "\n"), l);
			// The detail listing is looked up by the EID column. Journal %ile then shows which
			// fiscal year's percentile this mode uses.
			Map<String, String> d = row(r.read("organization/349713/" + P + "-article-r.uss.txt"), "EID", "700006");
			assertEquals("◯", d.get("N.I.2018"));
			assertEquals("97.5", d.get("Journal %ile"), "FY2017 article: the 2016 percentile");
			assertEquals("2-s2.0-85000000004", d.get("Scopus.eid"));
		}
	}

	@Nested @TestInstance(TestInstance.Lifecycle.PER_CLASS)
	class MT4Evaluation {
		SurveyRun r;
		@BeforeAll void survey() throws Exception { needDatabase(); r = run("-for-mt4-evaluation"); }

		@Test
		void indexAndRecount() throws Exception {
			String html = r.read("index.html"), uss = r.read("index.uss.txt");
			assertTrue(html.contains("<h1>（第4期法人評価用）組織業績</h1>") && html.contains("業績抽出の方針") && !html.contains("グループによる集計"));
			assertTrue(uss.contains("\n  先端研究所\t") && !uss.contains("教養教育院"));
			// In this mode, the organization page states that percentiles come from the article's
			// own fiscal year.
			String o = r.read("organization/323407/" + P + ".html");
			assertTrue(o.contains("（第4期法人評価用）著作（再集計）") && o.contains("ジャーナルパーセンタイルは論文発表年度の値，") && !o.contains("論文発表年度の前年"));
			// percentiles of the article's own FY: 700001 97.5, 700009 91.0
			assertEquals("0 0 0 0 0 0 0", htmlRow(o, "論文 in Top1% Journal"));
			assertEquals("1 0 0 0 0 0 1", htmlRow(o, "論文 in Top5% Journal"));
			assertEquals("1 0 1 0 0 0 2", htmlRow(o, "論文 in Top10% Journal"));
		}

		@Test
		void detailRowsAndTheirWorkbook() throws Exception {
			// Rows of the detail listing are located by EID, and the columns are read by header
			// name.
			String uss = r.read("organization/323407/" + P + "-article-r.uss.txt");
			Map<String, String> d = row(uss, "EID", "700001");
			String[][] want = {{"研究No.", "1"}, {"N.I.2018", "◯"}, {"雑誌SNIP", "1.6"}, {"Top%雑誌", "2.5"}, {"Scopus.eid", "2-s2.0-85000000001"},
				{"被引用数", "12"}, {"FWCI", "1.9"}, {"Top%論文", "8.5"}, {"トピッククラスタ", "Machine Learning; Neural Networks; Deep Learning"},
				{"トピック関連強度", "92.4"}, {"責任著者", "◎"}, {"掲載論文のDOI", "10.9999/jse.2016.001"}};
			for (String[] w : want) assertEquals(w[1], d.get(w[0]), w[0]);
			// The teacher and affiliation cells may hold more than one entry, so they are checked
			// with contains.
			assertTrue(d.get("教員名").contains("◎山田 太郎") && d.get("所属(当時)").contains("旧工学部"), d.toString());
			// The whole cell must match, including its embedded line break. The regex escapes
			// parentheses but not the full-width periods.
			assertTrue(d.get("客観的指標（推奨）").matches("Top9%論文\\(Scopus\\)である．\nTop3%ジャーナル\\(Scopus\\)に掲載されている．"), d.toString());
			// The elapsed years are matched loosely, because they grow with the date of the run.
			assertTrue(d.get("客観的指標（その他）").matches("発表から\\d+\\.\\d年で12回引用されている\\(Scopus\\)．"), d.toString());
			// impact: (2 SNIP + years FWCI) / (2 + years)
			double y = (System.currentTimeMillis() / 1000 - LocalDate.of(2016, 6, 15).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) / (365.0 * 24 * 3600);
			assertEquals((2 * 1.62 + y * 1.85) / (2 + y), Double.parseDouble(d.get("インパクト")), 0.002);
			Map<String, String> d2 = row(uss, "EID", "700002");
			assertEquals("△", d2.get("責任著者"), "no corresponding author stated");
			assertEquals("", d2.get("研究No."));
			// no DOI in the EDB: the Scopus record's PMID leads to PubMed's DOI; the corresponding author (510008) is not of 310345
			Map<String, String> d3 = row(r.read("organization/310345/" + P + "-article-r.uss.txt"), "EID", "700013");
			assertEquals("10.9999/sml.2020.013", d3.get("掲載論文のDOI"));
			assertEquals("", d3.get("責任著者"));
			assertEquals("7.5", d3.get("Top%雑誌"), "FY2019: the best subject (Oncology 92.5)");
			// The workbook is opened from the run's file in try-with-resources, so it is closed
			// even when an assertion fails.
			try (Workbook wb = new XSSFWorkbook(r.dir.resolve("organization/323407/" + P + "-article-r.xlsx").toFile())) {
				assertEquals(2, wb.getNumberOfSheets());
				assertEquals("説明", wb.getSheetName(0));
				Sheet list = wb.getSheet("業績リスト");
				assertEquals(28, wb.getSheet("説明").getPhysicalNumberOfRows());
				List<List<String>> rows = new ArrayList<>();
				DataFormatter f = new DataFormatter();
				for (Row x : list) {
					List<String> l = new ArrayList<>();
					// getLastCellNum is one past the last cell index. Missing cells format as
					// empty strings, so rows compare cell by cell with the USS rows.
					for (int c = 0; c < x.getLastCellNum(); c++) l.add(f.formatCellValue(x.getCell(c)));
					rows.add(l);
				}
				// The USS header line is the parsed row whose first cell is 業績説明書. The workbook's
				// first row must equal it.
				List<String> head = tsv(uss).stream().filter(l -> l.get(0).equals("業績説明書")).findFirst().orElseThrow();
				assertEquals(head, rows.get(0));
				// One row is subtracted for the header.
				assertEquals(9, rows.size() - 1, "one row per work of 323407 (FY2016..2021)");
				// The cell at index 6 is taken as the row's EID.
				List<String> w = rows.stream().filter(l -> l.size() > 6 && l.get(6).equals("700001")).findFirst()
					.orElseThrow(() -> new AssertionError("no row of 700001 in 業績リスト: " + rows));
				// Each expected value is read at the column the USS header names, so the two
				// outputs must agree column for column.
				for (String[] v : want) assertEquals(v[1], w.get(head.indexOf(v[0])), v[0]);
			}
		}
	}

	@Nested @TestInstance(TestInstance.Lifecycle.PER_CLASS)
	class OutcomesForFinance {
		SurveyRun r;
		/**
		 * This mode also reads the external database, so the variables are checked before the run.
		 */
		@BeforeAll void survey() throws Exception { needDatabase(); r = run("-outcomes-for-finance"); }

		@Test
		void countsWithScopusSupplements() throws Exception {
			String html = r.read("index.html"), uss = r.read("index.uss.txt");
			assertTrue(html.contains("<h1>成果を中心とする実績状況</h1>"));
			// all, EDB, +AUID (85000000011 of 510001, FY2019), +AFID (85000000012, FY2020, top only); 85000000013 (not ours) never
			assertTrue(uss.contains("\nサンプル学院" + T + "本務教員\t3\t3\t4\t4\t4\t3\t21\t3\t3\t4\t3\t3\t3\t19\t0\t0\t0\t1\t0\t0\t1\t0\t0\t0\t0\t1\t0\t1\n"), uss);
			assertTrue(uss.contains("\n  理工学部" + T + "本務教員\t3\t1\t1\t2\t2\t1\t10\t3\t1\t1\t1\t2\t1\t9\t0\t0\t0\t1\t0\t0\t1\t0\t0\t0\t0\t0\t0\t0\n"), uss);
			// text() flattens each cell with its bracketed EDB, AUID and AFID parts, so a run of
			// cells compares as one spaced string.
			assertTrue(text(html).contains(" 4 [EDB: 3] [AUID: +1] [AFID: +0] 4 [EDB: 3] [AUID: +0] [AFID: +1] 3 [EDB: 3] [AUID: +0] [AFID: +0] "
				+ "21 [EDB: 19] [AUID: +1] [AFID: +1] "));
		}

		@Test
		void detailListsAppendTheScopusOnlyArticles() throws Exception {
			String top = r.read("organization/100000/" + P + "-article-r.uss.txt");
			// Supplement rows carry AUID or AFID in their EID column, and that marker is how they
			// are found.
			Map<String, String> a = row(top, "EID", "AUID"), f = row(top, "EID", "AFID");
			assertEquals(List.of("2019", "学術論文 (審査論文)", "2-s2.0-85000000011"), List.of(a.get("YEAR"), a.get("KIND"), a.get("Scopus.eid")));
			assertEquals(List.of("2020", "国際会議", "2-s2.0-85000000012"), List.of(f.get("YEAR"), f.get("KIND"), f.get("Scopus.eid")));
			assertFalse(top.contains("85000000013"));
			String sci = r.read("organization/323407/" + P + "-article-r.uss.txt");
			assertEquals("2-s2.0-85000000011", row(sci, "EID", "AUID").get("Scopus.eid"));
			// The tabs bound the match to a whole cell.
			assertFalse(sci.contains("\tAFID\t"), "AFID supplements only for the top");
		}

		@Test
		void teacherListsFillTheEdbAndSupplementColumns() throws Exception {
			// 510001: yearly counts and total, the EDB ones, +AUID (85000000011, FY2019), +AFID (none), last update
			String uss = r.read("organization/323407/" + P + "-person.uss.txt");
			Map<String, String> d = row(uss, "EID", "510001");
			// The map keeps header order, so joining its values compares the whole row at once.
			assertEquals("510001 山田 太郎 教授 博士(工学) 2016-10-01〜2022-03-31 66.0 1 1 1 0 1 1 5 1 1 1 0 1 1 5 0 0 0 1 0 0 1 0 0 0 0 0 0 0 2021-06-04",
				String.join(" ", d.values()));
			assertEquals(List.of("1", "1", "2021-06-04"), List.of(d.get("著作\n(+AUID)\n(2019)"), d.get("著作\n合計\n(+AUID)"), d.get("最終更新")));
			// The search starts at the listing's title, so row() returns 510001's row in that
			// listing rather than in an earlier one.
			Map<String, String> k = row(uss.substring(uss.indexOf("# 著作.学術論文 (審査論文)")), "EID", "510001");
			assertEquals(List.of("1", "1", "0"), List.of(k.get("著作\n合計\n(EDB)"), k.get("著作2019\n(+AUID)"), k.get("著作\n合計\n(+AFID)")));
		}
	}

	@Nested @TestInstance(TestInstance.Lifecycle.PER_CLASS)
	class UnderAge {
		SurveyRun r;
		/**
		 * The age limit is given as a separate argument after the flag.
		 */
		@BeforeAll void survey() throws Exception { r = run("-under-age", "38"); }

		@Test
		void onlyTeachersYoungerThanNAtTheReferenceDate() throws Exception {
			assertTrue(r.err.contains("UnderAge: 38\n"), r.err);
			// The < in the heading is HTML-escaped.
			assertTrue(r.read("index.html").contains("<h1>組織業績 - (age&lt;38)</h1>"));
			assertTrue(r.read("organization/310345/" + P + ".html").contains("<h1>総合科学部 (集計) - (age&lt;38)</h1>"));
			String uss = r.read("index.uss.txt");
			// 510002 (1978-11-03) is 38 on 2017-03-31; 510003 (1982-02-14) is 38 on 2020-03-31; 510004 and 510007 stay younger
			assertTrue(uss.contains("\nサンプル学院" + T + "所属教員\t0\t2\t2\t1\t1\t1\t7\t0\t2\t1\t0\t1\t1\t5\t"), uss);
			assertTrue(uss.contains("\n  理工学部" + T + "所属教員\t0\t0\t0\t0\t0\t0\t0\t"), uss);
			assertTrue(uss.contains("\n  総合科学部" + T + "所属教員\t0\t0\t1\t0\t0\t0\t1\t"), uss);
			assertTrue(r.read("organization/310345/" + P + ".uss.txt").contains("\n教員数@基準日\t0\t0\t1\t0\t0\t0\t1\n"));
		}

		@Test
		void aTeacherOfUnknownAgeIsNotCountedAtTheReferenceDate() throws Exception {
			// 510001 (理工学部, in the group 理工・医) without a birthdate
			Path from = SurveyRun.REPOSITORY, repo = Files.createTempDirectory("repository");
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk yields each directory before its contents, so copying a directory,
				// which creates it empty, makes room for its files. The root is skipped because
				// repo already exists.
				for (Path f : (Iterable<Path>) files::iterator) if (!f.equals(from)) Files.copy(f, repo.resolve(from.relativize(f).toString()));
			}
			Path p1 = repo.resolve("pa.personnel/P0001.utlf");
			// Removes the Birthdate element wherever it sits on a single line, leaving that
			// person's age unknown.
			Files.writeString(p1, Files.readString(p1).replaceAll("<date key=\"Birthdate\">.*</date>", ""));
			SurveyRun u = SurveyRun.survey(Files.createTempDirectory("mode"), repo, "-under-age", "38");
			assertEquals(0, u.status, u.err);
			assertTrue(u.read("organization/323407/" + P + ".uss.txt").contains("\n教員数@基準日\t0\t0\t0\t0\t0\t0\t0\n"));
			// The group summary must match the first run's text exactly.
			assertEquals(r.read("GROUP/1/summary.utlf"), u.read("GROUP/1/summary.utlf"));
		}
	}
}
