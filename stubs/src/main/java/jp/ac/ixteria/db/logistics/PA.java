// Stand-in for the personnel id handler of the id logistics library (the real library is not available): personnel ids of kind pa.personnel.
package jp.ac.ixteria.db.logistics;

public class PA {
	public static final Logistics.IdHandler idHandler_Personnel = new Logistics.IdHandler("pa.personnel");
}
