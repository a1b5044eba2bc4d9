/*
 * Parses the extra-field block of a ZIP header into an optional Unicode name, an optional Unicode
 * comment and an AES descriptor, and writes the AES descriptor back. parse walks id/size records
 * through a ByteArrayReader and skips those it does not know. Unicode values are kept only when
 * their stored CRC matches the plain name or comment passed in.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.archive.api.Crc32;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Zip entry fields helper, used during load/save operations.
 * 
 */
final class ExtraFields
{

	public final String name;
	public final String comment;
	public final ZipExtraField extraField;

	private ExtraFields (final String name, final String comment, final ZipExtraField extField)
	{
		this.name = name;
		this.comment = comment;
		this.extraField = extField;
	}

	public static final int sizeOf (final ZipExtraField extraField)
	{
		// 11 bytes are 2 for the id, 2 for the size and 7 of AES data, the same layout write
		// produces.
		return extraField != null && extraField.isValid () ? 11 : 0;
	}

	public static final ExtraFields parse (final byte[] data,
											int length,
											final String fName,
											final String fComment) throws UnsupportedEncodingException
	{
		String name = null, comment = null;
		ZipExtraField aesExtra = null;

		final ByteArrayReader reader = new ByteArrayReader (data);

		int id, size;

		do
		{ 
			// Each record header costs 4 bytes of length; when fewer than 2 bytes remain, 0 is
			// used and nothing is read.
			id = (length >= 2 ? reader.readUnsignedShort () : 0); length -= 2;
			size = (length >= 2 ? reader.readUnsignedShort () : 0); length -= 2;

			// continue inside a do-while jumps to the length test, so an empty record simply moves
			// on to the next.
			if (size <= 0)
				continue;

			length -= size;

			switch (id)
			{
				case 0x7075: // 'pu'
					name = ExtraFields.readUnicodeField (reader, size, fName);
					break;
				case 0x6375: // 'cu'
					comment = ExtraFields.readUnicodeField (reader, size, fComment);
					break;
				case 0x9901: // AES extra data
					// Version, vendor, key strength and method take 7 bytes; an unexpected vendor
					// leaves aesExtra null, and any excess in a longer record is skipped.
					if (size >= 7)
					{
						final int version = reader.readUnsignedShort ();
						final int vendor  = reader.readUnsignedShort ();
						final int key     = reader.readUnsignedByte ();
						final int method  = reader.readUnsignedShort ();
						aesExtra = (vendor == 0x4541 ? new ZipExtraField (version, method, key) : null);
						if (size > 7)
							reader.skip (size - 7);
						break;
					}
					reader.skip (size);
					aesExtra = null;
					break;
				default:
					reader.skip (size);
					break;
			}
		}
		while (length > 0);

		return new ExtraFields (name, comment, aesExtra);
	}

	/**
	 * Layout is one version byte that must be 1, a 4-byte CRC, then UTF-8 text; example: size 10
	 * gives read 9, of which 4 go to the CRC, leaving 5 bytes of text.
	 */
	private static final String readUnicodeField (final ByteArrayReader reader, final int length, final String def) throws UnsupportedEncodingException
	{
		int read = length - 1;

		if (reader.readUnsignedByte () != 1 || read < 4)
		{
			reader.skip (read);
			return null;
		}

		final int crc32 = reader.readInt ();

		read -= 4;

		final byte[] inf = reader.readBytes (read);

		if (inf == null)
			return null;

		final Crc32 c32 = new Crc32 ((byte) 0);

		// The CRC is taken over def as produced by ZipExtraField.encodeString, with its flag set
		// when def is not ASCII-only.
		if (def != null)
			c32.update (ZipExtraField.encodeString (!ZipExtraField.isAsciiOnly (def), def));

		// The Unicode value is accepted only if it matches the CRC of the default one.
		if (c32.getValue () != (crc32 & 0xFFFFFFFFL))
			return null;

		return new String (inf, "UTF-8");
	}

	public static final void write (final LittleEndianWriter writer, final ZipExtraField extraField) throws IOException
	{
		if (extraField != null && extraField.isValid ())
		{
			// -26367 is 0x9901 read as a signed short, the id parse recognises; 7 is the payload
			// size.
			writer.writeShort ((short) -26367);
			writer.writeShort ((short) 7);

			extraField.writeTo (writer);
		}
	}

}
