// Stand-in for the Scopus source (journal) record reader of the id logistics library (the real library is not available): Nature Index flags, percentiles and SNIP from an ISSN document's Scopus dict.
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;

import jp.ac.ixteria.db.utlf.content.UDict;

// the PrintWriter arguments (logs, may be null) are accepted; reading these dicts has nothing to report
public class ScopusSource {
	final UDict dict;

	public ScopusSource(UDict scopusDict, PrintWriter log) {
		dict = scopusDict == null ? new UDict() : scopusDict;
	}
	public boolean isNatureIndexed2018() {
		return dict.getInteger("NatureIndex2018", 0) != 0;
	}
	public boolean isNatureIndexed2023() {
		return dict.getInteger("NatureIndex2023", 0) != 0;
	}
	// the highest Percentile over the subjects of that year's Metric, -1 when none
	public double getMaximumPercentile(int year, PrintWriter log) {
		double max = -1;
		UDict m = metric(year);
		if (m != null) for (UDict s : m.getObjectList(UDict.class, "Subject")) max = Math.max(max, s.getReal("Percentile", -1));
		return max;
	}
	// SNIP of that year's Metric, -1 when none
	public double getSNIP(int year, PrintWriter log) {
		UDict m = metric(year);
		return m == null ? -1 : m.getReal("SNIP", -1);
	}
	private UDict metric(int year) {
		for (UDict m : dict.getObjectList(UDict.class, "Metric")) if (m.getInteger("Year", -1) == year) return m;
		return null;
	}
}
