// Stand-in for the EDB client (the real library/server is not available): an EID value (0 = invalid).
package jp.ac.ixteria.edb;

public final class EdbEID implements EdbEIDHolder {
	public static final EdbEID NULL = new EdbEID(0);
	private final int value;

	public EdbEID(int eid) { value = eid; }
	public boolean isValid() { return value > 0; }
	public int get() { return value; }
	public EdbEID eid() { return this; }
	public boolean equals(int eid) { return value == eid; }
	@Override public boolean equals(Object o) { return o instanceof EdbEID && ((EdbEID) o).value == value; }
	@Override public int hashCode() { return value; }
	@Override public String toString() { return Integer.toString(value); }
}
