/*
 * Reads ZIP archives, including sets split or spanned over several files, through a
 * MultipleFileConnection. load must run first. It finds the end-of-central-directory record, loads
 * the chain of parts when there are several, and reads the central directory that every other
 * query depends on. openEntry looks an entry up by name, skips to its local header, optionally
 * sets up classic or AES decryption, and wraps the result in a bounded stream for stored data or
 * an inflater for deflated data. checkPassword and listDirectory walk the same central directory
 * entries.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.aes.AesDecrypter;
import it.medieval.library.archive.api.Archive;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.api.EntryList;
import it.medieval.library.exception.DataFormatException;
import it.medieval.library.exception.WrongPasswordException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/**
 * ZIP archive reader.
 */
public final class ZipReader implements Archive {

  // Info about the end-of-central-directory
  private EndOfCentralDirectory endRecord;

  // Info about the central-directory
  private CentralDirectory centralDirectory = null;

  // Connection to the opened ZIP archive or null
  private MultipleFileConnection source = null;
  /**
   * Kept from the constructor and passed to EndOfCentralDirectory.load; it stays 0 when the empty
   * constructor is used.
   */
  private long splitSize = 0;

  /**
   * Prepare a reader for the given ZIP archive. The archive is parsed by load().
   *
   * @param zipFile Path to the ZIP archive
   * @param splitSizeKb Size of each splitted/spanned ZIP file
   */
  public ZipReader(File zipFile, long splitSizeKb) {
    // Only the connection is created here; nothing is read until load is called.
    source = new MultipleFileConnection(zipFile);
    splitSize = splitSizeKb;
  }

  /**
   * Empty constructor, without an archive source.
   */
  public ZipReader() {
  }

  /**
   * Search the fields of the given stream, and of its superclasses, for a value of the wanted class.
   *
   * @param inputStream Stream whose fields are searched
   * @param wantedClass Class of the wanted stream
   * @return InputStream The underneath InputStream object or null
   */
  public static InputStream findWrappedStream(InputStream inputStream, Class wantedClass) {
    Field[] fields;
    Object fieldData;
    Field workField;
    InputStream returnStream = null;
    Class currentClass = null;
    try {
      // Searches the declared fields of the stream's own class, then those of each superclass in
      // turn. It stops at Object or at the first match.
      currentClass = inputStream.getClass();
      do {
        fields = currentClass.getDeclaredFields();
        if (fields != null) {
          for (int i = 0; i < fields.length; i++) {
            workField = fields[i];
            if (workField != null) {
              try {
                // Non-public fields are opened for reflection. A field that cannot be opened or
                // read is skipped and the search moves on.
                workField.setAccessible(true);
                fieldData = workField.get(inputStream);
                // The match is on the exact class, so a subclass of wantedClass is not returned.
                // Only the stream's own fields are examined, not the fields of the objects they
                // hold.
                if ((fieldData != null) && (fieldData.getClass().equals(wantedClass))) {
                  returnStream = (InputStream) fieldData;
                  break;
                }
              } catch (Throwable t1) {
              }
            }
          }
        }
        // The break above leaves only the field loop. The do-while condition then ends the
        // superclass walk once returnStream is set.
        currentClass = currentClass.getSuperclass();
      } while ((returnStream == null) && (currentClass != null) && (!currentClass.equals(Object.class)));
    } catch (Throwable t2) {
      // Any failure outside the per-field handling yields null instead of an exception.
      returnStream = null;
    }
    return returnStream;
  }

  /**
   * Return the entry at the given index, or null if the index is out of range or no such entry exists.
   *
   * @param index Index of the entry to retrieve
   * @return EntryInfo The retrieved entry or null
   */
  @Override
  public final EntryInfo getEntryInfo(int index) {
    ZipEntryInfo retValue;
    CentralFileHeader fileHeader;

    // Depends on load having filled centralDirectory.
    if ((index >= 0) && (index < centralDirectory.size())) {
      fileHeader = centralDirectory.getEntry(index);
      retValue = (fileHeader != null) ? new ZipEntryInfo(fileHeader) : null;
    }
    else
      retValue = null;

    return retValue;
  }

