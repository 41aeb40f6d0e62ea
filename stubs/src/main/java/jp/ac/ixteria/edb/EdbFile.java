// Stand-in for the EDB client (the real library/server is not available): opens a local file.
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EdbFile {
	public static InputStream openForRead(File f) throws IOException { return new FileInputStream(f); }
}
