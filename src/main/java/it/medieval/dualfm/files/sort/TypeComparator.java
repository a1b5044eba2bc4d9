package it.medieval.dualfm.files.sort;

import it.medieval.dualfm.FileIcons;
import it.medieval.dualfm.FileType;
import it.medieval.library.fs.FsItem;

import java.util.Comparator;

final class TypeComparator implements Comparator
{
    //---------------------------------------------------------------------------
    // TypeComparator.rank
    //---------------------------------------------------------------------------
    private static final int rank (FsItem entry)
    {
        /* Folders rank before files, anything else last */
        if (entry.isFile())
        {
            // Files rank 0x40010000 plus their type code, which puts them after folders and
            // orders them by type.
            return ((FileType.codeOf(FileIcons.typeOf(entry.asItem()))) + 0x40010000);
        }
        if (entry.isFolder())
        {
            return ((FileIcons.storageRootOf(entry.asItem()).ordinal() << 16) + 0x20010000);
        }
        // Anything that is neither file nor folder sorts last.
        return Integer.MAX_VALUE;
    }

    //---------------------------------------------------------------------------
    // TypeComparator.compare
    //---------------------------------------------------------------------------
    @Override
    public final int compare (Object i,
                              Object j)
    {
        final FsItem a = (FsItem)i;
        final FsItem b = (FsItem)j;

        // Subtracting two non-negative ranks cannot overflow int.
        return (rank(a) - rank(b));
    }
}
