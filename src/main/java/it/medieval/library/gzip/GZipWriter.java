package it.medieval.library.gzip;

import it.medieval.library.archive.api.ArchiveWriter;
import it.medieval.library.archive.api.Crc32;
import it.medieval.library.archive.api.EntryWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

/** Writes data on GZip archives. */
public final class GZipWriter implements ArchiveWriter {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** Target archive file. */
	private File					  file;
	
	/** Stream used to write data. */
	private OutputStream			  output;
	
	/** Writing status. */
	private boolean					  written;
	

// *************************************************************************************************
// * CONSTRUCTORS
// *************************************************************************************************

    /** Public constructor. */
    public GZipWriter() {
    }

    /** Public constructor. */
    public GZipWriter(File file) {
    	// Without a file, open() would be given null and fail.
    	this.file = file;
    }

// *************************************************************************************************
// * METHODS
// *************************************************************************************************

	/**
	 * Strips leading slash characters from a string.
	 * 
	 * @param text Source string.
	 * 
	 * @return String without any leading slash.
	 */
	public static String stripLeadingSlashes(String text) {
		// null is returned unchanged. "///a" becomes "a" and "///" becomes "".
		if (text != null) {
			int count = 0;

			while (count < text.length() && text.charAt(count) == '/') {
				count++;
			}

			if (count > 0) {
				text = text.substring(count);
			}
		}
		return text;
	}
	
	/**
	 * Writes a field in ISO 8859-1 series character set format with a trailing 0
	 * value.
	 * 
	 * @param output Stream used to output value.
	 * @param bytes Data bytes to write.
	 * @param crc CRC computation instance.
	 * 
	 * @throws IOException Thrown in case of writing error.
	 */
	private static final void writeField(OutputStream output, byte[] bytes, Crc32 crc) throws IOException {
		// First write the strz string value
		crc.update(bytes);
		// The CRC is fed exactly the bytes written, including the terminating 0, so it stays in
		// step with the stream.
		output.write(bytes);

		// .. and then write a trailing 0 value
		crc.update((byte) 0);
		output.write(0);
	}

	/**
	 * Checks if a string can be encoded in the ISO-8859-1 character set.
	 * 
	 * @param text Text to analyze.
	 * 
	 * @return True if input text contains characters supported by our LATIN-1
	 *         application character set..
	 */
	private static boolean isLatin1(String text) throws UnsupportedEncodingException {
		if (text != null) {
			// Characters outside ISO-8859-1 do not survive the round trip, so the strings differ.
			// A null text yields false, so a null name gets no name field.
			String test = new String(text.getBytes("ISO-8859-1"), "ISO-8859-1");
			return text.equals(test);
		} else {
			return false;
		}
	}

	/**
	 * Prepares the current output stream to serialize data.
	 * 
	 * @param name Entry name stored in the GZip header.
	 * @param password Not used by this format.
	 * @param length Not used by this format.
	 * @param modTime Modification time for the entry.
	 * @param method Not used by this format.
	 * @param compLevel Fixed compression level for the algorithm.
	 * 
	 * @throws IOException Thrown if an entry was already written or in case of writing error.
	 */
	@Override
	public final EntryWriter createEntry(String name, String password, long length, long modTime, int method, int compLevel) throws IOException {
		// Slashes are stripped before the Latin-1 check, so the stored name never starts with '/'.
		name = stripLeadingSlashes(name);

		// This class supports the compression of one file only, not 2
		if (written) {
			// One entry per writer. The flag is set only after the header and fields are written,
			// so a failed write leaves it clear.
			throw new IOException("GZipWriter->prepareEncode) GZip file format supports the compression of 1 file only!");
		}
		
		// Retrieve if we have a name or comments to emit.. Fields that can't be encoded with
		// ISO-8859-1 characters are left out.
		boolean hasName = isLatin1(name);
		// The comment text is all ASCII, so this is always true.
		boolean hasComment = isLatin1("Sample Maker\nhttp://www.maker.example");
		
		// Convert name and comments strings to their ISO-8859-1 character set byte series.
		byte[] nameBytes = hasName ? name.getBytes("ISO-8859-1") : null;
		byte[] commBytes = hasComment ? "Sample Maker\nhttp://www.maker.example".getBytes("ISO-8859-1") : null;
	
		// Start constructing our GZip file header, ID values, compression method and various
		// flags.
		GZipFlags flags = new GZipFlags();

		// Add name and/or comment flag if needed, then compute the header CRC32 value.
		flags.setCommentFlag(hasComment);
		// Bit 3 marks the name and bit 4 the comment. Bits 1 and 2 stay clear, so no extra field
		// or header CRC is expected after these.
		flags.setNameFlag(hasName);
		
		// gzip stores seconds; modTime is in milliseconds, e.g. 1,500,000,000,000 ms becomes
		// 1,500,000,000. Only the low 32 bits are written.
		int time = (int) (modTime / 1000);
		// The layout is the two ID bytes, the method, flags, 4-byte little-endian time, compLevel
		// as-is in the ninth byte, and a fixed last byte.
		byte[] header = new byte[] {
				(byte) 0x1F, (byte) 0x8B,
				(byte) Deflater.DEFLATED,
				flags.getFlags(),
				(byte) ((time) & 0xFF), (byte) ((time >>> 8) & 0xFF), 
				(byte) ((time >>> 16) & 0xFF), (byte) ((time >>> 24) & 0xFF),
				(byte) compLevel,
				(byte) 0x01
		};

		// open() must have been called first, or output is null.
		output.write(header);
		
		Crc32 crc = new Crc32((byte) 0);
		crc.update(header);
		
		// Emit name field if requested, a strz string with current character set encoding...
		if (hasName) {
			// The name must precede the comment, the order a gzip reader expects them in.
			writeField(output, nameBytes, crc);
		}
		
		// Emit comment field if requested, a strz string with current character set encoding...
		if (hasComment) {
			writeField(output, commBytes, crc);
		}
		
		// Prevents writing more than once by enabling the written flag ...
		written = true;

		// The entry writer shares `output`. Close it to emit the trailer before closing this
		// archive.
		return new DeflaterWriter(output, compLevel);
	}

	@Override
	public final void open() throws FileNotFoundException {
		// The false flag truncates any existing file instead of appending to it.
		output = new FileOutputStream(file, false);
	}

	@Override
	public final void close() throws IOException {
        // Requires a prior open(). Closing also ends any use of the stream by an entry writer.
        output.flush();
        output.close();
	}

}
