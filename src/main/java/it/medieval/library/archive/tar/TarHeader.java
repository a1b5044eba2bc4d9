package it.medieval.library.archive.tar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * This is one entry's header as read from, or written to, 512-byte TAR blocks. Field offsets
 * follow the ustar layout, and the old GNU sparse fields share the prefix area.
 */
final class TarHeader
{
    /** The offset used in header block data: filename. */
    private static final int NAME_OFFS      = 0;
    /** The offset used in header block data: mode flag. */
    private static final int MODE_OFFS      = 100;
    /** The offset used in header block data: user UID. */
    private static final int UID_OFFS       = 108;
    /** The offset used in header block data: user GID. */
    private static final int GID_OFFS       = 116;
    /** The offset used in header block data: file size. */
    private static final int SIZE_OFFS      = 124;
    /** The offset used in header block data: modified timestamp. */
    private static final int MODIFIED_OFFS  = 136;
    /** The offset used in header block data: checksum. */
    private static final int CHKSUM_OFFS    = 148;
    /** The offset used in header block data: type flag. */
    private static final int TYPE_OFFS      = 156;
    /** The offset used in header block data: 2nd block GNU extension. */
    private static final int ISEXTENDED_OFFS= 482;
    /** The offset used in header block data: signature magic string. */
    private static final int MAGIC_OFFS     = 257;
    /** The offset used in header block data: user name (string). */
    private static final int UNAME_OFFS     = 265;
    /** The offset used in header block data: group name (string). */
    private static final int GNAME_OFFS     = 297;
    /** The offset used in header block data: major device number. */
    private static final int MAJOR_OFFS     = 329;
    /** The offset used in header block data: minor device number. */
    private static final int MINOR_OFFS     = 337;
    /** The offset used in header block data: file pathname prefix. */
    private static final int PREFIX_OFFS    = 345;
    /** The offset used in header block data: real data size. */
    private static final int V95REALSIZE_OFFS = 483;
    /** The offset used in header block data: GNU extended files. */
    private static final int GNUEXTENDED_OFFS = 386;

    /** The maximum length for filename string. */
    private static final int MAX_FILENAME_LEN = 255;
    /** The maximum length for filename string, when stored without path. */
    private static final int MAX_BASE_FILENAME_LEN = 100;
    /** The maximum length for the path prefix string. */
    private static final int MAX_PREFIX_LEN = 155;
    /** The maximum number of sparse entries stored in the first header block. */
    private static final int MAX_SPARSE_IN_HEADERBLK = 4;
    /** The maximum number of sparse entries stored in the header extension block. */
    private static final int MAX_SPARSE_IN_EXTBLK = 21;
    /** The length of a header block. */
    private static final int BLOCKSIZE = 512;
    /** The length of each numeric field of a sparse entry. */
    private static final int SPARSE_FIELD_LEN = 12;
    /** The offset of the file data from the start of the archive. */
    protected long offset;
    /** The length of the header plus extended data. */
    protected int  headerSize;
    /** Header type flag. */
    protected char typeFlag;
    /** Filename. */
    protected String name;
    /** File mode. */
    protected long mode;
    /** File size. */
    protected long size;
    /** File size padded to block size. */
    protected long paddedSize;
    /** The real file data size. */
    protected long realSize;
    /** File last modification time stamp. */
    protected long modifiedTime;
    /** User id. */
    protected long uid;
    /** Group id. */
    protected long gid;
    /** User name. */
    protected String userName;
    /** Group name. */
    protected String groupName;
    /** The optional sparse entries read from the header blocks. */
    protected Vector extraRecords;
    /** Whether extra data records follow this header and must be processed. */
    protected boolean hasExtraData;

