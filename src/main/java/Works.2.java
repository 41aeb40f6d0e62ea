import java.util.HashSet;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc.AttributeSpi;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksPage.FMT;
import jp.ac.ixteria.edb.works.WorksRetriever;

import static jp.ac.ixteria.edb.EdbDoc.BlankCell;
import static jp.ac.ixteria.edb.EdbDoc.createBlock;
import static jp.ac.ixteria.edb.EdbDoc.createCell;
import static jp.ac.ixteria.edb.EdbDoc.createTableRow;
import static jp.ac.ixteria.edb.EdbDoc.Text.NewLine;
import static jp.ac.ixteria.edb.works.WorksPage.F_HTML;
import static jp.ac.ixteria.edb.works.WorksPage.F_USS;
import static jp.ac.ixteria.edb.works.WorksPage.F_WP;
import static jp.ac.ixteria.edb.works.WorksPage.F_XLSX;

/**
 * Per-year, per-kind counts are kept in arrays indexed [y][k], where y runs from 0 to YEARs-1 and
 * k follows the order of kinds.
 */
public abstract class Works extends WorksRetriever {

	protected EIDSet[][] s_year_kind; //[year][kind]

	boolean checkLatin = false;
	/**
	 * Read only when checkLatin is set, and then it must have the same shape as s_year_kind.
	 */
	protected EIDSet[][] s_year_kind_latin; //[year][kind]

	public static class Kind extends WorkKind {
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

	Kind[] kinds;

	public void classify(WorksAbs wa){
		classify(wa,true);
	}
	
	
	/**
	 * Plain counters are summed, but Scopus ids are kept in sets so that merging cells removes
	 * duplicates. If one AUID id appears under two kinds in the same year, the year total shows
	 * +1, not +2.
	 */
	class WorkCount {
		int all = 0, latin = 0;
		Set<Scopus.ScopusArticleId> sco_set_auid = new HashSet<>();
		Set<Scopus.ScopusArticleId> sco_set_afid = new HashSet<>();

		void accumulate(WorkCount wc) {
			all += wc.all;
			latin += wc.latin;
			sco_set_auid.addAll(wc.sco_set_auid);
			sco_set_afid.addAll(wc.sco_set_afid);
		}

		/**
		 * A blank or null type gives the AUID size plus the AFID size, so an id held in both sets
		 * counts twice. Any other unknown type gives 0.
		 */
		int getScopusSetSize(String type) {
			if (!TextUtility.textIsValid(type))
				return sco_set_auid.size() + sco_set_afid.size();
			else if (type.equals("AUID"))
				return sco_set_auid.size();
			else if (type.equals("AFID"))
				return sco_set_afid.size();
			return 0;
		}
	};

	@Override
	public void classify(boolean doClassify) {
		classify(null, doClassify);
	}

	@Override
	public void classify() {
		classify(null,true);
	}



	/**
	 * True only when neither EDB entries nor Scopus supplements exist.
	 */
	boolean isEmpty() {
		return getSum() + getScopusSupplementSum(null) == 0;
	}



	/**
	 * These are the non-HTML outputs. Each gets plain rows with a "table.kind" label in place of
	 * the styled HTML cells.
	 */
	static FMT fmt_truss = new FMT(
			new FMT[] { F_WP, F_USS, F_XLSX }
	);

	/**
	 * The order matters: index 0 is read as AUID and index 1 as AFID, and the names must match
	 * those tested in getScopusSetSize.
	 */
	static String[] ScopusSupplementTypes = { "AUID", "AFID" };


