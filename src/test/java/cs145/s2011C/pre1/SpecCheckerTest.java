package cs145.s2011C.pre1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import speccheck.SpecCheck;
import speccheck.SpecCheckTest;

public class SpecCheckerTest {
	/**
	 * println ends each line with this separator, so building the expected text from it keeps the
	 * exact comparisons valid on any platform.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Each test gets a fresh folder, deleted afterwards, to hold the zips and the fake class file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A checker whose checks are declared in another order than their order.
	 */
	public static class Sample {
		/**
		 * Sorted by order, the checks run as passes (5), failsAssert (2), throwsError (3), so
		 * grade prints 5 of 10 points in that order.
		 */
		@SpecCheckTest(nPoints = 3, order = 2)
		public void throwsError() {
			throw new IllegalStateException("broken");
		}

		@SpecCheckTest(nPoints = 5, order = 0)
		public void passes() {
		}

		@SpecCheckTest(nPoints = 2, order = 1)
		public void failsAssert() {
			// Assert.fail throws an AssertionError, so only its message "wrong answer" is
			// reported; the exception in throwsError is reported through toString, with its class
			// name.
			Assert.fail("wrong answer");
		}
	}

	// Runs the code with System.out captured and returns what it printed.
	private static String printed(ThrowingRunnable code) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			code.run();
		}
		finally {
			// Restoring in finally keeps later tests from printing into a dead buffer when the
			// code throws.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void mainGradesStandInFullMarks() throws Throwable {
		String out = printed(() -> SpecChecker.main(new String[] {"-g"}));
		Assert.assertTrue(out, out.endsWith("Total: 10 of 10 points" + NL));
	}

	@Test
	public void runPacksStandIn() throws Throwable {
		String submission = new File(tmp.getRoot(), "YOUR_pre1_SUBMISSION").getPath();
		// The path is relative to the working directory, and run names each entry by its path as
		// given, so the zip must hold exactly this name.
		String src = "stubs/src/pre1/Libmad.java";
		String out = printed(() -> SpecCheck.run(SpecChecker.class, submission, null, new String[] {src}));
		Assert.assertTrue(out, out.startsWith("4 of 4 checks passed." + NL));
		try (ZipFile zip = new ZipFile(submission + ".zip")) {
			Assert.assertEquals(Arrays.asList(src), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}
	}

	@Test
	public void gradeScoresChecksInOrder() throws Throwable {
		Assert.assertEquals("passes: 5 of 5 points" + NL
				+ "failsAssert: 0 of 2 points, failed: wrong answer" + NL
				+ "throwsError: 0 of 3 points, failed: java.lang.IllegalStateException: broken" + NL
				+ "Total: 5 of 10 points" + NL, printed(() -> SpecCheck.grade(Sample.class)));
	}

	@Test
	public void runReportsFailuresAndWritesNoEmptyZip() throws Throwable {
		File submission = new File(tmp.getRoot(), "none");
		Assert.assertEquals("failsAssert failed: wrong answer" + NL
				+ "throwsError failed: java.lang.IllegalStateException: broken" + NL
				+ "1 of 3 checks passed." + NL
				+ "no/Such.java was not found and is left out." + NL
				+ "None of the submission's files was found, so no submission was written." + NL,
				printed(() -> SpecCheck.run(Sample.class, submission.getPath(), null, new String[] {"no/Such.java"})));
		// With no file found, run returns before the zip is opened, so no file appears.
		Assert.assertFalse(new File(submission.getPath() + ".zip").exists());
	}

	@Test
	public void occludingSpecCheckers() throws Exception {
		// Fewer than two pre1 SpecCheckers are expected on the unchanged class path.
		Assert.assertFalse(SpecCheck.hasOccludingSpecCheckers("pre1"));
		String path = System.getProperty("java.class.path");
		// Only entry names are matched, so an empty file at x/pre1/SpecChecker.class counts as a
		// second checker once the folder is on the class path.
		new File(tmp.newFolder("x", "pre1"), "SpecChecker.class").createNewFile();
		System.setProperty("java.class.path", path + File.pathSeparator + tmp.getRoot());
		try {
			Assert.assertTrue(SpecCheck.hasOccludingSpecCheckers("pre1"));
		}
		finally {
			System.setProperty("java.class.path", path);
		}
	}

	@Test
	public void modifierDiff() {
		Assert.assertEquals("It should be static. ", SpecChecker.getModifierDiff(Modifier.PUBLIC | Modifier.STATIC, Modifier.PUBLIC));
		// A differing interface flag hides the abstract one.
		Assert.assertEquals("It should not be interface. ",
				SpecChecker.getModifierDiff(Modifier.ABSTRACT, Modifier.INTERFACE | Modifier.ABSTRACT));
		Assert.assertEquals("It should be abstract. ", SpecChecker.getModifierDiff(Modifier.ABSTRACT, 0));
	}
}
