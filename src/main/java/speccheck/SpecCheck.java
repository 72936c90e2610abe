package speccheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Runs the checks of a spec checker: the methods that carry {@link SpecCheckTest}. A student's
 * run reports what fails and packs the submission; a grader's run prints points.
 */
public class SpecCheck {

	/**
	 * Runs the checks, prints each failure and how many passed, then packs the submission.
	 * @param checker the class that holds the checks
	 * @param submission the zip's name without ".zip"
	 * @param dir a directory whose every file is packed too, or null
	 * @param srcs the files to pack, each under its path as given
	 * @throws IOException when the zip can't be written
	 */
	public static void run(Class<?> checker, String submission, File dir, String[] srcs) throws IOException {
		Map<Method, String> results = check(checker);
		int passed = 0;
		for (Map.Entry<Method, String> r : results.entrySet()) {
			if (r.getValue() == null) {
				passed++;
			}
			else {
				System.out.println(r.getKey().getName() + " failed: " + r.getValue());
			}
		}
		System.out.println(passed + " of " + results.size() + " checks passed.");

		// The set keeps each file once, in the order found.
		Set<String> files = new LinkedHashSet<String>();
		for (String src : srcs) {
			if (new File(src).isFile()) {
				files.add(src);
			}
			else {
				System.out.println(src + " was not found and is left out.");
			}
		}
		if (dir != null) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				paths.filter(Files::isRegularFile).forEach(p -> files.add(p.toString().replace(File.separatorChar, '/')));
			}
		}
		if (files.isEmpty()) {
			System.out.println("None of the submission's files was found, so no submission was written.");
			return;
		}
		File zip = new File(submission + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : files) {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(Paths.get(name), out);
				out.closeEntry();
			}
		}
		System.out.println("Your submission is in " + zip.getAbsolutePath());
	}

	/**
	 * Runs the checks and prints, for each, the points it earned of its nPoints, then the total.
	 * @param checker the class that holds the checks
	 */
	public static void grade(Class<?> checker) {
		int earned = 0;
		int total = 0;
		for (Map.Entry<Method, String> r : check(checker).entrySet()) {
			int points = r.getKey().getAnnotation(SpecCheckTest.class).nPoints();
			int got = r.getValue() == null ? points : 0;
			earned += got;
			total += points;
			System.out.println(r.getKey().getName() + ": " + got + " of " + points + " points"
					+ (r.getValue() == null ? "" : ", failed: " + r.getValue()));
		}
		System.out.println("Total: " + earned + " of " + total + " points");
	}

	/**
	 * Warns on System.err when the class path holds more than one SpecChecker for the tag, such
	 * as cs145/s2011C/pre1/SpecChecker.class and cs145/s2011B/pre1/SpecChecker.class.
	 * @param tag the last part of the checker's package
	 * @return whether there is more than one
	 * @throws IOException when a directory or jar can't be read
	 */
	public static boolean hasOccludingSpecCheckers(String tag) throws IOException {
		String end = tag + "/SpecChecker.class";
		List<String> found = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File f = new File(entry);
			List<String> names = new ArrayList<String>();
			if (f.isDirectory()) {
				try (Stream<Path> paths = Files.walk(f.toPath())) {
					paths.forEach(p -> names.add(f.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				}
			}
			else if (f.isFile() && entry.endsWith(".jar")) {
				try (ZipFile jar = new ZipFile(f)) {
					jar.stream().forEach(e -> names.add(e.getName()));
				}
			}
			for (String name : names) {
				if (name.equals(end) || name.endsWith("/" + end)) {
					found.add(name.substring(0, name.length() - ".class".length()).replace('/', '.') + " in " + entry);
				}
			}
		}
		if (found.size() < 2) {
			return false;
		}
		System.err.println("Warning: the class path holds more than one SpecChecker for " + tag + ":");
		for (String name : found) {
			System.err.println("  " + name);
		}
		System.err.println("Their test methods occlude one another: run the right one and remove the others.");
		return true;
	}

	// Runs each check on a new instance of the checker, in ascending order. Each check maps to
	// its failure message, or to null when it passed.
	private static Map<Method, String> check(Class<?> checker) {
		List<Method> checks = new ArrayList<Method>();
		for (Method m : checker.getMethods()) {
			if (m.isAnnotationPresent(SpecCheckTest.class)) {
				checks.add(m);
			}
		}
		checks.sort(Comparator.comparingInt(m -> m.getAnnotation(SpecCheckTest.class).order()));
		Map<Method, String> results = new LinkedHashMap<Method, String>();
		for (Method m : checks) {
			String msg = null;
			try {
				m.invoke(checker.getDeclaredConstructor().newInstance());
			}
			catch (Throwable t) {
				if (t instanceof InvocationTargetException) {
					t = t.getCause();
				}
				// String.valueOf keeps an AssertionError with no message from counting as a pass.
				msg = t instanceof AssertionError ? String.valueOf(t.getMessage()) : t.toString();
			}
			results.put(m, msg);
		}
		return results;
	}
}
