/*
 * Runs the survey once with -buddies and a buddies config into a JUnit temporary directory holding
 * an empty resource folder. The run and its index USS text are kept in static fields that every
 * test reads. The tests check index counts, organization pages and their UTLF summaries, detail
 * and teacher pages, group merging, and the affiliates workbook. They also check that an omitted
 * person appears in no output file, and that each HTML page parses as XML with local links that
 * resolve.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The README's run (with -buddies and a resource/ folder) on the sample institution, FY2016..FY2021. */
class OrganizationSurveyTest {
	/**
	 * Unlike EvaluationModesTest, T has no trailing tab, so expected lines add "\t" after it.
	 */
	static final String P = "2016-04-01-2022-03-31", T = "\t2016-04-01〜2022-03-31";
	@TempDir
	static Path dir;
	static SurveyRun r;
	static String index;

	@BeforeAll
	static void survey() throws Exception {
		// The run writes resource/affiliates.xlsx into this folder, and affiliatesWorkbook reads
		// it from there.
		Files.createDirectories(dir.resolve("resource"));
		r = SurveyRun.survey(dir, "-buddies", SurveyRun.confURI("buddies.utlf"));
		assertEquals(0, r.status, r.err);
		index = r.read("index.uss.txt");
	}

	/** The line offset lines below the first one starting with head. */
	static String line(String text, String head, int offset) {
		// An offset of 1 gives the line below, such as the 本務教員 line under an organization's 所属教員
		// line. An offset past the end throws an index exception rather than this AssertionError.
		String[] ls = text.split("\n");
		for (int i = 0; i < ls.length; i++) if (ls[i].startsWith(head)) return ls[i + offset];
		throw new AssertionError("no line " + head + " in\n" + text);
	}

