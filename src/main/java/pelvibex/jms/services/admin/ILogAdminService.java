package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

/**
 * Read access to the server's output and error logs. Each reader comes in three forms. The first
 * returns at most the last numOfLines lines. The second returns the same for a date given as a
 * 'yyyyMMdd' string. The third returns a window ending at endLine: with endLine 500 and maxLines
 * 100 it covers lines 400 to 500. The count methods report how many out or error files exist,
 * either overall or for one date, so a caller can size its reads before fetching text.
 */
public interface ILogAdminService
{
	/**
     * Returns the contents of the output log file. It returns at most the last <CODE>numOfLines</CODE> lines of this log file.
     * @Param int numOfLines means maximum number of lines that
	 * @Returns - String data of the log file
	 * @Throws PelvibexException
    */
    public String getOutLogString ( int numOfLines) throws PelvibexException;

    /**
     * Returns the contents of the error log file. It returns at most the last <CODE>numOfLines</CODE> lines of this log file.
     * @Param int numOfLines means maximum number of lines that
	 * @Returns  String data of the log file
	 * @Throws PelvibexException
    */
	public String getErrorLogString ( int numOfLines) throws PelvibexException;

	/**
     * Returns the contents of the output log file. It returns at most the last <CODE>numOfLines</CODE> lines of this log file.
	 * @param date Date for which logs are needed in format 'yyyyMMdd'
 	 * @param numOfLines means maximum number of last lines of output log file that has to be returned.
 	 * @Returns String data of the log file
	 * @Throws PelvibexException
	    */
    public String getOutLogString ( String date, int numOfLines) throws PelvibexException ;

    /**
     * Returns the contents of the error log file. It returns at most the last <CODE>numOfLines</CODE> lines of this log file.
	 * @param date Date for which logs are needed in format 'yyyyMMdd'
  	 * @param numOfLines means maximum number of last lines of error log file that has to be returned.
  	 * @Returns String data of the log file
	 * @Throws PelvibexException
	 */
    public String getErrorLogString ( String date, int numOfLines) throws PelvibexException ;

	/**
     * Returns the contents of the error log file from <CODE>(endLine - maxLines) to <CODE>endLine</CODE>.
     * @param endLine Last line number that should be included in the generated log file string.
     * @param maxLines Maximum number of lines that should be returned.
  	 * @Returns - String data of the log file
	 * @Throws PelvibexException
	 */
    public String getErrorLogString( String date,int endLine,int maxLines,int startLine )
		throws PelvibexException;

    /**
     * Returns the contents of the output log file from <CODE>(endLine - maxLines) to <CODE>endLine</CODE>.
     * @param endLine Last line number that should be included in the generated log file string.
     * @param maxLines Maximum number of lines that should be returned.
	 * @Returns - String data of the log file
	 * @Throws PelvibexException
	 */
  public String getOutLogString( String date,int endLine,int maxLines,int startLine )
		throws PelvibexException;

   /**
     * Returns the number of error log files that are available
	 * @Returns total number of error log file that are available.
	 * @Throws PelvibexException
	*/
    public int getNoOfFiles (  ) throws PelvibexException;

    /**
     * Returns the number of error log files that are available
	 * @Returns total number of error log file that are available.
	 * @Throws PelvibexException
	*/
  public int getNoOfErrorFiles ( ) throws PelvibexException;

    /**
     * Returns the number of out log files that are available
	 * @Returns total number of out log file that are available.
	 * @Throws PelvibexException
	*/
  public int getNoOfOutFiles ( ) throws PelvibexException;

	/**
     * Returns the number of error log files that are available for the particular date specified.
	 * @Param - date  - Date for which number of error files are needed in format 'yyyyMMdd'
	 * @Returns total number of error log files that are available for the particular date.
	 * @Throws PelvibexException
	*/
  public int getNoOfErrorFiles ( String date) throws PelvibexException ;

  /**
     * Returns the number of out log files that are available for the particular date specified.
	 * @Param - date  - Date for which number of out files are needed in format 'yyyyMMdd'
	 * @Returns total number of out log file that are available for the particular date.
	 * @Throws PelvibexException
	*/
  public int getNoOfOutFiles ( String date) throws PelvibexException ;
}
