// Stand-in for the UTLF document library (the real library is not available): identifier of a document, a kind and a local id.
package jp.ac.ixteria.db.utlf;

public interface UTLFId {
	String getKind();
	String getLocalId(int form);
}
