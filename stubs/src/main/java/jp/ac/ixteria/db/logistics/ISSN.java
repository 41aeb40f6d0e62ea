// Stand-in for the ISSN id type of the id logistics library (the real library is not available): an id of kind issn.
package jp.ac.ixteria.db.logistics;

public class ISSN extends Logistics.Id {
	public ISSN(String issn) {
		super("issn", issn);
	}
}
