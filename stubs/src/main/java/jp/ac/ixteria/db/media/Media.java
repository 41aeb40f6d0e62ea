// Stand-in for the media storage library (the real grid is not available): records the name of the default storage grid.
package jp.ac.ixteria.db.media;

public class Media {
	private static volatile String defaultGrid;

	public static void setupDefaultGrid(String name) {
		defaultGrid = name;
		System.err.println("Media grid: " + name);
	}

	public static String getDefaultGrid() { return defaultGrid; }
}
