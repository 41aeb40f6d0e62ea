// Stand-in for the media storage library (the real grid is not available): reports the name of the default storage grid.
package jp.ac.ixteria.db.media;

public class Media {
	public static void setupDefaultGrid(String name) {
		System.err.println("Media grid: " + name);
	}
}
