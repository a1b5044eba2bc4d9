/*
 * File output stream whose close closes the file first and then, in a finally block, tries to set
 * the stored time. Because the time is set in finally, the stamp is tried even when closing
 * throws. Any error from setting it, and its boolean result, are dropped.
 */
package it.medieval.library.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Flusso di scrittura su file che, alla chiusura, imposta la data di 
 * ultima modifica indicata (se positiva).
 */
public final class TimestampFileOutputStream extends FileOutputStream
{    
    private final File file;                 
    private final long lastModified;                        
        
    public TimestampFileOutputStream(File file, long lastModified) throws FileNotFoundException
    {
        super(file);
                
        this.file = file;
        this.lastModified = lastModified;
    }
    
    @Override
    public final void close() throws IOException
    {
        try
        {
            // The stream is closed before the time is set, so no write through it can follow the
            // stamp.
            super.close();
        }
        finally 
        {            
            // A zero or negative time leaves the timestamp the system gave the file.
            if (lastModified > 0L)
            {
                try
                {
                    file.setLastModified(lastModified);
                }
                catch (Throwable t) { /* ignored */ }
            }
        }
    }
}