	@Test
	void indexCountsTopChildrenAndBuddies() throws Exception {
		String html = r.read("index.html");
		assertTrue(html.contains("<title>組織業績</title>") && html.contains("組織階層による集計") && html.contains("グループによる集計"));
		// (?s) lets .* span line breaks, because matches must cover the whole page.
		assertTrue(html.matches("(?s).*Created by.*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), "footer with the creation time");
		assertTrue(html.contains("function toggle(id)"), "JavaScript of the config");
		// articles 3 3 4 3 3 3, Latin 2 2 2 1 1 3, patents, prizes, social activities, social cooperations
		assertEquals("サンプル学院" + T + "\t所属教員\t3\t3\t4\t3\t3\t3\t19\t2\t2\t2\t1\t1\t3\t11\t1\t0\t1\t1\t0\t1\t4"
			+ "\t1\t1\t0\t1\t1\t0\t4\t1\t1\t0\t1\t1\t1\t5\t0\t1\t0\t0\t1\t1\t3", line(index, "サンプル学院", 0));
		// 710001 is tagged 理工学部 but 510001 joined it (本務) only on 2016-10-01
		assertTrue(line(index, "  理工学部", 0).startsWith("  理工学部" + T + "\t所属教員\t3\t1\t1\t1\t2\t1\t9\t2\t0\t1\t0\t0\t1\t4\t1\t0\t1\t0\t0\t0\t2\t"));
		assertTrue(line(index, "  理工学部", 1).startsWith("\t\t本務教員\t3\t1\t1\t1\t2\t1\t9\t2\t0\t1\t0\t0\t1\t4\t0\t0\t1\t0\t0\t0\t1\t"));
		// 医学部 has no regular teacher after 2018-03-31: blank cells
		assertTrue(line(index, "  医学部", 1).startsWith("\t\t本務教員\t0\t1\t\t\t\t\t1\t"));
		// 700014 by 510001 (concurrent post 2019..2021) counts for all, not for regular teachers
		assertTrue(line(index, "  先端研究所", 0).startsWith("  先端研究所" + T + "\t所属教員\t0\t0\t1\t0\t2\t1\t4\t"));
		assertTrue(line(index, "  先端研究所", 1).startsWith("\t\t本務教員\t0\t0\t1\t0\t1\t1\t3\t"));
		// This organization's period is shorter, so T is not used.
		assertTrue(line(index, "  教養教育院", 0).startsWith("  教養教育院\t2018-04-01〜2022-03-31\t所属教員\t\t\t1\t\t\t\t1\t"));
		// buddy 280002 (config) is listed; buddy 280001 (buddies file) is succeeded by 323407
		assertTrue(line(index, "  連携研究センター", 0).startsWith("  連携研究センター" + T + "\t所属教員\t0\t1\t0\t1\t0\t0\t2\t"));
		assertFalse(index.contains("旧工学部") || html.contains("旧工学部"));
		// LAYER1-ORDER puts 先端研究所 before the other children
		assertTrue(index.indexOf("  先端研究所") < index.indexOf("  理工学部"));
	}

	@Test
	void organizationPageAndSummary() throws Exception {
		String uss = r.read("organization/323407/" + P + ".uss.txt");
		// 510001 from 2016-10-01 (half of FY2016), 510002 all along
		assertTrue(uss.contains("\n教員数\t2\t2\t2\t2\t2\t2\t12\n教員数@基準日\t2\t2\t2\t2\t2\t2\t12\n教員年\t1.5\t2.0\t2.0\t2.0\t2.0\t2.0\t11.5\n"));
		assertTrue(uss.contains("\n著作.合計\t3\t1\t1\t1\t2\t1\t9\n") && uss.contains("\n特許.合計\t1\t0\t1\t0\t0\t0\t2\n"));
		String html = r.read("organization/323407/" + P + ".html");
		assertTrue(html.contains("教員構成: 2名") && html.contains("(1.9人/年)"));
		assertTrue(html.contains("href=\"" + P + "-article.html#2016.10.1\""), "link from the count to its detail list");
		assertTrue(r.read("organization/444699/2018-04-01-2022-03-31.uss.txt").contains("\n教員数\t0\t0\t1\t0\t0\t0\t1\n"), "510006 omitted");
		// Lookups default to -1, so a missing key fails as -1 rather than throwing.
		UDict d = new UTLF(r.dir.resolve("organization/371887/summary.utlf").toFile()).getContentDict();
		assertEquals(2, d.getInteger(new UPath("2019", "教員数"), -1));
		assertEquals(1, d.getInteger(new UPath("2019", "教員数", "本務"), -1));
		assertEquals(2, d.getInteger(new UPath("2020", "著作"), -1));
		// The real value is compared with a small tolerance.
		assertEquals(1.5, new UTLF(r.dir.resolve("organization/323407/summary.utlf").toFile()).getContentDict()
			.getReal(new UPath("2016", "教員年"), -1), 1e-9);
	}

	@Test
	void detailAndTeacherPages() throws Exception {
		String html = r.read("organization/323407/" + P + "-article.html");
		assertTrue(html.contains("<h4 id=\"2016.10.1\">") && html.contains("?eid=700001\" target=\"_blank\">700001</a>"));
		String uss = r.read("organization/323407/" + P + "-article.uss.txt");
		assertTrue(uss.contains("\t700001\t") && uss.contains("2016-06-15\t2-s2.0-85000000001\t"));
		// the teacher among the authors with the title and affiliation at the time (教授 since 2019)
		assertTrue(uss.contains("\t700003\t") && uss.contains("2017-02-10\t\t佐藤 花子\t准教授\t情報工学科\t情報セキュリティ\n"));
		assertFalse(uss.contains("\t700004\t"));
		assertTrue(r.read("organization/323407/" + P + "-person.uss.txt").contains("\n510001\t山田 太郎\t教授\t博士(工学)\t"));
		assertTrue(r.read("organization/323407/" + P + "-person.html").contains("href=\"../../person/510001/index.html\""));
		String p = r.read("person/510001/index.uss.txt");
		assertTrue(p.contains("\n著作.合計\t2\t1\t1\t0\t1\t1\t6\n") && p.contains("\n特許.特許\t1\t0\t0\t0\t0\t0\t1\n")
			&& p.contains("\n社会活動.社会活動\t1\t1\t0\t0\t0\t0\t2\n"));
		BufferedImage g = ImageIO.read(r.dir.resolve("organization/323407/" + P + "-0.png").toFile());
		// The chart's pixel size is fixed, so both dimensions are checked exactly.
		assertEquals(1536, g.getWidth());
		assertEquals(768, g.getHeight());
	}

	@Test
	void groupMergesItsMembers() throws Exception {
		// 理工・医 = 323407 (3 1 1 1 2 1) + 293182 (0 1 0 1 0 0), no work shared
		assertTrue(line(index, "Group: 理工・医", 0).startsWith("Group: 理工・医" + T + "\t所属教員\t3\t2\t1\t2\t2\t1\t11\t"));
		assertTrue(line(index, "Group: 理工・医", 1).startsWith("\t\t本務教員\t3\t2\t1\t1\t2\t1\t10\t"));
		assertTrue(r.read("index.html").contains("href=\"GROUP/1/" + P + ".html\""));
		String uss = r.read("GROUP/1/" + P + "-article.uss.txt");
		assertTrue(uss.contains("\t700001\t") && uss.contains("\t700004\t") && !uss.contains("\t700008\t"));
	}

	/**
	 * Each sheet row becomes its displayed cell texts joined by "|". Missing cells give empty
	 * text, so whole rows can be compared as strings.
	 */
	static List<String> rows(Sheet s) {
		List<String> l = new ArrayList<>();
		DataFormatter f = new DataFormatter();
		for (Row row : s) {
			StringBuilder b = new StringBuilder();
			for (int c = 0; c < row.getLastCellNum(); c++) b.append(c > 0 ? "|" : "").append(f.formatCellValue(row.getCell(c)));
			l.add(b.toString());
		}
		return l;
	}

	@Test
	void affiliatesWorkbook() throws Exception {
		assertTrue(r.read("index.html").contains("href=\"resource/affiliates.xlsx\""));
		try (Workbook wb = new XSSFWorkbook(r.dir.resolve("resource/affiliates.xlsx").toFile())) {
			// Sheet order is part of the check, not only the names.
			assertEquals(List.of("EDB.EID", "Scopus.AUID", "ERAD.RID"), List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
			List<String> eid = rows(wb.getSheet("EDB.EID")), auid = rows(wb.getSheet("Scopus.AUID")), erad = rows(wb.getSheet("ERAD.RID"));
			assertTrue(eid.contains("323407|100000|理工学部|Faculty of Science and Technology|510001|山田|Yamada|太郎|Taro|教授|2016-10-01|2022-03-31|本務"), eid.toString());
			assertTrue(auid.contains("323501|323407|情報工学科|Department of Information Engineering|57000000003|佐藤|Sato|花子|Hanako|教授|2016-04-01|2022-03-31|本務"), auid.toString());
			assertTrue(erad.contains("371887|100000|先端研究所|Institute of Advanced Research|10000001|山田|Yamada|太郎|Taro|教授|2019-04-01|2021-03-31|兼務"), erad.toString());
			assertTrue(eid.stream().noneMatch(s -> s.contains("510006")));
		}
	}

	@Test
	void omittedPersonAppearsNowhere() throws Exception {
		assertFalse(r.exists("person/510006"));
		// The whole output tree is walked, and only files whose path ends in html, txt or utlf are
		// read.
		try (Stream<Path> s = Files.walk(r.dir)) {
			// The cast lets a stream's iterator drive a for-each loop, while try-with-resources
			// closes the walk.
			for (Path f : (Iterable<Path>) s.filter(x -> x.toString().matches(".*\\.(html|txt|utlf)"))::iterator)
				assertFalse(Files.readString(f).contains("510006"), f.toString());
		}
	}

	@Test
	void pagesAreWellFormedAndTheirLinksResolve() throws Exception {
		List<Path> pages;
		// Requiring more than 50 pages keeps the loop from passing trivially on an empty or
		// partial run.
		try (Stream<Path> s = Files.walk(dir)) { pages = s.filter(p -> p.toString().endsWith(".html")).toList(); }
		assertTrue(pages.size() > 50);
		for (Path page : pages) {
			// Each page is parsed as XML, so a page that is not well-formed throws.
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page.toFile());
			for (String tag : new String[] {"a", "img"}) {
				NodeList nl = doc.getElementsByTagName(tag);
				for (int i = 0; i < nl.getLength(); i++) {
					// The fragment is cut off, so anchors such as #2016.10.1 check only the file
					// part. A pure fragment becomes empty and is skipped.
					String ref = ((Element) nl.item(i)).getAttribute(tag.equals("a") ? "href" : "src").replaceAll("#.*", "");
					// References with a colon, such as scheme URLs, are not local files and are
					// skipped.
					if (ref.isEmpty() || ref.contains(":")) continue;
					// Relative references are resolved against the page's own directory.
					assertTrue(Files.exists(page.getParent().resolve(ref)), page + " links " + ref);
				}
			}
		}
	}
}
