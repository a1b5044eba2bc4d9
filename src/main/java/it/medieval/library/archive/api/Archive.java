package it.medieval.library.archive.api;

import it.medieval.library.exception.DataFormatException;
import it.medieval.library.exception.WrongPasswordException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Classes implementing this interface can be used as archive readers.
 * Through this interface all the information about the contents of the
 * archive file can be obtained and extracted.
 */
public interface Archive
{
    /**
     * This method is used to get information about an entry of this archive.
     *
     * @param   index       the number (starting from zero) of the file
     *                      to get.
     *
     * @return  the entry information or null if the index given can't be
     *          used to point to an entry stored in the archive.
     */
    public EntryInfo getEntryInfo(int index);

    /**
     * This method is used to retrieve a particular entry of the archive.
     *
     * @param   entryName   the name of the entry to be retrieved.
     * @param   password    the password needed to decrypt the data of the
     *                      entry.
     *
     * @return  the 'InputStream' object used to read the data of the entry
     *          stored in this archive file instance.
     *
     * @throws  DataFormatException on invalid data format in archive.
     * @throws  WrongPasswordException if the password given to decrypt a
     *                      protected archive file is wrong.
     * @throws  IOException     on I/O errors.
     */
    public InputStream openEntry(String  entryName,
                                 String  password) throws DataFormatException,
                                                          WrongPasswordException,
                                                          IOException;

    /**
     * This method is called to determine if this archive holds encrypted
     * entries.
     *
     * @return  true if some entry is encrypted, false otherwise.
     */
    public boolean isEncrypted();

    /**
     * This method is called to determine if the given password opens the
     * encrypted entries of this archive.
     *
     * @param   password    the password to check.
     *
     * @return  true if the given password is right, false if it is not.
     */
    public boolean checkPassword(String password);

    /**
     * This method returns the list of the archive entries contained in a
     * given archive directory.
     *
     * @param   pathName    the directory of which must be retrieved
     *                      the entry list; the path specified must always
     *                      end with a forward slash character ('/').
     *
     * @return  an EntryList containing all archive entries contained in
     *          given archive directory.
     */
    public EntryList listDirectory(String pathName);

    /**
     * Retrieves the full path of the archive file opened by this class.
     *
     * @return  the path of the archive file.
     */
    public String getPath();

    /**
     * This method must be called to load archive data and process it.
     * It should be called once after the instance creation and before
     * any of the other 'Archive' methods are called.
     *
     * @throws  DataFormatException if the archive uses invalid data.
     * @throws  IOException if an I/O error occurs.
     */
    public void load() throws DataFormatException, IOException;

    /**
     * Retrieves the comment string stored in this archive file.
     * If this archive file format doesn't support 'comments', this
     * method always returns null.
     *
     * @return  the archive file comment, or null if not present or not
     *          supported by the archive format.
     */
    public String getComment();

    /**
     * Retrieves the number of entries contained in this archive.
     *
     * @return  the number of entries contained in this archive.
     */
    public int getEntryCount();
}
