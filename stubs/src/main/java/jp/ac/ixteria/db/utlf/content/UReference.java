// Stand-in for the UTLF document library (the real library is not available): a reference to another document, written kind:localid.
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLFId;

public class UReference extends UObject {
	private final UTLFId id;

	public UReference(UTLFId id) { this.id = id; }
	@Override public String toString() { return id.getKind() + ":" + id.getLocalId(1); }

	/** The id of a reference read from a file. */
	public static class TextId implements UTLFId {
		private final String kind, localId;

		public TextId(String kind, String localId) { this.kind = kind; this.localId = localId; }
		public String getKind() { return kind; }
		public String getLocalId(int form) { return localId; }
	}
}
