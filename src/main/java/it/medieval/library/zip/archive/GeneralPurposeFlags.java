/*
 * Holds the 16-bit general purpose field of a ZIP header as an int and reads or changes single
 * bits. These cover encryption, the deflate option, the data descriptor and UTF-8 names, plus the
 * strong-encryption and masked-header bits, which can only be read.
 */
package it.medieval.library.zip.archive;

/**
 * General purpose settings flags for file flow handling.
 * 
 */
final class GeneralPurposeFlags
{

	private int bits;

	public GeneralPurposeFlags ()
	{
		super ();
	}

	public GeneralPurposeFlags (final short value)
	{
		super ();
		// Masking keeps the value unsigned, so a negative short still gives bits in 0..65535.
		this.bits = value & 0xFFFF;
	}

	public final short getBits ()
	{
		return (short) this.bits;
	}

	public final void setDeflateOption (final int level)
	{
		// Bits 1-2 hold the deflate option, not the level: 01 maximum (8-9), 10 fast (2), 11 super fast (1).
		final int option = level >= 8 ? 1 : level == 2 ? 2 : level == 1 ? 3 : 0;
		// Example: level 9 gives option 1, so bits 1-2 become 01 (value 0x0002); level 5 gives 0
		// and clears them.
		this.bits = (this.bits & ~(0x0003 << 1)) | option << 1;
	}

	public final void setEncrypted (final boolean enc)
	{
		// Each setter clears its own bit and ORs in the new value, leaving all other bits
		// unchanged.
		this.bits = (this.bits & ~(0x0001 << 0)) | (enc ? 1 : 0) << 0;
	}

	public final void setDataDescriptor (final boolean ext)
	{
		this.bits = (this.bits & ~(0x0001 << 3)) | (ext ? 1 : 0) << 3;
	}

	public final boolean isEncrypted ()
	{
		return (this.bits & (0x0001 << 0)) != 0;
	}

	public final void setUtf8 (final boolean enc)
	{
		this.bits = (this.bits & ~(0x0001 << 11)) | (enc ? 1 : 0) << 11;
	}

	public final boolean hasDataDescriptor ()
	{
		return (this.bits & (0x0001 << 3)) != 0;
	}

	public final boolean isStrongEncryption ()
	{
		return (this.bits & (0x0001 << 6)) != 0;
	}

	public final boolean isUtf8 ()
	{
		return (this.bits & (0x0001 << 11)) != 0;
	}

	public final boolean isHeaderMasked ()
	{
		return (this.bits & (0x0001 << 13)) != 0;
	}

}
