// Stand-in for the EDB client (the real library/server is not available): a column of a table (XN, whether it can hold students).
package jp.ac.ixteria.edb;

public final class EdbColumn {
	private final String xn;
	private final boolean student;

	public EdbColumn(String xn, boolean student) { this.xn = xn; this.student = student; }
	public String getXN() { return xn; }
	public boolean isSometimesStudent() { return student; }
	@Override public String toString() { return xn; }
}
