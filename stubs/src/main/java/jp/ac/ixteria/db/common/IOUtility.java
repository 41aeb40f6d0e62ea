// Stand-in for the common utility library (the real library is not available): opens a log writer on a file or on stderr.
package jp.ac.ixteria.db.common;

import java.io.*;
import java.nio.file.Files;

public class IOUtility {
	/** null gives an autoflush writer on System.err (closing it leaves System.err open); else a UTF-8 writer on f. */
	public static PrintWriter openPrintWriter(File f) throws IOException {
		if (f != null) return new PrintWriter(Files.newBufferedWriter(f.toPath()));
		return new PrintWriter(new FilterOutputStream(System.err) {
			@Override public void write(byte[] b, int off, int len) { System.err.write(b, off, len); }
			@Override public void close() { System.err.flush(); }
		}, true);
	}
}
