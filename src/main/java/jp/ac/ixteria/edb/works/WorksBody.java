package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;

/**
 * The body whose works are counted: an organization, a person or a group. It holds the persons
 * counted for it with their affiliation periods.
 */
public abstract class WorksBody {

	private final WorksManager worksManager;

	/**
	 * Person EID to the periods in which the person counts for this body.
	 */
	public final Map<EdbEID, AffiliatePeriod> m_personAffiliatePeriod = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * Runs before the subclass fields are set, so it must not call getPeriod, getMonths or
	 * getWorksStratum.
	 */
	protected WorksBody(WorksManager mgr) {
		worksManager = mgr;
	}

	public abstract CharSequence getCaption();

	public abstract CharSequence getLongCaption();

	public abstract WorksPage getMainPage();

	public abstract void requestWorks();

	public abstract void retrieveWorks();

	public abstract void classifyWorks();

	public abstract EdbDate2 getPeriod();

	/** The organizational layer below this body; none by default. */
	public WorksStratum<?, ?> getWorksStratum() {
		return null;
	}

	private List<AffiliatePeriod> affiliatePeriods() {
		synchronized (m_personAffiliatePeriod) {
			return new ArrayList<>(m_personAffiliatePeriod.values());
		}
	}

	/**
	 * This body's period widened by the affiliation periods of the persons merged into it.
	 */
	public EdbDate2 getCombinedPeriod() {
		EdbDate2 p = getPeriod();
		for (AffiliatePeriod ap : affiliatePeriods())
			p = WorksManager.hull(p, ap.union(AffiliatePeriod.Type.ANY));
		return p;
	}

	/** Months of the combined period. */
	public double getMonths() {
		return worksManager.periodToMonths(getCombinedPeriod());
	}

	/** Person-months of type t within p, summed over the persons. */
	public double getPersonMonths(AffiliatePeriod.Type t, EdbDate2 p) {
		double m = 0.0;
		for (AffiliatePeriod ap : affiliatePeriods())
			m += ap.getMonths(t, p);
		return m;
	}

	/** Persons with some time of type t within p. */
	public int getNumberOfPersons(AffiliatePeriod.Type t, EdbDate2 p) {
		int n = 0;
		for (AffiliatePeriod ap : affiliatePeriods())
			if (ap.getMonths(t, p) > 0.0)
				++n;
		return n;
	}

	/**
	 * The organizations whose works and persons this body counts, with their periods: the body
	 * itself, then its children (下位) and buddies (関連) layer by layer, indented by depth.
	 */
	public EdbDoc.Container createTargetOrganizationTable(WorksPage page, String caption) {
		EdbDoc.Container table = EdbDoc.createTable(caption);
		EdbDoc.Container head = EdbDoc.createTableRow();
		head.add(EdbDoc.createCell("組織"), EdbDoc.createCell("区分"), EdbDoc.createCell("EID"), EdbDoc.createCell("期間"));
		EdbDoc.Container body = EdbDoc.createTableBody();
		EdbDoc.Container row = EdbDoc.createTableRow();
		WorksStratum<?, ?> ws = getWorksStratum();
		row.add(EdbDoc.createCell(caption), EdbDoc.createCell("本体"),
			EdbDoc.createCell(ws != null ? "" + ws.eid() : ""),
			EdbDoc.createCell(worksManager.createPeriodContent(getPeriod(), getPeriod())));
		body.add(row);
		if (ws != null) {
			Set<EdbEID> visited = new HashSet<>();
			visited.add(ws.eid());
			addTargetOrganizations(body, ws, 1, visited);
		}
		return table.add(EdbDoc.createTableHead().add(head), body);
	}

	private void addTargetOrganizations(EdbDoc.Container body, WorksStratum<?, ?> ws, int depth, Set<EdbEID> visited) {
		addTargetOrganizations(body, ws.m_children, "下位", depth, visited);
		addTargetOrganizations(body, ws.m_buddies, "関連", depth, visited);
	}

	private void addTargetOrganizations(EdbDoc.Container body, Map<EdbEID, ? extends WorksBody> m, String kind, int depth, Set<EdbEID> visited) {
		for (Map.Entry<EdbEID, ? extends WorksBody> e : new ArrayList<>(m.entrySet())) {
			// A looped hierarchy lists each organization once.
			if (!visited.add(e.getKey()))
				continue;
			WorksBody wb = e.getValue();
			StringBuilder indent = new StringBuilder();
			for (int d = 0; d < depth; ++d)
				indent.append("\u3000");
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(indent + String.valueOf(wb.getCaption())), EdbDoc.createCell(kind),
				EdbDoc.createCell("" + e.getKey()),
				EdbDoc.createCell(worksManager.createPeriodContent(getPeriod(), wb.getPeriod())));
			body.add(row);
			WorksStratum<?, ?> cws = wb.getWorksStratum();
			if (cws != null)
				addTargetOrganizations(body, cws, depth + 1, visited);
		}
	}
}
