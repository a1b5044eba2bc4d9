/*
 * Holds the local header that comes before each entry's data in a ZIP archive. load reads the
 * fixed 30-byte record, then the name and the extra field. It uses the already loaded central
 * header as the source of the comment passed to extra field parsing, and stores any updated
 * comment back into it. writeTo recomputes the name and extra lengths from the current fields
 * before writing the record in little-endian order, so a header filled in by hand comes out
 * consistent.
 */
package it.medieval.library.zip.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file header class.
 */
final class LocalFileHeader {

  // Versions informations
  protected short versionNeeded;
  // Compressed data informations
  protected short compressionMethod;
  protected short modTime;
  protected short modDate;
  /**
   * ZipWriter.createEntry writes this header before any data, so there the CRC and sizes remain
   * zero.
   */
  protected int crc32;
  protected int compressedSize;
  protected int uncompressedSize;
  // Other informations
  protected String fileName;
  // The AES extra field or null
  protected ZipExtraField aesExtra;
  /**
   * Set from the record by load; writeTo overwrites both with the lengths of what it is about to
   * write.
   */
  private int fileNameLength;
  private int extraLength;
  protected GeneralPurposeFlags flags = new GeneralPurposeFlags();

  /**
   * Default constructor.
   */
  public LocalFileHeader() {
  }

  /**
   * Read the FileHeader from the given InputStream.
   *
   * @param inputStream InputStream from where read data
   * @param centralHeader Read fields of Central File Header
   * @return FileHeader Loaded header of a file
   * @throws IOException Can thrown exception.
   */
  public static final LocalFileHeader load(InputStream inputStream, CentralFileHeader centralHeader) throws IOException {
    short ver;
    ByteArrayReader reader;
    // The fixed part ends with the name and extra field lengths, 30 bytes in all.
    byte[] byteRecord = new byte[30];
    byte[] extraFieldData;
    LocalFileHeader fileHeader;

    // Read the record
    if (inputStream.read(byteRecord) == byteRecord.length) {
      // Reached only when one read filled the whole record. Past this point the first four bytes
      // must equal the local header signature value, or the load throws.
      reader = new ByteArrayReader(byteRecord);

      // Check signature
      if (reader.readInt() == 67324752) {
        fileHeader = new LocalFileHeader();

        // Load informations and attributes
        ver = (short) reader.readUnsignedShort();
        // As in the central header, only the low byte of the version word is kept.
        fileHeader.versionNeeded = (short) (ver & 0xFF);
        fileHeader.flags = new GeneralPurposeFlags((short) reader.readUnsignedShort());
        fileHeader.compressionMethod = (short) reader.readUnsignedShort();
        fileHeader.modTime = (short) reader.readUnsignedShort();
        fileHeader.modDate = (short) reader.readUnsignedShort();
        fileHeader.crc32 = reader.readInt();
        fileHeader.compressedSize = reader.readInt();
        fileHeader.uncompressedSize = reader.readInt();
        fileHeader.fileNameLength = reader.readUnsignedShort();
        fileHeader.extraLength = reader.readUnsignedShort();

        // Load variable fields
        if (fileHeader.fileNameLength > 0) {
          byteRecord = new byte[fileHeader.fileNameLength];
          // The name must arrive in one read; a short read aborts the load.
          if (inputStream.read(byteRecord) == fileHeader.fileNameLength)
            fileHeader.fileName = ZipExtraField.decodeString(fileHeader.flags.isUtf8(), byteRecord, 0, byteRecord.length);
          else
            throw new IOException("LocalFileHeader->load) Not enough bytes available for file name.");
        }

        // Load and parse extra fields
        if (fileHeader.extraLength > 0) {
          extraFieldData = new byte[fileHeader.extraLength];
          // The comment passed to parsing comes from the central header, because a local record
          // carries none.
          if (inputStream.read(extraFieldData) == fileHeader.extraLength) {
            // Parse extra fields
            ExtraFields extraFields = ExtraFields.parse(extraFieldData, fileHeader.extraLength, fileHeader.fileName,
                                                        centralHeader.comment);
            // As in the central header, method 99 with an AES field is replaced by the method
            // stored in that field, and the field is kept in aesExtra.
            if (extraFields != null) {
              // Overwrite the name because can be overwritten by unicode field
              if (extraFields.name != null) {
                fileHeader.fileName = extraFields.name;
              }
              // Overwrite the comment because can be overwritten by unicode field
              if (extraFields.comment != null) {
                // A replacement comment is written into the central header that was passed in, so
                // loading a local header changes that object.
                centralHeader.comment = extraFields.comment;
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
          else
            throw new IOException("LocalFileHeader->load) Not enough bytes available for extra field data.");
        }
      }
      else
        throw new IOException("LocalFileHeader->load) Wrong signature for this LocalFileHeader record.");
    }
    else
      throw new IOException("LocalFileHeader->load) Not enough bytes available to load a LocalFileHeader record.");

    // Every path that does not produce a header throws before reaching this line.
    return fileHeader;
  }

  public final void writeTo(OutputStream outputStream) throws IOException {
    byte[] fileNameBytes = ZipExtraField.encodeString(flags.isUtf8(), fileName);
    fileNameLength = ZipWriter.lengthOf(fileNameBytes);
    // Recomputed here so the length fields match the bytes written below, whatever load stored
    // earlier.
    extraLength = ExtraFields.sizeOf(aesExtra);
    LittleEndianWriter writer = new LittleEndianWriter(outputStream);
    writer.writeInt(67324752);
    writer.writeShort(versionNeeded);
    writer.writeShort(flags.getBits());
    writer.writeShort(compressionMethod);
    writer.writeShort(modTime);
    writer.writeShort(modDate);
    writer.writeInt(crc32);
    writer.writeInt(compressedSize);
    writer.writeInt(uncompressedSize);
    // The lengths are cast to short, so only their low 16 bits are written.
    writer.writeShort((short) fileNameLength);
    writer.writeShort((short) extraLength);
    if (fileNameBytes != null)
      writer.writeBytes(fileNameBytes);
    ExtraFields.write(writer, aesExtra);
  }
}
