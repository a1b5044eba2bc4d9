/*
 * Builds the entry description of a zip archive from a parsed central header. It passes the name,
 * comment, time, CRC and sizes on to EntryInfo and reduces the header's two encryption flags to a
 * single method code.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.archive.api.EntryInfo;

/**
 * Object describing zip file entry: additionally to the information contained
 * by an <code>EntryInfo</code>, also the compression/encryption method is
 * stored, together of encryption strength for AES.
 * 
 */
public final class ZipEntryInfo extends EntryInfo
{

	private int method;
	public final int aesStrength;
	
	protected ZipEntryInfo (final CentralFileHeader header)
	{
		super (header.fileName, header.comment, ZipWriter.dosToDate (header.modDate, header.modTime), header.crc32, header.compressedSize, header.uncompressedSize);

		// 0: not encrypted, 1: ZIP cipher, 2: strong encryption (unsupported), 3: AES.
		if (!header.flags.isEncrypted () && !header.flags.isStrongEncryption ())
			this.method = 0;
		else if (header.flags.isEncrypted () && !header.flags.isStrongEncryption ())
			this.method = header.isAesEncrypted () ? 3 : 1;
		else
			this.method = 2;

		// For method 3 this copies the AES extra field's version, and every other method leaves 0,
		// so aesExtra is only read for AES entries.
		this.aesStrength = this.method == 3 ? header.aesExtra.version : 0;
	}

}
