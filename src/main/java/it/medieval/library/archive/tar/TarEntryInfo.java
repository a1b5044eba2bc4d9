/*
 * Adapts a TarHeader to EntryInfo. It passes the name, the modification time, the padded size and
 * the real size, with null and 0 in the places where GZipEntryInfo passes comment and crc.
 */
package it.medieval.library.archive.tar;

import it.medieval.library.archive.api.EntryInfo;

import java.util.Date;

/**
 * The class {@code TarEntryInfo} exposes a {@code TarHeader} as an {@code EntryInfo}.
 * In the case of TAR archives we can get informations about:
 * - the physical size of the entry, padded to whole blocks.
 * - the real file size (class {@code TarHeader} attribute {@code realSize}).
 * Note that in case of sparse archives this two values can be very different.
 *
 * @see EntryInfo
 * @see TarHeader
 */
public final class TarEntryInfo extends EntryInfo {

    protected TarEntryInfo(TarHeader header) {
        // Both sizes are narrowed to int by the casts, and the modification time is handed to Date
        // as it is.
        super(header.name, null, new Date(header.modifiedTime), 0, (int)header.paddedSize, (int)header.realSize);
    }
}
