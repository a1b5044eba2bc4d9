package it.medieval.library.archive.api;

/**
 * This class is extended by other classes defined by Archive readers.
 * It's used to be able to allow creation of EntryList, which is needed
 * by the 'Archive->listDirectory' method.
 *
 * @see it.medieval.library.archive.api.EntryList
 */
public abstract class ArchiveEntry
{
    /**
     * Retrieves the reference to this entry information object.
     *
     * @return  this entry information object.
     */
    public abstract EntryInfo getInfo();

    /**
     * Determines whether this entry represents a directory or not.
     *
     * @return  true if this entry is a directory, false otherwise.
     */
    public abstract boolean isDirectory();

    /**
     * Determines whether this entry represents a file or not.
     *
     * @return  true if this entry is a file, false otherwise.
     */
    public abstract boolean isFile();
}
