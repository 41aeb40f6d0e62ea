// Stand-in for the UTLF document library (the real library is not available): a real value.
package jp.ac.ixteria.db.utlf.content;

public class UReal extends UObject {
	private final double value;

	public UReal(double value) { this.value = value; }
	public double getValue() { return value; }
	@Override public String toString() { return Double.toString(value); }
}
