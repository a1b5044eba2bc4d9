/*
 * Orders file-system items by extension, ignoring case, as a raw Comparator; both arguments must
 * be FsItem or the casts throw ClassCastException.
 */
package it.medieval.dualfm.files.sort;

import it.medieval.library.fs.FsItem;

import java.util.Comparator;

final class ExtComparator implements Comparator
{
    //---------------------------------------------------------------------------
    // ExtComparator.compare
    //---------------------------------------------------------------------------
    @Override
    public final int compare (Object i,
                              Object j)
    {
        final FsItem a = (FsItem)i;
        final FsItem b = (FsItem)j;
        final String ext1 = a.getFileName().getExtension(false);
        final String ext2 = b.getFileName().getExtension(false);

        // Case is ignored, so "TXT" and "txt" compare as equal (result 0).
        return ext1.compareToIgnoreCase(ext2);
    }
}