    /**
     * Reads the next header record from the given stream.
     *
     * @param   input       the stream to read the header from.
     *
     * @return  the header read, or null at the end of the stream or
     *          on an empty record.
     *
     * @throws  IOException on I/O errors or invalid header data.
     */
    public static final TarHeader load(InputStream input) throws IOException
    {
        byte     data[];
        int      i, c;
        long     bytesRead, checksum;
        boolean  isEmpty, hasPrefix, allZeroes;
        String   name, magic, prefix, userName, groupName;
        Vector   extraData;
        TarHeader fileHdr;
        long     chk1, chk2, realsize;
        long     mode, uid, gid, size, modifiedTime;
        char     typeFlag;
        int      headerSize;
        byte     isExtended;

        // reads the file header length (512 bytes)
        data = new byte[BLOCKSIZE];
        // A full 512-byte block is required. Zero means end of stream, and a block cut short by
        // the end of stream is an error.
        bytesRead = readBlock(input, data);

        if ( bytesRead <= 0L )     // EOF: no more bytes available
            return null;
        else if ( bytesRead != (long)BLOCKSIZE )
            throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record.");

        isEmpty  = true;
        chk1     = chk2 = 0L;
        for ( i = 0; i < BLOCKSIZE; i += 1 )
        {
            c = data[i];
            if ( c != 0)
                isEmpty = false;

            if ( i >= CHKSUM_OFFS  &&  i < (CHKSUM_OFFS + 8) )
            {
                // The checksum field is counted as eight spaces, both when reading and when
                // writing.
                chk1 += (long)' ';
                chk2 += (long)' ';
            }
            else
            {
                chk1 += (long)(c & 0xFF);
                // A signed-byte sum is also kept so headers from writers that summed signed bytes
                // still pass.
                chk2 += (long)c;
            }
        }
        // header filled with zeroes (this is last records section).
        if ( isEmpty == true )
            return null;

        // checks both the unsigned and the signed checksum.
        checksum = parseOctal(data, CHKSUM_OFFS, 8);
        // An all-zero checksum field parses to 0 and fails this test, because a non-empty block
        // sums to more than that.
        if ( checksum != chk1  &&  checksum != chk2 )
            throw new IOException("FileHeader->load) Invalid checksum for the readen FileHeader data!");
        // defines the variables to contain the file data readed.
        name        = readString(data, NAME_OFFS, 100);
        mode        = parseOctal(data, MODE_OFFS, 8);
        uid         = parseOctal(data, UID_OFFS, 8);
        gid         = parseOctal(data, GID_OFFS, 8);
        size        = parseOctal(data, SIZE_OFFS, 12);
        realsize    = 0L;
        modifiedTime= parseOctal(data, MODIFIED_OFFS, 12);
        // The flag byte is taken unsigned.
        typeFlag    = (char)(data[TYPE_OFFS] & 0xFF);
        headerSize  = BLOCKSIZE;
        extraData   = new Vector();

        // determines if the archive is in ustar format or not.
        if ( (magic = readString(data, MAGIC_OFFS, 6)) == null
                                        ||  magic.equals("ustar") == false )
            userName = groupName = null;
        else
        {
             // reads the optional user name string.
            userName = readString(data, UNAME_OFFS, 32);
            // reads the optional group name string.
            groupName = readString(data, GNAME_OFFS, 32);

            // reads the optional path prefix.
            // if the rest of the block is not completely filled with zeroes,
            // then the prefix field is not merged with the file name.
            hasPrefix = (prefix = readString(data, PREFIX_OFFS, MAX_PREFIX_LEN)) != null;
            // The prefix is joined to the name only when every byte after it to the end of the
            // block is zero. Otherwise the area is read as old GNU fields.
            if ( hasPrefix == true )
            {
                i = PREFIX_OFFS + prefix.length();
                allZeroes = true;
                while ( i < BLOCKSIZE )
                {
                    if ( data[i++] != 0  )
                    {
                        allZeroes = false;
                        break;
                    }
                }
                if ( allZeroes == true )
                    name = prefix + '/' + (( name != null ) ? name : "");
                else
                    hasPrefix = false;
            }

            if ( hasPrefix == false )
            {
                // for compatibility with the old GNU tar file format, reads
                // the real data size and the list of sparse blocks used to
                // store the file.
                realsize = parseOctal(data, V95REALSIZE_OFFS, 12);

                // reads up to four sparse file structs.
                readSparseEntries(extraData, data, GNUEXTENDED_OFFS, MAX_SPARSE_IN_HEADERBLK);

                // while the 'isextended' flag is set, another block with up
                // to 21 more sparse entries follows.
                isExtended = data[ISEXTENDED_OFFS];
                // Each extension block holds 21 sparse entries of 24 bytes, for 504 bytes, with
                // its own flag at offset 504.
                while ( isExtended == 1 )
                {
                    // read in the next header block, parsing sparse file structs.
                    if ( readBlock(input, data) != BLOCKSIZE )
                        throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record, containing GNU 'sparse' records.");

                    readSparseEntries(extraData, data, 0, MAX_SPARSE_IN_EXTBLK);
                    // the 'isextended' flag of the extension block.
                    isExtended = data[504];
                    // headerSize grows by 512 for each extension block, and TarArchive adds it to
                    // find where the data starts.
                    headerSize += BLOCKSIZE;
                }
            }
        }

        // A NUL type flag is treated as a regular file.
        if ( typeFlag == 0 )
            typeFlag = '0';

        fileHdr = new TarHeader();
        fileHdr.typeFlag = typeFlag;
        fileHdr.headerSize = headerSize;
        fileHdr.name = name;
        fileHdr.mode = mode;
        fileHdr.size = size;
        // paddedSize is the number of bytes skipped to reach the next header.
        fileHdr.paddedSize = TarArchiver.roundUpToBlock(size);
        // realSize falls back to size when the GNU real-size field is empty or zero.
        fileHdr.realSize = (realsize > 0L) ? realsize : size;
        // The header stores seconds, and this object keeps milliseconds.
        fileHdr.modifiedTime = 1000L * modifiedTime;
        fileHdr.uid = uid;
        fileHdr.gid = gid;
        fileHdr.userName = userName;
        fileHdr.groupName = groupName;
        // loads an optional extra data vector.
        if ( extraData.isEmpty() == false )
            fileHdr.extraRecords = extraData;
        return fileHdr;
    }

