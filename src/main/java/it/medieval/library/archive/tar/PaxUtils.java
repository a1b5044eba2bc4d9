/*
 * Reads and writes the keyword records of PAX extended headers in TAR archives. On the writing
 * side, buildPaxHeader serializes path, size and mtime as self-measuring "length key=value\n"
 * records. On the reading side, parsePaxHeaders buffers the whole header body, splits it into
 * records, checks each declared length, and gathers the known keys into a fresh TarHeader.
 * mergeHeaders then copies the values set there over a base header. GNU sparse pairs come either
 * from keys inside the header or from newline-separated numbers at the start of the entry data;
 * processSparseVersion1 consumes those numbers and moves their block-rounded size out of the
 * entry's data sizes and into its header size.
 */
package it.medieval.library.archive.tar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * The class {@code PaxUtils} contains (static) PAX (Portable Archive Exchange) support functions.
 *
 * @see TarArchiver
 * @see TarRecordWriter
 * @see TarHeader
 * @see TarEntryInfo
 */
final class PaxUtils {

    /**
     * Instances hold no state; the parsers append one to a sparse vector for each accepted map
     * pair, so only the element count carries information.
     */
    public PaxUtils() {
    }


    /* Ausiliario, serializzazione su stream di data */
    private static final int writePaxRecord(final ByteArrayOutputStream writer, final String key, final long val) throws IOException {
        return writePaxRecord(writer, key, Long.toString(val));
    }

    /* Ausiliario, serializzazione su stream di stringa */
    private static final int writePaxRecord(final ByteArrayOutputStream writer, final String key, final String val) throws IOException {
        // Returns 0 and writes nothing when key or value is null; otherwise it returns the byte
        // length of the record it wrote.
        int recLen = 0;
        if(key != null && val != null) {
            final byte[] binKey = key.getBytes("UTF-8");
            final byte[] binVal = val.getBytes("UTF-8");
            /* La lunghezza del record include anche le cifre della lunghezza stessa */
            final int baseLen = binKey.length + binVal.length + 3;
            // The 3 covers the space, '=' and newline. The length field counts its own digits, so
            // the sum is measured again to absorb a carry into one more digit. Example: key "path"
            // and value "a/b.txt" give baseLen 14, and 14+2 = 16 still has two digits, so recLen
            // is 16, matching "16 path=a/b.txt\n". With baseLen 98, 98+2 = 100 has three digits,
            // so recLen is 101.
            recLen = baseLen + Integer.toString(Integer.toString(baseLen).length() + baseLen).length();
            writer.write(Integer.toString(recLen).getBytes("UTF-8"));
            writer.write(' ');
            writer.write(binKey);
            writer.write('=');
            writer.write(binVal);
            writer.write('\n');
        }
        return recLen;
    }

    /* Legge la mappa sparse in formato 1.0 e salta il padding fino al blocco successivo */
    public static final long processSparseVersion1(final InputStream srcStream, final TarHeader header) throws IOException {
        header.offset = 0;
        if(header.extraRecords == null) {
            header.extraRecords = new Vector<>();
        }

        // The data holds the pair count, then an offset and a length per pair, each as decimal
        // text ended by a newline or NUL.
        final long numMap = readSparseNumber(srcStream, header);
        for(long i = numMap - 1; i >= 0; i--) {
            final long voff = readSparseNumber(srcStream, header);
            final long vlen = readSparseNumber(srcStream, header);
            // A pair with a negative offset or length is consumed but adds no element.
            if(voff >= 0 && vlen >= 0) {
                header.extraRecords.addElement(new PaxUtils());
            }
        }
        // The map occupies whole 512-byte blocks. Example: count 1 with pair 0,512 is
        // "1\n0\n512\n", 8 bytes, so blockSize is 512 and 504 padding bytes are skipped.
        final long blockSize = TarArchiver.roundUpToBlock(header.offset);
        final long padBlock = blockSize - header.offset;
        if(padBlock > 0) {
            if(srcStream.skip(padBlock) < padBlock) {
                throw new IOException(
                        "PaxParser->processSparseVersion1) Can't skip unused data of the PAX 'sparse' header, version 1.0.");
            }
        }
        // The size fields lose the whole padded block, not just the bytes read, because the stream
        // now sits at the first data block after the map.
        header.paddedSize -= blockSize; // La mappa sparse non fa parte dei dati dell'entry
        header.size -= blockSize;
        header.headerSize += blockSize;
        header.offset = 0; // Si riparte from scratch
        return blockSize;
    }

