// Stand-in for the e-Rad id handler of the id logistics library (the real library is not available): researcher ids of kind erad.rid.
package jp.ac.ixteria.db.logistics;

public class ERAD {
	public static final Logistics.IdHandler eradHandler = new Logistics.IdHandler("erad.rid");
}