	/**
	 * Prints one HTML row and one or more truss rows per kind, then a total row. Each row has one
	 * column per year; years that wa says not to print get a blank cell, so that columns stay
	 * aligned.
	 */
	void printSummary(WorksPage page, WorksPage wpage, WorksAbs.Kind wakind, UDict dict, WorksAbs wa, boolean all) {
		WorkCount count = new WorkCount();
		WorkCount[] year_count = new WorkCount[YEARs];
		for (int i = 0; i < YEARs; i++)
			year_count[i] = new WorkCount();

		for (int k = 0; k < kinds.length; k++) {
			Container html_row = createTableRow(TextAlign.Right);
			Container truss_row = createTableRow();

			// The first row opens a header cell that spans every kind row plus the total row,
			// which is why its height is kinds.length + 1.
			if (k == 0){
				Container cell = createCell(
                        kinds.length + 1, 1, tbl.name, CellType.Header, TextAlign.Center);
				if (checkLatin)
					cell.add(NewLine, NewLine, manager.createLatinDescription(true));
				cell.add(new Text("\n↓\n"));
				cell.add(page.createLinkTo(wpage, "", "_blank", "リスト"));
				cell.add(NewLine,new Text("("),page.createLinkToXLSX(wpage,new Text("xlsx")),new Text(")"));

				html_row.add(cell);
			}

			Kind kind = kinds[k];
			String kn = tbl.name;
			if (TextUtility.textIsValid(kind.kname))
				kn = kind.kname;
			else
				kn = kind.eid + "";
			html_row.add(
					createCell(kn, new AttributeSpi[] { CellType.Header, TextAlign.Center }));

			truss_row.add(createCell(tbl.name + "." + kn));

			WorkCount sum = new WorkCount();

			for (int y = 0; y < YEARs; y++) {
				if (!wa.tobePrinted(y, wakind)) {
					html_row.add(BlankCell);
					truss_row.add(BlankCell);
				} else {
					int year = manager.y2year(y);

					UPath path = new UPath("" + year);
					// Dictionary key is year / table name / kind name.
					path = new UPath(path, tbl.name, kn);

					EIDSet eid_set = s_year_kind[y][k];
					// With supplements on, the shown count and the stored value include Scopus ids
					// of both types on top of the EDB entries.
					int siz2 = eid_set.size();
					if (EdbSurvey.outcomesForFinance && this instanceof Article)
						siz2 += ((Article) this).getScopusSupplementallyIds(year, kind.eid, null).size();
					
					Container cell = createCell();
					// A zero count is shown without a link, since its list would be empty.
					if (siz2 > 0)
						cell.add(page.createLinkTo(wpage, year + "." + tbl.getTable().eid() + "." + k, "_blank",
								new IntegerText(siz2)).add(TextWeight.Bold));
					else
						cell.add(new IntegerText(siz2).add(TextWeight.Bold));

					truss_row.add(createCell(new IntegerText(siz2)));

					UPath p = new UPath(path);
					dict.addNodeObject(p, new UInteger(siz2));

					if (checkLatin) {
						int n = s_year_kind_latin[y][k].size();
						cell.add(NewLine, manager.createLatinValue(n));

						p = new UPath(p, "欧文");
						dict.addNodeObject(p, new UInteger(n));
					}

					if (EdbSurvey.outcomesForFinance && this instanceof Article) {
						Set<Scopus.ScopusArticleId> sco_set_auid = ((Article) this)
								.getScopusSupplementallyIds(year, kind.eid, ScopusSupplementTypes[0]);
						Set<Scopus.ScopusArticleId> sco_set_afid = ((Article) this)
								.getScopusSupplementallyIds(year, kind.eid, ScopusSupplementTypes[1]);
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(eid_set.size()),
								new Text("]")));
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[AUID: +"), new IntegerText(sco_set_auid.size()),
								new Text("]")));
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[AFID: +"), new IntegerText(sco_set_afid.size()),
								new Text("]")));

						// The Scopus ids go into sets at both the kind level and the year level.
						// This lets row and column totals remove duplicates instead of adding up
						// the cell figures.
						sum.sco_set_auid.addAll(sco_set_auid);
						sum.sco_set_afid.addAll(sco_set_afid);

						year_count[y].sco_set_auid.addAll(sco_set_auid);
						year_count[y].sco_set_afid.addAll(sco_set_afid);
					}

					html_row.add(cell);

					// all counts EDB entries only; Scopus supplements are added at display time
					// through the set sizes.
					sum.all += eid_set.size();
					if (checkLatin)
						sum.latin += s_year_kind_latin[y][k].size();