  /**
   * Start the extraction of the specified item. Full path file name must be specified without leading slash.
   *
   * @param name Name of the item to retrieve (including path)
   * @param password Password used to decrypt encrypted ZIP entries
   * @return InputStream The extracting stream ready to be used, or null for a directory
   */
  @Override
  public final InputStream openEntry(String name, String password) throws DataFormatException, WrongPasswordException,
                                                                          IOException {
    CentralFileHeader fileHeader;
    InputStream inputStream;
    LocalFileHeader localHeader;
    int uncompressedSize;
    int compressedRealSize;
    int encryptedCheck;

    // Lookup is by exact name, and load has already stripped leading slashes from stored names.
    fileHeader = (CentralFileHeader) centralDirectory.entriesByName.get(name);
    if (fileHeader == null)
      throw new DataFormatException("ZipReader->prepareExtract) Given item name not found in the archive!");

    // An entry without a data descriptor whose two sizes are both zero or less is treated as a
    // directory and gets a null stream. An entry flagged with a data descriptor always goes on to
    // extraction.
    if ((!fileHeader.flags.hasDataDescriptor()) && ((fileHeader.compressedSize <= 0) && (fileHeader.uncompressedSize <= 0)))
      inputStream = null; // Directory
    else {
      // Check supported compression: stored or deflated
      if (fileHeader.compressionMethod == ZipEntry.STORED || fileHeader.compressionMethod == ZipEntry.DEFLATED) {
        // Check decoder version
        if ((fileHeader.versionNeeded & 0xFF) <= 20) {
          // Unsupported encryption types
          if (fileHeader.flags.isStrongEncryption() || fileHeader.flags.isHeaderMasked()) {
            // Strong encryption and masked headers are rejected before any part file is opened.
            throw new DataFormatException("ZipReader->prepareExtract) Strong encryption is currently not supported by this ZIP implementation (file \""
                                      + fileHeader.fileName + "\").");
          }

          // Split support
          if ((endRecord.diskNumber > 0)
              && ((fileHeader.diskStart > endRecord.centralDirDisk) || (fileHeader.diskStart > endRecord.diskNumber))) {
            // For a multi-part archive, the entry's start disk may not lie beyond the central
            // directory disk or the last disk.
            throw new DataFormatException("ZipReader->prepareExtract) Wrong disk number start specified in the FileHeader (file \""
                                      +
                                       fileHeader.fileName + "\").");
          }

          // Load the LocalFileHeader header
          inputStream = source.openStream(fileHeader.diskStart);
          try {
            // A single skip must cover the whole offset; a shorter skip aborts without retrying.
            if (fileHeader.localHeaderOffset > 0)
              if (inputStream.skip(fileHeader.localHeaderOffset) < fileHeader.localHeaderOffset)
                throw new IOException("ZipReader->prepareExtract) Can't move to requested ZIP file entry.");
            // Loading the local header may also replace fileHeader.comment if its extra fields
            // carry one.
            localHeader = LocalFileHeader.load(inputStream, fileHeader);

            // File encryption
            if (fileHeader.flags.isEncrypted()) {
              if ((password == null) || (password.length() == 0))
                throw new DataFormatException("ZipReader->prepareExtract) File \"" + fileHeader.fileName
                    + "\" is encrypted, therefore, require a password.");
              if (fileHeader.isAesEncrypted()) {
                // AES encryption
                int saltSize = fileHeader.aesExtra.saltSize;
                if (saltSize <= 0)
                  throw new DataFormatException("ZipReader->initAESDecryption) Invalid salt value size ("
                                            + Integer.toString(saltSize) + ").");
                // Besides the payload, the encrypted region holds the salt, the two-byte verifier
                // and 10 more bytes. For example, a 16-byte salt leaves compressedSize minus 28
                // bytes for AesInputStream.
                encryptedCheck = saltSize + 2 + 10;
                compressedRealSize = ((localHeader.compressedSize > 0) && (localHeader.compressedSize == fileHeader.compressedSize)) ? localHeader.compressedSize
                                                                                                                                  : fileHeader.compressedSize;
                // Data too small to hold the salt, the verifier and the extra bytes is rejected
                // before anything is read.
                if (compressedRealSize < encryptedCheck)
                  throw new IOException("ZipReader->initAESDecryption) Compressed data of the encrypted file is too small.");
                byte[] salt = new byte[saltSize];
                byte[] passwordVerifier = new byte[2];
                // The salt and then the verifier are read straight after the local header, the
                // same order ZipWriter writes them. Both go to AesDecrypter.initialize together
                // with the password.
                inputStream.read(salt);
                inputStream.read(passwordVerifier);
                // The key strength comes from the local header's AES field, while the salt size
                // came from the central one.
                AesDecrypter aesDec = new AesDecrypter(localHeader.aesExtra.keyStrength);
                aesDec.initialize(password, salt, passwordVerifier);
                inputStream = new AesInputStream(inputStream, aesDec, compressedRealSize - encryptedCheck);
              }
              else { // Simple 12 bytes decryption
                compressedRealSize = ((localHeader.compressedSize > 0) && (localHeader.compressedSize == fileHeader.compressedSize)) ? localHeader.compressedSize
                                                                                                                                  : fileHeader.compressedSize;
                // The classic cipher puts 12 header bytes before the entry data, so anything
                // shorter cannot be valid.
                if (compressedRealSize < 12)
                  throw new IOException("ZipReader->initSimpleDecryption) Compressed data of the encrypted file is too small.");

                // Load the header
                byte[] cryptHeader = new byte[12];
                inputStream.read(cryptHeader);
                // The password is turned into bytes as Windows-1252, the same encoding ZipWriter
                // uses, so one password gives the same keys on both sides.
                ZipCipher zipCipher = new ZipCipher(password.getBytes("Windows-1252"), cryptHeader);

                // Check if the password is correct
                if ((localHeader.flags.hasDataDescriptor() ? (byte) (localHeader.modTime >>> 8) : (byte) (localHeader.crc32 >>> 24)) != cryptHeader[11])
                  throw new WrongPasswordException("ZipReader->initSimpleDecryption) Given password is not valid!");
                // Reached only when the last byte of cryptHeader equals the high byte of the
                // modification time (data descriptor flagged) or the high byte of the CRC
                // (otherwise). For example, CRC 0x1A2B3C4D must match 0x1A. Any other value throws
                // WrongPasswordException.
                inputStream = new ZipDecryptStream(inputStream, zipCipher);
              }
            }
          }
          catch (DataFormatException dataFormatException) {
            // The opened part is closed before the exception is rethrown, so a failed setup leaves
            // no file open.
            try     { inputStream.close(); } catch (Exception ex) {}
            throw dataFormatException;
          }
          catch (IOException ioException) {
            try     { inputStream.close(); } catch (Exception ex) {}
            throw ioException;
          }

          // Create the reading stream
          switch (fileHeader.compressionMethod) {
            // Size choice: if both headers give the same positive size, that size is used.
            // Otherwise the local size is used if it is positive and no data descriptor is
            // flagged, then the central size if positive, else -1. For example, central 0 and
            // local 500 without a descriptor gives 500.
            case ZipEntry.STORED:
              // Prefer a size both headers agree on, then the local one, then the central one
              uncompressedSize = (fileHeader.uncompressedSize > 0) && (localHeader.uncompressedSize > 0)
                  && (fileHeader.uncompressedSize == localHeader.uncompressedSize) ? fileHeader.uncompressedSize
                  : (((localHeader.uncompressedSize > 0) && (!localHeader.flags.hasDataDescriptor())) ? localHeader.uncompressedSize
                      : (fileHeader.uncompressedSize > 0) ? fileHeader.uncompressedSize : -1);
              // The bound stops reads at the entry's end, because the part stream runs on into
              // whatever follows the entry.
              inputStream = new BoundedInputStream(inputStream, uncompressedSize);
              break;
            case ZipEntry.DEFLATED:
              // Inflater(true) expects raw deflate data without a zlib header or trailer.
              inputStream = new InflaterInputStream(inputStream, new Inflater(true)) {
                // The Inflater given here is not ended by InflaterInputStream itself
                @Override
                public void close() throws IOException {
                  super.close();
                  // super.close runs first, then the inflater's native resources are released.
                  inf.end();
                }
              };
              break;
            default:
              // Any other method leaves no usable stream, so the part is closed and null is
              // returned.
              try     { inputStream.close(); } catch (Exception ex) {}
              inputStream = null;
              break;
          }
        }
        else
          throw new DataFormatException("ZipReader->prepareExtract) File \"" + fileHeader.fileName
              + "\" needs an higher ZIP decoder version (" + Integer.toHexString((fileHeader.versionNeeded & 0xFF) >>> 4) + "."
              + Integer.toHexString(fileHeader.versionNeeded & 0xF) + ").");
      }
      else
        throw new DataFormatException("ZipReader->prepareExtract) Compression method " + Integer.toString(fileHeader.compressionMethod)
            + " is currently not supported by this ZIP implementation (file \""
            + fileHeader.fileName + "\").");
    }

    return inputStream;
  }

