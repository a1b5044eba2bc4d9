package it.medieval.library.archive.api;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This interface must be implemented by the <code>Archiver</code>
 * class that needs to create new archive files.
 */
public interface ArchiveWriter
{
    /**
     * This method is called to open the archive to be written.
     *
     * @throws  FileNotFoundException   if the archive file cannot be created.
     */
    public void open() throws FileNotFoundException;

    /**
     * This method is called to close the archive file after 'Archiver' writes
     * all the archive data.
     *
     * @throws  IOException     on I/O errors closing the archive file.
     */
    public void close() throws IOException;

    /**
     * This method is called by the 'Archiver' class to begin the creation of
     * a new archive entry.
     *
     * @param   method      the new entry compression method (low 16 bits)
     *                      and encryption strength (high 16 bits).
     * @param   level       the new entry compression level.
     *
     * @return  the 'EntryWriter' object used by the Archiver to write the
     *          data of a new archive entry, on the archive being created.
     *
     * @throws  IOException if an I/O error occurs while creating the output
     *                      stream to write the new archive entry data.
     */
    public EntryWriter createEntry(String  name,
                                   String  password,
                                   long    size,
                                   long    time,
                                   int     method,
                                   int     level) throws IOException;
}
