/*
 * Orders file-system items by last-modified time, oldest first, as a raw Comparator that
 * ComparatorFactory hands out and may reverse.
 */
package it.medieval.dualfm.files.sort;

import it.medieval.library.fs.FsItem;

import java.util.Comparator;

final class DateComparator implements Comparator
{
    //---------------------------------------------------------------------------
    // DateComparator.compare
    //---------------------------------------------------------------------------
    @Override
    public final int compare (Object i,
                              Object j)
    {
        final FsItem a = (FsItem)i;
        final FsItem b = (FsItem)j;
        long t1 = a.getLastModified();
        long t2 = b.getLastModified();

        // Negative times are clamped to 0, so they tie with each other and sort with the earliest.
        if (t1 < 0)
        {
            t1 = 0;
        }
        if (t2 < 0)
        {
            t2 = 0;
        }
        return ((t1 > t2) ? 1 : ((t1 == t2) ? 0 : -1));
    }
}