					year_count[y].all += eid_set.size();
					if (checkLatin)
						year_count[y].latin += s_year_kind_latin[y][k].size();
				}
			}

			Container cell = createCell().bgc(WorksPage.LightGRAY);
			cell.add(new IntegerText(sum.all + sum.getScopusSetSize(null)).add(TextWeight.Bold));
			truss_row.add(createCell(new IntegerText(sum.all + sum.getScopusSetSize(null))));
			if (checkLatin)
				cell.add(NewLine, manager.createLatinValue(sum.latin));
			if (EdbSurvey.outcomesForFinance && this instanceof Article) {
				cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(sum.all), new Text("]")));
				for (String type : ScopusSupplementTypes)
					cell.add(NewLine,
							createBlock(TextSize.p90).add(new Text("[" + type + ": +"), new IntegerText(sum.getScopusSetSize(type)), new Text("]")));
			}
			html_row.add(cell);

			// Folding each kind's sum into count gives the grand total. Scopus sets are merged, so
			// duplicates across kinds are removed again.
			count.accumulate(sum);
			
			page.print(F_HTML, html_row);
			page.print(fmt_truss, truss_row);

			// These extra breakdown rows go only to the truss formats, never to HTML.
			if (checkLatin) {
				int num = 0;
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + "." + kn + "(欧文)"));

				for (int y = 0; y < YEARs; y++) {
					if (!wa.tobePrinted(y, wakind)) {
						truss_row.add(BlankCell);
					} else {
						int n = s_year_kind_latin[y][k].size();
						truss_row.add(createCell(new IntegerText(n)));
						num += n;
					}
				}

				truss_row.add(createCell(new IntegerText(num)));
				page.print(fmt_truss, truss_row);
			}

			if (hasScopusSupplement()) {
				int num = 0;
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + "." + kn + "(EDB)"));

				for (int y = 0; y < YEARs; y++) {
					if (!wa.tobePrinted(y, wakind)) {
						truss_row.add(BlankCell);
					} else {
						int n = getKindOfYear(y, k);
						truss_row.add(createCell(new IntegerText(n)));
						num += n;
					}
				}

				truss_row.add(createCell(new IntegerText(num)));
				page.print(fmt_truss, truss_row);
			}

			if (hasScopusSupplement())
				for (String type : ScopusSupplementTypes) {
					int num = 0;
					truss_row = createTableRow();
					truss_row.add(createCell(tbl.name + "." + kn + "(+" + type + ")"));

					for (int y = 0; y < YEARs; y++) {
						if (!wa.tobePrinted(y, wakind)) {
							truss_row.add(BlankCell);
						} else {
							int n = getScopusSupplementKindOfYear(y, k, type);
							truss_row.add(createCell(new IntegerText(n)));
							num += n;
						}
					}

					truss_row.add(createCell(new IntegerText(num)));
					page.print(fmt_truss, truss_row);
				}
		}

		Container html_row = createTableRow(TextAlign.Right).bgc(WorksPage.LightGRAY),
				truss_row = createTableRow();
		html_row.add(createCell("合計", new AttributeSpi[] { CellType.Header, TextAlign.Center }));
		truss_row.add(createCell(tbl.name + ".合計"));
		for (int y = 0; y < YEARs; y++) {
			if (!wa.tobePrinted(y, wakind)) {
				html_row.add(BlankCell);
				truss_row.add(BlankCell);
			} else {
				int year = manager.y2year(y);
				UPath path = new UPath(year + "", tbl.name);

				Container cell = createCell();
				cell.add(new IntegerText(year_count[y].all + year_count[y].getScopusSetSize(null)).add(TextWeight.Bold));
				truss_row.add(createCell(new IntegerText(year_count[y].all + year_count[y].getScopusSetSize(null))));

				UPath p = new UPath(path);
				// Unlike the per-kind entries, the stored year total holds only the EDB count,
				// without Scopus supplements.
				dict.addNodeObject(p, new UInteger(year_count[y].all));

				if (checkLatin) {
					cell.add(NewLine, manager.createLatinValue(year_count[y].latin));

					p = new UPath(p, "欧文");
					dict.addNodeObject(p, new UInteger(year_count[y].latin));
				}

				if (EdbSurvey.outcomesForFinance && this instanceof Article) {
					cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(year_count[y].all),
							new Text("]")));
					for (String type : ScopusSupplementTypes)
						cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[" + type + ": +"),
								new IntegerText(year_count[y].getScopusSetSize(type)), new Text("]")));
				}

				html_row.add(cell);
			}
		}

		Container cell = createCell().bgc(WorksPage.LightGRAY);
		cell.add(new IntegerText(count.all + count.getScopusSetSize(null)).add(TextWeight.Bold));
		truss_row.add(createCell(new IntegerText(count.all + count.getScopusSetSize(null))));
		if (checkLatin)
			cell.add(NewLine, manager.createLatinValue(count.latin));
		if (EdbSurvey.outcomesForFinance && this instanceof Article) {
			cell.add(NewLine, createBlock(TextSize.p90).add(new Text("[EDB: "), new IntegerText(count.all), new Text("]")));
			for (String type : ScopusSupplementTypes)
				cell.add(NewLine,
						createBlock(TextSize.p90).add(new Text("[" + type + ": +"), new IntegerText(count.getScopusSetSize(type)), new Text("]")));
		}
		html_row.add(cell);

		page.print(F_HTML, html_row);
		page.print(fmt_truss, truss_row);

		// The total rows mirror the per-kind breakdown rows, built from the year_count and count
		// figures collected above.
		if (checkLatin) {
			truss_row = createTableRow();
			truss_row.add(createCell(tbl.name + ".合計(欧文)"));

			for (int y = 0; y < YEARs; y++)
				if (!wa.tobePrinted(y, wakind))
					truss_row.add(BlankCell);
				else
					truss_row.add(createCell(new IntegerText(year_count[y].latin)));
			truss_row.add(createCell(new IntegerText(count.latin)));

			page.print(fmt_truss, truss_row);
		}

		if (hasScopusSupplement()) {
			truss_row = createTableRow();
			truss_row.add(createCell(tbl.name + ".合計(EDB)"));

			for (int y = 0; y < YEARs; y++)
				if (!wa.tobePrinted(y, wakind))
					truss_row.add(BlankCell);
				else
					truss_row.add(createCell(new IntegerText(year_count[y].all)));
			truss_row.add(createCell(new IntegerText(count.all)));

			page.print(fmt_truss, truss_row);
		}

		if (hasScopusSupplement())
			for (String type : ScopusSupplementTypes) {
				truss_row = createTableRow();
				truss_row.add(createCell(tbl.name + ".合計(+" + type + ")"));

				for (int y = 0; y < YEARs; y++)
					if (!wa.tobePrinted(y, wakind))
						truss_row.add(BlankCell);
					else
						truss_row.add(createCell(new IntegerText(year_count[y].getScopusSetSize(type))));
				truss_row.add(createCell(new IntegerText(count.getScopusSetSize(type))));

				page.print(fmt_truss, truss_row);
			}


	}

}
