// Stand-in for the DOI id type of the id logistics library (the real library is not available): an id of kind doi with its resolver URL.
package jp.ac.ixteria.db.logistics;

public class DOI extends Logistics.Id {
	public DOI(String doi) {
		super("doi", doi);
	}
	public String createURL() {
		return "https://doi.org/" + localId;
	}
}
