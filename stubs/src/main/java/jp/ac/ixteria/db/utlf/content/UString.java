// Stand-in for the UTLF document library (the real library is not available): a text value.
package jp.ac.ixteria.db.utlf.content;

public class UString extends UObject {
	private final String text;

	public UString(String text) { this.text = text == null ? "" : text; }
	public String getText() { return text; }
	@Override public String toString() { return text; }
}
