// Stand-in for the EDB client (the real library/server is not available): the Japanese and English text of a tuple or datum.
package jp.ac.ixteria.edb;

public final class EdbCaption {
	private final String ja, en;

	public EdbCaption(String ja, String en) { this.ja = ja == null ? "" : ja; this.en = en == null ? "" : en; }
	/** Japanese first, English when there is no Japanese. */
	public String getMain() { return getMainJapanese(); }
	public String getMainJapanese() { return ja.isBlank() ? en : ja; }
	public String getMainEnglish() { return en.isBlank() ? ja : en; }
	@Override public String toString() { return getMain(); }
}
