/*
 * Orders file-system items by getName(), ignoring case, as a raw Comparator that ComparatorFactory
 * returns for the Name choice or reverses for descending.
 */
package it.medieval.dualfm.files.sort;

import it.medieval.library.fs.FsItem;

import java.util.Comparator;

final class NameComparator implements Comparator
{
    //---------------------------------------------------------------------------
    // NameComparator.compare
    //---------------------------------------------------------------------------
    @Override
    public final int compare (Object i,
                              Object j)
    {
        final FsItem a = (FsItem)i;
        final FsItem b = (FsItem)j;

        // Because case is ignored, "a" against "B" gives a negative result.
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
