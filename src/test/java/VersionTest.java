/*
 * Runs EdbSurvey with -version alone and expects exit 0 and exactly 1.0 on standard output,
 * whitespace trimmed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {
	@Test
	void versionPrintsOnePointZero(@TempDir Path dir) throws Exception {
		SurveyRun r = SurveyRun.run(dir, null, "-version");
		assertEquals(0, r.status);
		assertEquals("1.0", r.out.trim());
	}
}
