/*
 * Immutable holder of four ints for a raw thumbnail: width, height, length and pixel mode, with no
 * checks on their values.
 */
package it.medieval.dualfm.media;

/**
 * Size and pixel mode of a ".raw" thumbnail file, read from its name and length.
 */
final class RawHeader {

	final int width;
	final int height;
	final int length;
	final int mode;

	RawHeader(int width, int height, int length, int mode) {
		this.width = width;
		this.height = height;
		this.length = length;
		this.mode = mode;
	}

}
