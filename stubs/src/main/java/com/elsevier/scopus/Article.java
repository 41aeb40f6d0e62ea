// Stand-in for the Scopus article access of the publisher's library (the real library is not available): the publication date of an article from the local Scopus database.
package com.elsevier.scopus;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.content.UDate;

public class Article {
	public static final Logistics.IdHandler idHandler = ArticleAbstract.idHandler;

	// abstract.pubdate of the article; null when there is no database, no row, no date or an error
	public static UDate extrdbGetDate(Logistics.Id scopusEid) {
		PgRDB db = Logistics.extrdbCluster;
		if (db == null || !Logistics.isValid(scopusEid)) return null;
		try {
			for (String d : db.select1(new PgRDB.Fields(new PgRDB.Column("pubdate")),
					new PgRDB.From(ArticleAbstract.extrdb_t_abstract),
					new PgRDB.Where(ArticleAbstract.extrdb_c_eid.in(List.of(scopusEid.getLocalId(1)))))) {
				if (d == null) continue;
				String[] ymd = d.split("-");
				return new UDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			}
		} catch (SQLException ex) {
			System.err.println(ex);
		}
		return null;
	}
}
