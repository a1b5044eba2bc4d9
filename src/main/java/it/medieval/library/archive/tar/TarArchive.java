package it.medieval.library.archive.tar;

import it.medieval.library.archive.api.Archive;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.api.EntryList;
import it.medieval.library.gzip.GZipWriter;
import it.medieval.library.exception.DataFormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class is used to read TAR archive files.
 */
public final class TarArchive implements Archive
{
    private Vector      entries;
    private HashMap     entriesByName;
    private File        archiveFile;
    private long        archiveLength;

    /**
     * Creates an instance with no archive file.
     */
    public TarArchive() { }

    /**
     * @param   archiveFile the TAR archive file.
     * @param   fileSize    the length of the TAR archive file.
     */
    public TarArchive(File archiveFile, long fileSize)
    {
        // archiveLength is used by load to stop at the end of the file and to bound the size of
        // long-name records.
        this.archiveFile   = archiveFile;
        this.archiveLength = fileSize;
        this.entries       = new Vector();
        this.entriesByName = new HashMap();
    }

    /**
     * This method is used to determine whether the given record list
     * contains a record with a name that starts with the 'path' string
     * given as first parameter.
     *
     * @param   path        the string to check if is the starting string
     *                      some file name in the records list.
     * @param   records     the records list to search.
     *
     * @return  true if the path given is found as the initial string of
     *          a file name present in the records list, false otherwise.
     */
    private static final boolean hasEntryWithPrefix(String  path,
                                                    Vector  records)
    {   TarHeader  rec;
        // This is a plain string prefix test that stops at the first match. For example, "a/b"
        // also matches "a/bc".
        Enumeration enm;
        boolean    ret;

        ret = false;
        enm = records.elements();
        while ( enm.hasMoreElements() == true )
        {
            rec = (TarHeader)enm.nextElement();
            if ( rec.name.startsWith(path) == true )
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Maps the given type value to the corresponding entry type code.
     *
     * @param   tarType     the type value.
     *
     * @return  the corresponding entry type code.
     */
    public static short mapEntryType(int tarType)
    {   int ret;

        // Values 8 and 9 get their own codes. Every other value, including unknown ones, maps to
        // 10.
        switch ( tarType )
        {
            case 8   :  ret = 20;   break;
            case 9   :  ret = 21;   break;
            default  :  ret = 10;   break;
        }
        return (short)ret;
    }

    /**
     * This method checks if the given string has at least the length
     * of 5 characters.
     */
    public static boolean isPathLongEnough(String path)
    {
    	return ( path != null )  &&  ( path.length() >= 5 );
    }

    @Override
    public final EntryInfo getEntryInfo(int index)
    {
        EntryInfo info;
        TarHeader header;

        // An index out of range or a null header gives null, never an exception.
        if ( index >= 0  &&  index < entries.size() )
        {
            header = (TarHeader)entries.elementAt(index);
            info   = ( header != null ) ? new TarEntryInfo(header) : null;
        }
        else
            info = null;
        return info;
    }

    @Override
    public final InputStream openEntry(String entryName, String password) throws DataFormatException, IOException
    {
        InputStream input;
        TarHeader   header;

        // The lookup uses the exact name stored by load, after leading slashes were stripped.
        header = (TarHeader)entriesByName.get(entryName);
        if ( header == null )
            throw new DataFormatException("TarReader->prepareExtract) Given item name not found in the archive!");

        // Each call opens its own file stream. The caller owns the returned stream, and closing it
        // closes the file. The password is not used.
        input = new FileInputStream(archiveFile);
        try
        {
            // moves the file to the current entry's data section.
            if ( header.offset > 0  &&  input.skip(header.offset) < header.offset )
                throw new IOException("TarReader->prepareExtract) Can't move to the start of requested TAR file data.");
        }
        catch (IOException e)
        {
            // On failure the file is closed here and the original exception is rethrown.
            try { input.close(); } catch(Exception exc) { }
            throw e;
        }

        // Reading is bounded to realSize, so the stream ends at the entry's data and
        // never reaches the padding or the next header.
        input = new BoundedInputStream(input, header.realSize);
        return input;
    }

    @Override
    public final boolean isEncrypted()
    {
    	return false;
    }

    @Override
    public final boolean checkPassword(String password)
    {
    	return true;
    }

    @Override
    public final EntryList listDirectory(String pathName)
    {
        EntryList    list;
        TarHeader    entry;
        Enumeration  enm;
        Vector       knownDirs;
        String       filePath, fileChildPath;
        String       dirPath;
        int          maxLength;
        int          index, lastIndex;

        list       = new EntryList();
        knownDirs  = new Vector();
        // A null name is treated as "", which lists the top level of the archive.
        filePath   = ( pathName != null ) ? pathName : "";
        maxLength  = filePath.length();

        enm = entries.elements();
        while ( enm.hasMoreElements() == true )
        {
            entry         = (TarHeader)enm.nextElement();
            fileChildPath = entry.name;
            if ( fileChildPath.startsWith(filePath) == true )
            {
               	// searches for the first forward slash;
               	// if the searched slash is not found, then
               	// adds the file as a normal entry to the list.
               	index = fileChildPath.indexOf('/', maxLength);
               	// index is the first '/' past the prefix. For example, with prefix "a/":
               	// "a/b/c.txt" gives directory "b" through the first branch, "a/b/c/d" gives
               	// directory "b" through the second branch, and "a/x" has no slash so it is added
               	// as file "x".
               	if ( index != -1  ||  fileChildPath.length() <= maxLength )
               	{
               	    lastIndex = fileChildPath.lastIndexOf('/');
                    // dirPath is assigned only when index equals lastIndex. knownDirs stops the
                    // same directory from being listed twice.
                    if ( index == lastIndex &&  knownDirs.contains(dirPath= fileChildPath.substring(maxLength, lastIndex)) == false )
                    {
                        // adds the directory containing the entry to the list
                        list.addEntry(new TarEntry(dirPath, null));
                        knownDirs.addElement(dirPath);
                    }
               		else if ( index != -1 )
               		{
                        dirPath = fileChildPath.substring(maxLength, index);
                        if ( knownDirs.contains(dirPath) == false )
                        {
                            // adds the first level subdirectory
                            // as a directory entry to the list
                            list.addEntry(new TarEntry(dirPath, null));
                            knownDirs.addElement(dirPath);
                        }
                    }
                }
                else
                    list.addEntry(new TarEntry(fileChildPath.substring(maxLength), entry));
            }
        }
        return list;
    }

    @Override
    public final String getPath()
    {
        return ( archiveFile != null ) ? archiveFile.toString() : null;
    }

    @Override
    public final void load() throws DataFormatException, IOException
    {
        // The stream is closed in the finally block on every path. Headers keep no reference to
        // it.
        InputStream stream = new FileInputStream(archiveFile);
        try
        {
        int         emptyCount;
        long        curPos, dataPos;
        TarHeader   file, extensionHeader, globalHeader;
        Vector      directories;
        String      customLongName;

        directories     = new Vector();
        emptyCount      = 0;
        curPos          = 0;
        customLongName  = null;
        extensionHeader = null;
        globalHeader    = null;
        while ( true )
        {
            file = TarHeader.load(stream);
            if ( file == null )
            {
                // increment the position of the current file
                // reading exactly one empty record block;
                // two empty blocks end the archive.
                curPos += 512L;
                // Both end-of-stream and an all-zero block return null and count as one empty
                // block. Two in a row end the archive. The counter is reset after every real
                // header.
                if ( ++emptyCount >= 2 )
                    break;
            }
            else
            {
                // the entry data starts right after its header.
                dataPos = curPos + file.headerSize;

                // directories have no data.
                if ( file.typeFlag == '5' )
                    file.size = file.paddedSize = file.realSize = 0;

                // Some cases fall through on purpose. Directory records continue into the link
                // case, and the link case continues into the data-skip case.
                switch ( (int)file.typeFlag )
                {
                    // contiguous file
                    case '7' :
                    // sparse file (old gnu format)
                    case 'S' :
                    // regular file
                    case '0' :
                    {
                        // uses the custom file name specified by the
                        // GNU extension header, if specified.
                        if ( customLongName != null )
                        {
                            // A pending GNU long name applies to this one entry only and is then
                            // cleared.
                            file.name      = customLongName;
                            customLongName = null;
                        }
                        // attachs all the extra records managed by the
                        // 'PAX' format, if we have previously readed them.
                        if ( extensionHeader != null )
                        {
                            // An entry's own PAX header overrides the global one. The global
                            // header stays in effect for later entries.
                            PaxUtils.mergeHeaders(file, extensionHeader);
                            extensionHeader = null;
                        }
                        // or, if we have readed PAX global extension header,
                        // attach global extension records.
                        else
                        if ( globalHeader != null )
                            PaxUtils.mergeHeaders(file, globalHeader);
                        // if the current file has extra records, processes them.
                        if ( file.hasExtraData == true )
                            dataPos += PaxUtils.processSparseVersion1(stream, file);
                        // ignores eventual entries with no filename, and
                        // directory entries.
                        if ( file.name != null )
                        {
                            // A regular-file record whose name ends with '/' is treated as a
                            // directory. Its sizes are zeroed and it is not listed.
                            if ( file.name.endsWith("/") == true )
                                file.paddedSize = file.size = file.realSize = 0;
                            else
                            {
                                file.name = GZipWriter.stripLeadingSlashes(file.name);
                                // The map and the list hold the same header object. A later entry
                                // with the same name replaces the map value, but both stay in the
                                // list.
                                entriesByName.put(file.name, file);
                                entries.addElement(file);
                            }
                        }
                        // skips the entry data.
                        if ( file.paddedSize > 0 )
                        {
                            // moves the file to the next record entry.
                            if ( stream.skip(file.paddedSize) < file.paddedSize )
                                throw new IOException("TarReader->openArchive) Can't skip file data of current record (pos: " + Long.toString(dataPos) + ").");
                        }
                    }
                    break;

                    // directory or directory with long name
                    case '5' :
                    case 'D' :
                    {
                        // assigns a custom name to the current directory
                        // record, if present.
                        if ( customLongName != null )
                        {
                            file.name       = customLongName;
                            customLongName  = null;
                        }
                        // attaches all the extra records managed by the
                        // 'PAX' format, if we have previously readed them.
                        if ( extensionHeader != null )
                        {
                            PaxUtils.mergeHeaders(file, extensionHeader);
                            extensionHeader = null;
                        }
                        // or, if we have readed PAX global extension header,
                        // attach global extension records.
                        else
                        if ( globalHeader != null )
                            PaxUtils.mergeHeaders(file, globalHeader);
                        // adds the directory entry to the directory list.
                        directories.addElement(file);
                    }

                    // these entries are skipped
                    case '1' :      // link
                    case '2' :      // symbolic link
                    case '3' :      // character special device
                    case '4' :      // block special device
                    case '6' :      // FIFO (named pipe )
                    case 'N' :
                    {
                        // Directory records also reach this point. Dropping a pending long name or
                        // PAX header keeps it from applying to a later entry. With no break,
                        // execution continues into the data skip below.
                        customLongName  = null;
                        extensionHeader = null;
                    }

                    // entries whose data is ignored
                    case 'A' :
                    case 'K' :
                    case 'V' :
                    {
                        // skip the current file data,
                        // considering its padding data.
                        if ( file.paddedSize > 0  &&  stream.skip(file.paddedSize) < file.paddedSize )
                            throw new IOException("TarReader->openArchive) Can't skip uknown bytes of current record (pos: " + Long.toString(dataPos) + ").");
                    }
                    break;

                    // GNU TAR: long name for the next entry
                    case 'L' :
                    {   long   length     = file.size;
                        long   realLength = file.paddedSize;
                        byte[] buffer;
                        long   skip;

                        // the name data must be stored inside the archive file.
                        if ( length < 0L  ||  length > Integer.MAX_VALUE  ||  length > archiveLength - dataPos )
                            throw new IOException("TarReader->pathString) Invalid length of the long pathname string (pos: " + Long.toString(dataPos) + ").");
                        // The length check above limits the allocation to what the rest of the
                        // archive could hold.
                        buffer = new byte[(int)length];

                        if ( stream.read(buffer) != length )
                            throw new IOException("TarReader->pathString) Can't read data of the long pathname string.");

                        // The name data is padded to a whole block, and that padding is skipped so
                        // the next header is read from a block boundary.
                        skip = realLength - length;
                        if ( skip > 0L  &&  stream.skip(skip) < skip )
                            throw new IOException("TarReader->pathString) Can't skip unused data of the long pathname string.");
                        // trim() also removes trailing NUL bytes, since it drops every character
                        // up to and including ' '.
                        customLongName = new String(buffer, "ISO-8859-1").trim();
                    }
                    break;

                    // multi-part archives are not supported.
                    case 'M' :
                    {
                        // Multi-volume archives stop the whole load.
                        throw new IOException("TarReader->openArchive) Multi-part TAR archives are not supported.");
                    }

                    // PAX extended header for the next entry
                    case 'X' :
                    case 'x' :
                    {
                        // The parsed PAX records are held until the next file or directory record
                        // and then cleared.
                        extensionHeader = PaxUtils.parsePaxHeaders(stream, file.size, file.paddedSize);
                    }
                    break;

                    // PAX global extended header, used by the following
                    // entries that have no extended header of their own.
                    case 'g' :
                    {
                        // The global PAX header replaces any earlier one and applies to every
                        // following entry that has no PAX header of its own.
                        globalHeader = PaxUtils.parsePaxHeaders(stream, file.size, file.paddedSize);
                    }
                    break;

                    // unrecognized type; probably the archive is corrupted.
                    default  :
                    {
                        // Any type flag not listed above aborts the load rather than being
                        // skipped.
                        throw new IOException("TarReader->openArchive) Unrecognized typeFlag ('" + file.typeFlag + "').");
                    }
                }

                // The offset is set after the header was stored, which is fine because the map and
                // list share this object. The next header starts at dataPos + paddedSize. Reaching
                // the file length also ends the loop, even without the two empty blocks.
                file.offset = dataPos;

                // calculates the next record offset, considering
                // the current record padded size.
                curPos = dataPos + file.paddedSize;

                // if we have reached the end of the file, stops the loop.
                if ( curPos >= archiveLength )
                    break;
                emptyCount = 0;
            }
        }
        while ( directories.isEmpty() == false )
        {
            // Directories are taken from the front, so each is compared only with the directories
            // after it and with all file entries.
            file = (TarHeader)directories.remove(0);

            // skips directories that are the prefix of other directories
            // or of normal entries.
            if ( hasEntryWithPrefix(file.name, directories) || hasEntryWithPrefix(file.name, entries) )
                continue;

            // no other entry with this same directory as the starting
            // chars of the entry filename: adds this directory entry to
            // the other entries (by name too, so it opens as an empty stream).
            entriesByName.put(file.name, file);
            entries.add(file);
        }
    }
    catch (NumberFormatException e)
    {
        // Non-octal digits in a numeric header field surface here as a format error.
        throw new DataFormatException("TarReader->openArchive) Can't correctly parse a numeric string value present in this TAR archive (" + e.getMessage() + ").");
    }
    finally
    {
        stream.close();
    }
    }

    @Override
    public final String getComment()
    {
        return null;
    }

    @Override
    public final int getEntryCount()
    {
        // The count covers file entries plus the directory records kept by load.
        return entries.size();
    }
}
