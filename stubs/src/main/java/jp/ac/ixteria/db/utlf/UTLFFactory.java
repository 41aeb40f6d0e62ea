// Stand-in for the UTLF document library (the real library is not available): takes the default resolver, which nothing here resolves through.
package jp.ac.ixteria.db.utlf;

public class UTLFFactory {
	public static void setDefaultResolver(UTLFResolver r) {}
}
