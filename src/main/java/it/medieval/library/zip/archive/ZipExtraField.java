/*
 * Holds the AES extra field of an encrypted zip entry and writes its body. It also provides the
 * codecs for names and comments: UTF-8 when the UTF-8 flag is set, and the legacy code page
 * otherwise.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The AES extra field (0x9901, vendor "AE") of an encrypted entry, and the
 * string helpers used by the zip headers.
 * 
 */
final class ZipExtraField
{

	/** Legacy code page of the names without the UTF-8 flag. */
	private static final String LEGACY = "IBM437";

	/** AE-1 = 1, AE-2 = 2. */
	public final int version;
	/** The real compression method of the entry. */
	public final int compressionMethod;
	/** Key strength in bits (128, 192, 256). */
	public final int keyStrength;
	/** Salt size in bytes (8, 12, 16). */
	public final int saltSize;

	private final int strengthCode;

	public ZipExtraField (final int version, final int compressionMethod, final int keyStrengthCode)
	{
		this.version = version;
		this.compressionMethod = compressionMethod;
		this.strengthCode = keyStrengthCode;
		// Maps the strength code to key bits: 1 gives 64+64=128, 2 gives 192 and 3 gives 256;
		// codes outside 1..3 still compute a value, which isValid then rejects.
		this.keyStrength = 64 + 64 * keyStrengthCode;
		// The salt is one sixteenth of the key bits in bytes: 128>>>4 = 8, 192 gives 12 and 256
		// gives 16.
		this.saltSize = this.keyStrength >>> 4;
	}

	public final boolean isValid ()
	{
		return (this.version == 1 || this.version == 2) && this.strengthCode >= 1 && this.strengthCode <= 3;
	}

	/**
	 * Writes the field body in little-endian order (version, vendor ID, strength code as one byte,
	 * then the real compression method), 7 bytes in all.
	 */
	public final void writeTo (final LittleEndianWriter writer) throws IOException
	{
		writer.writeShort ((short) this.version);
		writer.writeShort ((short) 0x4541);
		writer.writeByte ((byte) this.strengthCode);
		writer.writeShort ((short) this.compressionMethod);
	}

	public static final String decodeString (final boolean utf8, final byte[] b, final int off, final int len) throws UnsupportedEncodingException
	{
		return new String (b, off, len, utf8 ? "UTF-8" : LEGACY);
	}

	public static final byte[] encodeString (final boolean utf8, final String s) throws UnsupportedEncodingException
	{
		// A null string gives null instead of throwing.
		return s == null ? null : s.getBytes (utf8 ? "UTF-8" : LEGACY);
	}

	public static final boolean isAsciiOnly (final String s)
	{
		// Any char of 0x80 or above, including surrogate halves, makes the result false; the empty
		// string counts as ASCII-only.
		for (int i = 0; i < s.length (); i++)
			if (s.charAt (i) >= 0x80)
				return false;
		return true;
	}

}
