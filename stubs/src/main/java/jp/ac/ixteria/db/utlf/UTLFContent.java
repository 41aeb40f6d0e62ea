// Stand-in for the UTLF document library (the real library is not available): the content part of a document, a dict.
package jp.ac.ixteria.db.utlf;

import jp.ac.ixteria.db.utlf.content.UDict;

public class UTLFContent {
	private final UDict dict;

	public UTLFContent(UDict dict) { this.dict = dict; }
	public UDict getDict() { return dict; }
}
