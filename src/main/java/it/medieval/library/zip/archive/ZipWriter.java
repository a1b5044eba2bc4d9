/*
 * Writes a new ZIP archive to a file. open creates the output stream. Each createEntry then writes
 * a local header and any encryption header and returns a writer for a deflated entry's data. close
 * appends the central directory and the end record. The central headers are collected in a
 * CentralDirectory and written only at close. Each entry's local header offset and the directory's
 * own position are taken from the file's length, so the output is flushed before each length is
 * read. Static helpers convert between Date and the packed DOS date and time words.
 */
package it.medieval.library.zip.archive;

import it.medieval.library.aes.AesEncrypter;
import it.medieval.library.archive.api.ArchiveWriter;
import it.medieval.library.archive.api.EntryWriter;
import it.medieval.library.gzip.GZipWriter;
import it.medieval.library.zip.tools.ArchiveTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * ZIP archive writer.
 */
public final class ZipWriter implements ArchiveWriter {
  private OutputStream output;
  private File file;
  private CentralDirectory centralDirectory;

  /**
   * Convert a day in the MS-DOS format to a Date object.
   *
   * @param dosDate
   * @param dosTime
   * @return Date
   */
  public static Date dosToDate(short dosDate, short dosTime) {
    Date retValue;
    Calendar calendar;
    int second, minute, hour, day, month, year;

    // Both words zero means no timestamp and gives the epoch.
    if ((dosDate != 0) || (dosTime != 0)) {
      // Explode slice
      day = dosDate & 0x001F;
      // The date word packs day in bits 0-4, month in 5-8 and years since 1980 in 9-15. The time
      // word packs seconds/2 in bits 0-4, minute in 5-10 and hour in 11-15. For example, time
      // (13<<11)|(30<<5)|5 gives 13:30:10.
      month = (dosDate >>> 5) & 0x0000000F;
      year = ((dosDate >>> 9) & 0x0000007F) + 1980;
      second = (dosTime & 0x001F) << 1;
      minute = (dosTime >>> 5) & 0x0000003F;
      hour = (dosTime >>> 11) & 0x0000001F;

      // Create date
      try {
        // The calendar uses the default time zone and is lenient, so an out-of-range field such as
        // month 0 rolls into a neighbouring value instead of failing.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        retValue = calendar.getTime();
      }
      catch (Exception e) {
        // Any failure while building the date also yields the epoch.
        retValue = new Date(0);
      }
    }
    else
      retValue = new Date(0);

    return retValue;
  }

  private static short dateToDosTime(Date date) {
    Calendar calendar;
    int hour, minute, second;

    // A Date exactly at the epoch maps to 0, the value dosToDate reads back as the epoch.
    if (date.getTime() != 0) {
      calendar = Calendar.getInstance();
      calendar.setTime(date);

      hour = calendar.get(Calendar.HOUR_OF_DAY) << 11;
      minute = calendar.get(Calendar.MINUTE) << 5;
      // Seconds are halved, so odd seconds lose one. For example, 13:30:11 packs to
      // (13<<11)|(30<<5)|5.
      second = (calendar.get(Calendar.SECOND) >>> 1);

      return (short) (hour | minute | second);
    }
    else
      return 0;
  }

  public static short lengthOf(byte[] bytes) {
    // A null array counts as zero. The cast to short keeps only the low 16 bits of the length.
    return (short) (bytes != null ? bytes.length : 0);
  }

  private static short dateToDosDate(Date date) {
    Calendar calendar;
    int year, month, day;

    if (date.getTime() != 0) {
      calendar = Calendar.getInstance();
      calendar.setTime(date);

      // Years are stored as an offset from 1980 in bits 9-15, the 1-based month in bits 5-8 and
      // the day in bits 0-4.
      year = (calendar.get(Calendar.YEAR) - 1980) << 9;
      month = (calendar.get(Calendar.MONTH) + 1) << 5;
      day = calendar.get(Calendar.DATE);

      return (short) (year | month | day);
    }
    else
      return 0;
  }

  /**
   * Package-private constructor.
   */
  ZipWriter() {
  }

