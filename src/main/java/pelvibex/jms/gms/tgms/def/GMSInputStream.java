package pelvibex.jms.gms.tgms.def;

/**
 * A <code>GMSInputStream</code> is a <code>ByteArrayInputStream</code> that implements <code>DataInput</code>
 */

public class GMSInputStream extends java.io.ByteArrayInputStream implements java.io.DataInput
{

	/**
	 * It is same as <code>ByteArrayInputStream(byte[] buf)</code>
	 * @param buf
	 */
    public GMSInputStream(byte buf[])
	{
       super(buf);
    }

	/**
	 *  It is same as <code>ByteArrayInputStream(byte[] buf, int offset,int length)</code>
	 * @param buf
	 * @param offset
	 * @param length
	 */
	public GMSInputStream(byte buf[], int offset, int length)
	{
       super(buf, offset, length);
    }

    public final String readUTF(java.io.DataInput in) throws java.io.IOException
	{
	// The two-byte length counts encoded bytes, not characters.
	int utflen = readUnsignedShort();
	// Each char takes at least one byte, so utflen chars always fit.
	char str[] = new char[utflen];
	int c, char2, char3;
	int count = 0;
	int strlen = 0;

	while(count < utflen)
	{
	    c = readUnsignedByte();
	    // The high nibble gives the sequence length: 0-7 is one byte, 12-13 is two and 14 is
	    // three. Values 8-11 are continuation bytes and 15 is unused, so both are rejected.
	    switch (c >> 4) {
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		    /* 0xxxxxxx */
		    count++;
		    str[strlen++] = (char)c;
		    break;
		case 12: case 13:
		    /* 110x xxxx   10xx xxxx*/
		    count += 2;
		    // Checked before reading so a sequence cannot run past the declared length.
		    if (count > utflen)
			throw new java.io.UTFDataFormatException();
		    char2 = readUnsignedByte();
		    if ((char2 & 0xC0) != 0x80)
			throw new java.io.UTFDataFormatException();
		    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
		    str[strlen++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
		    break;
		case 14:
		    /* 1110 xxxx  10xx xxxx  10xx xxxx */
		    count += 3;
		    if (count > utflen)
			throw new java.io.UTFDataFormatException();
		    char2 = readUnsignedByte();
		    char3 = readUnsignedByte();
		    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
			throw new java.io.UTFDataFormatException();
		    // Three bytes yield at most 16 bits. Characters outside the BMP arrive as two such
		    // sequences, one per surrogate.
		    str[strlen++] = (char)(((c     & 0x0F) << 12) | ((char2 & 0x3F) << 6)  | ((char3 & 0x3F) << 0));
		    break;
		default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new java.io.UTFDataFormatException();
	    }
	}
	// The number of chars produced may be less than utflen
	return new String(str, 0, strlen);
    }

	/**
	 * See the general contract of the <code>readFully</code>
     * method of <code>DataInput</code>.
     *
     * @param     b   the buffer into which the data is read.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading all the bytes.
     */
	public void readFully(byte[] b) throws java.io.IOException
	{
	readFully(b, 0, b.length);
	}

	/**
	 * See the general contract of the <code>readFully</code>
     * method of <code>DataInput</code>.
     *
     * @param     b     the buffer into which the data is read.
     * @param     off   the start offset in the destination array
     *                  <code>b</code>
     * @param     len   the number of bytes to read.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading all the bytes.
     */
    public void readFully(byte[] b, int off, int lenn) throws java.io.IOException
	{
        int n = 0;
        while (n < lenn)
		{
            // read may return fewer bytes than asked, so loop until lenn bytes are in. -1 means
            // the buffer ended first.
            int count = read(b, off + n, lenn - n);
			if (count < 0)
			{
                throw new java.io.EOFException();
			}
            n += count;
		}
	}

	/**
	 * See the general contract of the <code>skipBytes</code>
     * method of <code>DataInput</code>.
     *
     * @param      n   the number of bytes to be skipped.
     * @return     the number of bytes actually skipped.
     */
	public int skipBytes(int n) throws java.io.IOException
	{
        int total = 0;
        int cur = 0;
        // skip returns 0 at the end of the buffer, so this can return less than n without
        // throwing. For n <= 0 it returns 0.
        while ((total<n) && ((cur = (int) skip(n-total)) > 0))
		{
            total += cur;
		}

        return total;
	}


	/**
	 * See the general contract of the <code>readBoolean</code>
     * method of <code>DataInput</code>.
     *
     * @return     the <code>boolean</code> value read.
     * @exception  EOFException  if this input stream has reached the end.
     */
    public boolean readBoolean() throws java.io.IOException
	{
        int ch = read();
	    if (ch < 0)
		{
            throw new java.io.EOFException();
		}

	    // Any nonzero byte reads as true.
	    return (ch != 0);
	}

	/**
	 * See the general contract of the <code>readByte</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next byte of this input stream as a signed 8-bit
     *             <code>byte</code>.
     * @exception  EOFException  if this input stream has reached the end.
     */
    public byte readByte() throws java.io.IOException
	{
        int ch = this.read();
	    if (ch < 0)
		{
            throw new java.io.EOFException();
		}

	    return (byte)(ch);
	}

	/**
	 * See the general contract of the <code>readUnsignedByte</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next byte of this input stream, interpreted as an
     *             unsigned 8-bit number.
     * @exception  EOFException  if this input stream has reached the end.
     */
    public int readUnsignedByte() throws java.io.IOException
	{
        int ch = this.read();
	    if (ch < 0)
		{
            throw new java.io.EOFException();
		}

	    return ch;
	}

	/**
	 * See the general contract of the <code>readShort</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next two bytes of this input stream, interpreted as a
     *             signed 16-bit number.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     */
    public short readShort() throws java.io.IOException
	{
        int ch1 = this.read();
	    int ch2 = this.read();
	    // Valid bytes are 0-255, so the OR is negative only when some read returned -1.
	    if ((ch1 | ch2) < 0)
		{
            throw new java.io.EOFException();
		}

	    // Big-endian; the cast restores the sign, e.g. 0xFF 0xFE gives -2.
	    return (short)((ch1 << 8) + (ch2 << 0));
	}

	/**
	 * See the general contract of the <code>readUnsignedShort</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next two bytes of this input stream, interpreted as an
     *             unsigned 16-bit integer.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     */
    public int readUnsignedShort() throws java.io.IOException
	{
	    int ch1 = this.read();
	    int ch2 = this.read();
	    if ((ch1 | ch2) < 0)
		{
            throw new java.io.EOFException();
		}

	    return (ch1 << 8) + (ch2 << 0);
	}

	/**
	 * See the general contract of the <code>readChar</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next two bytes of this input stream, interpreted as a
     *             <code>char</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     */
    public char readChar() throws java.io.IOException
	{
        int ch1 = this.read();
	    int ch2 = this.read();
	    if ((ch1 | ch2) < 0)
		{
            throw new java.io.EOFException();
		}

	    return (char)((ch1 << 8) + (ch2 << 0));
	}

	/**
	 * See the general contract of the <code>readInt</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next four bytes of this input stream, interpreted as an
     *             <code>int</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading four bytes.
     */
    public int readInt() throws java.io.IOException
	{
        int ch1 = this.read();
	    int ch2 = this.read();
        int ch3 = this.read();
        int ch4 = this.read();
	    if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
            throw new java.io.EOFException();
		}

	    // ch1 << 24 fills the sign bit, so a first byte of 0x80 or more gives a negative int.
	    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * See the general contract of the <code>readLong</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next eight bytes of this input stream, interpreted as a
     *             <code>long</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading eight bytes.
     */
    public long readLong() throws java.io.IOException
	{
	    // The left readInt runs first and becomes the high word. The low word is masked to stop
	    // sign extension: a low int of -1 must add 0xFFFFFFFF, not -1.
	    return ((long)(readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
    }

   /**
    * See the general contract of the <code>readFloat</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next four bytes of this input stream, interpreted as a
     *             <code>float</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading four bytes.
     * @see        java.lang.Float#intBitsToFloat(int)
     */
    public float readFloat() throws java.io.IOException
	{
        return Float.intBitsToFloat(readInt());
	}

   /**
    * See the general contract of the <code>readDouble</code>
     * method of <code>DataInput</code>.
     *
     * @return     the next eight bytes of this input stream, interpreted as a
     *             <code>double</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading eight bytes.
     * @see        java.lang.Double#longBitsToDouble(long)
     */
    public double readDouble() throws java.io.IOException
	{
        return Double.longBitsToDouble(readLong());
	}

    /**
     * Reading lines is not supported.
     * @return always null.
     */
    public String readLine() throws java.io.IOException
	{
        return null;
    }

    /**
     * Reads a string encoded in <em>modified UTF-8</EM> format from this stream.
     * @throws java.io.EOFException if this stream reaches the end before
     * reading all the bytes.
     * @throws java.io.UTFDataFormatException if the bytes do not represent
     * valid UTF-8 encoding of a Unicode string.
     */
    public String readUTF() throws java.io.IOException
	{
    	// Decodes from this stream's own buffer.
    	return readUTF(this);
    }
}