    /**
     * Fills a header block, reading again while the stream returns fewer
     * bytes per call; the count is short only at the end of the stream.
     */
    private static final int readBlock(InputStream input, byte data[]) throws IOException
    {   int total, count;

        total = 0;
        while ( total < BLOCKSIZE  &&  (count = input.read(data, total, BLOCKSIZE - total)) > 0 )
            total += count;
        return total;
    }

    /**
     * Convert a long value to an octal string, which is then placed into the
     * byte buffer passed as parameter starting in offset-th position, for a
     * total of 'length' - 1 bytes.
     *
     * Leading zeroes are added to meet the specified length.
     *
     * @param   value   the value to convert to octal.
     * @param   buffer  destination for the octal string.
     * @param   offset  start offset within the buffer.
     * @param   length  length of the field in the buffer.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final void writeOctal(long value, byte buffer[], int offset, int length) throws UnsupportedEncodingException
    {   String output;
        int    fill;

        // The last byte of the field is left untouched, as the terminator. For example, value 420
        // with length 8 is written as "0000644" in 7 bytes.
        length -= 1;
        output = Long.toString(value, 8);
        for ( fill = length - output.length(); --fill >= 0; )
            output = '0' + output;
        writeString(output, buffer, offset, length);
    }

    /**
     * Write given string to the buffer, starting at the offset specified,
     * writing no more than numBytes.
     *
     * @param   value           the string to write.
     * @param   buffer          the buffer where to place the bytes.
     * @param   dstOffset       the offset within the buffer of the byte
     *                          where to write the first byte.
     * @param   numBytes        the maximum number of bytes to write in
     *                          destination buffer.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final void writeString(String value, byte buffer[], int dstOffset, int numBytes) throws UnsupportedEncodingException
    {   byte sourceBuf[];

        if ( value != null )
        {
            sourceBuf = value.getBytes("ISO-8859-1");
            // Longer strings are truncated and no terminator is written, so the buffer must
            // already be zero past the string.
            System.arraycopy(sourceBuf, 0, buffer, dstOffset, Math.min(numBytes, sourceBuf.length));
        }
    }

    /**
     * Parse an octal string from a header buffer.
     *
     * @param   buffer      the header buffer to read data from.
     * @param   offset      the offset into the buffer from
     *                      which to parse.
     * @param   length      the maximum number of bytes to parse.
     *
     * @return  the long value of the octal string, or 0 if empty.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final long parseOctal(byte[] buffer, int offset, int length) throws UnsupportedEncodingException
    { return parseOctal(buffer, offset, length, 0L);
    }

    /**
     * Parse an octal string from a header buffer.
     *
     * @param   buffer      the header buffer to read data from.
     * @param   offset      the offset into the buffer from
     *                      which to parse.
     * @param   length      the maximum number of bytes to parse.
     * @param   dft         the default value to return if data can't be parsed.
     *
     * @return  the long value of the octal string.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final long parseOctal(byte[] buffer, int offset, int length, long dft) throws UnsupportedEncodingException
    {   byte  octal[];
        long  ret = dft;
        int   start, end;

        octal = copyRange(buffer, offset, length);
        for ( start = 0; start < length; start += 1 )
        {
            // Leading NUL, '0' and space bytes are skipped. A field made only of these returns dft
            // rather than 0.
            if ( octal[start] != 0  &&  octal[start] != '0'  &&  octal[start] != ' ' )
            {
                end = length - 1;
                do
                {
                    // Trailing NUL and space bytes are dropped. For example, "0000644\0" parses
                    // "644", which is 420.
                    if ( octal[end] == 0  ||  octal[end] == ' ' )
                        continue;
                    // Any other non-octal byte throws NumberFormatException.
                    ret = Long.parseLong(new String(octal, start, end - start + 1, "ISO-8859-1"), 8);
                    break;
                }
                while ( --end >= start );
                break;
            }
        }
        return ret;
    }

    /**
     * Parses sparse entries data of a header block.
     *
     * @param   entries     the vector where to add the entries read.
     * @param   data        the header block data.
     * @param   offset      the offset of the first sparse entry.
     * @param   limit       the maximum number of sparse entries to read.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final void readSparseEntries(Vector entries, byte data[], int offset, int limit) throws UnsupportedEncodingException
    {   PaxUtils entry;
        long    val1, val2;

        while ( --limit >= 0 )
        {
            // An empty or all-zero field reads as -1 here, so an entry whose two fields are both
            // empty or zero ends the list.
            val1 = parseOctal(data, offset, SPARSE_FIELD_LEN, -1L);
            val2 = parseOctal(data, offset + SPARSE_FIELD_LEN, SPARSE_FIELD_LEN, -1L);

            // do not add sparse blocks with both fields empty.
            if ( val1 == -1L  &&  val2 == -1L )
                break;

            entry = new PaxUtils();
            entries.addElement(entry);
            // Each sparse entry is two 12-byte fields, 24 bytes in all.
            offset += 4 + 20;
        }
    }

    /**
     * Prepares the content of a <code>TarHeader</code> object, which has
     * been created to build an Archive, in order to be written to output.
     *
     * @param   fheader     the header to be written to the Archive.
     * @param   prefix      the path prefix of the filename.
     * @param   name        the name of the file (not longer than 100 bytes).
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final byte[] buildHeader(TarHeader fheader, String prefix, String name) throws UnsupportedEncodingException
    {   byte data[] = new byte[BLOCKSIZE];
        long  chksum;

        // writes file header data.
        writeString(name, data, NAME_OFFS, 100);
        writeOctal(fheader.mode, data, MODE_OFFS, 8);
        writeOctal(fheader.uid, data, UID_OFFS, 8);
        writeOctal(fheader.gid, data, GID_OFFS, 8);
        writeOctal(fheader.size, data, SIZE_OFFS, 12);
        // The header stores seconds, so milliseconds are divided back down.
        writeOctal(fheader.modifiedTime / 1000L, data, MODIFIED_OFFS, 12);
        data[TYPE_OFFS] = (byte)fheader.typeFlag;

        // writes the USTAR signature.
        writeString("ustar", data, MAGIC_OFFS, 6);

        // writes the USTAR version (two chars).
        data[263] = '0';
        // The ustar version "00" follows the 6-byte magic at 257.
        data[264] = '0';

        // writes user name and group name parameters.
        writeString(fheader.userName, data, UNAME_OFFS, 32);
        writeString(fheader.groupName, data, GNAME_OFFS, 32);

        // no support for device IDs.
        writeOctal(0L, data, MAJOR_OFFS, 8);
        writeOctal(0L, data, MINOR_OFFS, 8);

        writeString(prefix, data, PREFIX_OFFS, MAX_PREFIX_LEN);
        chksum = 0L;
        for ( int i = 0; i < BLOCKSIZE; i += 1 )
        {
            // the bytes of the checksum field itself count as spaces.
            if ( i >= CHKSUM_OFFS  &&  i < (CHKSUM_OFFS + 8) )
                chksum += (long)' ';
            else
                chksum += (long)(data[i] & 0xFF);
        }
        // Six octal digits are written with a NUL after them. The space at offset 155 then
        // completes the 8-byte field.
        writeOctal(chksum, data, CHKSUM_OFFS, 8 -1);
        data[CHKSUM_OFFS + 7] = ' ';
        return data;
    }

    /**
     * Reads the content of a string; it's expected that the string is
     * already stored in ISO-8859-1 format inside the buffer.
     *
     * @param   buffer      the buffer from which to read the data;
     * @param   offset      position of string start int the buffer;
     * @param   maxLength   maximum length of string in the buffer.
     *
     * @return  the value of the string up to the first null character,
     *          trimmed, or null if the first character is null.
     *
     * @throws  UnsupportedEncodingException if ISO-8859-1 is not supported.
     */
    private static final String readString(byte[] buffer, int offset, int maxLength) throws UnsupportedEncodingException
    {   byte tmp[];
        int  i;

        tmp = copyRange(buffer, offset, maxLength);
        i   = 0;
        while ( i < maxLength  &&  tmp[i] != 0 )
            i += 1;
        // A field that starts with NUL gives null. A field of only spaces gives "".
        return ( i > 0 ) ? (new String(tmp, 0, i, "ISO-8859-1")).trim() : null;
    }

