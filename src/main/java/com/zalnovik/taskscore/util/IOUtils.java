/*
 * Reads a whole InputStream into one String, as UTF-8 unless another charset name is given.
 */
package com.zalnovik.taskscore.util;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class IOUtils {
	public static final String UTF_8_CHARSET = "UTF-8";
	
	private IOUtils() {
		throw new RuntimeException();
	}
	
	public static String toString(InputStream is) {
		return toString(is, UTF_8_CHARSET);
	}
	
	public static String toString(InputStream is, String charset) throws IllegalArgumentException {
		String result = "";
	
		try {
			// "\\A" matches only at the start of input, so next() returns everything as one token;
			// an empty stream throws NoSuchElementException and "" is returned.
			result = new Scanner(is,charset).useDelimiter("\\A").next();
		} catch(NoSuchElementException e) {}
		
		return result;
	}
}
