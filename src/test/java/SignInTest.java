import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in modes (-user, -pkcs12 with -pass or standard input), the SSL set-up and -grid. */
class SignInTest {
	static final String P12PASS = "t3-p12-pass";
	@TempDir static Path keys;
	static String p12, ca, crl, passFile;

	/** A PKCS#12 key store with a self-signed key pair (keytool), its certificate as CA, a small CRL (resource). */
	@BeforeAll
	static void makeKeys() throws Exception {
		p12 = keys.resolve("user.p12").toString();
		ca = keys.resolve("ca.crt").toString();
		keytool("-genkeypair", "-alias", "edb", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=510001",
			"-validity", "3650", "-storetype", "PKCS12", "-keystore", p12, "-storepass", P12PASS, "-keypass", P12PASS);
		keytool("-exportcert", "-rfc", "-alias", "edb", "-keystore", p12, "-storepass", P12PASS, "-file", ca);
		passFile = write("pass.txt", P12PASS + "\n");
		crl = Paths.get(SignInTest.class.getResource("/test.crl").toURI()).toString();
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	static String write(String name, String text) throws Exception {
		return Files.writeString(keys.resolve(name), text).toString();
	}

	/** The README's survey settings, then the given arguments (which name the output directory). */
	static SurveyRun run(Path dir, String stdin, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("-graph-conf", SurveyRun.conf("graph.utlf"), "-conf", SurveyRun.confURI("survey.utlf")));
		args.addAll(List.of(more));
		return SurveyRun.run(dir, stdin, args.toArray(new String[0]));
	}

	static void assertRan(SurveyRun r) {
		assertEquals(0, r.status, r.err);
		assertTrue(r.exists("index.html"), r.err);
		assertFalse(r.err.contains("Cannot "), r.err);
	}

	static void assertRefused(SurveyRun r) {
		assertEquals(1, r.status, r.err);
		assertTrue(r.err.contains("Cannot connect to EDB"), r.err);
		assertTrue(r.err.contains("Usage: EdbSurvey"), r.err);
		assertFalse(r.exists("index.html"));
	}

	@Test
	void userWithRightPasswordRuns(@TempDir Path dir) throws Exception {
		SurveyRun r = run(dir, "sample-pass-510001\n", "-user", "510001", ".");
		assertTrue(r.err.contains("510001's password: "), r.err);
		assertRan(r);
	}

	@Test
	void userWithWrongPasswordIsRefused(@TempDir Path dir) throws Exception {
		SurveyRun r = run(dir, "sample-pass-510002\n", "-user", "510001", ".");
		assertTrue(r.err.contains("510001's password: "), r.err);
		assertRefused(r);
	}

	/** One full run: pass file, CA certificate and CRL loaded into the SSL set-up, -grid, and -rmi-ssl after the directory. */
	@Test
	void pkcs12WithPassFileSslAndGridRuns(@TempDir Path dir) throws Exception {
		SurveyRun r = run(dir, null, "-pki-ca-crt", ca, "-pki-crl-url", crl, "-pkcs12", p12, "-pass", passFile,
			"-grid", "t3-grid", ".", "-rmi-ssl");
		assertRan(r);
		assertTrue(r.err.contains("SSL: 1 CA certificate(s), 1 CRL(s) loaded"), r.err);
		assertTrue(r.err.contains("Media grid: t3-grid"), r.err);
		assertFalse(r.err.contains("pkcs12 decryption password"), r.err);
	}

	/** A wrong pass file is refused; the SSL set-up reports the CA file and the key store it cannot load. */
	@Test
	void pkcs12WithWrongPassFileIsRefusedAndBadFilesReported(@TempDir Path dir) throws Exception {
		String wrong = write("wrong.txt", "not-" + P12PASS + "\n"), broken = write("broken.crt", "no certificate\n");
		SurveyRun r = run(dir, null, "-pki-ca-crt", broken, "-pki-ca-crt", ca, "-pki-crl-url", crl, "-pkcs12", p12,
			"-pass", wrong, ".");
		assertTrue(r.err.contains("Cannot load " + broken), r.err);
		assertTrue(r.err.contains("Cannot load " + p12), r.err);
		assertTrue(r.err.contains("SSL: 1 CA certificate(s), 1 CRL(s) loaded"), r.err);
		assertRefused(r);
	}

	@Test
	void pkcs12WithPasswordOnStdinRuns(@TempDir Path dir) throws Exception {
		SurveyRun r = run(dir, P12PASS + "\n", "-pkcs12", p12, ".");
		assertTrue(r.err.contains("pkcs12 decryption password: "), r.err);
		assertRan(r);
	}

	/** An empty pass file means the password comes from standard input; a wrong one there is refused. */
	@Test
	void pkcs12WithEmptyPassFileReadsStdin(@TempDir Path dir) throws Exception {
		SurveyRun r = run(dir, "not-" + P12PASS + "\n", "-pkcs12", p12, "-pass", write("empty.txt", ""), ".");
		assertTrue(r.err.contains("pkcs12 decryption password: "), r.err);
		assertRefused(r);
	}
}