  /**
   * Return the result of the central directory's encrypted entries check.
   *
   * @return boolean Result reported by the central directory
   */
  @Override
  public final boolean isEncrypted() {
    // Depends on load having filled centralDirectory.
    return centralDirectory.hasEncryptedEntries();
  }

  /**
   * Ask to the archive if the specified password can decode the encrypted elements of this archive.
   *
   * @param password Password used to decrypt ZIP entries
   * @return True if successful, false instead
   */
  @Override
  public final boolean checkPassword(String password) {
    Enumeration elements;
    CentralFileHeader fileHeader;
    InputStream inputStream;
    boolean ret = true;

    elements = centralDirectory.entries.elements();
    while (elements.hasMoreElements()) {
      fileHeader = (CentralFileHeader) elements.nextElement();
      // Only encrypted entries are tried, so an archive without any returns true.
      if (fileHeader.flags.isEncrypted()) {
        inputStream = null;
        try {
          inputStream = openEntry(fileHeader.fileName, password);
          // The first encrypted entry that opens successfully ends the loop with true.
          ret = true;
        }
        catch (WrongPasswordException wrongPasswordException) {
          // A wrong password returns false at once. Any other failure sets ret to false and moves
          // on to the next encrypted entry, so if the last one tried fails that way, the result is
          // false.
          return false;
        }
        catch (Throwable t) {
          ret = false;
        }
        finally {
          // inputStream may still be null here; the resulting exception is swallowed along with
          // any close failure.
          try     { inputStream.close(); } catch (Exception ex) {}
        }
        if (ret)
          break;
      }
    }

    return ret;
  }

