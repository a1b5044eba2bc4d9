/*
 * Identity function over a byte array: decode returns the very array it is given, not a copy.
 */
package it.medieval.dualfm.cache;

/**
 * Turns the bytes of the key that the code hides into the id the ad check compares with.
 * It decodes nothing: the bytes are given back as they are.
 */
public final class KeyDecoder {

	/** Returns the supplied bytes unchanged. */
	public static final byte[] decode(byte[] data) {
		return data;
	}
}
