package pelvibex.jms.runtime.common.lm;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.InvalidFileNameException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.lm.PelvibexLMErrorCodes;
import pelvibex.jms.runtime.TRACE;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.BytesMessage;

/**
 * Package access only and used only for writing the stream directly onto a file specified by name
 *
 * @exclude
 */
class LMFileWriter implements PelvibexLMErrorCodes
{
	private String targetFileName;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Stays 0 until setFragmentSize is called, so it has to be set before writeFragment.
	 */
	private int fragmentSize = 0;

	//if overWrite is false, an existing file is deleted first; otherwise the existing file is opened and written over
	LMFileWriter(String fileName, boolean overWrite) throws PelvibexException
	{
		this.targetFileName = fileName;
		try
		{
			File file = new File(fileName);
			if(file.exists())
			{
				if(!overWrite)
				{
					if(TRACE.LMS > 1)
					{
						System.out.println(FMQI18Nutil.getL10NMsg(LMFileWriter.class,"Target_file_already_exists."));
						System.out.println(FMQI18Nutil.getL10NMsg(LMFileWriter.class,"Deleting_the_file._File_name_->_",fileName));
					}

					if(file.delete())
					{
						if(TRACE.LMS > 1)
							System.out.println(FMQI18Nutil.getL10NMsg(LMFileWriter.class,
								"Target_File_deleted_successfully._File_name_:_",fileName));
					}
				}
			 }
			 // The parent path is taken from the last File.separator; a name without one uses the
			 // current directory.
			 int sepIndex = fileName.lastIndexOf(File.separator);
			 String dirName = sepIndex < 0 ? "." : fileName.substring(0, sepIndex);
			 File dir = new File(dirName);
			 if(!dir.exists())
			 {
			 	 if(TRACE.LMS > 3)
			 		System.out.println(FMQI18Nutil.getL10NMsg(LMFileWriter.class,
						"Target_directory_does_not_exist._Creating_target_path._Target_Path_::_",dirName));
				// mkdir makes only the last directory level, so the parent of dirName must already
				// exist.
				dir.mkdir();
			 }

			// Mode "rw" creates the file if it is missing. An existing file opened with overWrite
			// true keeps its old length until setLength is called.
			randomAccessFile = new RandomAccessFile(targetFileName,"rw");
			//locating to start of the file
			randomAccessFile.seek(0);
		}
		catch(IOException e)
		{
			throw new InvalidFileNameException(LMFileWriter.class,"LM_INVALID_TARGET_FILE",
				"Target_file_Name_:_",targetFileName,e);
		}
	}

	public void writeFragment(BytesMessage bytesMessage, long num) throws PelvibexException
	{
		try
		{
			// Uses the same 1-based layout as the reader: with fragmentSize 1024, fragment 3 goes
			// at offset 2048. Fragments can therefore arrive in any order.
			long filePointer = fragmentSize*(num-1);
			//locate to the offset we want to write data to
			randomAccessFile.seek(filePointer);
			int readBytes=0;
			byte[] fileContent = new byte[fragmentSize];

			// The last fragment can be shorter than fragmentSize, so only the bytes actually read
			// are written.
			readBytes= bytesMessage.readBytes(fileContent);
			randomAccessFile.write(fileContent,0,readBytes);
		}
		catch(Exception e)
		{
			if(TRACE.LMS>1)
			{
				e.printStackTrace();
			}
			throw new UnsuccessfulOperationException(LMFileWriter.class,"LM_WRITE_DATA_ERROR",
				"_Target_file_name_:_",targetFileName,e);
		}
	}

	public void close() throws IOException
	{
		randomAccessFile.close();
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
		return -1;
	}

	/**
	 * Truncating to the final length drops stale trailing bytes left over when a longer existing
	 * file was overwritten.
	 */
	void setLength(long len) throws PelvibexException
	{
		try
		{
			randomAccessFile.setLength(len);
		}
		catch(IOException e)
		{
			if(TRACE.LMS>1)
			{
				e.printStackTrace();
			}
			throw new UnsuccessfulOperationException(LMFileWriter.class,"LM_UNABLE_TO_SAVE_TARGET_FILE",
				"_Target_file_Name_:_",targetFileName,e);
		}
	}

	void setFragmentSize(int len)
	{
		this.fragmentSize=len;
	}

}
