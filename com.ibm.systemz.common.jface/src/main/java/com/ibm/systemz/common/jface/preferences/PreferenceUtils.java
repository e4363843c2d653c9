package com.ibm.systemz.common.jface.preferences;

import com.ibm.systemz.common.jface.Messages;

import java.util.Vector;

import org.eclipse.swt.graphics.RGB;

/**
 * <p>
 * Common utility functions for working with preferences.
 * 
 */
public class PreferenceUtils {

	/**
	 * Return a string representation of a color.
	 * 
	 * @param rgb
	 * @return Space-separated red, green and blue values
	 */
	public static String rgbToString(RGB rgb) {
		// This is the form stringToRGB reads back. RGB(255, 128, 0) gives "255 128 0".
		return rgb.red + " " + rgb.green + " " + rgb.blue;
	}

	/**
	 * Return an RGB representation of a color.
	 * 
	 * @param string Space-separated red, green and blue values
	 * @return The color
	 */
	public static RGB stringToRGB(String string) {
		// Expects single spaces between the values. Fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a part that is not a number throws
		// NumberFormatException.
		String[] split = string.split(" ");
		int red = Integer.valueOf(split[0]).intValue();
		int green = Integer.valueOf(split[1]).intValue();
		int blue = Integer.valueOf(split[2]).intValue();
		return new RGB(red, green, blue);
	}

	/**
	 * Validate the UI hint text for the custom tab stops preference to make
	 * certain the entry is a space separated list of integers.
	 * 
	 * @param spaceSeparatedIntegerList Space-separated list of integers
	 * @return True if string is valid (empty string is valid too)
	 */
	public static boolean validateCustomTabStopsText(String spaceSeparatedIntegerList) {
		boolean retval = true;

		// A string of only whitespace counts as empty and is valid.
		if (spaceSeparatedIntegerList.trim().length() == 0) {
			return true;
		}

		// Only checks that each part parses. Order and sign are checked by
		// validateCustomTabStopsString.
		String[] split = spaceSeparatedIntegerList.split(" ");

		try {
			for (int i = 0; i < split.length; i++) {
				// Skip empty entries in case user uses multiple spaces as
				// delimiters
				if (split[i].length() > 0) {
					Integer.valueOf(split[i]).intValue();
				}
			}
			retval = true;
		} catch (NumberFormatException e) {
			retval = false;
		}

		return retval;
	}

	/**
	 * Validate the string used for saving the custom tab stops preference to
	 * make certain the integers are strictly ascending.
	 * 
	 * @param spaceSeparatedIntegerList Space-separated list of integers
	 * @return Null if no error or error message
	 */
	public static String validateCustomTabStopsString(String spaceSeparatedIntegerList) {
		String errorMessage = null;

		if (spaceSeparatedIntegerList.trim().length() == 0) {
			return null;
		}

		String[] split = spaceSeparatedIntegerList.split(" ");
		Vector<Integer> stops = new Vector<Integer>(split.length);

		try {
			for (int i = 0; i < split.length; i++) {
				// Skip empty entries in case user uses multiple spaces as
				// delimiters
				if (split[i].length() > 0) {
					stops.add(Integer.valueOf(split[i]));
				}
			}
		} catch (NumberFormatException e) {
			errorMessage = Messages.PreferenceUtils_CUSTOM_TAB_INVALID_CHARACTERS;
		}

		if (errorMessage == null) {
			// The stops must be strictly ascending: "4 8 12" passes, while "4 8 8" and "8 4" fail.
			// Negative values are not rejected.
			for (int i = 0; i < (stops.size() - 1); i++) {
				if (stops.elementAt(i) >= stops.elementAt(i + 1)) {
					errorMessage = Messages.PreferenceUtils_CUSTOM_TAB_INVALID_SEQUENCE;
				}
			}
		}

		return errorMessage;
	}

	/**
	 * Return an array of integers representing the space-delimited string.
	 * 
	 * @param spaceSeparatedIntegerList Space-separated list of integers
	 * @return Integer array of tab stops (0-based)
	 */
	public static int[] getCustomTabStops(String spaceSeparatedIntegerList) {
		int[] retval = null;

		// There is no blank check here: "" splits to one empty part, which is skipped, so the
		// result is an empty array. Any part that does not parse also gives an empty array.
		String[] split = spaceSeparatedIntegerList.split(" ");
		Vector<Integer> stops = new Vector<Integer>(split.length);

		try {
			for (int i = 0; i < split.length; i++) {
				// Skip empty entries in case user uses multiple spaces as
				// delimiters
				if (split[i].length() > 0) {
					// Reduce by 1 to convert from 1-based to 0-based
					stops.add(Integer.valueOf((Integer.valueOf(split[i])) - 1));
				}
			}
		} catch (NumberFormatException e) {
			retval = new int[0];
			return retval;
		}

		retval = new int[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			retval[i] = stops.elementAt(i);
		}

		return retval;
	}

	/**
	 * Validate the UI hint text for the maximum line length preference to make
	 * certain the entry is an integer.
	 * 
	 * @param inStr String to validate
	 * @return True if string is valid (empty string is valid too)
	 */
	public static boolean validateMaxLineLengthText(String inStr) {
		boolean retval = true;

		// Null is treated as empty, which is valid.
		String maxLineLength = "";
		if (inStr != null) {
			maxLineLength = inStr;
		}

		if (maxLineLength.length() == 0) {
			return true;
		}

		try {
			Integer.valueOf(maxLineLength).intValue();
			retval = true;
		} catch (NumberFormatException e) {
			retval = false;
		}

		return retval;
	}

	/**
	 * Validate the string used for saving the max line length preference to
	 * make certain the integer is >=0.
	 * 
	 * @param maxLineSize Max Line Length as a string
	 * @return Null if no error or error message
	 */
	public static String validateMaxLineLengthString(String maxLineSize) {
		// There is no trim here, so " 80" fails to parse. Empty means no limit and is valid, and
		// "0" passes the range check.
		String lineLengthStr = maxLineSize;
		int lineLength = -1;
		String errorMessage = null;

		try {
			if (lineLengthStr.length() > 0) {
				lineLength = Integer.parseInt(lineLengthStr);
			}
		} catch (NumberFormatException e) {
			errorMessage = Messages.PreferenceUtils_MAX_LINE_LENGTH_INVALID_CHARACTERS;
		}

		if (errorMessage == null) {
			// an empty value means no limit
			if (lineLength < 0 && lineLengthStr.length() > 0) {
				errorMessage = Messages.PreferenceUtils_MAX_LINE_LENGTH_INVALID_RANGE;
			}

		}

		return errorMessage;
	}

	/**
	 * Return an integer representation of the max line length. A value of less
	 * than 0 returned denotes no limit.
	 * 
	 * @param maxLineSize Max Line Length as a string.
	 * 
	 * @return Max Line Length (or -1 if none)
	 */
	public static int getMaxLineLength(String maxLineSize) {
		// Trims first. Blank or non-numeric text gives -1, meaning no limit.
		String lineLengthStr = maxLineSize.trim();
		int lineLength = -1;

		try {
			if (lineLengthStr.length() > 0) {
				lineLength = Integer.parseInt(lineLengthStr);
			}
		} catch (NumberFormatException e) {
			lineLength = -1;
		}

		return lineLength;
	}

}
