package it.medieval.library.archive.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class can be used to limit the number of bytes that can be read
 * from a file. It is used to implement the 'TarArchive->openEntry'
 * method.
 *
 *  @see    it.medieval.library.archive.tar.TarArchive
 */
public final class BoundedInputStream extends InputStream
{
    /** stream bytes counter */
    private long count;
    /** the original input stream */
    private final InputStream source;
    /** maximum number of bytes that can be read through this stream */
    private final long limit;

    /**
     * @param   stream      the original stream.
     * @param   limit       the maximum number of bytes that can be read
     *                      through this stream.
     */
    public BoundedInputStream(InputStream stream, long limit)
    {
        // The limit is a byte count. A limit of zero or less makes the stream empty from the
        // start. Closing this stream also closes the source.
        this.source = stream;
        this.limit  = limit;
    }

    /**
     * This method actually does nothing.
     *
     * @return  0.
     */
    public final int available() { return 0; }

    /**
     * Close this bounded input stream.
     *
     * @throws  IOException if the original stream close throws an
     *                      'IOException'.
     */
    public final void close() throws IOException
    {   source.close();
    }

    /**
     * This method actually does nothing.
     */
    public final void mark(int position) { }

    /**
     * This method always returns false.
     *
     * @return  false.
     */
    public final boolean markSupported() { return false; }

    /**
     * Reads the next byte of data from the input stream if less bytes
     * then the maximum amount have been currently read; if this amount
     * has been reached, or the end of original stream has been reached,
     * returns -1.
     *
     * @throws  IOException if original stream read method throws an
     *                      'IOException'.
     */
    public final int read() throws IOException
    {
        int ret;

        // count only advances for bytes actually delivered, so a short source ends the stream
        // before the limit is reached.
        if ( count >= limit )
            ret = -1;
        else
        {
            ret = source.read();
            if ( ret != -1 )
                count += 1;
        }
        return ret;
    }

    /**
     * Reads bytes from the stream for a total of b.length, without
     * exeeding the bound this class uses.
     *
     * @param   b       the buffer where to write the data to;
     *
     * @return  the number of bytes actually read from the original stream.
     *          Same as for the original method.
     *
     * @throws  IOException if the original stream read method throws an
     *                      'IOException'.
     */
    public final int read(byte b[]) throws IOException
    {   return this.read(b, 0, b.length);
    }

    /**
     * Reads bytes from the stream for a total of b.length, without
     * exeeding the bound this class uses.
     *
     * @param   b       the buffer where to write the data read;
     * @param   offset  position at which the class will begin writing
     *                  data into the passed buffer
     * @param   length  the number of bytes to read, if less than the
     *                  available bytes the class can read
     *
     * @return  the number of bytes actually read from the original stream.
     *          Same as for the original method.
     *
     * @throws  IOException if the original stream read method throws an
     *                      'IOException'.
     */
    public final int read(byte b[], int offset, int length) throws IOException
    {
        int ret;
        long reading;

        if ( count >= limit )
            ret = -1;
        else
        {
            // The request is clipped to what is left, so reads never run past the bound into
            // whatever follows. For example, with limit 1000 and count 900, a 512-byte request
            // becomes 100.
            reading = limit - count;
            if ( length > reading )
                length = (int)reading;
            ret = source.read(b, offset, length);
            // A result of -1 or 0 leaves count unchanged.
            if ( ret > 0 )
                count += ret;
        }
        return ret;
    }

    /**
     * This method actually does nothing.
     */
    public final void reset() { }

    /**
     * Skips over and discards a specified number of bytes from this
     * input stream without exeeding the bounds this class manages.
     *
     * @param   bytes   the number of bytes to skip.
     *
     * @return  the actual number of bytes skipped.
     *
     * @throws  IOException if the original stream 'skip' raises the
     *                      'IOException'.
     */
    public final long skip(long bytes) throws IOException
    {   long skipped, remaining;

        if ( count >= limit )
            skipped = 0;
        else
        {
            // Here count is below limit, so remaining is positive.
            remaining = limit - count;
            if ( bytes > remaining )
                bytes = remaining;

            skipped = source.skip(bytes);
            // The result is clamped in case the source reports more bytes skipped than were asked
            // for, which keeps count from passing limit.
            if ( skipped > bytes )
                skipped = bytes;

            if ( skipped > 0 )
                count += skipped;
        }
        return skipped;
    }
}
