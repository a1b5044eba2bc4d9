/*
 * Orders file-system items by size, smallest first, as a raw Comparator; negative sizes count as
 * 0.
 */
package it.medieval.dualfm.files.sort;

import it.medieval.library.fs.FsItem;

import java.util.Comparator;

final class SizeComparator implements Comparator
{
    //---------------------------------------------------------------------------
    // SizeComparator.compare
    //---------------------------------------------------------------------------
    @Override
    public final int compare (Object i,
                              Object j)
    {
        final FsItem a = (FsItem)i;
        final FsItem b = (FsItem)j;
        long s1 = a.getSize(), s2 = b.getSize();

        if (s1 < 0)
        {
            s1 = 0;
        }
        if (s2 < 0)
        {
            s2 = 0;
        }
        // Branches give -1, 0 or 1 instead of returning s1 - s2, since a long difference does not
        // fit the int result.
        return ((s1 > s2) ? 1 : ((s1 == s2) ? 0 : -1));
    }
}
