package it.medieval.library.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * La classe implementa un oggetto <i>java.io.InputStream</i> che 
 * espone un canale dati bufferizzato in lettura.
 */
public final class WrappedInputStream extends BufferInputStream
{    
    private final InputStream source;
    
    /**
     * <i>Costruttore standard (completo).</i>
     * 
     * @param source
     */
    public WrappedInputStream(InputStream source)
    {
        super();
        
        if (source == null)
            throw (new NullPointerException("Given InputStream is null."));                
        
        this.source = source;      
        
        // 4 << 14 = 65536 bytes per refill.
        buffer = new byte[4 << 14];
    }    
    
    /**
     * Riempie il buffer leggendo nuovi dati dal flusso di base; se 
     * non ci sono più dati si imposta l'indice per segnalare tale
     * condizione.
     * 
     * @return true se ci sono dati da leggere dal flusso.
     * @throws java.io.IOException
     */
    @Override
    protected final boolean fillBuffer() throws IOException
    {            
        position = 0;
        
        // With a non-empty buffer, read blocks until it returns at least one byte or -1, so a true
        // result always leaves limit > 0.
        limit = source.read(buffer);
        
        if (limit == -1)
        {
            // Marks the end so later reads return -1 without touching the source again.
            endReached = true;
            
            return (false);
        }
        
        return (true);
    }    
    
    /**
     * Restituisce il numero dei byte in attesa di essere letti.
     * 
     * @return il numero dei byte in coda.
     * @see java.io.InputStream#available()
     */
    @Override
    public final int available() throws IOException
    {
        int count;
        
        count = source.available();
        
        if (count >= 0)
        {
            synchronized (this)
            {
                count += (limit != -1 ? (limit - position) : 0);
            }
        }
        
        return (count);
    }
    
    /**
     * Chiude lo stream.
     * 
     * @see java.io.InputStream#close()
     */
    @Override
    public final void close() throws IOException
    {  
        // The base close runs first, so the stream reads as ended even if source.close throws.
        super.close();
        
        source.close();
    }    
}