  /**
   * List informations about the entries of the specified directory. The directory can be the root of the archive.
   *
   * @param path Path of the directory to analyze. Can be null for the archive root-folder
   * @return EntryList Entries of the given directory. Arcnames of the entries are relative from the specified
   *         directory structure
   */
  @Override
  public final EntryList listDirectory(String path) {
    String entryKey;
    EntryList retValue = new EntryList();
    CentralFileHeader fileHeader;
    Enumeration elements;
    int pos;
    int lastPos;
    // The path is matched as a raw string prefix, and the rest of each name is split at '/'. For
    // example, path "docs/" with entry "docs/a/b.txt" lists directory "a".
    String workPath = (path != null) ? path : "";
    int workPathLen = workPath.length();
    // Holds the directory names already listed, so each subdirectory appears once even when many
    // entries lie beneath it.
    Vector dirElements = new Vector();

    // Try to find corresponding directory
    elements = centralDirectory.entries.elements();
    while (elements.hasMoreElements()) {
      fileHeader = (CentralFileHeader) elements.nextElement();
      // Is this a son of our directory?
      entryKey = fileHeader.fileName;
      if (entryKey.startsWith(workPath)) {
        // Add a file or a subdirectory
        pos = entryKey.indexOf('/', workPathLen);
        // With no '/' after the prefix and something left over, the entry is a file directly
        // inside, listed by its name relative to the path.
        if ((pos == -1) && (entryKey.length() > workPathLen)) {
          // This is a file inside it
          retValue.addEntry(new EntryReference(entryKey.substring(workPathLen), fileHeader));
        }
        else {
          // This is a subdirectory
          lastPos = entryKey.lastIndexOf('/');
          // Only one separator below the given path
          if ((pos == lastPos) && (!dirElements.contains(entryKey.substring(workPathLen, lastPos)))) {
            // When the first '/' after the prefix is also the last one, both "docs/a/" and
            // "docs/a/b.txt" list "a" as a subdirectory with no header attached.
            retValue.addEntry(new EntryReference(entryKey.substring(workPathLen, lastPos), null));
            dirElements.addElement(entryKey.substring(workPathLen, lastPos));
          }
          else if (pos != -1) {
            // Deeper entries such as "docs/a/b/c.txt" still add their first-level directory "a",
            // at most once.
            if (!dirElements.contains(entryKey.substring(workPathLen, pos))) {
              retValue.addEntry(new EntryReference(entryKey.substring(workPathLen, pos), null));
              dirElements.addElement(entryKey.substring(workPathLen, pos));
            }
          }
        }
      }
    }

    return retValue;
  }

  /**
   * Return the complete path to the archive file.
   *
   * @return String The complete path
   */
  @Override
  public final String getPath() {
    // Null for a reader made with the empty constructor.
    return (source != null) ? source.toString() : null;
  }

  /**
   * Open a ZIP archive and load all its file headers without extracting file data.
   *
   * @throws IOException Can thrown exception.
   */
  @Override
  public final void load() throws IOException {
    endRecord = EndOfCentralDirectory.load(source, splitSize);
    if (endRecord != null) {
      // The central directory must sit on one of the parts that exist.
      if (endRecord.centralDirDisk <= endRecord.diskNumber) {
        if (endRecord.diskNumber > 0)
          source.loadChain(endRecord.diskNumber + 1);
        // The offset is counted within the part numbered centralDirDisk, and totalEntries tells
        // how many records to read.
        centralDirectory = CentralDirectory.load(source, endRecord.centralDirDisk, endRecord.centralDirOffset,
                                           endRecord.totalEntries);
      }
      else
        throw new IOException("ZipReader->openArchive) Incongruent informations about the spanned/splitted files.");
    }
    else
      throw new IOException("ZipReader->openArchive) Can't open this ZIP file, probably it could be corrupted.");
  }

  /**
   * Return an optional comment for this archive or null.
   *
   * @return String The optional comment for this archive
   */
  @Override
  public final String getComment() {
    // Null until load has found the end record.
    return (endRecord != null) ? endRecord.comment : null;
  }

  /**
   * Get the number of entries inside this archive.
   *
   * @return int The number of elements in this archive
   */
  @Override
  public final int getEntryCount() {
    // Depends on load having filled centralDirectory.
    return centralDirectory.size();
  }
}
