package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * The records of an outside database that belong to an EDB article.
 */
public abstract class ExtDBArticleResolver {

	/**
	 * The Scopus records of an article. One instance is shared by worker threads.
	 */
	public static class Scopus extends ExtDBArticleResolver {
		private final Map<EdbEID,List<EdbExtDB_Scopus.Article>> m_cache = new ConcurrentHashMap<>();

		/**
		 * The article's Scopus records in their registered order; never null. A Scopus article
		 * that lists no records of its own stands for itself. Results are cached by valid EID.
		 */
		public List<EdbExtDB_Scopus.Article> resolve(EdbArticle a) {
			if (a == null) return Collections.emptyList();
			EdbEID eid = a.eid();
			boolean cache = eid != null && eid.isValid();
			if (cache) {
				List<EdbExtDB_Scopus.Article> l = m_cache.get(eid);
				if (l != null) return l;
			}
			List<EdbExtDB_Scopus.Article> l = new ArrayList<>();
			for (EdbExtDB_Scopus.Article sa : a.getScopusArticles()) {
				if (sa != null) l.add(sa);
			}
			if (l.isEmpty() && a instanceof EdbExtDB_Scopus.Article) l.add((EdbExtDB_Scopus.Article) a);
			l = Collections.unmodifiableList(l);
			if (cache) m_cache.put(eid, l);
			return l;
		}
	}
}
