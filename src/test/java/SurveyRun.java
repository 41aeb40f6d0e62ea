/*
 * Starts EdbSurvey in a fresh JVM that has this JVM's class path and the stub data file and a
 * repository folder as system properties, with its working directory set to the output directory,
 * and keeps the exit status and both output streams as text. survey adds the README's two settings
 * and "." as the directory argument, so output lands in dir; run passes its arguments unchanged.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs EdbSurvey as a user does: a JVM of its own on the sample institution, started inside the
 * output directory (main ends with System.exit), and reads back what it wrote.
 */
final class SurveyRun {
	/**
	 * Taken from the test JVM's working directory, so conf and stubs resolve only when the tests
	 * start from the project root.
	 */
	static final Path ROOT = Paths.get("").toAbsolutePath();
	final Path dir;
	final int status;
	final String out, err;

	private SurveyRun(Path dir, int status, String out, String err) {
		this.dir = dir; this.status = status; this.out = out; this.err = err;
	}

	static String conf(String name) { return ROOT.resolve("conf").resolve(name).toString(); }
	/**
	 * The URI form, which these tests always give to -conf, while -graph-conf gets the plain path.
	 */
	static String confURI(String name) { return ROOT.resolve("conf").resolve(name).toUri().toString(); }

	static final Path REPOSITORY = ROOT.resolve("stubs/data/repository");

	/** The README's run: graph settings and survey settings, output into dir. */
	static SurveyRun survey(Path dir, String... more) throws Exception {
		return survey(dir, REPOSITORY, more);
	}

	/** The same with the repository documents of the folder repository. */
	static SurveyRun survey(Path dir, Path repository, String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("-graph-conf", conf("graph.utlf"), "-conf", confURI("survey.utlf")));
		args.addAll(List.of(more));
		args.add(".");
		return runWithRepository(dir, repository, null, args.toArray(new String[0]));
	}

	static SurveyRun run(Path dir, String stdin, String... args) throws Exception {
		return runWithRepository(dir, REPOSITORY, stdin, args);
	}

	static SurveyRun runWithRepository(Path dir, Path repository, String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"),
			"-Dedb.data=" + ROOT.resolve("stubs/data/edb.utlf"),
			"-Dutlf.repository=" + repository));
		String url = System.getenv("EXTRDB_URL");
		// Without EXTRDB_URL no extrdb properties are passed; when it is set, a missing user or
		// password becomes empty text.
		if (url != null) {
			cmd.add("-Dextrdb.url=" + url);
			cmd.add("-Dextrdb.user=" + System.getenv().getOrDefault("EXTRDB_USER", ""));
			cmd.add("-Dextrdb.password=" + System.getenv().getOrDefault("EXTRDB_PASSWORD", ""));
		}
		cmd.add("EdbSurvey");
		cmd.addAll(List.of(args));
		// ProcessBuilder needs the working directory to exist before start.
		Files.createDirectories(dir);
		Path o = Files.createTempFile("survey", ".out"), e = Files.createTempFile("survey", ".err");
		// Output goes to temp files rather than pipes, so the child cannot stall on a full pipe
		// while this thread waits for it.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile())
			.redirectOutput(o.toFile()).redirectError(e.toFile());
		Process p = pb.start();
		// Standard input is closed right after writing, so a password prompt sees end of input
		// instead of waiting; null gives an empty input.
		try (var in = p.getOutputStream()) {
			if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		// After five minutes the child is killed and the test fails, naming the command line.
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
			throw new AssertionError("EdbSurvey did not end: " + cmd);
		}
		SurveyRun r = new SurveyRun(dir, p.exitValue(), Files.readString(o), Files.readString(e));
		Files.delete(o);
		Files.delete(e);
		return r;
	}

	String read(String rel) throws Exception { return Files.readString(dir.resolve(rel)); }
	boolean exists(String rel) { return Files.exists(dir.resolve(rel)); }
}
