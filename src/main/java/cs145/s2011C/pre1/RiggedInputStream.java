/*
 * Supplies an endless byte stream of numbered lines, each the prefix "item" plus three random
 * uppercase letters, then a counter from 0 upward, then the platform line separator. It never
 * signals end of stream.
 */
package cs145.s2011C.pre1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RiggedInputStream extends InputStream {

	private String prefix = "item";
	private int count;
	private String wordToRead;
	private int iToRead;
	
	public RiggedInputStream() {
		Random r = new Random();
		for (int i=0; i < 3; i++)
			prefix += (char)(r.nextInt(26)+65);
		count = 0;
		wordToRead = prefix+count+System.getProperty("line.separator");
		iToRead = 0;
	}
	
	@Override
	public int read() throws IOException {
		// Once the current line is used up, the counter advances and the next line, such as
		// itemXYZ1, is built.
		if (iToRead >= wordToRead.length()) {
			count++;
			wordToRead = prefix+count+System.getProperty("line.separator");
			iToRead = 0;
		}
		char c = wordToRead.charAt(iToRead);
		iToRead++;
		return c;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	


}
