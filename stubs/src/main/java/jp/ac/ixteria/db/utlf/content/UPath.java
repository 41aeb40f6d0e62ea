// Stand-in for the UTLF document library (the real library is not available): a path of keys through nested dicts.
package jp.ac.ixteria.db.utlf.content;

import java.util.Arrays;

public class UPath {
	private final String[] parts;

	public UPath(String... parts) { this.parts = parts.clone(); }
	public UPath(UPath p) { this.parts = p.parts.clone(); }
	public UPath(UPath base, String... more) {
		parts = Arrays.copyOf(base.parts, base.parts.length + more.length);
		System.arraycopy(more, 0, parts, base.parts.length, more.length);
	}
	public int size() { return parts.length; }
	public String get(int i) { return parts[i]; }
	@Override public String toString() { return String.join("/", parts); }
}
