// Stand-in for the Scopus id types of the id logistics library (the real library is not available): article EIDs and author ids.
package jp.ac.ixteria.db.logistics;

public class Scopus {
	public static final Logistics.IdHandler auidHandler = new Logistics.IdHandler("scopus.auid");

	public static class ScopusArticleId extends Logistics.Id {
		public ScopusArticleId(String eid) {
			super("scopus.eid", eid);
		}
		public String createURL() {
			return "https://www.scopus.com/record/display.uri?origin=inward&eid=" + localId;
		}
	}

	public static class ScopusAuId extends Logistics.Id {
		public ScopusAuId(String auid) {
			super("scopus.auid", auid);
		}
	}
}
