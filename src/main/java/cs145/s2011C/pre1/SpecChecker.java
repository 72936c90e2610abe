/*
 * Checks a submitted class pre1.Libmad against its specification with JUnit tests that SpecCheck
 * runs or grades. The structural tests use reflection to require a public class with no instance
 * fields, only private or protected other fields, methods and parameterised constructors, and a
 * public static void main(String[]). testOutput feeds RiggedInputStream lines to Libmad.main
 * through System.in and checks the captured standard output. main reads its settings from a
 * properties resource next to this class and passes them to SpecCheck.
 */
package cs145.s2011C.pre1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

import pre1.Libmad;

import speccheck.SpecCheck;
import speccheck.SpecCheckTest;

/**
 * This is the spec checker for Libmad
 * 
 */
@SuppressWarnings({"unchecked","deprecation"})
public class SpecChecker {
	static final String PATH = "src/cs145/s2011C/pre1/properties";

	private static final String NL = java.lang.System.getProperty( "line.separator" );

	/**
	 * @param args
	 * @throws ClassNotFoundException 
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public static void main(String[] args) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, FileNotFoundException, IOException {
		//Java properties object. This properties file should be in
		//the same directory as this SpecChecker.java file.
		Properties props = new Properties();
		//Get the properties from the default location - the same directory as this file.
		try (InputStream is = SpecChecker.class.getResourceAsStream("properties")) {
			//load the properties.
			props.load(is);
		}

		// tag names the package folder under src. Each entry in the comma-separated names becomes
		// src/<tag>/<name>, so tag pre1 and names Libmad.java give src/pre1/Libmad.java.
		String tag = props.getProperty("tag");

		String[] srcs = props.getProperty("names").split(",");

		for (int i =0; i < srcs.length; i++ ) {
			srcs[i] = "src/"+tag+"/"+srcs[i];
		}

		// The folder is handed to SpecCheck only when submitdir is yes. When the key is missing it
		// defaults to no, and null is passed.
		File dir = null;
		if (props.getProperty("submitdir","no").equals("yes")) {
			dir = new File("src/"+tag); 
		}

		//This utility method wills tell you whether specification test methods are 
		//occluded by other test methods.
		SpecCheck.hasOccludingSpecCheckers(tag);


		//if you want to give partial credit.
		if (args.length >0 && args[0].equals("-g")) {
			//to run spec checks in order to generate a grade (note that this writes
			//to stdout)
			SpecCheck.grade(SpecChecker.class);
		}
		else {
			// Without -g as the first argument, the checks run under a label such as
			// YOUR_pre1_SUBMISSION.
			SpecCheck.run(SpecChecker.class,"YOUR_"+tag+"_SUBMISSION",dir,srcs);
		}
	}

	@SpecCheckTest(nPoints = 10, order=100) @Test
	public void testOutput() throws Throwable	{
		// The stream is kept so its random prefix can be read back after Libmad has consumed input
		// from it.
		RiggedInputStream in = new RiggedInputStream();
		java.lang.System.setIn(in);
		java.io.PrintStream stdout = java.lang.System.out;
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.PrintStream ps = new java.io.PrintStream(baos);
		java.lang.System.setOut(ps);
		
		// Output is restored in finally, so an exception thrown by Libmad.main still leaves
		// System.out working for the failure message.
		try { 
			Libmad.main(null);
		}
		finally {
			java.lang.System.setOut(stdout);
		}
		String theirOutput = baos.toString();
		// (?s) lets the dot match line breaks. With prefix itemABC the pattern becomes
		// .*itemabc0.*itemabc1 ... itemabc9.*, so the first ten lines must appear lowercased and
		// in order anywhere in the output.
		String pattern = "(?s).*";
		String prefix = in.getPrefix().toLowerCase();
		for (int i =0; i < 10; i++) {
			pattern += prefix+i+".*";
		}
		// The indented list of the lines fed in, in their original case, is shown only in the
		// failure message.
		String egPattern = "  "+in.getPrefix()+"0"+NL;
		for (int i =1; i < 10; i++) {
			egPattern += "  "+in.getPrefix()+i+NL;
		}
		if (!theirOutput.matches(pattern)) {
			Assert.fail("Tried typing this list for input: "+NL+NL+egPattern+
					NL+"But output doesn't contain this sequence in lowercase! Output is: "+
					NL+NL+theirOutput);
		}
	}

	/**
	 * Get the difference of the Modifier for two different methods
	 * @param o1 Expected
	 * @param o2 Actual
	 * @return A nicely formated string showing expected and actual modifiers
	 */
	public static String getModifierDiff(int o1, int o2) {
		// o1 is the expected modifier set and o2 the actual one. For each differing flag, the
		// message says "should not" when the actual set has it. For example, expected PUBLIC and
		// actual PUBLIC|FINAL give "It should not be final."
		String msg = "";
		if (Modifier.isStatic(o1) != Modifier.isStatic(o2)) {
			msg = msg + "It should "+
			(Modifier.isStatic(o2)?"not ":"")+"be static. ";
		}
		if (Modifier.isPublic(o1) != Modifier.isPublic(o2)) { 
			msg = msg + "It should "+
			(Modifier.isPublic(o2)?"not ":"")+"be public. ";
		}
		if (Modifier.isProtected(o1) != Modifier.isProtected(o2)) { 
			msg = msg + "It should "+
			(Modifier.isProtected(o2)?"not ":"")+"be protected. ";
		}
		if (Modifier.isPrivate(o1) != Modifier.isPrivate(o2)) {
			msg = msg + "It should "+
			(Modifier.isPrivate(o2)?"not ":"")+"be private. ";
		}
		if (Modifier.isFinal(o1) != Modifier.isFinal(o2)) { 
			msg = msg + "It should "+
			(Modifier.isFinal(o2)?"not ":"")+"be final. ";
		}
		// Interfaces also carry the abstract bit, so abstract is compared only when the interface
		// bits agree.
		if (Modifier.isInterface(o1) != Modifier.isInterface(o2)) { 
			msg = msg + "It should "+
			(Modifier.isInterface(o2)?"not ":"")+"be interface. ";
		}
		else if (Modifier.isAbstract(o1) != Modifier.isAbstract(o2)) {
			msg = msg + "It should "+
			(Modifier.isAbstract(o2)?"not ":"")+"be abstract. ";
		}
		return msg;
	}

