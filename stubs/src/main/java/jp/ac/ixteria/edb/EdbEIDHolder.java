// Stand-in for the EDB client (the real library/server is not available): anything that stands for an EID.
package jp.ac.ixteria.edb;

public interface EdbEIDHolder {
	EdbEID eid();
}
