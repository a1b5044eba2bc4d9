package it.medieval.dualfm.files.sort;

import it.medieval.dualfm.SelectionItem;

import java.util.Collections;
import java.util.Comparator;

/**
 * @class ComparatorFactory
 */
public final class ComparatorFactory
{
    //---------------------------------------------------------------------------
    // ComparatorFactory.comparatorFor
    //---------------------------------------------------------------------------
    public static final Comparator comparatorFor (SelectionItem item)
    {
        Comparator c = null;

        // A null item gives no comparator.
        if (item == null)
        {
            return null;
        }
        switch (item.type)
        {
        case Name:
            // Name sorts by full name through NameComparator, and Ext by extension through
            // ExtComparator.
            c = new NameComparator();
            break;

        case Ext:
            c = new ExtComparator();
            break;

        case Type:
            c = new TypeComparator();
            break;

        case Date:
            c = new DateComparator();
            break;

        case Size:
            c = new SizeComparator();
            break;

        // Any other type gives no comparator.
        default:
            return null;
        }
        // When ascending is false the order is reversed.
        return (item.ascending ? c : Collections.reverseOrder(c));
    }
}
