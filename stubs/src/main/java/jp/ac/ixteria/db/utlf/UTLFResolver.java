// Stand-in for the UTLF document library (the real library is not available): finds the document of an id (null when none).
package jp.ac.ixteria.db.utlf;

import java.io.IOException;

public interface UTLFResolver {
	UTLF resolve(UTLFId id) throws UTLFException, IOException;
	void setCacheCapacity(int n);
}
