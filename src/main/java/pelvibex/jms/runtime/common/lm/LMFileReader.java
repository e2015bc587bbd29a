/*
 * Reads a file in fixed-size, 1-based fragments into JMS BytesMessages. The constructor opens the
 * file read-only; setFragmentSize should be called before readFragment, since every fragment
 * offset is derived from it.
 */
package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IOOperationFailureException;
import pelvibex.jms.common.InvalidFileNameException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.lm.LMDefaultConfiguration;
import pelvibex.jms.runtime.TRACE;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.BytesMessage;

/**
 * Package access only
 *
 * @exclude
 */
class LMFileReader implements PelvibexLMErrorCodes
{

	private String sourceFileName;
	private RandomAccessFile randomAccessFile = null;
	private int fragmentSize=LMDefaultConfiguration.FRAGMENT_SIZE;

	LMFileReader(String sourceFileName) throws PelvibexException
	{
		this.sourceFileName = sourceFileName;
		try
		{
			randomAccessFile = new RandomAccessFile(this.sourceFileName,"r");
		}
		catch(IOException e)
		{
			// An open failure is reported with the file name and the cause.
			throw new InvalidFileNameException(LMFileReader.class,"LM_INVALID_SOURCE_FILE",
				"Source_file_Name_:_",this.sourceFileName,e);
		}
	}

	long getSize()
	{
		try
		{
			return randomAccessFile.length();
		}
		catch(IOException e)
		{
			if(TRACE.LMS>1)
			{
				e.printStackTrace();
			}

		}
		// -1 stands for a length that could not be read.
		return -1;
	}

	void setFragmentSize(int fSize)
	{
		this.fragmentSize=fSize;
	}
	int readFragment(BytesMessage bytesMessage, long num) throws PelvibexException
	{
		try
		{
			// The int is widened to long, so a fragment size of 1024 with fragment 3 gives offset
			// 2048.
			long filePointer = fragmentSize*(num-1);
			//locate to the offset we want to read data from
			randomAccessFile.seek(filePointer);
			int readBytes=0;
			byte[] fileContent = new byte[fragmentSize];
			//read up to one fragment, or to the end of file
			readBytes=randomAccessFile.read(fileContent);
			// Only the bytes actually read are written, so the last fragment may be shorter than
			// the fragment size.
			bytesMessage.writeBytes(fileContent,0,readBytes);
			return readBytes;
		}
		catch(Exception e)
		{

			throw new IOOperationFailureException(LMFileReader.class,"LM_READ_DATA_ERROR",
				"_Source_file_name_fragment_error",sourceFileName,new Long(num),e);
		}
	}


	void close() throws IOException
	{
		randomAccessFile.close();
	}
}
