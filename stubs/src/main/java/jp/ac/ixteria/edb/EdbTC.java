// Stand-in for the EDB client (the real library/server is not available): helpers on data.
package jp.ac.ixteria.edb;

public class EdbTC {
	/** The EID of the first datum holding a valid one, else EdbEID.NULL. */
	public static EdbEID getFirstValidEID(Iterable<EdbDatum> data) {
		for (EdbDatum d : data) if (d.eidIsValid()) return d.eid();
		return EdbEID.NULL;
	}
}
