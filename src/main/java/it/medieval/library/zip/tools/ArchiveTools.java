/*
 * Static helpers for the zip writer: a null-or-empty string test, and the "version needed to
 * extract" value for a method.
 */
package it.medieval.library.zip.tools;

import java.util.zip.ZipEntry;

/**
 * Small helpers used by the zip writer.
 */
public final class ArchiveTools
{
    /**
     * Private, so the class is never instantiated.
     */
    private ArchiveTools()
    {
    }

    public static boolean isNotEmpty(String text)
    {
        return text != null && text.length() > 0;
    }

    /**
     * Value of the "version needed" field for a compression method:
     * 2.0 for deflate, 1.0 otherwise.
     */
    public static short getVersionNeeded(int method)
    {
        return (short) (method == ZipEntry.DEFLATED ? 20 : 10);
    }
}
