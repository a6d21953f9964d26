/*
 * Runs the two soundness experiment programs end to end and checks their printed verdicts and
 * statistics. The store is loaded once into a class-wide temporary directory from three shipped
 * resources. Every later run starts a fresh JVM with that directory as its working directory, so
 * each program finds the store folder and the query files there by relative name.
 */
package it.pelsarex.inf.soundness.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundnessExperimentsTest {

	@TempDir
	static Path dir;

	/** Runs a class of the test classpath in its own JVM, in the working directory holding the store. */
	static String run(String... mainAndArgs) throws Exception {
		// The child process uses the same java binary and classpath as the test, so main classes
		// of both the project and its libraries, such as the TDB loader, can be started by name.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read to the end before waiting, which keeps the child from stalling on a full
		// pipe; stderr is merged in, so a failure message ends up in the assertion text.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end is still counted:
		// "a#b#" split on "#" gives three pieces, hence 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@BeforeAll
	static void loadTheShippedStore() throws Exception {
		// the data and queries files ship with 003_inf
		for (String name : Arrays.asList("wikidata-simple-statements.ttl", "queries-two.txt", "test-queries.txt")) {
			try (InputStream in = SoundnessExperimentsTest.class.getResourceAsStream("/" + name)) {
				Files.copy(in, dir.resolve(name));
			}
		}
		// The loader runs in the temporary directory, so the store folder named here is created
		// inside it, next to the copied files that the experiment runs read.
		run("tdb.tdbloader", "--loc=tdb-PREPROCESSED-wikidata-simple-statements-20160201", "wikidata-simple-statements.ttl");
	}

	@Test
	void answerSoundnessByPartialMatchingOnlyAndPatternSoundness() throws Exception {
		String out = run(SoundnessExperimentWithNaiveAndPMatchOnlyAnswerChecking.class.getName(), "1", "0", "3", "queries-two.txt", "0");
		assertTrue(out.contains("#Sound answers (PMatch ONLY): 1 of 4\n"), out);
		assertTrue(out.contains("#Sound answers (PMatch ONLY): 2 of 6\n"), out);
		assertEquals(2, count(out, "#Sound graph pattern: true"), out);
		assertEquals(2, count(out, "# (NAIVE) Sound graph pattern: true"), out);
		assertTrue(out.contains("##### STATISTICS:\n3, 4, "), out);
		assertTrue(out.contains("Finish: "), out);
	}

	@Test
	void answerSoundnessAndPatternSoundnessOptimizedAgainstNaive() throws Exception {
		String out = run(SoundnessExperimentWithNaivePatternChecking.class.getName(), "1", "0", "1", "test-queries.txt");
		// Both query rows report two sound answers, so the same prefix is counted twice.
		assertEquals(2, count(out, "#Sound answers: 2, "), out);
		assertEquals(2, count(out, "#Sound graph pattern: true"), out);
		assertEquals(2, count(out, "# (NAIVE) Sound graph pattern: true"), out);
		// length, answers, evaluation, sound answers, ...
		assertTrue(Pattern.compile("##### STATISTICS:\n2, 5, \\d+, 2, .*, true, \\d+, \\d+\n3, 3, \\d+, 2, ").matcher(out).find(), out);
	}
}
