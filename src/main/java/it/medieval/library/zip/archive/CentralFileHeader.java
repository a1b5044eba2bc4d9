/*
 * Holds one central directory record of a ZIP archive. load parses such a record from a stream
 * into these fields, and writeTo serializes the fields back in the same order. Loading reads a
 * fixed 46-byte block, then the name, the extra field and the comment. Parsed extra fields may
 * then replace the name and the comment, and for method 99 the compression method is replaced by
 * the one carried in the AES field. The fields are package-visible and are filled directly by the
 * reader and writer classes.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.gzip.GZipWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the CentralFileHeader class.
 */
final class CentralFileHeader {

  // Versions informations
  protected short versionMadeBy;
  protected short versionNeeded;
  // Informations about compressed data
  protected short compressionMethod;
  protected short modTime;
  protected short modDate;
  protected int crc32;
  /**
   * The sizes and the CRC are raw 32-bit values held in signed ints, so a size of 2^31 or more
   * reads back as negative.
   */
  protected int compressedSize;
  protected int uncompressedSize;
  // Disk where the entry starts
  protected short diskStart;
  /**
   * Byte offset of the matching local header inside the part numbered by diskStart. ZipReader
   * skips this many bytes before loading it, and ZipWriter sets it from the file length.
   */
  protected int localHeaderOffset;
  // Other informations
  protected String fileName;
  protected String comment;
  // The AES extra field or null
  protected ZipExtraField aesExtra;
  // Attributes
  private short internalAttributes;
  /**
   * Both attribute fields are private and are only copied from the stream in load and back out in
   * writeTo; nothing here interprets them.
   */
  private int externalAttributes;
  /**
   * Starts as a default flag set, so the writer can set bits on a new header directly; load
   * replaces it with the flags it parses.
   */
  protected GeneralPurposeFlags flags = new GeneralPurposeFlags();

  /**
   * Constructor, used by load method.
   */
  public CentralFileHeader() {
  }