    /**
     * Copies a range of elements of the buffer given as first parameter
     * in another array; this method is used to copy values from headers
     * buffer to other buffers, easily managed to get the string values
     * or numeric ones.
     *
     * @param   src         the source buffer to get the bytes;
     * @param   offset      byte offset within source buffer,
     *                      for beginning of copy;
     * @param   length      the number of bytes to copy.
     *
     * @return  the buffer filled with source buffer extracted bytes.
     */
    private static final byte[] copyRange(byte[] src, int offset, int length)
    {   byte ret[] = new byte[length];

        System.arraycopy(src, offset, ret, 0, length);
        return ret;
    }

    /**
     * Write encoded header data to the given output stream.
     * If the filename is not standard ISO-8859-1 or is too long, a PAX
     * extended header is written before the standard header.
     *
     * @param    out        the stream where to write the header.
     * @param    fileNo     the number used in the PAX header name.
     *
     * @throws   IOException on I/O errors.
     */
    public final void writeTo(OutputStream out, int fileNo) throws IOException
    {   boolean tooLong;
        String  newName, prefix, name;

        // A PAX header is needed when the name does not survive an ISO-8859-1 round trip or is
        // longer than 255 characters.
        tooLong = !(((this.name == null)
                        || this.name.equals(new String(this.name.getBytes("ISO-8859-1"), "ISO-8859-1")))
                                            && (this.name.length() <= MAX_FILENAME_LEN));

        // splits the filename into prefix and name, when needed.
        if ( tooLong == true )
            name = prefix = null;
        else
        {
            if ( this.name.length() > MAX_BASE_FILENAME_LEN )
            {
                // The split is at the last '/' within the first 156 characters, so the prefix fits
                // in 155. For example, a 150-character name with a slash at 60 gives a
                // 60-character prefix and an 89-character name.
                int lastSlash = this.name.lastIndexOf('/', MAX_PREFIX_LEN);
                if ( lastSlash == -1 )
                {
                    name = prefix = null;
                    tooLong = true;
                }
                else
                {
                    name = this.name.substring(lastSlash + 1);
                    if ( name.length() <= MAX_BASE_FILENAME_LEN )
                        prefix = this.name.substring(0, lastSlash);
                    else
                    {
                        name = prefix = null;
                        tooLong = true;
                    }
                }
            }
            else
            {
                name   = this.name;
                prefix = null;
            }
        }

        if ( tooLong == true )
        {
            // writes the filename in PAX format.
            byte[] paxData;
            char   type;
            long   size;
            int    padding;

            paxData  = PaxUtils.buildPaxHeader(this.name, this.size, this.modifiedTime);
            // The ustar header after the PAX record carries only this random placeholder name,
            // with no prefix.
            name     = "placeholder_" + Integer.toString(Math.abs(new Random().nextInt()));
            newName  = "./PaxHeaders." + Integer.toString(fileNo) + "/" + name;

            // builds a temporary tar header for the extended pax records
            // and writes it to the output stream.
            type = this.typeFlag;
            size = this.size;
            // typeFlag and size are swapped so buildHeader writes a PAX 'x' header sized for the
            // records. They are restored before the entry's own header is built.
            this.typeFlag = 'x';

            this.size     = paxData.length;
            out.write(buildHeader(this, null, newName));
            out.write(paxData);
            // This pads the records to a block boundary. For example, 100 bytes get 412 bytes of
            // padding, and an exact multiple of 512 gets none.
            padding = BLOCKSIZE - (paxData.length & (BLOCKSIZE - 1));
            if ( padding > 0  &&  padding < BLOCKSIZE )
                out.write(new byte[padding]);

            this.typeFlag = type;
            this.size     = size;
        }
        out.write(buildHeader(this, prefix, name));
    }
}
