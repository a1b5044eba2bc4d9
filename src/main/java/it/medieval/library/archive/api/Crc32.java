package it.medieval.library.archive.api;

/**
 * This class can be used by the Archiver classes to calculate the
 * Crc32 checksum while reading or writing data from/to an archive.
 */
public final class Crc32
{
    /** Used to represent the Crc 32 table. */
    private static final int crcTable[] = new int[256];

    /* This is the static constructor of 'Crc32' class.
       It is used to initialize the Crc32 values table. */
    static
    {
        // This is the reflected CRC-32 polynomial used by zip and gzip. The table is filled once,
        // when the class is loaded.
        final int poly = 0xEDB88320;
        int i,j,k;

        for (i = 0; i < crcTable.length; i++)
        {
            // There are eight shift steps per table entry, one for each bit of the index byte.
            k = 8;
            j = i;
            while ( --k >= 0 )
            {
                if ( (j & 1) != 0 )
                    j = (j >>> 1) ^ poly;
                else
                    j = (j >>> 1);
            }
            crcTable[i] = j;
        }
    }

    /******** CLASS DATA *******/

    /** Not used */
    private int reserved = 0;

    /** Current crc value */
    private int value = 0;

    /******** CLASS METHODS *******/

    private Crc32() { }

    /**
     * Creates a new checksum instance; the parameter is ignored.
     *
     * @param   unused  ignored value.
     */
    public Crc32(byte unused)
    {   this();
    }

    /**
     * Update a Crc32 checksum given the previous checksum value and
     * the value of a new byte.
     *
     * @param   crc     a previously calculated Crc32 checksum
     * @param   b       the value of the new byte to add to the checksum
     *
     * @return  the value of the checksum updated with the byte value
     *          given.
     */
    public static final int update(int crc, byte b)
    {
        // The static form does no inversion. The caller supplies the running register and inverts
        // it at the start and at the end.
        return crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }

    /**
     * This function is used to obtain the value of the current checksum
     * calculated by the class instance.
     *
     * @return  the current Crc32 checksum value.
     */
    public final long getValue()
    {
        // The mask returns the checksum unsigned, so results of 2^31 and above are not negative.
        return (long)value &0xFFFFFFFFL;
    }

    /**
     * Update this instance checksum with a new byte value.
     *
     * @param   b       the new byte to read.
     */
    public final void update(byte b)
    {
        // The stored value is the final inverted form, so it is inverted back before updating. A
        // value of 0 after reset therefore starts the register at all ones.
        int crc = ~value;
        value = ~(crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8));
    }

    /**
     * Update this instance checksum with a given block of
     * data's Crc32 value.
     *
     * @param   data    the block of data to update the checksum with.
     */
    public final void update(byte data[])
    {   this.update(data, 0, data.length);
    }

    /**
     * Update this instance checksum with a given block of
     * data's Crc32 value.
     *
     * @param   data        the block of data to update the checksum with.
     * @param   offset      data block data offset.
     * @param   nrBytes     data block data size.
     */
    public final void update(byte data[], int offset, int nrBytes)
    {
        // Each byte is masked with 0xFF, so its sign extension does not reach the table index.
        int ix, crc = ~this.value;

        ix = nrBytes;
        while ( --ix >= 0 )
            crc = (crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8));
        this.value = ~crc;
    }

    /**
     * Reset instance checksum value.
     */
    public final void reset() { value = 0; }
}
