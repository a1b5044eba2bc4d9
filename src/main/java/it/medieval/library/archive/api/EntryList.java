package it.medieval.library.archive.api;

import java.util.Vector;

/**
 * This class is used as a container for <code>ArchiveEntry</code> objects
 * returned by <code>Archive.listDirectory</code> method.
 */
public final class EntryList
{
    /** Used to store all the files of this Entries group. */
    private Vector files      = new Vector();

    /** Used to store all the directories of this Entries group. */
    private Vector directories = new Vector();

    /** Used to store all the Entries of this list. */
    private Vector allEntries = new Vector();

    /**
     * This method retrieves all the entries of this entry group.
     *
     * @return  all the entries of this entry group.
     */
    public final Vector getAllEntries()
    {   return allEntries;
    }

    /**
     * This method can be used to add a new entry to this
     * <code>EntryList</code>.
     *
     * @param   entry       the <code>ArchiveEntry</code> object to add.
     */
    public final void addEntry(ArchiveEntry entry)
    {
        // Null entries are ignored. Every other entry goes into allEntries and into exactly one of
        // directories or files, chosen by isDirectory().
        if (entry != null)
        {
            allEntries.addElement(entry);
            // The vector returned by getAllEntries is this list's own vector, so later additions
            // show up in it.
            if ( entry.isDirectory() == true )
                directories.addElement(entry);
            else
                files.addElement(entry);
        }
    }
}
