/*
 * A stand-in for a student's submission, so that the checker can be built and tried: a small mad
 * lib with the shape that the spec checker demands. A student's own pre1/Libmad takes its place.
 */
package pre1;

import java.util.Scanner;

public class Libmad {

	public static void main(String[] args) {
		Scanner in = new Scanner(System.in);
		String[] kinds = {"an adjective", "an animal", "a name", "a place", "a verb",
				"another place", "a number", "a food", "a colour", "a thing"};
		String[] words = new String[kinds.length];
		// Exactly ten words, one a line: the reader stops by itself after the last.
		for (int i = 0; i < kinds.length; i++) {
			System.out.println("Type " + kinds[i] + ":");
			words[i] = in.nextLine().toLowerCase();
		}
		System.out.printf("Once there was a %s %s called %s who lived in %s. Every day it would %s "
				+ "to %s and eat %s bowls of %s. One day it found a %s %s, and that was that.%n",
				(Object[]) words);
	}
}
