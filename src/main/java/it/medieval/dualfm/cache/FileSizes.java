package it.medieval.dualfm.cache;

import java.io.File;

/**
 * This class provides file size formatting utilities.
 */
public final class FileSizes {

	private static final String[] UNITS = {
		"bytes", "KiB", "MiB", "GiB", "TiB",
		"PiB", "EiB", "ZiB", "YiB",
	};

	/**
	 * Formats a 64-bit file size
	 *
	 * @param size File size, in bytes
	 * @return File size, formatted with measurement units
	 */
	public static final String formatSize(long size) {
		long value = size, previous = size;
		int unit = 0;
		// This is strictly greater, so exactly 1024 prints as "1024 bytes". Negative sizes skip
		// the loop.
		while(value > 1024L) {
			unit = (1 + unit);
			previous = value;
			value = (value >>> 10);
		}
		// The low 10 bits of the last value before shifting become the fraction. For example, 1536
		// gives 1 plus 512/1024, printed "1.50 KiB".
		return (unit > 0) ? String.format("%1.2f %s", value + ((previous & 0x000003FFL) * 0.0009765625D), UNITS[unit]) :
			String.format("%d %s", value, UNITS[unit]);
	}

	/**
	 * Formats a size in bytes with grouping separators
	 *
	 * @param size Size, in bytes
	 * @return Size followed by the byte unit
	 */
	public static final String formatCount(long size) {
		// Grouping separators follow the default locale.
		return new StringBuilder(String.format("%,d", size)).append(" ").append(UNITS[0]).toString();
	}

	/**
	 * Checks for existence of the specified filename.
	 *
	 * @param file Path and filename of the file to check
	 * @return {@code true} if file exists
	 */
	public static final boolean fileExists(String file) {
		boolean exists = false;
		// Any exception, including one from a null path, reports false.
		try {
			exists = new File(file).exists();
		} catch(Throwable t) {
		}
		return exists;
	}

	/**
	 * Returns a string of 128 blank (space) characters.
	 *
	 * @return A string of 128 space characters
	 */
	public static final String blankPadding() {
		final StringBuffer sb = new StringBuffer(128);
		// The bound is the initial capacity of 128, which appending up to 128 characters never
		// grows.
		for(int i = 0; i < sb.capacity(); i++)
			sb.append(' ');
		return sb.toString();
	}

}
