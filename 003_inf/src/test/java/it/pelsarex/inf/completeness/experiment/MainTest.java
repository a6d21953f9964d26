package it.pelsarex.inf.completeness.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/** Runs a class of the test classpath in its own JVM, in the given working directory; Main beeps headless. */
	static String run(Path dir, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void loadsTheShippedStoreAndPrintsVerdictsAndStatistics(@TempDir Path dir) throws Exception {
		String resources = new File("src/main/resources").getAbsolutePath();
		run(dir, "tdb.tdbloader", "--loc=tdb-PREPROCESSED-wikidata-simple-statements-20160201",
				resources + "/wikidata-simple-statements.ttl");

		String out = run(dir, Main.class.getName(), "1", "1", resources + "/queries.txt");

		// 6 people with a country and 3 European countries with a capital; the two templates bind
		// half of them (3 and 2), so 5 of the 9 experiment queries are complete.
		assertTrue(out.contains("Generating 9 queries."), out);
		assertEquals(5, count(out, "Complete? true"), out);
		assertEquals(4, count(out, "Complete? false"), out);
		// each template is unfolded once, though the signature map lists it under two signatures
		assertTrue(out.contains("Number of statements: 5\n"), out);
		assertTrue(out.contains("\n2, 9, "), out);
		assertTrue(out.contains("##### FINISHING TIME"), out);
	}
}
