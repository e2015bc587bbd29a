/*
 * Turns bytes written to an OutputStream into Logger calls at one level, which is INFO when none
 * is given. Single bytes are collected in a 5 KB buffer and logged as one message when it fills,
 * or on flush or close. Array writes bypass the buffer and log their text at once.
 */
package pelvibex.jms.runtime.log2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class  SystemStream extends OutputStream
{
    public static final int    BUFFER_SIZE =    5*1024;
    
    private Logger             logger;
    private Level              level;
    private byte[]             buffer;
    protected int              count;
    
    public SystemStream(Logger logger, Level level)
    {
        this.logger = logger;
        this.level  = level;
        if (this.level==null)
            this.level = Level.INFO;
        this.buffer = new byte[BUFFER_SIZE];
    }
    
	public void write(int b) throws IOException {
        // When count reaches 5120 the buffer is logged and count reset to 0, so the next byte
        // lands at index 0.
        this.buffer[this.count++] = (byte) b; 
        if (this.count == this.buffer.length)
            flush();
            
	}
    
    public void flush() throws IOException 
    {
        // Bytes are decoded with the platform default charset.
        String msg = new String (this.buffer, 0, this.count);;
        this.logger.log(this.level, msg );
        this.count = 0;
    }
    
	public void write (byte [] b, int off, int len) throws IOException
	{
        if	(b == null)
			throw new NullPointerException();
        else if ((off < 0) || (off > b.length) || (len < 0) ||
				 ((off + len) > b.length) || ((off + len) < 0))
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return;
        
        String msg = new String (b, off, len);
        // Chunks made only of whitespace, such as a lone line separator, are dropped.
        if ( msg.trim().length()  == 0 )
            return;
        if (this.level == null)
            return;
        
        this.logger.log(this.level, msg );
	}

    public void close() throws IOException
    {
        this.flush();
    }
}
