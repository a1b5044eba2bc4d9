package it.medieval.library.task;

import it.medieval.library.fs.FileName;
import it.medieval.library.fs.VfsPath;

/**
 * @class Progress
 *
 * Snapshot of a Task's state, handed to the Listener.
 *
 * Two small formatters (used by ChecksumTask to render digests)
 * are bundled here as well.
 *
 * @see <Task>
 * @see <Listener>
 */
public final class Progress
{
    /** Status line. */
    public String status;

    /** Path the current entry lives under. */
    public VfsPath location;

    /** Optional detail line. */
    public FileName detail;

    /** Name of the entry being processed. */
    public FileName currentName;

    /**
     * Units are set by each task; ChecksumTask packs two counts into total.
     */
    public long done;
    public long total;

    //---------------------------------------------------------------------------
    // Progress.Progress
    //---------------------------------------------------------------------------
    public Progress()
    {
    }

    //---------------------------------------------------------------------------
    // Progress.Progress
    //---------------------------------------------------------------------------
    Progress
    (
        /** The status text. */
        final String   status,
        /** A source path. */
        final VfsPath  location,
        /** A source name. */
        final FileName currentName,
        /** A target path (not stored). */
        final VfsPath  targetPath,
        /** The detail name. */
        final FileName detail,
        /** Completed amount. */
        final long     done,
        /** Total amount. */
        final long     total
    )
    {
        this.status   = status;
        // Location, current name and detail are held as new objects built from the arguments,
        // not the task's own references; targetPath is not stored.
        this.location = new VfsPath (location);
        this.currentName = new FileName(currentName);
        new VfsPath((VfsPath)null);
        this.detail   = new FileName(detail);
        this.done     = done;
        this.total    = total;
        return;
    }

    //---------------------------------------------------------------------------
    // Progress.formatHex
    //---------------------------------------------------------------------------
    public static String formatHex (long v)
    {
        // Only the low 32 bits of v are kept, big-endian, giving 8 hex digits; for example 0x1A2B
        // gives 00001a2b.
        byte[] b = new byte[4];
        b[3] = (byte)((v) & 0xFF);
        b[2] = (byte)((v >> 8) & 0xFF);
        b[1] = (byte)((v >> 16) & 0xFF);
        b[0] = (byte)((v >> 24) & 0xFF);
        return bytesToHex(b);
    }

    //---------------------------------------------------------------------------
    // Progress.bytesToHex
    //---------------------------------------------------------------------------
    public static String bytesToHex (byte[] bytes)
    {
        if ((bytes != null) && (bytes.length > 0))
        {
            int    val;
            StringBuffer buf = null;

            buf = new StringBuffer(bytes.length << 1);
            for (byte b : bytes)
            {
                // Mask to 0..255 so negative bytes do not sign-extend; -1 becomes ff.
                val = (int)b & 0xFF;
                // Pad to two digits so every byte takes exactly two characters, in lower case.
                if (val < 16)
                {
                    buf.append('0');
                }
                buf.append(Integer.toHexString(val));
            }
            return buf.toString();
        }
        // Null or empty input gives an empty string.
        return "";
    }
}
