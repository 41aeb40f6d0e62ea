package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.elsevier.scival.SciValPublications;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * Article metrics (citation impact) taken from an outside database.
 */
public abstract class ArticleMetricResolver {

	/**
	 * Metrics of one article. A negative value means unknown.
	 */
	public static class Metrics {
		public double v_fwci = -1;
	}

	/**
	 * Metrics through the Scopus ids of an article and the SciVal data of those ids.
	 * Every method may be called from several threads at once.
	 */
	public static class ArticleMetricResolver_Scopus extends ArticleMetricResolver {
		private final EDB edb;
		private final Map<EdbEID,Set<Scopus.ScopusArticleId>> m_eid2ids = new ConcurrentHashMap<>();
		// Optional.empty() records a Scopus id that has no SciVal data, so it is not asked again.
		private final Map<String,Optional<Metrics>> m_id2metrics = new ConcurrentHashMap<>();

		public ArticleMetricResolver_Scopus(EDB edb) {
			this.edb = edb;
		}

		/**
		 * The Scopus ids of an EDB article, or the own ids of a Scopus article; never null.
		 * Only a valid EID is cached: Scopus-only articles have none and are read every time.
		 */
		public Set<Scopus.ScopusArticleId> retrieveScopusArticleIds(EdbEIDHolder eh) {
			if (eh == null) return Collections.emptySet();
			if (eh instanceof EdbExtDB_Scopus.Article) return idsOf((EdbArticle) eh);
			EdbEID eid = eh.eid();
			if (eid == null || !eid.isValid()) {
				return (eh instanceof EdbArticle) ? idsOf((EdbArticle) eh) : Collections.emptySet();
			}
			Set<Scopus.ScopusArticleId> ids = m_eid2ids.get(eid);
			if (ids != null) return ids;
			EdbArticle a = (eh instanceof EdbArticle) ? (EdbArticle) eh : edb.getTuple(EdbArticle.class, eid);
			ids = idsOf(a);
			m_eid2ids.put(eid, ids);
			return ids;
		}

		private static Set<Scopus.ScopusArticleId> idsOf(EdbArticle a) {
			if (a == null) return Collections.emptySet();
			Set<Scopus.ScopusArticleId> ids = new LinkedHashSet<>();
			for (Scopus.ScopusArticleId id : a.getScopusArticleIds()) {
				if (Logistics.isValid(id)) ids.add(id);
			}
			return Collections.unmodifiableSet(ids);
		}

		/**
		 * The highest FWCI among the Scopus ids of the article; null when no id has SciVal data.
		 */
		public Metrics resolve(EdbTuple t) {
			Metrics best = null;
			for (Scopus.ScopusArticleId id : retrieveScopusArticleIds(t)) {
				Metrics m = resolve(id.getLocalId(1));
				if (m != null && (best == null || m.v_fwci > best.v_fwci)) best = m;
			}
			return best;
		}

		/**
		 * The metrics of one Scopus article (its EID, e.g. "2-s2.0-85000000001"); null when unknown.
		 */
		public Metrics resolve(String scopusLocalId) {
			if (scopusLocalId == null) return null;
			return m_id2metrics.computeIfAbsent(scopusLocalId, id -> {
				SciValPublications.PublicationInfo info =
					SciValPublications.extrdbRetrievePublicationInfo(new Scopus.ScopusArticleId(id));
				if (info == null) return Optional.empty();
				Metrics m = new Metrics();
				m.v_fwci = info.v_fwci;
				return Optional.of(m);
			}).orElse(null);
		}
	}
}
