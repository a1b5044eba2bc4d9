package it.medieval.library.gzip;

import it.medieval.library.archive.api.Archive;
import it.medieval.library.archive.api.Crc32;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.api.EntryList;
import it.medieval.library.exception.DataFormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Internal implementation for GZIP file archive. */
public final class GZipReader implements Archive {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** Archive file to read. */
	private final File				  file;

	/** Size of the archive file. */
	private final long			  archiveSize;

	/**
	 * Header of this archive, we have only one for gzip files. 
	 */
	private GZipHeader				  header;

	/** The offset of data, after skipping the header. */
	private long					  dataOffset;

// *************************************************************************************************
// * CONSTRUCTORS AND PRIVATE METHODS
// *************************************************************************************************

    /** Public constructor. */
    public GZipReader(File file, long archiveSize) {
		// Initialize the state of the object
		this.file = file;
		// archiveSize locates the 8-byte footer, so it must equal the real file length.
		this.archiveSize = archiveSize;
    }
    
    /**
     * Reads a 16-bit value stored in little endian format.
     *
     * @param bytes Input buffer with data to decode.
     *
     * @return Decoded 16-bit value.
     */
    private static final int readLeShort(byte[] bytes) {
		// Uses only bytes 0 and 1, e.g. 0x34, 0x12 gives 0x1234. The result is never negative.
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    /**
     * Reads a 32-bit value stored in little endian format.
     *
     * @param bytes Input buffer with data to decode.
     *
     * @return Decoded 32-bit value.
     */
    private static final int readLeInt(byte[] bytes, int offset) {
		// A set top bit makes the result negative. Callers wanting an unsigned value mask it with
		// 0xFFFFFFFFL.
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
			| (bytes[offset + 3] & 0xFF) << 24;
    }

	/** Skips the extra field of the header, updating the header CRC. */
	private final void readExtra(InputStream input, Crc32 crc) throws IOException {
		// The length field can reach 65535, so the extra data is consumed in chunks of at most 256
		// bytes.
		byte[] buffer = new byte[256];
		
		// A short read is treated as an error rather than retried.
		if (input.read(buffer, 0, 2) != 2) {
			throw new IOException("GZipReader->readExtra) Not able to read the extra data length.");
		}
		crc.update(buffer, 0, 2);
		// dataOffset counts every header byte consumed, so openEntry can skip straight to the
		// deflate data.
		dataOffset += 2;
		
		int length = readLeShort(buffer);
		
		while (length > 0) {
			int done = length < buffer.length ? length : buffer.length;
			
			if (input.read(buffer, 0, done) != done) {
				throw new IOException("GZipReader->readExtra) Not enough bytes to read the extra data.");
			}
			crc.update(buffer, 0, done);
			dataOffset += done;
			length -= done;
		}
	}

	/** Reads strz string value until a 0 is found in source data. */
	private final String readZeroTerminated(InputStream input, Crc32 crc) throws IOException {
		StringBuffer sb = new StringBuffer();
		
		while (true) {
			// Counted before the read, so the terminating 0 is included in the offset.
			dataOffset++;
			int c = input.read();
			if (c == -1) {
				throw new IOException("GZipReader->readStrz) Not enough bytes to read a strz string.");
			}
			crc.update((byte) c);
			if (c == 0) {
				break;
			}
			// Each byte maps straight to a char, which is ISO-8859-1 decoding, matching what
			// GZipWriter encodes.
			sb.append((char) c);
		}
		return sb.toString();
	}

// *************************************************************************************************
// * PUBLIC METHODS
// *************************************************************************************************

	@Override
	public final EntryInfo getEntryInfo(int index) {
		// Only index 0 exists, and null comes back before load().
		return (index == 0 && header != null) ? new GZipEntryInfo(header) : null;
	}
	
	@Override
	public final InputStream openEntry(String name, String password) throws DataFormatException, IOException {
		InputStream stream = null;

		// Returns null before load() or for a null name, and throws for any other name. The caller
		// must close the returned stream.
		if (name != null && header != null) {
			// This reader works on GZIP archives only, that contains a single item!
			if (header.name != null && header.name.equals(name)) {
			    
			    // Open a new input stream and move it after the header
	    		InputStream input = new FileInputStream(file);
	    		
	    		try {
		    		// skip may move less than asked; this is treated as an error.
		    		if (dataOffset > 0 && input.skip(dataOffset) < dataOffset) {
		    			throw new IOException("GZipReader->prepareExtract) Can't move to the start of GZip compressed data.");
		    		}
	    		} catch (IOException ex) {
		    		// Close the input stream and rethrow the exception
		    		try { input.close(); } catch (Exception ex2) { }
		    		throw ex;
	    		}
		    	// Raw inflate (true) because the gzip header has already been skipped. The 8
		    	// footer bytes after the deflate data are left unread.
		    	stream = new InflaterInputStream(input, new Inflater(true)) {
		    		// The Inflater given here is not ended by InflaterInputStream itself.
		    		@Override
		    		public void close() throws IOException {
		    			super.close();
		    			inf.end();
		    		}
		    	};
		    	
			} else {
    			throw new DataFormatException("GZipReader->prepareExtract) Given item name not found in the archive!");
			}
		}
		
		return stream;
	}

	@Override
	public final boolean isEncrypted() {
		return false;
	}

	@Override
	public final boolean checkPassword(String password) {
		return true;
	}

	@Override
	public final EntryList listDirectory(String path) {
		// List the archive entry and discard the path name. Not used in this case because
		// the gzip format only supports one file per archive.
		EntryList result = new EntryList();
		
		if (header != null) {
			// The path is ignored; the single entry is always listed.
			result.addEntry(new GZipEntry(header));
		}
		return result;
	}

	@Override
	public final String getPath() {
		return (file != null) ? file.toString() : null;
	}

	@Override
	public final void load() throws DataFormatException, IOException {
		// Open the gzip archive file; it is closed again once the header and footer are read.
		InputStream input = new FileInputStream(file);
		boolean loaded = false;
		
		try {
			// This 10-byte buffer is reused for the CRC16 (2 bytes) and the footer (8 bytes).
			byte[] buffer = new byte[10];
			
		    // First read the RAW gzip legacy header section, which is 10 byte length.
		    if (input.read(buffer) != 10) {
				throw new IOException("GZipReader->openArchive) Not enough bytes to load the GZip file header.");
		    }
		    
		    // Check valid signature ID fields for data type 
		    if (buffer[0] != 0x1F || buffer[1] != (byte) 0x8B) {
				throw new DataFormatException("GZipReader->openArchive) Invalid GZip header signature ID.");
		    }
		
		    // Check valid compression method, we support the deflated compression only
		    if (buffer[2] != Deflater.DEFLATED) {
				throw new DataFormatException("GZipReader->openArchive) Invalid compression method found.");
		    }
		    
		    // Save the current data start offset
		    dataOffset = 10;

			// Create the header container
			header = new GZipHeader();

			// Read the remaining flag field
			header.flags = new GZipFlags(buffer[3]);

			// Read time stamp for this entry.
		    long time = readLeInt(buffer, 4) & 0xFFFFFFFFL;
		    // The mask keeps seconds unsigned, so 0xFFFFFFFF seconds becomes 4,294,967,295,000 ms
		    // rather than a negative time.
		    header.modTime = time * 1000L;
		
		    // Now compute header CRC if needed 
		    Crc32 crc = new Crc32((byte) 0);
		    // The CRC covers the fixed header and every optional field after it, in file order,
		    // for the CRC16 check below.
		    crc.update(buffer);
	
			// Skip the extra field if required and compute its CRC.
			if (header.flags.hasExtra()) {
			    // The extra field comes first after the fixed header.
			    readExtra(input, crc);
			}
	
			// If set in header flags, read file name and update the offset, otherwise use the
			// archive file name without its extension
			String name;
			// The name, comment and CRC16 must be read in this order to match the file layout.
			if (header.flags.hasName()) {
				name = readZeroTerminated(input, crc);
			} else {
				// The fallback drops only the last extension: "data.txt.gz" gives "data.txt". A
				// name without a dot is kept whole.
				name = file.getName();
				int dot = name.lastIndexOf('.');
				if (dot != -1) {
					name = name.substring(0, dot);
				}
			}
			header.name = name;
			
			// If set in header flags, read user comments and update the offset
			header.comment = header.flags.hasComment() ? readZeroTerminated(input, crc) : null;
			
			// If set in header flags, the next two bytes hold the CRC16 of the header.
			if (header.flags.hasHeaderCrc()) {
			    if (input.read(buffer, 0, 2) != 2) {
					throw new IOException("GZipReader->openArchive) Not able to read the CRC16 value for header.");
			    }
			    // The CRC16 bytes are not part of the CRC they check, so crc is not updated with
			    // them.
			    dataOffset += 2;
			    
			    // Check CRC16
			    if (readLeShort(buffer) != ((int) crc.getValue() & 0xFFFF)) {
					throw new DataFormatException("GZipReader->openArchive) Invalid CRC16 check of the header data!");
			    }
			}
	
			// The compressed data lies between the header and the 8 byte footer at the end of
			// the file, so the footer can be read without decompressing the data.
			header.compressedSize = archiveSize - dataOffset - 8;
			
		    // Move to the very end of file, we need to read the trailer which is 8 byte length.
			if (header.compressedSize > 0) {
				// A 1000-byte file with a 10-byte header gives 982 compressed bytes. If
				// archiveSize is too small the skip is bypassed and the footer read starts at the
				// data.
				if (input.skip(header.compressedSize) < header.compressedSize) {
					throw new IOException("GZipReader->openArchive) Can't reach the end-of-file to read footer.");
	    		}
			}
		
	        // Read the gzip file footer which is 8 byte length: 1) The CRC32 field, then the
	        // uncompressed data size modulo 2^32.
	        if (input.read(buffer, 0, 8) != 8) {
				throw new IOException("GZipReader->openArchive) Not able to read the GZip file footer.");
	        }
	        // crc stays signed. size is the uncompressed length modulo 2^32, so inputs of 4 GiB or
	        // more report a wrapped value.
	        header.crc = readLeInt(buffer, 0);
	        header.size = readLeInt(buffer, 4);
	        loaded = true;
		} finally {
			// A failed load leaves no header, so no entry is listed or opened.
			if (!loaded) {
				header = null;
			}
			// Close the archive file and leave..
			input.close();
		}
	}

	@Override
	public final String getComment() {
		return (header != null) ? header.comment : null;
	}

	@Override
	public final int getEntryCount() {
		// Reports 0 until load() has succeeded.
		return (header != null) ? 1 : 0;
	}

}
