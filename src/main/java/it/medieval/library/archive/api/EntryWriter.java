package it.medieval.library.archive.api;

import java.io.IOException;

/**
 * This interface is implemented by the objects used to write the data
 * of a new archive entry.
 */
public interface EntryWriter
{
    /**
     * This method is called to write the data of the archive entry being
     * written.
     *
     * @param   buf         the data to write.
     * @param   count       the number of bytes of data to be written.
     *
     * @throws  IOException if an I/O error occurs.
     */
    public void write(byte buf[], int count) throws IOException;

    /**
     * This method is called to close the archive entry being written.
     * After this method is called, a new archive entry may be written
     * to the same Archiver.
     *
     * @throws  IOException if an I/O error has occurred.
     */
    public void close() throws IOException;
}
