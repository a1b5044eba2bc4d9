package it.medieval.library.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * La classe implementa un oggetto <i>java.io.InputStream</i> che 
 * espone un canale dati bufferizzato in lettura.<br><br>
 * 
 * La classe è l'implementazione di base dell'argomento bufferizzato 
 * per l'ereditarietà; le versioni ereditate devono gestire i campi 
 * per il buffer dati e per il limite del buffer stesso, oltre al suo 
 * indice interno di lettura dei byte - ovvero "buffer", "limit" e 
 * "position" - che vengono usati dal codice di base del 
 * <i>BufferInputStream</i> per gestire la lettura dal flusso dati.
 */
public class BufferInputStream extends InputStream
{
    private int bytesRead;
    protected byte[] buffer;
    /**
     * Valid unread bytes are buffer[position, limit). A limit of -1 means nothing has been loaded
     * yet.
     */
    protected int  limit, 
                   position;  
    /**
     * Set by close or by a subclass at end of data; from then on reads return -1 and skip returns
     * 0.
     */
    protected boolean endReached;                

    public BufferInputStream()
    {
        super();
        
        this.limit = -1;
    }            
               
    /**
     * Verifica se lo stream è stato chiuso o ha raggiunto la fine.
     * 
     * @return true se lo stream è stato chiuso o è terminato.
     */
    private synchronized boolean isEndReached()
    {   
        return (endReached);
    }
    
    /**
     * Resetta i campi del buffer.
     */
    private synchronized void resetBuffer()
    {
        position = 0;
        limit = -1;
    }
    
    /**
     * Verifica se il buffer è esaurito, ossia se l'indice ha raggiunto 
     * il limite del buffer stesso e, quindi, non c'è più nessun 
     * byte da leggere.
     * 
     * @return true se il buffer è esaurito.
     */
    private final synchronized boolean isBufferExhausted()
    {            
        return ((buffer == null || limit == -1 || position >= limit));
    }     
    
    /**
     * Riempie il buffer leggendo nuovi dati dal flusso di base; se 
     * non ci sono più dati si imposta l'indice per segnalare tale
     * condizione.
     * 
     * @return true se ci sono dati da leggere dal flusso.
     * @throws java.io.IOException
     */
    protected boolean fillBuffer() throws IOException
    {    
        // Subclasses override this. Before returning true they must leave buffer, position and
        // limit holding at least one unread byte.
        return (true);
    }   
    
    /**
     * Chiude il canale dati in modo che le prossime operazioni di 
     * lettura restituscano il marker di fine stream.
     * 
     * @see java.io.InputStream#close()
     */
    @Override
    public synchronized void close() throws IOException
    {            
        // The buffer array is kept. Subclasses close their own source after calling this.
        resetBuffer();
      
        endReached = true;
    }
    
    /**
     * Legge il prossimo byte dal buffer di memoria.
     * 
     * @return il byte letto, oppure -1 a fine stream.
     * @see java.io.InputStream#read()
     */
    @Override
    public final synchronized int read() throws IOException
    {
        if (isEndReached())
            return (-1);
        
        if (isBufferExhausted())
        {
            if (fillBuffer() == false)        
                return (-1);
        }
           
        bytesRead++;
        
        return (buffer[position++] & 0XFF);
    }    
    
    /**
     * Legge fino ad un massimo di <i>b.length</i> byte dal buffer di 
     * memoria.
     * 
     * @param b
     * @return il numero dei byte letti.
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public final int read(byte[] b) throws IOException
    {
        // A null array is passed as len -1, not 0, so it reaches the null check and throws
        // NullPointerException instead of returning 0.
        return (read(b, 0, ((b != null) ? b.length : -1)));
    }
    
    /**
     * Legge fino ad un massimo di <i>len</i> byte dal buffer di 
     * memoria.
     * 
     * @param b
     * @param offset
     * @param len
     * @return il numero dei byte letti.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(byte[] b, int offset, int len) throws IOException
    {        
        int length, total;
                        
        if (isEndReached())
            return (-1);

        // Order matters here. A closed or ended stream returns -1 first, and len 0 then returns 0
        // before the array and bounds are checked.
        if (len == 0)
            return (0);
        else if (b == null)
            throw (new NullPointerException("Input array is null."));
        else if (offset < 0 || len < 0)            
            throw (new IndexOutOfBoundsException("Negative \"off\" or \"len\" parameter."));
        else if (offset + len > b.length)            
            throw (new IndexOutOfBoundsException("\"off + len\" greater than input buffer size."));

        total = 0;
                
        while (len > 0)
        {   
            // The lock is held per chunk, so other readers can interleave between chunks of one
            // call.
            synchronized (this)
            {
                if (isBufferExhausted())
                {
                    if (fillBuffer() == false)
                    {
                        // -1 only when nothing was copied in this call; a partial read returns its
                        // count.
                        total = (total != 0 ? total : -1);

                        break;
                    }
                }       

                // Copies at most what is left in the buffer. E.g. limit 100, position 90, len 25:
                // copy 10, refill, then copy 15.
                length = (limit - position);

                if (len <= length)
                    length = len;

                System.arraycopy(buffer, position, b, offset, length);

                len -= length;
                offset += length;
                total += length;
                position += length;
                bytesRead += length;
            }
        }

        return (total);
    }
    
    /**
     * Avanza l'indice di lettura byte di <i>n</i> byte nel buffer.
     * 
     * @param n
     * @return il numero dei byte avanzati.
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public final long skip(long n) throws IOException
    {
        int len, length, total;

        if (isEndReached() || n <= 0L)
            return (0L);        
        else
            len = ((int)(n & 0X7FFFFFFF));

        total = 0;

        while (len > 0)
        {   
            synchronized (this)
            {
                if (isBufferExhausted())
                {
                    // Stops at end of data and returns the bytes actually skipped, never -1.
                    if (fillBuffer() == false)     
                        break;
                }       

                length = (limit - position);

                if (len <= length)
                    length = len;

                len -= length;
                total += length;
                position += length;
                bytesRead += length;
            }
        }

        return ((long)total);
    }
}
