/*
 * Checks WorksManager's year arithmetic, AffiliatePeriod's merging and month counting, and a
 * WorksRetriever request inside this JVM; only the last test needs the stub database file.
 */
package jp.ac.ixteria.edb.works;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.List;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import org.junit.jupiter.api.Test;

/** The year, period and request rules that the survey's counts rest on. */
class WorksRulesTest {
	static EdbDate2 period(int y0, int m0, int d0, int y1, int m1, int d1) {
		return new EdbDate2(new EdbDate(y0, m0, d0), new EdbDate(y1, m1, d1));
	}

	@Test
	void fiscalAndCivilYears() {
		// The date arithmetic needs no database, so null is passed.
		WorksManager m = new WorksManager(null);
		m.setTerm(2016, 2021, true);
		assertEquals(period(2016, 4, 1, 2017, 3, 31), m.y2period(0));
		assertEquals(period(2016, 4, 1, 2022, 3, 31), m.getPeriod());
		// Index 6 lies past the six target years, yet still gives the start year + 6.
		assertEquals(2022, m.y2year(6));
		assertEquals("2017-03-31", m.y2referenceDate(0).toString());
		// These public fields move the reference date from the end of the fiscal year into
		// September of year y itself.
		m.Reference_YearDelta = 0; m.Reference_Month = 9; m.Reference_Day = 30;
		assertEquals("2016-09-30", m.y2referenceDate(0).toString());
		// A period is widened to the whole target years it touches.
		assertEquals(period(2016, 4, 1, 2018, 3, 31), m.periodExpand(period(2016, 10, 1, 2017, 4, 15)));
		m.setTerm(2016, 2021, false);
		// In calendar years index 3 is start + 3, from January to December.
		assertEquals(period(2019, 1, 1, 2019, 12, 31), m.y2period(3));
		assertEquals(period(2016, 1, 1, 2017, 12, 31), m.periodExpand(period(2016, 10, 1, 2017, 4, 15)));
	}

	@Test
	void overlappingPeriodsCountOnce() {
		WorksManager m = new WorksManager(null);
		m.setTerm(2016, 2021, true);
		AffiliatePeriod ap = new AffiliatePeriod(m);
		ap.add(AffiliatePeriod.Type.REGULAR, period(2016, 4, 1, 2016, 9, 30));
		ap.add(AffiliatePeriod.Type.REGULAR, period(2016, 7, 1, 2016, 12, 31));
		ap.add(AffiliatePeriod.Type.MEMBER, period(2017, 4, 16, 2017, 4, 30));
		// The two REGULAR periods overlap from July to September and merge into April–December, 9
		// months; cut to October–March, 3 months remain.
		assertEquals(9.0, ap.getMonths(AffiliatePeriod.Type.REGULAR), 1e-9);
		assertEquals(3.0, ap.getMonths(AffiliatePeriod.Type.REGULAR, period(2016, 10, 1, 2017, 3, 31)), 1e-9);
		// The test expects the MEMBER half of April to add 0.5 month to ANY.
		assertEquals(9.5, ap.getMonths(AffiliatePeriod.Type.ANY), 1e-9);
		AffiliatePeriod copy = ap.duplicate();
		copy.add(AffiliatePeriod.Type.REGULAR, period(2018, 4, 1, 2019, 3, 31));
		// The copy is independent: adding to it leaves ap at 9 months.
		assertEquals(9.0, ap.getMonths(AffiliatePeriod.Type.REGULAR), 1e-9);
		assertEquals(List.of(period(2016, 4, 1, 2016, 12, 31), period(2018, 4, 1, 2019, 3, 31)), copy.get(AffiliatePeriod.Type.REGULAR));
	}

	@Test
	void collateralConditionRequest() {
		// Set before new EDB() so that connect reads the stub file; the property stays set for the
		// rest of this JVM.
		System.setProperty("edb.data", Paths.get("stubs/data/edb.utlf").toAbsolutePath().toString());
		EDB edb = new EDB();
		assertEquals(true, edb.connect());
		WorksManager m = new WorksManager(edb);
		m.setTerm(2016, 2021, true);
		WorksRetriever.initialize(m);
		EdbTable article = new WorksRetriever.TableInfo("著作", "article").getTable();
		// Authors affiliated to 323501 with a title on the same author datum.
		EdbColumnCondition author = EdbColumnCondition.createCondition(article, "@.author");
		author.setCollateralCondition(EdbCondition.applyLogic(edb, 1,
			EdbColumnCondition.createCondition(article, "@.affiliate", new EdbEID(323501)),
			EdbColumnCondition.createCondition(article, "@.title").addValueNotNULL()));
		WorksRetriever.Retriever r = new WorksRetriever.Retriever();
		r.request(new EdbTableCondition(article, author));
		// A null request and a second retrieve are expected to leave the result unchanged.
		r.request(null);
		r.retrieve();
		r.retrieve();
		assertEquals(List.of(new EdbEID(700001), new EdbEID(700003), new EdbEID(700016)), r.getResultEIDList());
	}
}
