// Stand-in for the institution's id logistics library (the real library is not available): typed ids, id handlers, id equivalences from the UTLF repository, and the Scopus database handle.
package jp.ac.ixteria.db.logistics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
	// the Scopus/SciVal database; null when the system property extrdb.url is unset, empty or not a JDBC URL
	public static PgRDB extrdbCluster = createCluster();

	private static PgRDB createCluster() {
		String url = System.getProperty("extrdb.url");
		if (url == null || !url.trim().startsWith("jdbc:")) return null;
		return new PgRDB(url.trim(), System.getProperty("extrdb.user"), System.getProperty("extrdb.password"));
	}

	// the folder comes from the system property utlf.repository (unset: none); the two flags are accepted and ignored here
	public static UTLFRepositoryClient createRepositoryClient(boolean b1, boolean b2) {
		String dir = System.getProperty("utlf.repository");
		return new UTLFRepositoryClient(dir == null || dir.isBlank() ? null : new File(dir));
	}

	// the EqIdRetriever is given its resolver; nothing here reads this one
	public static void setUTLFResolver(UTLFResolver r) {
	}

	public static boolean isValid(Id id) {
		return id != null && id.localId != null && !id.localId.isBlank();
	}

	public static class Id implements UTLFId {
		final String kind, localId;

		public Id(String kind, String localId) {
			this.kind = kind;
			this.localId = localId == null ? null : localId.trim();
		}
		@Override
		public String getKind() {
			return kind;
		}
		@Override
		public String getLocalId(int form) {
			return localId;
		}
		@Override
		public boolean equals(Object o) {
			return o instanceof Id && kind.equals(((Id)o).kind) && Objects.equals(localId, ((Id)o).localId);
		}
		@Override
		public int hashCode() {
			return kind.hashCode() * 31 + Objects.hashCode(localId);
		}
		@Override
		public String toString() {
			return kind + ":" + localId;
		}
	}

	public static class IdHandler {
		final String kind;

		public IdHandler(String kind) {
			this.kind = kind;
		}
		public String getKind() {
			return kind;
		}
		public Id createId(String localId) {
			return new Id(kind, localId);
		}
		public Id createId(Id other) {
			return createId(other.localId);
		}
	}

	// reads the EqId dict of the source's repository document: <dict key="EqId"><string key="KIND">id</string>...</dict>
	public static class EqIdRetriever {
		final UTLFResolver resolver;

		public EqIdRetriever(UTLFResolver r, boolean b) {
			resolver = r;
		}
		public List<Id> retrieveEqIds(Id src, IdHandler h) {
			List<Id> list = new ArrayList<>();
			if (resolver == null || !isValid(src)) return list;
			try {
				UTLF utlf = resolver.resolve(src);
				if (utlf == null) return list;
				for (UString s : utlf.getContentDict().getObjectList(UString.class, new UPath("EqId", h.getKind()))) {
					Id id = h.createId(s.getText());
					if (isValid(id) && !list.contains(id)) list.add(id);
				}
			} catch (UTLFException | IOException ex) {
				System.err.println(src + ": " + ex);
			}
			return list;
		}
	}
}
