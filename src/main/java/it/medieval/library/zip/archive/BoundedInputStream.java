/*
 * Wraps another stream so that at most a fixed number of bytes can be read or skipped from it.
 * Every read and skip checks one shared counter against the limit and advances it by the bytes the
 * wrapped stream actually delivered. Once the counter reaches the limit, reads return -1 and skip
 * returns 0 without touching the wrapped stream. Mark and reset do nothing, and close passes
 * straight through to the wrapped stream.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An extending input stream that limit the input to a maximum number of bytes.
 */
public final class BoundedInputStream extends InputStream {

  // Count the number of bytes readed
  private int count;

  // Read the elements
  private final InputStream inputStream;

  // Maximum number of bytes that can be read
  private final int limit;

  /**
   * Initialize the BoundedInputStream to read from the given InputStream limiting operations to the given number of
   * bytes.
   *
   * @param inputStream The InputStream from where data can be readed
   * @param limit Maximum number of bytes readable from the InputStream
   */
  public BoundedInputStream(InputStream inputStream, int limit) {
    super();
    this.inputStream = inputStream;
    // The counter starts at 0, so a limit of zero or below makes the very first read or skip
    // report end of stream.
    this.count = 0;
    this.limit = limit;
  }

  /**
   * Always returns 0.
   */
  @Override
  public final int available() {
    // Reported as zero whatever the counter or the wrapped stream holds, so callers cannot use it
    // to learn how much data is left.
    return 0;
  }

  /**
   * Closes this stream and the underlying InputStream.
   *
   * throws IOException
   */
  @Override
  public final void close() throws IOException {
    this.inputStream.close();
  }

  /**
   * Marks the current position in this input stream. This operation is not supported by BoundedInputStream.
   */
  @Override
  public final void mark(int readLimit) {
  }

  /**
   * Tests if this input stream supports the mark and reset methods. The markSupported method of InputStream returns
   * false.
   *
   * @return a boolean indicating if this stream type supports the mark and reset methods.
   */
  @Override
  public final boolean markSupported() {
    return false;
  }

  /**
   * Read a single byte in input from the reading stream.
   *
   * @return int Byte readed
   * @throws IOException If an I/O error occurred reading data
   */
  @Override
  public final int read() throws IOException {
    int retValue;

    if (this.count >= this.limit)
      retValue = -1;
    else {
      retValue = this.inputStream.read();
      // Only a byte actually delivered advances the counter. If the wrapped stream ends early,
      // count stays below the limit and later calls keep asking the wrapped stream.
      if (retValue != -1)
        this.count++;
    }

    return retValue;
  }

  /**
   * Read a buffer full of bytes from the reading stream.
   *
   * @param aBuffer Buffer where we place read bytes
   * @return int The number of bytes readed, 0 if none
   * @throws IOException If an I/O error occurred reading data
   */
  @Override
  public final int read(byte[] aBuffer) throws IOException {
    // Goes through the three-argument read, so the limit is checked and the counter advanced in
    // one place.
    return read(aBuffer, 0, aBuffer.length);
  }

  /**
   * Read a number of bytes from stream and place it in a buffer. The received number of bytes is at maximum the
   * required amount, but could be shorter (for example if there are no more bytes in the source InputStream). This
   * method never requests more bytes than the limit from the contained InputStream.
   *
   * @param buffer Read buffer where to place received data
   * @param offset Start offset (starting from 0) in the given buffer where to start storing data
   * @param desired Desired number of bytes to read
   * @return int Number of bytes readed
   * @throws IOException Can throw if some I/O error occur
   */
  @Override
  public final int read(byte[] buffer, int offset, int desired) throws IOException {
    int remaining;
    int retValue;

    if (this.count >= this.limit)
      retValue = -1;
    else {
      // Read the data, not surpassing the limit
      remaining = this.limit - this.count;
      // The request is clamped to what the limit still allows. For example, with limit 100 and
      // count 90, asking for 50 bytes asks the wrapped stream for only 10.
      if (desired <= remaining)
        retValue = this.inputStream.read(buffer, offset, desired);
      else
        retValue = this.inputStream.read(buffer, offset, remaining);

      // Adjust the counter for the next call
      if (retValue > 0)
        this.count += retValue;
    }

    // The result is -1 at the limit, otherwise whatever the wrapped stream returned, which may be
    // fewer bytes than asked for. A return of 0 or -1 leaves the counter unchanged.
    return retValue;
  }

  /**
   * Does nothing, because this operation is not supported by this input stream.
   */
  @Override
  public final void reset() {
  }

  /**
   * Discard up to the given number of bytes inside the InputStream, never beyond the limit.
   *
   * @param discarded Number of bytes to be discarded
   */
  @Override
  public final long skip(long discarded) throws IOException {
    long remaining;
    long skipped;
    long retValue;

    if (this.count >= this.limit)
      retValue = 0;
    else {
      // The remaining room is widened to long before it is compared with the long request. For
      // example, limit 100 and count 30 cap any request at 70.
      remaining = (this.limit - this.count) & 0xFFFFFFFFL;
      if (discarded > remaining)
        discarded = remaining;
      skipped = this.inputStream.skip(discarded);
      // The wrapped stream's answer is capped at the request, so the counter can never pass the
      // limit, and the int cast below stays within limit minus count.
      if (skipped > discarded)
        skipped = discarded;

      if (skipped > 0)
        this.count += (int) skipped;

      retValue = skipped;
    }

    return retValue;
  }
}
