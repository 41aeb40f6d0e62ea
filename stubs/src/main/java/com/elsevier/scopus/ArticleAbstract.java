// Stand-in for the Scopus abstract access of the publisher's library (the real library is not available): the tables/columns of the local Scopus database and the author rows of an article.
package com.elsevier.scopus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;

public class ArticleAbstract {
	public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("scopus.eid");
	public static final PgRDB.Table extrdb_t_abstract = new PgRDB.Table("abstract");
	public static final PgRDB.Table extrdb_t_area = new PgRDB.Table("area");
	public static final PgRDB.Table extrdb_t_author = new PgRDB.Table("author");
	public static final PgRDB.Column extrdb_c_eid = new PgRDB.Column("eid");
	public static final PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
	public static final PgRDB.Column extrdb_c_ours = new PgRDB.Column("ours");
	public static final PgRDB.Column extrdb_c_fyear = new PgRDB.Column("fyear");
	public static final PgRDB.Column extrdb_c_year = new PgRDB.Column("year");
	public static final PgRDB.Column extrdb_c_auid = new PgRDB.Column("auid");

	public static class AuthorInfo {
		public Scopus.ScopusAuId auid;
		public boolean corre, st_corre;
	}

	// the article's author rows in seq order; empty when there is no database, no row or an error
	public static List<AuthorInfo> extrdbRetrieveAuthorInfo(Logistics.Id scopusEid) {
		List<AuthorInfo> list = new ArrayList<>();
		PgRDB db = Logistics.extrdbCluster;
		if (db == null || !Logistics.isValid(scopusEid)) return list;
		try {
			for (String[] r : db.select(
					new PgRDB.Fields(extrdb_c_auid, new PgRDB.Column("corre"), new PgRDB.Column("st_corre")),
					new PgRDB.From(extrdb_t_author),
					new PgRDB.Where(extrdb_c_eid.in(List.of(scopusEid.getLocalId(1)))),
					new PgRDB.Column("seq"))) {
				AuthorInfo ai = new AuthorInfo();
				ai.auid = new Scopus.ScopusAuId(r[0]);
				ai.corre = "t".equals(r[1]);
				ai.st_corre = "t".equals(r[2]);
				list.add(ai);
			}
		} catch (SQLException ex) {
			System.err.println(ex);
		}
		return list;
	}
}