  /**
   * Read the FileHeader from the given InputStream.
   *
   * @param inputStream InputStream from where read data
   * @return FileHeader Loaded header of a file
   * @throws IOException Can thrown exception.
   */
  public static final CentralFileHeader load(InputStream inputStream) throws IOException {
    short ver;
    ByteArrayReader reader;
    // The fixed part of the record covers the signature and every numeric field up to the local
    // header offset, 46 bytes in all.
    byte[] byteRecord = new byte[46];
    byte[] extendedInfo = null;
    CentralFileHeader fileHeader;
    // Strings
    int fileNameLength;
    int extraFieldLength;
    int commentLength;

    // A single read must fill the whole block; a short read is reported as a missing record, even
    // if more bytes would follow.
    if (inputStream.read(byteRecord) == byteRecord.length) {
      reader = new ByteArrayReader(byteRecord);

      // Check signature
      if (reader.readInt() == 33639248) {
        // Reached only when the first four bytes equal the central header signature value; any
        // other value leads to the IOException in the else branch.
        fileHeader = new CentralFileHeader();

        // Load informations and attributes
        ver = (short) reader.readUnsignedShort();
        // Only the low byte of each version word is kept.
        fileHeader.versionMadeBy = (short) (ver & 0xFF);
        ver = (short) reader.readUnsignedShort();
        fileHeader.versionNeeded = (short) (ver & 0xFF);
        fileHeader.flags = new GeneralPurposeFlags((short) reader.readUnsignedShort());
        fileHeader.compressionMethod = (short) reader.readUnsignedShort();
        fileHeader.modTime = (short) reader.readUnsignedShort();
        fileHeader.modDate = (short) reader.readUnsignedShort();
        fileHeader.crc32 = reader.readInt();
        fileHeader.compressedSize = reader.readInt();
        fileHeader.uncompressedSize = reader.readInt();
        // The three lengths are unsigned 16-bit values, each between 0 and 65535.
        fileNameLength = reader.readUnsignedShort();
        extraFieldLength = reader.readUnsignedShort();
        commentLength = reader.readUnsignedShort();
        fileHeader.diskStart = (short) reader.readUnsignedShort();
        fileHeader.internalAttributes = (short) reader.readUnsignedShort();
        fileHeader.externalAttributes = reader.readInt();
        fileHeader.localHeaderOffset = reader.readInt();

        // Arrange buffer sizes: one buffer shared by the name and the comment
        extendedInfo = new byte[Math.max(fileNameLength, commentLength)];

        // Load variable fields
        if (fileNameLength > 0) {
          // The name and the comment are read one after the other, so one buffer sized to the
          // larger of the two serves both. For example, a 10-byte name and a 40-byte comment share
          // a 40-byte buffer. Each must arrive in a single read or the load fails.
          if (inputStream.read(extendedInfo, 0, fileNameLength) != fileNameLength)
            throw new IOException("FileHeader->load) Not enough bytes available for file name.");
          // The UTF-8 flag from the general purpose bits decides how decodeString turns the bytes
          // into a String.
          fileHeader.fileName = ZipExtraField.decodeString(fileHeader.flags.isUtf8(), extendedInfo, 0, fileNameLength);
        }
        if (extraFieldLength > 0) {
          // The extra field bytes get their own array because they are parsed only after the
          // comment has reused the shared buffer.
          byteRecord = new byte[extraFieldLength];
          if (inputStream.read(byteRecord) != extraFieldLength)
            throw new IOException("FileHeader->load) Not enough bytes available for extra field data.");
        }
        if (commentLength > 0) {
          if (inputStream.read(extendedInfo, 0, commentLength) != commentLength)
            throw new IOException("FileHeader->load) Not enough bytes available for file comment.");
          fileHeader.comment = ZipExtraField.decodeString(fileHeader.flags.isUtf8(), extendedInfo, 0, commentLength);
        }

        // Parse extra fields (don't load file data)
        if (extraFieldLength > 0) {
          // Parsing receives the name and comment already decoded. Any non-null name or comment it
          // returns replaces them.
          ExtraFields extraFields = ExtraFields.parse(byteRecord, extraFieldLength, fileHeader.fileName, fileHeader.comment);
          // For method 99 with an AES field present, the stored method is replaced by the one in
          // that field, so callers see the real compression method, and aesExtra is kept for
          // decryption.
          if (extraFields != null) {
            // Update the name because can be overwritten by unicode field
            if (extraFields.name != null) {
              fileHeader.fileName = extraFields.name;
            }
            // Update the comment because can be overwritten by unicode field
            if (extraFields.comment != null) {
              fileHeader.comment = extraFields.comment;
            }
            // Add the AES encryption extra field or null
            if (fileHeader.compressionMethod == 99) {
              // Parse AES extra field
              if (extraFields.extraField != null) {
                // Update AES field
                fileHeader.aesExtra = extraFields.extraField;
                // Overwrite the orignal compression method!
                fileHeader.compressionMethod = (short) extraFields.extraField.compressionMethod;
              }
            }
          }
        }

        // Strip leading slash
        fileHeader.fileName = GZipWriter.stripLeadingSlashes(fileHeader.fileName);
      }
      else
        throw new IOException("FileHeader->load) Wrong signature for this FileHeader record.");
    }
    else
      throw new IOException("FileHeader->load) Not enough bytes available to load a FileHeader record.");

    // Always assigned here, because every other path throws.
    return fileHeader;
  }

  /**
   * Write the header informations to the ZIP writer.
   *
   * @param writer Writer where to write the header
   * @throws IOException Can thrown exception.
   */
  public final void writeTo(LittleEndianWriter writer) throws IOException {
    // Name and comment are encoded first, so that the length fields carry byte counts rather than
    // character counts.
    byte[] commentBytes = ZipExtraField.encodeString(flags.isUtf8(), comment);
    byte[] nameBytes = ZipExtraField.encodeString(flags.isUtf8(), fileName);
    writer.writeInt(33639248);
    writer.writeShort(versionMadeBy);
    writer.writeShort(versionNeeded);
    writer.writeShort(flags.getBits());
    writer.writeShort(compressionMethod);
    writer.writeShort(modTime);
    writer.writeShort(modDate);
    writer.writeInt(crc32);
    writer.writeInt(compressedSize);
    writer.writeInt(uncompressedSize);
    writer.writeShort(ZipWriter.lengthOf(nameBytes));
    // The extra field length comes from ExtraFields.sizeOf on the AES field. It has to agree with
    // what ExtraFields.write emits after the name.
    writer.writeShort((short) ExtraFields.sizeOf(aesExtra));
    writer.writeShort(ZipWriter.lengthOf(commentBytes));
    writer.writeShort(diskStart);
    writer.writeShort(internalAttributes);
    writer.writeInt(externalAttributes);
    writer.writeInt(localHeaderOffset);
    // A null name or comment produces a zero length and no bytes.
    if (nameBytes != null)
      writer.writeBytes(nameBytes);
    ExtraFields.write(writer, aesExtra);
    if (commentBytes != null)
      writer.writeBytes(commentBytes);
  }

  /**
   * True only when an AES field was attached, by load or by the writer, and that field reports
   * itself valid.
   */
  public final boolean isAesEncrypted() {
    return aesExtra != null && aesExtra.isValid();
  }
}
