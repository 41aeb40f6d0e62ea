// Stand-in for the UTLF document library (the real library is not available): keeps the default resolver.
package jp.ac.ixteria.db.utlf;

public class UTLFFactory {
	private static volatile UTLFResolver defaultResolver;

	public static void setDefaultResolver(UTLFResolver r) { defaultResolver = r; }
	public static UTLFResolver getDefaultResolver() { return defaultResolver; }
}