  /**
   * Create the ZIP archive.
   *
   * @param zipFile File Archive to create
   */
  public ZipWriter(File zipFile) {
    this.file = zipFile;
    this.centralDirectory = new CentralDirectory();
  }

  /**
   * Create a file inside the archive, ready to receive data. The file is already added to the archive.
   *
   * @param name Name of the entry
   * @param password Password used to encrypt the entry, or null
   * @param fileSize Size of the entry data
   * @param modTime Last modification time in milliseconds
   * @param typeCode Compression method in the low 16 bits, AES strength (1 to 3, 0 for none) in the high 16 bits
   * @param compressionLevel Compression level for the entry
   * @return EntryWriter The data stream for the created file, or null if the method is not deflate
   * @throws IOException If any error occurred
   */
  @Override
  public final EntryWriter createEntry(String name, String password, long fileSize, long modTime, int typeCode, int compressionLevel) throws IOException {
    EntryWriter retValue;

    // Normalize the name of the new entry
    name = GZipWriter.stripLeadingSlashes(name);
    // A name ending in '/' with zero size is a directory. Directories are never encrypted and get
    // no data descriptor flag.
    boolean isDirectory = name.endsWith("/") && (fileSize == 0);
    String effectivePassword = isDirectory ? null : password;

    // Flush the archive before open a new entry
    output.flush();

    // Create an entry descriptor
    Date date = new Date(modTime);
    // The UTF-8 flag is set only when the name contains a non-ASCII character.
    boolean utf8 = !ZipExtraField.isAsciiOnly(name);
    // The high 16 bits of typeCode carry the AES strength and the low 16 the method. For example,
    // 0x00030008 gives strength 3 and method 8.
    int aesEncryption = (~0xFFFF & typeCode) >>> 16;
    typeCode = 0xFFFF & typeCode;
    if (aesEncryption != 0) {
      // Without a password, or with a strength outside 1 to 3, AES is switched off. A password
      // still present then gets the classic cipher.
      if (!ArchiveTools.isNotEmpty(effectivePassword) || aesEncryption <= 0 || aesEncryption > 3) {
        aesEncryption = 0;
      }
    }

    // Create and save the local file header
    LocalFileHeader localHeader;
    localHeader = new LocalFileHeader();
    localHeader.versionNeeded = ArchiveTools.getVersionNeeded(typeCode);
    localHeader.flags.setDataDescriptor(!isDirectory);
    localHeader.flags.setEncrypted(ArchiveTools.isNotEmpty(effectivePassword));
    localHeader.flags.setDeflateOption(compressionLevel);
    localHeader.flags.setUtf8(utf8);
    // Method 99 marks an AES entry in both headers, and the real method goes into the AES extra
    // field.
    localHeader.compressionMethod = (aesEncryption != 0) ? (short) 99 : (short) typeCode;
    localHeader.modTime = dateToDosTime(date);
    localHeader.modDate = dateToDosDate(date);
    localHeader.fileName = name;

    // Create and save the central header
    CentralFileHeader fileHeader;
    fileHeader = new CentralFileHeader();
    fileHeader.versionMadeBy = 20;
    fileHeader.versionNeeded = ArchiveTools.getVersionNeeded(typeCode);
    fileHeader.flags.setDataDescriptor(!isDirectory);
    fileHeader.flags.setEncrypted(ArchiveTools.isNotEmpty(effectivePassword));
    fileHeader.flags.setDeflateOption(compressionLevel);
    fileHeader.flags.setUtf8(utf8);
    fileHeader.compressionMethod = (aesEncryption != 0) ? (short) 99 : (short) typeCode;
    fileHeader.modTime = dateToDosTime(date);
    fileHeader.modDate = dateToDosDate(date);
    fileHeader.fileName = name;
    // file.length() counts only bytes already flushed to the file, which is why output is flushed
    // at the start of this method. That length is where this entry's local header will begin.
    fileHeader.localHeaderOffset = (int) file.length();
    // The header is kept in memory until close. Its CRC and sizes are not set here; the object is
    // handed to DeflatingEntryWriter below.
    centralDirectory.entries.addElement(fileHeader);
    if (aesEncryption != 0) {
      // Entries of 1024 bytes or more get AES version 1, smaller ones version 2.
      int aesVersion = (fileSize >= 1024) ? 1 : 2;
      localHeader.aesExtra = new ZipExtraField(aesVersion, typeCode, aesEncryption);
      fileHeader.aesExtra = new ZipExtraField(aesVersion, typeCode, aesEncryption);
    }

    // Save the created headers
    localHeader.writeTo(output);

    // Create the output stream
    int headerSize = 0;
    OutputStream outputStream;
    if (ArchiveTools.isNotEmpty(effectivePassword)) {
      // Write the encryption header
      if (aesEncryption != 0) {
        // headerSize counts the encryption bytes written before the entry data: salt + 2 + 10 for
        // AES, 12 for the classic cipher, 0 otherwise. It is passed on to DeflatingEntryWriter.
        headerSize = fileHeader.aesExtra.saltSize + 2 + 10;
        ZipExtraField extraInfo = fileHeader.aesExtra;
        OutputStream outs = output;
        AesEncrypter encrypter = new AesEncrypter(extraInfo.keyStrength);
        encrypter.initialize(effectivePassword);
        // The salt and then the verifier go straight to output, the order ZipReader reads them
        // back in.
        outs.write(encrypter.getSalt());
        outs.write(encrypter.getPasswordVerifier());
        // Entry stream will wrap it in AES encryption
        outputStream = new BufferedAesOutputStream(outs, encrypter);
      }
      else {
        // The classic header's check value comes from the modification time. This matches the
        // reader's check for entries with a data descriptor, which every non-directory entry here
        // has.
        short pKzipTestValue = fileHeader.modTime;
        OutputStream outs = output;
        // Windows-1252 matches the encoding ZipReader uses for the same password.
        ZipCipher cipher = new ZipCipher(effectivePassword.getBytes("Windows-1252"), pKzipTestValue);
        outs.write(cipher.getHeader());
        // Entry stream will wrap it in simple ZIP encryption
        outputStream = new EncryptingOutputStream(outs, cipher);
        headerSize = 12;
      }
    }
    else {
      // No encryption required
      outputStream = output;
    }
    // Only deflate gets an entry writer. Any other method, stored included, returns null even
    // though the headers were already written.
    if (typeCode == ZipEntry.DEFLATED)
      retValue = new DeflatingEntryWriter(outputStream, output, headerSize, compressionLevel, fileHeader);
    else
      retValue = null;

    return retValue;
  }

