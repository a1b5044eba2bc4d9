/*
 * Decrypts an entry encrypted with the classic ZIP cipher while it is read from another stream.
 * Each read passes the raw bytes through the shared ZipCipher, whose keys advance with every byte,
 * so each byte must be decrypted exactly once and in order. mark stores the keys from getKeys, and
 * reset hands them back to the cipher together with resetting the wrapped stream. This keeps the
 * cipher in step with the byte position.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * An extending input stream that manage the decrypting of an encrypted ZIP file entry.
 */
public final class ZipDecryptStream extends InputStream {

  private final InputStream inputStream;
  private final ZipCipher zipCipher;
  private int[] markedKeys;

  /**
   * Standard constructor. Hold the provided InputStream and export read and skip functions to it. The ZipCipher can be
   * obtained from the previous 12 bytes of the file, which is the standard encryption header of an encrypted ZIP file.
   *
   * @param inputStream Source stream used to read data
   * @param zipCipher ZipCipher used to decrypt data
   */
  public ZipDecryptStream(InputStream inputStream, ZipCipher zipCipher) {
    super();
    this.inputStream = inputStream;
    this.zipCipher = zipCipher;
    // Keys are captured at construction, so reset without an earlier mark puts the cipher back to
    // the state it had when this stream was created.
    this.markedKeys = zipCipher.getKeys();
  }

  /**
   * Returns the number of bytes available from the underlying InputStream.
   *
   * @return int The number of available bytes
   */
  @Override
  public final int available() throws IOException {
    // The wrapped stream's count is reported unchanged, since decryption does not change the
    // number of bytes.
    return this.inputStream.available();
  }

  /**
   * Closes this stream and the underlying InputStream.
   *
   * @throws IOException
   */
  @Override
  public final void close() throws IOException {
    this.inputStream.close();
  }

  /**
   * Marks the current position in the underlying InputStream, keeping the cipher state of that position.
   */
  @Override
  public final void mark(int readLimit) {
    // The keys are saved before the wrapped stream marks, so both describe the same position.
    this.markedKeys = this.zipCipher.getKeys();
    this.inputStream.mark(readLimit);
  }

  @Override
  public final boolean markSupported() {
    return this.inputStream.markSupported();
  }

  /**
   * Read a decrypted byte from stream.
   *
   * @throws IOException
   */
  @Override
  public final int read() throws IOException {
    int byteReaded = this.inputStream.read();
    // Only a real byte is passed to the cipher; end of stream returns -1 without advancing the
    // keys.
    return (byteReaded == -1) ? -1 : this.zipCipher.decryptInt(byteReaded);
  }

  /**
   * Read decrypted data from this stream and place it in buffer.
   *
   * @throws IOException
   */
  @Override
  public final int read(byte[] buffer) throws IOException {
    int n = this.inputStream.read(buffer);
    // Only the n bytes just read are decrypted, starting at index 0 of the buffer.
    this.zipCipher.decryptRange(buffer, 0, n);
    return n;
  }

  /**
   * Read a chunk of bytes from this stream.
   * @param buffer - Read buffer where to place bytes.
   * @param offset - Offset in the read buffer.
   * @param length - Number of bytes to read.
   * @return Number of bytes read.
   * @throws IOException
   */
  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int n = this.inputStream.read(buffer, offset, length);
    // Decryption covers exactly the n bytes placed at offset, so the keys advance by the same
    // count as the data.
    this.zipCipher.decryptRange(buffer, offset, n);
    return n;
  }

  /**
   * Resets the underlying InputStream, and the cipher to its state at the mark.
   *
   * @throws IOException
   */
  @Override
  public final void reset() throws IOException {
    this.inputStream.reset();
    this.zipCipher.setKeys(this.markedKeys);
  }

  /**
   * Skip a given number of bytes of data. The bytes are read and decrypted, as the cipher keys depend on each byte.
   *
   * @param n - Number of bytes to skip.
   * @return Number of bytes skipped.
   * @throws IOException
   */
  @Override
  public final long skip(long n) throws IOException {
    // InputStream.skip reads through read(byte[], int, int), so skipped bytes are still decrypted
    // and the keys advance as if they had been read.
    return super.skip(n);
  }
}
