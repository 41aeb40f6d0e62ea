// Stand-in for the UTLF document library (the real library is not available): base of the values of a document; value types compare by their text.
package jp.ac.ixteria.db.utlf.content;

public abstract class UObject {
	public boolean isDict() { return this instanceof UDict; }
	public UDict asDict() { return (UDict) this; }
	public boolean isString() { return this instanceof UString; }
	public UString asString() { return (UString) this; }

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && !isDict() && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() { return isDict() ? System.identityHashCode(this) : toString().hashCode(); }
}
