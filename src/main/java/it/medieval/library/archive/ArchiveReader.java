/*
 * Presents a zip, gzip or tar file as a read-only virtual filesystem. The constructor picks the
 * backend reader by ArchiveType and loads it. listFolder turns a folder path into a
 * slash-terminated prefix, asks the backend for matching entries and wraps each one as an
 * ArchiveEntry. openInput and openEntryStream name an entry and open it with the stored password.
 * Static tables map MIME types and file extensions to an ArchiveType, so callers can pick the type
 * before construction. Write, delete, rename and create calls answer false or null.
 */
package it.medieval.library.archive;

import it.medieval.library.archive.api.Archive;
import it.medieval.library.archive.api.EntryInfo;
import it.medieval.library.archive.api.EntryList;
import it.medieval.library.gzip.GZipReader;
import it.medieval.library.archive.tar.TarArchive;
import it.medieval.library.zip.archive.ZipReader;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.EntryFormat;
import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.exception.DataFormatException;
import it.medieval.library.exception.WrongPasswordException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public final class ArchiveReader extends FileSystem
{    
    /**
     * Raw maps from ArchiveType to String arrays. No string appears under two types, so the
     * unordered HashMap iteration in the lookups still gives one fixed answer.
     */
    private static final HashMap mimeTypesByType, extensionsByType;
    
    static
    {
        // S'inizializzano gli elenchi statici dei tipi MIME e delle estensioni riconosciute dal lettore...
        mimeTypesByType = new HashMap(); 
        
        mimeTypesByType.put(ArchiveType.Tar, new String[] {"application/tar", "application/x-tar", "application/x-gtar", "multipart/x-tar", "application/vnd.eri.thm"});        
        mimeTypesByType.put(ArchiveType.Zip, new String[] {"application/zip", "application/x-zip", "application/x-zip-compressed", "multipart/x-zip", "application/java-archive", "application/x-jar", "application/x-java-jar", "application/vnd.nok-s40theme", "application/vnd.uiq.thm"});        
        mimeTypesByType.put(ArchiveType.GZip, new String[] {"application/gzip", "application/x-gzip", "application/x-gunzip", "application/gzipped", "application/gzip-compressed", "application/x-gzip-compressed", "gzip/document", "application/z", "application/x-z", "application/x-compressed", "application/x-compress"});
                
        extensionsByType = new HashMap(); 
        
        extensionsByType.put(ArchiveType.Tar, new String[] {"tar", "thm"});
        extensionsByType.put(ArchiveType.Zip, new String[] {"zip", "acd", "jar", "nth", "utz", "apk"});
        extensionsByType.put(ArchiveType.GZip, new String[] {"gzip", "gz", "z", "tgz", "taz"});
    }    
    
    /**
     * Password used for every entry open; null until setPassword, and swapped atomically so other
     * threads see the latest value.
     */
    private final AtomicReference password;
    private final Archive delegate;
    /**
     * Null until isEncrypted first asks the backend, then fixed for the life of the reader.
     */
    private Boolean cachedEncrypted;
    
    public ArchiveReader(FsItem archive, ArchiveType type) throws DataFormatException, IOException
    {
        super();
        
        FsItem item;
        File file;   
        Archive reader;
        
        item = archive.asItem();
        // The backend gets a File built from the item's folder path and file name, plus that
        // file's current length.
        file = new File(item.getPath().toString(), item.getFileName().toString());
        reader = null;
        
        switch (type)
        {
            case Zip:
                reader = new ZipReader(file, file.length());
                break;
            case GZip:      
                reader = new GZipReader(file, file.length());
                break;                
            case Tar: 
                reader = new TarArchive(file, file.length());
                break;
        }
                
        // load runs before the field is assigned, so a format or I/O error thrown here aborts
        // construction.
        reader.load();
        
        delegate = reader;
        password = new AtomicReference();
    }
    
    /**
     * Case-insensitive match against the MIME table: "Application/X-GZIP" yields GZip, while null
     * or an unlisted type yields null.
     */
    public static final ArchiveType typeForMimeType(String mimeType)
    {
        String[] tmp;
        
        if (mimeType != null)
        {
            for (Map.Entry entry : ((Set<Map.Entry>)mimeTypesByType.entrySet()))
            {
                tmp = (String[])entry.getValue();
                
                for (String type : tmp)
                {
                    if (mimeType.equalsIgnoreCase(type))
                        return ((ArchiveType)entry.getKey());
                }
            }
        }
        
        return (null);
    }
    
    /**
     * Same scan over the extension table, with the extension given without its dot: "TGZ" gives
     * GZip, "apk" gives Zip, "rar" gives null.
     */
    public static final ArchiveType typeForExtension(String extension)
    {
        String[] tmp;
        
        if (extension != null)
        {
            for (Map.Entry entry : ((Set<Map.Entry>)extensionsByType.entrySet()))
            {
                tmp = (String[])entry.getValue();
                
                for (String type : tmp)
                {
                    if (extension.equalsIgnoreCase(type))
                        return ((ArchiveType)entry.getKey());
                }
            }
        }
        
        return (null);
    }    
    
    /**
     * The index goes to the backend unchecked.
     */
    public final EntryInfo getEntry(int index)
    {                        
        return (delegate.getEntryInfo(index));
    }    
    
    @Override
    public final void close()
    {
        // Nulla da fare...
    }
    
    /**
     * True when no password is needed or one has been set; whether that password is correct is
     * left to checkPassword.
     */
    public final boolean isReady()
    {
        return (!isEncrypted() || (isEncrypted() && getPassword() != null));
    }
    
    @Override
    public final boolean canWrite(VfsPath path)
    {    
        return (false);
    }
    
    @Override
    public final DirectoryListing listFolder(VfsPath path)
    {
        VfsPath       folderPath;
        String        prefix;
        EntryList     tmp;                 
        ArchiveEntry  item;    
        ArchiveDirectory target;
                       
        // Se non è indicato alcun percorso si parte da un percorso
        // vuoto, ossia dal livello root dell'archivio.
        if (path == null)
            folderPath = new VfsPath();
        else
            folderPath = path;
                
        prefix = folderPath.path;
        
        // A non-empty folder such as "docs" becomes the prefix "docs/"; an empty or null path
        // reaches the backend unchanged, meaning the root.
        if (prefix != null && prefix.length() > 0)
            prefix += '/';
        
        tmp = delegate.listDirectory(prefix);
                
        // Si crea l'oggetto DirectoryListing restituito al chiamante; 
        // dopo si itera sulla collection di elementi ritornati dal 
        // livello fisico e per ognuno di essi si genera un oggetto 
        // ArchiveEntry.
        target = new ArchiveDirectory(this, folderPath);
                
        for (it.medieval.library.archive.api.ArchiveEntry entry : ((Vector<it.medieval.library.archive.api.ArchiveEntry>)tmp.getAllEntries()))
        {
            // Null slots in the backend's list are skipped.
            if (entry != null)
            {   
                // Each item gets this reader as owner and the new listing as both its parent and
                // its path.
                item = new ArchiveEntry(entry, this, target, target.ownPath());

                target.addItem(item);
            }
        }
                
        return (target);
    }
    
    /**
     * Writing is unsupported: a null stream is returned, in line with canWrite answering false.
     */
    @Override
    public final OutputStream openWrite(
        VfsPath path, FileName name, EntryFormat format, long length, long lastModified)
    {
        return (null);
    }

    @Override
    public final boolean exists(VfsPath path)
    {
        return (false);
    }

    @Override
    public final InputStream openInput(
        VfsPath path, FileName name, long length) throws DataFormatException,
        WrongPasswordException, IOException 
    {        
        String fullName;
        
        // path must not be null, since its field is read directly. For folder "docs" and name
        // "a.txt" the entry opened is "docs/a.txt"; an empty folder gives just "a.txt".
        fullName = path.path;        
        
        // Si costruisce il percorso completo per il file di cui si deve 
        // aprire il corrispondente flusso dati...
        if (fullName == null || fullName.length() <= 0)            
            fullName = name.toString();
        else
            fullName += ('/' + name.toString());
        
        // The stored password, possibly null, is passed on; the backend may then throw
        // WrongPasswordException.
        return (delegate.openEntry(fullName, getPassword()));
    }
        
    @Override
    public final boolean delete(VfsPath path, String name)
    {    
        return (false);
    }
    
    @Override
    public final boolean rename(VfsPath path, String oldName, String newName)
    {        
        return (false);
    }    
    
    /**
     * Synchronized so the backend is asked only once, even with concurrent callers.
     */
    public final synchronized boolean isEncrypted()
    {
        if (cachedEncrypted == null)
            cachedEncrypted = delegate.isEncrypted();
        
        return (cachedEncrypted);
    }
    
    /**
     * Asks the backend only; a matching password is not stored, so setPassword is still needed
     * before opening entries.
     */
    public final boolean checkPassword(String pass)
    {
        return (delegate.checkPassword(pass));
    }
    
    public final String getPassword()
    {                  
        return (((String)password.get()));
    }
    
    public final void setPassword(String pass)
    {
        password.set(pass);
    }
    
    /**
     * Paths are returned as given; no mapping between virtual and real paths takes place.
     */
    @Override
    public final VfsPath getRealPath(VfsPath path) 
    {
        return (path);
    }

    @Override
    public final boolean createDirectory(VfsPath path, String name) 
    {
        return (false);
    }
    
    /**
     * Metodo di utilità che apre il flusso dati dell'elemento indicato.
     * 
     * @param entryName
     * @return
     */
    public final InputStream openEntryStream(String entryName) throws DataFormatException, WrongPasswordException, IOException    
    {
        // Takes a full entry name as the backend knows it, with no folder joining, and opens it
        // with the stored password.
        return (delegate.openEntry(entryName, getPassword()));
    }
    
    public final String getComment()
    {
        return (delegate.getComment());
    }
    
    public final String getArchiveName()
    {
        return (delegate.getPath());
    }
    
    public final int getEntryCount()
    {
        return (delegate.getEntryCount());
    }
}