  /**
   * Open the output stream.
   */
  @Override
  public final void open() throws FileNotFoundException {
    // Replaces any existing file. This must run before createEntry or close, which both use
    // output.
    output = new FileOutputStream(file, false);
  }

  /**
   * Close the archive, writing at end the central directory and the end of central directory record.
   */
  @Override
  public final void close() throws IOException {
    long start;
    long end;
    EndOfCentralDirectory endOfDirectory;

    // The finally block closes the output even when writing the directory fails.
    try {
    // Flush any cached data
    output.flush();

    // Write the central directory
    start = file.length();
    // The directory's start and size are measured from the file length before and after writing
    // it, which is what the surrounding flushes are for.
    centralDirectory.writeTo(output);
    output.flush();
    end = file.length();

    // Write the end of central directory
    endOfDirectory = new EndOfCentralDirectory();
    // All entries are on one file, so the per-disk and total counts are equal. Both are cast to
    // short, keeping only the low 16 bits.
    endOfDirectory.entriesOnDisk = (short) centralDirectory.entries.size();
    endOfDirectory.totalEntries = endOfDirectory.entriesOnDisk;
    // The directory size and offset are cast to int.
    endOfDirectory.centralDirSize = (int) (end - start);
    endOfDirectory.centralDirOffset = (int) start;
    // The same fixed comment is written into every archive.
    endOfDirectory.comment = "Sample Maker\nhttp://www.sample-maker.example";
    endOfDirectory.writeTo(output);
    output.flush();
    }
    finally {
    // Close the archive and flush buffers
    output.close();
    }
  }
}
