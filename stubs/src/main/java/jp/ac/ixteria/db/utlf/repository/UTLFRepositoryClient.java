// Stand-in for the UTLF document repository (the real server is not available): a local folder holding <kind>/<localid>.utlf files (null: no repository).
package jp.ac.ixteria.db.utlf.repository;

import java.io.File;

public class UTLFRepositoryClient {
	private final File folder;

	public UTLFRepositoryClient(File folder) { this.folder = folder; }
	public File getFolder() { return folder; }
}