    /* Legge una stringa numerica da un file mappato */
    private static final long readSparseNumber(final InputStream src, final TarHeader header) throws IOException {
        int ch = 0;
        final StringBuffer num = new StringBuffer();

        do {
            // Every byte read, the terminator included, is counted in header.offset, which
            // processSparseVersion1 uses to compute the padding.
            header.offset++;
            ch = src.read();
            if(ch == '\n' || ch == 0) {
                break;
            } else if(ch == -1) {
                throw new IOException("PaxParser->numberSparseVersion1) Unexpected end of stream reached.");
            }
            num.append((char)ch);
        } while(true);
        // Whitespace is trimmed; empty or non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(num.toString().trim());
    }

    /* Parsing dei dati di una PAX extended header entry */
    public static final TarHeader parsePaxHeaders(final InputStream  input, final long size, final long paddedSize) throws IOException {
        int ch = ' ';
        int start = 0;

        TarHeader paxHead = new TarHeader();
        // The body goes into one int-indexed array, so a negative size, or one above
        // Integer.MAX_VALUE, is rejected before anything is read.
        if(size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("PaxParser->parse) Invalid PAX extended header size.");
        }
        // The body is buffered whole so that each record can be checked against its declared
        // length.
        final byte[] body = readHeaderData(input, (int)size);

        final long bodyPadding = paddedSize - size;
        if(bodyPadding > 0) {
            if(input.skip(bodyPadding) < bodyPadding) {
                throw new IOException("PaxParser->parse) Can't skip unused data of the PAX extended header.");
            }
        }

        final Vector<PaxUtils> sparseMap = new Vector<>();
        // Bit 0x02 records that a GNU.sparse.major key was seen and bit 0x01 a GNU.sparse.minor
        // key; their values are not read.
        int sparseFlags = 0;
        long sparseOffset = -1;
        long sparseNumBytes = -1;

        do {
            int pos = start;

            /* Lettura "length" */
            do {
                ch = body[pos];
                if(ch == ' ') {
                    break;
                }
            } while(++pos < size);
            if(pos >= size) {
                throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'length' number.");
            }
            final int recordStart = start;
            final long entryLength = Long.parseLong(new String(body, recordStart, (pos - recordStart), "UTF-8"));

            /* Lettura "key" */
            start = pos + 1;
            // The scan resumes at the space, which cannot match, and stops at the first '='. A key
            // therefore never contains '=', while a value may.
            do {
                ch = body[pos];
                if(ch == '=') {
                    break;
                }
            } while(++pos < size);
            if(pos >= size) {
                throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'key' string.");
            }
            final String headerKey = new String(body, start, (pos - start), "UTF-8").trim();

            /* Lettura "value" */
            start = pos + 1;
            do {
                ch = body[pos];
                if(ch == '\n') {
                    break;
                }
            } while(++pos < size);
            if(pos >= size) {
                throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'value' string.");
            }
            final String headerValue = new String(body, start, (pos - start), "UTF-8").trim();

            /* Validazione parsing */
            pos++;
            // pos now points past the newline, and the bytes consumed must equal the declared
            // length. Example: "16 path=a/b.txt\n" spans 16 bytes and passes, while a value
            // containing a newline ends early and fails here.
            if((pos - recordStart) != (int)entryLength) {
                throw new IOException("PaxParser->parse) Parsed PAX entry could be corrupted.");
            }

            /* Estrazione valori significativi */
            if("mtime".equals(headerKey)) {
                // mtime may carry fractional seconds. Moving the point three places gives
                // milliseconds: "12.345" becomes 12345 and "12" becomes 12000. longValue drops any
                // digits past the third decimal.
                paxHead.modifiedTime = new BigDecimal(headerValue).movePointRight(3).longValue();
            }
            if("uname".equals(headerKey)) {
                paxHead.userName = headerValue;
            }
            if("gname".equals(headerKey)) {
                paxHead.groupName = headerValue;
            }
            if("uid".equals(headerKey)) {
                paxHead.uid = Long.parseLong(headerValue);
            }
            if("gid".equals(headerKey)) {
                paxHead.gid = Long.parseLong(headerValue);
            }

            /* Path completo dell'entry */
            if("path".equals(headerKey)) {
                // Both path and GNU.sparse.name set name, and so does any repeated key, so the
                // later record in the body wins.
                paxHead.name = headerValue;
            }

            /* Size dell'entry */
            if("size".equals(headerKey)) {
                paxHead.size = Long.parseLong(headerValue);
            }

            /* Attributi GNU sparse nei PAX tar */
            if("GNU.sparse.name".equals(headerKey)) {
                paxHead.name = headerValue;
            }
            if("GNU.sparse.size".equals(headerKey)) {
                paxHead.realSize = Long.parseLong(headerValue);
            }
            if("GNU.sparse.realsize".equals(headerKey)) {
                paxHead.realSize = Long.parseLong(headerValue);
            }
            if("GNU.sparse.map".equals(headerKey)) {
                parseSparseMap(sparseMap, headerValue);
            }
            if("GNU.sparse.major".equals(headerKey)) {
                sparseFlags |= 0x02;
            }
            if("GNU.sparse.minor".equals(headerKey)) {
                sparseFlags |= 0x01;
            }
            // Offset and numbytes arrive as separate records. An element is added once both are
            // set, and both are then reset to -1 for the next pair.
            if("GNU.sparse.offset".equals(headerKey) || "GNU.sparse.numbytes".equals(headerKey)) {
                if("GNU.sparse.offset".equals(headerKey)) {
                    sparseOffset = Long.parseLong(headerValue);
                } else {
                    sparseNumBytes = Long.parseLong(headerValue);
                }

                if(sparseOffset != -1 && sparseNumBytes != -1) {
                    sparseMap.addElement(new PaxUtils());
                    sparseOffset = -1;
                    sparseNumBytes = -1;
                }
            }

            if(pos >= body.length) {
                if(sparseMap.isEmpty()) {
                    // hasExtraData is set only when both version keys were seen and the header
                    // itself supplied no pairs.
                    if(sparseFlags == (0x01 | 0x02)) {
                        paxHead.hasExtraData = true;
                    }
                } else {
                    paxHead.extraRecords = sparseMap;
                }
                return paxHead;
            }

            start = pos;

        } while(true);
    }

