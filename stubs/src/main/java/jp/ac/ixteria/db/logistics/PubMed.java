// Stand-in for the PubMed id type of the id logistics library (the real library is not available): PMIDs and the id of their XML record.
package jp.ac.ixteria.db.logistics;

public class PubMed {
	public static class PMID extends Logistics.Id {
		public PMID(String pmid) {
			super("pmid", pmid);
		}
		public Logistics.Id createXMLId() {
			return new Logistics.Id("pubmed.xml", localId);
		}
	}
}
