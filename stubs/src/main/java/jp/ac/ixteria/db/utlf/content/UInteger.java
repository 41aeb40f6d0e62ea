// Stand-in for the UTLF document library (the real library is not available): an integer value.
package jp.ac.ixteria.db.utlf.content;

public class UInteger extends UObject {
	private final long value;

	public UInteger(long value) { this.value = value; }
	public long getValue() { return value; }
	@Override public String toString() { return Long.toString(value); }
}
