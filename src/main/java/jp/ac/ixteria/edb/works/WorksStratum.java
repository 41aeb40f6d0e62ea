package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * One organization's place in the hierarchy: its child organizations, its buddy organizations
 * and the persons affiliated to it, each made for the organization's period.
 * @param <O> the works of an organization
 * @param <P> the works of a person
 */
public class WorksStratum<O extends WorksBody, P extends WorksBody> {

	/**
	 * Makes the works of an organization or a person for a period; null when there are none
	 * (omitted, unknown or outside the period).
	 */
	@FunctionalInterface
	public interface Creator<T> {
		T create(WorksManager mgr, EdbEID eid, EdbDate2 period);
	}

	public final EdbDate2 worksPeriod;
	public final LinkedHashMap<EdbEID, O> m_children = new LinkedHashMap<>();
	public final LinkedHashMap<EdbEID, O> m_buddies = new LinkedHashMap<>();
	/** Person EID to the person's periods in this organization within worksPeriod. */
	public final Map<EdbEID, AffiliatePeriod> m_personPeriod = new LinkedHashMap<>();

	private final EdbOrganization organization;

	/**
	 * The organizations being built on this thread. A child that is one of them would close a
	 * loop in the data and is left out, so construction always ends.
	 */
	private static final ThreadLocal<Set<EdbEID>> inConstruction = ThreadLocal.withInitial(LinkedHashSet::new);

	/**
	 * Built inside the constructor of self, the organization's works, before self is registered;
	 * so self is not used here.
	 */
	public WorksStratum(WorksManager mgr, O self, EdbOrganization org, EdbDate2 period, Creator<O> organizationCreator, Creator<P> personCreator) {
		organization = org;
		worksPeriod = period;
		EdbEID myEID = org.eid();
		Set<EdbEID> building = inConstruction.get();
		building.add(myEID);
		try {
			collectPersons(mgr, personCreator);
			for (EdbEID ceid : getChildEIDs(mgr.getEDB(), myEID)) {
				if (building.contains(ceid)) {
					System.err.println("WorksStratum: " + ceid + " under " + myEID + " loops back to an upper organization; left out.");
					continue;
				}
				O child = organizationCreator.create(mgr, ceid, period);
				if (child != null)
					m_children.put(ceid, child);
			}
		} finally {
			building.remove(myEID);
		}
	}

	public EdbEID eid() {
		return organization.eid();
	}

	/**
	 * Every person with an @.affiliation to this organization overlapping the period: a post marked
	 * @.regular counts as REGULAR and MEMBER, any other post as MEMBER. Persons the creator gives no
	 * works for (omitted or unknown) are left out.
	 */
	private void collectPersons(WorksManager mgr, Creator<P> personCreator) {
		EDB edb = mgr.getEDB();
		EdbEID myEID = organization.eid();
		for (EdbEID peid : edb.getTableEIDs("person")) {
			EdbPerson person = edb.getPerson(peid);
			if (person == null)
				continue;
			for (EdbDatum datum : person.iterable("@.affiliation")) {
				if (!datum.eidIsValid() || !datum.eid().equals(myEID))
					continue;
				// An open end (or a post without dates) takes the end of the period.
				EdbDate2 p = datum.getDate2().intersection(worksPeriod);
				if (p.isEmpty())
					continue;
				if (personCreator.create(mgr, peid, p) == null)
					continue;
				AffiliatePeriod a = m_personPeriod.get(peid);
				if (a == null)
					m_personPeriod.put(peid, a = new AffiliatePeriod(mgr));
				a.add(AffiliatePeriod.Type.MEMBER, p);
				if (datum.iterable("@.regular").iterator().hasNext())
					a.add(AffiliatePeriod.Type.REGULAR, p);
			}
		}
	}

	/**
	 * Parent EID to child EIDs of all organizations, in data order; built once per EDB.
	 */
	private static EDB indexedEDB;
	private static Map<EdbEID, List<EdbEID>> m_childIndex;

	private static synchronized List<EdbEID> getChildEIDs(EDB edb, EdbEID parent) {
		if (indexedEDB != edb || m_childIndex == null) {
			Map<EdbEID, List<EdbEID>> index = new HashMap<>();
			for (EdbEID oeid : edb.getTableEIDs("organization")) {
				EdbOrganization o = edb.getOrganization(oeid);
				if (o == null)
					continue;
				EdbEID p = o.getParent();
				// An organization that names itself as parent is no child of anything.
				if (p.isValid() && !p.equals(oeid))
					index.computeIfAbsent(p, k -> new ArrayList<>()).add(oeid);
			}
			m_childIndex = index;
			indexedEDB = edb;
		}
		List<EdbEID> list = m_childIndex.get(parent);
		return list != null ? list : Collections.emptyList();
	}

	/**
	 * Adds the buddies registered under this organization (WorksManager.registBuddy), each made
	 * with the creator for this period. Called once the whole hierarchy is built.
	 */
	public void adjustBuddies(WorksManager mgr, Creator<O> organizationCreator) {
		EdbEID myEID = eid();
		for (EdbEID beid : mgr.getBuddies(myEID)) {
			if (beid.equals(myEID) || m_buddies.containsKey(beid) || m_children.containsKey(beid))
				continue;
			O buddy = organizationCreator.create(mgr, beid, worksPeriod);
			if (buddy == null)
				continue;
			// A buddy above this organization would close a loop, and evaluating a loop of
			// organizations can block for ever; it is left out.
			WorksStratum<?, ?> bws = buddy.getWorksStratum();
			if (bws != null && (bws.eid().equals(myEID) || bws.getDecendants().contains(myEID))) {
				System.err.println("WorksStratum: buddy " + beid + " under " + myEID + " would loop; left out.");
				continue;
			}
			m_buddies.put(beid, buddy);
		}
	}

	/**
	 * Every organization below this one, through children and buddies, without this one unless
	 * the hierarchy loops back to it.
	 */
	public Set<EdbEID> getDecendants() {
		Set<EdbEID> set = new LinkedHashSet<>();
		collectDecendants(this, set);
		return set;
	}

	private static void collectDecendants(WorksStratum<?, ?> ws, Set<EdbEID> set) {
		for (WorksBody wb : ws.below()) {
			WorksStratum<?, ?> cws = wb.getWorksStratum();
			if (cws == null || !set.add(cws.eid()))
				continue;
			collectDecendants(cws, set);
		}
	}

	/**
	 * False when, going down through children and buddies, an organization already on the path
	 * is met again. visited holds the path from the top.
	 */
	public boolean checkHierarchy(Set<EdbEID> visited) {
		if (!visited.add(eid()))
			return false;
		boolean ok = true;
		for (WorksBody wb : below()) {
			WorksStratum<?, ?> cws = wb.getWorksStratum();
			if (cws != null && !cws.checkHierarchy(visited)) {
				ok = false;
				break;
			}
		}
		visited.remove(eid());
		return ok;
	}

	/** The children, then the buddies. */
	private List<WorksBody> below() {
		List<WorksBody> below = new ArrayList<>(m_children.values());
		below.addAll(m_buddies.values());
		return below;
	}
}