    /* Ausiliario, legge i dati dell'header man mano che arrivano dallo stream */
    private static final byte[] readHeaderData(final InputStream src, final int length) throws IOException {
        final ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
        final byte[] buffer = new byte[8192];
        int remaining = length;
        while(remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until exactly length
            // bytes are collected or the stream ends.
            final int count = src.read(buffer, 0, Math.min(remaining, buffer.length));
            if(count < 0) {
                throw new IOException("PaxParser->parse) Can't read PAX extended header data.");
            }
            data.write(buffer, 0, count);
            remaining -= count;
        }
        return data.toByteArray();
    }

    /* Merge valori significativi tra header di base (ustar) e pax extended header */
    public static final void mergeHeaders(final TarHeader dest, final TarHeader src) {
        // In src, zero, null and false all mean "not present" and never overwrite dest, so a PAX
        // value of exactly 0, such as uid 0, leaves dest unchanged.
        if(src.modifiedTime != 0) {
            dest.modifiedTime = src.modifiedTime;
        }
        if(src.userName != null) {
            dest.userName = src.userName;
        }
        if(src.groupName != null) {
            dest.groupName = src.groupName;
        }
        if(src.uid != 0) {
            dest.uid = src.uid;
        }
        if(src.gid != 0) {
            dest.gid = src.gid;
        }
        if(src.name != null) {
            dest.name = src.name;
        }
        if(src.size != 0) {
            dest.size = src.size;
        }
        if(src.realSize != 0) {
            dest.realSize = src.realSize;
        }
        // The vector is shared by both headers, not copied.
        if(src.extraRecords != null) {
            dest.extraRecords = src.extraRecords;
        }
        if(src.hasExtraData) {
            dest.hasExtraData = true;
        }
    }

    /* Ausiliario, parsing della mappa sparse "offset,size,offset,size,..." */
    private static final void parseSparseMap(final Vector<PaxUtils> sparseMap, final String mapStr) {
        int nextComma = 0;
        int currentComma = 0;

        // Each pass consumes one offset,length pair. Example: "0,10,20,5" yields (0,10) and
        // (20,5). In "0,10,5" the trailing 5 is ignored, because no comma follows it to start a
        // new pass.
        while((nextComma = mapStr.indexOf(',', currentComma)) != -1) {
            final long sparseOffset = Long.parseLong(mapStr.substring(currentComma, nextComma).trim());
            currentComma = nextComma + 1;

            nextComma = mapStr.indexOf(',', currentComma);
            // The last length has no comma after it, so the end of the string closes it.
            if(nextComma == -1 && sparseOffset >= 0) {
                nextComma = mapStr.length();
            }
            final long sparseLen = Long.parseLong(mapStr.substring(currentComma, nextComma).trim());
            currentComma = nextComma + 1;

            if(sparseOffset >= 0 && sparseLen >= 0) {
                sparseMap.addElement(new PaxUtils());
            }
        }
    }

    /* Costruisce i dati di un PAX extended header con path, size e mtime */
    public static final byte[] buildPaxHeader(final String name, final long size, final long modified) throws IOException {
        final ByteArrayOutputStream paxHead = new ByteArrayOutputStream();
        writePaxRecord(paxHead, "path", name);
        writePaxRecord(paxHead, "size", size);
        // mtime is stored in whole seconds; integer division truncates, so 12999 ms becomes 12.
        writePaxRecord(paxHead, "mtime", (modified / 1000));
        return paxHead.toByteArray();
    }
}
