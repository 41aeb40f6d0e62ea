// Stand-in for the SciVal publication metrics of the publisher's library (the real library is not available): citations, FWCI, percentile and topic of an article from the local database.
package com.elsevier.scival;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;

public class SciValPublications {
	static final PgRDB.Table t_scival = new PgRDB.Table("scival");
	static final String[] COLUMNS = { "citations", "fwci", "fwo_tcp", "topic_cluster_name", "topic_name", "topic_strength" };

	public static class PublicationInfo {
		final Scopus.ScopusArticleId id;
		// negative fwci / fwo_tcp: unknown
		public int v_citations;
		public double v_fwci, v_fwo_tcp;
		public String v_topic_cluster_name, v_topic_name, v_topic_strength;

		PublicationInfo(Scopus.ScopusArticleId id) {
			this.id = id;
		}
		public Scopus.ScopusArticleId getScopusArticleId() {
			return id;
		}
	}

	// the scival row of the article; null when there is no database, no row or an error
	public static PublicationInfo extrdbRetrievePublicationInfo(Scopus.ScopusArticleId id) {
		PgRDB db = Logistics.extrdbCluster;
		if (db == null || !Logistics.isValid(id)) return null;
		PgRDB.Column[] cols = new PgRDB.Column[COLUMNS.length];
		for (int i = 0; i < cols.length; i++) cols[i] = new PgRDB.Column(COLUMNS[i]);
		try {
			for (String[] r : db.select(new PgRDB.Fields(cols), new PgRDB.From(t_scival),
					new PgRDB.Where(new PgRDB.Column("eid").in(List.of(id.getLocalId(1)))))) {
				PublicationInfo p = new PublicationInfo(id);
				p.v_citations = r[0] == null ? 0 : Integer.parseInt(r[0]);
				p.v_fwci = r[1] == null ? -1 : Double.parseDouble(r[1]);
				p.v_fwo_tcp = r[2] == null ? -1 : Double.parseDouble(r[2]);
				p.v_topic_cluster_name = r[3];
				p.v_topic_name = r[4];
				p.v_topic_strength = r[5];
				return p;
			}
		} catch (SQLException ex) {
			System.err.println(ex);
		}
		return null;
	}
}
