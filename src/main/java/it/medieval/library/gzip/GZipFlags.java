package it.medieval.library.gzip;

/** GZip entry header flags. */
final class GZipFlags {

// *************************************************************************************************
// * STATE VARIABLES
// *************************************************************************************************

	/** File entry flags. */
	private byte					flags;

// *************************************************************************************************
// * CONSTRUCTORS AND PRIVATE METHODS
// *************************************************************************************************

	/** Public constructor. */
    public GZipFlags() {
    }

    /** Public constructor. */
    public GZipFlags(byte flags) {
    	// Keeps the header byte as read, including bits no accessor here tests.
    	this.flags = flags;
    }


    /** Sets a single bit in the flags field. */
    private final void setBit(int bit, boolean value) {
    	int  mask = 1 << bit;
    	// Clears the bit before applying the value, e.g. flags 0x18 with setBit(3, false) gives
    	// 0x10.
    	flags = (byte) ((flags & ~mask) | (value ? mask : 0));
    }

    /** Retrieves a single bit from the flags field. */
    private final boolean testBit(int bit) {
    	// Bit 7 also works: a negative byte sign-extends, so bit 7 stays set in the int.
    	return (flags & (1 << bit)) != 0;
    }

// *************************************************************************************************
// * PUBLIC METHODS
// *************************************************************************************************

	/**
	 * Returns the whole flags field.
	 * 
	 * @return Flags field value.
	 */
	public final byte getFlags() {
		return flags;
	}
	
	/**
	 * Sets if a name string has to be saved or not.
	 * 
	 * @param value True to enable name strings, false to disable it.
	 */
	public final void setNameFlag(boolean value) {
		// Bit 3 is the gzip FNAME flag; GZipReader then reads a zero-terminated name.
		setBit(3, value);
	}

	/**
	 * Sets if a comment string has to be saved or not.
	 * 
	 * @param value True to enable comment strings, false to disable it.
	 */
	public final void setCommentFlag(boolean value) {
		// Bit 4 is the gzip FCOMMENT flag, read after the name.
		setBit(4, value);
	}

	/**
	 * Tests flag bit 1, which marks a CRC16 value following the header fields.
	 * 
	 * @return True if the bit is set.
	 */
	public final boolean hasHeaderCrc() {
		// GZipReader uses this bit to decide whether two CRC16 bytes follow the name and comment.
		return testBit(1);
	}

	/**
	 * Tests flag bit 2, which marks an extra field in the header.
	 * 
	 * @return True if the bit is set.
	 */
	public final boolean hasExtra() {
		// GZipReader uses this bit to decide whether to skip a length-prefixed extra field right
		// after the fixed header.
		return testBit(2);
	}

	/**
	 * Checks if a name is present in entry header.
	 * 
	 * @return True if name is present, false if missing.
	 */
	public final boolean hasName() {
		return testBit(3);
	}

	/**
	 * Checks if comment is present in entry header.
	 * 
	 * @return True if comment is present, false if missing.
	 */
	public final boolean hasComment() {
		return testBit(4);
	}

}