	// Joins canonical type names with ".class" suffixes. For example, {int, String} gives
	// "int.class, java.lang.String.class", and an empty array gives "".
	private static String getTypesList(Class<?>[] argTypes) {
		String list="";
		if (argTypes.length > 0) {
			list += argTypes[0].getCanonicalName()+".class";
			for ( int i = 1;i < argTypes.length;i++ ) {
				list += ", "+argTypes[i].getCanonicalName()+".class";
			}
			return list;
		}
		return list;
	}

	@SpecCheckTest(order=0) @Test
	public void testForClasses() throws Exception {
		try {
			// Loads the class by name only, so a package or spelling mismatch shows up here before
			// the other checks.
			Class.forName("pre1.Libmad");
		}
		catch (ClassNotFoundException e) {
			Assert.fail("A class by the name of pre1.Libmad could not be found. Check case, spelling, and that you created your class in the right package.");
		}
	}

	@SpecCheckTest(order=10) @Test
	public void testPre1Libmad() throws Exception {
		try {
			Class<?> cls = Class.forName("pre1.Libmad");
			// Modifier.PUBLIC alone, so the class must be public and neither final nor abstract.
			Assert.assertTrue("The modifiers for class pre1.Libmad are not correct. "+getModifierDiff(Modifier.PUBLIC, cls.getModifiers()),Modifier.PUBLIC == cls.getModifiers());
		}
		catch (ClassNotFoundException e) {
			Assert.fail("A class by the name of pre1.Libmad could not be found. Check case, spelling, and that you created your class in the right package.");
		}
		Class<?> cls = Class.forName("pre1.Libmad");
		List<?> implementedInterfaces = Arrays.asList(cls.getInterfaces());

		Field field = null;
		LinkedList<Field> fields = new LinkedList<Field>();


		for (Field f : Class.forName("pre1.Libmad").getDeclaredFields()) {
			fields.add(f);
		}
		// Static or not, every declared field must be private or protected. Only the wording of
		// the failure message differs.
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers())) {
				Assert.assertTrue(String.format("Field pre1.Libmad.%1$s is not in the specification. Any static fields you add should be private.",
						f.getName()), Modifier.isPrivate(f.getModifiers()) || 
						Modifier.isProtected(f.getModifiers()));
			}
			else {
				Assert.assertTrue("Instance variables must be private (or possibly protected). pre1.Libmad."+f.getName()+" is not. The only public variables should be specified constants, which must be static and final.",
						Modifier.isPrivate(f.getModifiers()) || 
						Modifier.isProtected(f.getModifiers()));
			}
		}
		List<?> exceptions = null;
		List<Class<?>> outlawedExceptions = null;
		Constructor<?> ctor = null;
		LinkedList<Constructor<?>> ctors = new LinkedList<Constructor<?>>();
		for (Constructor<?> c : Class.forName("pre1.Libmad").getDeclaredConstructors()) {
			ctors.add(c);
		}
		for (Constructor<?> c : ctors) {
			// A public constructor is allowed only when it has no parameters. Non-public
			// constructors are not checked.
			if ( Modifier.isPublic( c.getModifiers() ) && c.getParameterTypes().length != 0 ) {
				Assert.fail(String.format("Constructor %1$s(%2$s) is not in the specification. Any constructors you add should be private (or possibly protected).",
						c.getName(), getTypesList(c.getParameterTypes()).replaceAll(".class","")));
			}
		}

		Method method = null;
		try {
			method = Class.forName("pre1.Libmad").getDeclaredMethod("main", 
					String[].class);
		}
		catch (NoSuchMethodException e) {
			Assert.fail("You need a main method in class pre1.Libmad taking 1 argument, having type java.lang.String[].");
		}
		// If main was missing, Assert.fail has already thrown, so method is not null here.
		Assert.assertEquals("Your method main(java.lang.String[]) in class pre1.Libmad has the wrong return type.",
				void.class, method.getReturnType());
		// main must be exactly public static.
		Assert.assertTrue("The modifiers for method main(java.lang.String[]) in class pre1.Libmad are not correct. "+getModifierDiff(Modifier.PUBLIC | Modifier.STATIC, method.getModifiers()),(Modifier.PUBLIC | Modifier.STATIC) == method.getModifiers());

		exceptions = Arrays.asList(method.getExceptionTypes());
		outlawedExceptions = Arrays.asList();
		for (Class<?> ex : (List<Class<?>>)exceptions) {
			Assert.assertFalse("The specification requires method main(java.lang.String[]) in class pre1.Libmad to handle and not throw " + ex.getName() + ".", outlawedExceptions.contains(ex));
		}
		LinkedList<Method> methods = new LinkedList<Method>();

		for (Method m : Class.forName("pre1.Libmad").getDeclaredMethods()) {
			methods.add(m);
		}
		try {
			method = Class.forName("pre1.Libmad").getDeclaredMethod("main", String[].class);
			// main is removed so the loop below checks only the other methods. Compiler-generated
			// bridge methods are skipped there.
			methods.remove(method);
		}
		catch (NoSuchMethodException e) {
			//this should not happen
		}

		for (Method m : methods) {
			if (!m.isBridge()) {
				if ( Modifier.isPrivate( m.getModifiers() ) ||
						Modifier.isProtected(m.getModifiers())
				) {
				}
				else if (m.getName().equals("main")) {//this should not happen
				}
				else {
					// Any remaining method that is neither private nor protected fails the test.
					// The ".class" suffixes are stripped for the message.
					Assert.fail(String.format("Method pre1.Libmad.%1$s(%2$s) is not in the specification. Any methods you add should be private (or possibly protected).",
							m.getName(), getTypesList(m.getParameterTypes()).replaceAll(".class","")));
				}
			}
		}
	}

	@SpecCheckTest(order=5) @Test
	public void testPre1LibmadFieldCount() throws Exception {
		Field[] fields = null;
		try {
			fields = Class.forName("pre1.Libmad").getDeclaredFields();
		}
		catch (ClassNotFoundException e) {
			Assert.fail("A class by the name of pre1.Libmad could not be found. Check case, spelling, and that you created your class in the right package."); 
		}
		int nInstanceVars = 0;
		for (Field f : fields) {
			if (!Modifier.isStatic(f.getModifiers())) {
				nInstanceVars++;
			}
		}
		// Only non-static fields are counted, and the limit of zero means any instance field
		// fails. Static fields are not counted.
		Assert.assertTrue("You have a lot of instance variables in class pre1.Libmad. Perhaps some of them should be local variables?", nInstanceVars <= 0); 
	}
}
