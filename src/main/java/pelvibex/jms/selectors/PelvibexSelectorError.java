/*
 * Maps integer selector error codes to a short code name and a readable message through two
 * parallel arrays indexed by the code.
 */
package pelvibex.jms.selectors;

/**
 * 
 * This class encapsulates various error codes and their messages for Message Selectors.
 */
public class PelvibexSelectorError {
	/**
	 * The constants 1 to 9 index both arrays; index 0 holds the general invalid-selector entry,
	 * which has no named constant.
	 */
	public final static int ERROR_PARSING_SELECTOR = 1;
	public final static int INVALID_EXPRESSION = 2;
	public final static int INVALID_ARGUMENTS_TO_TOKENIZER = 3;
	public final static int ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS = 4;
	public final static int NO_SUCH_ELEMENT = 5;
	public final static int END_OF_STREAM_ENCOUNTERED = 6;
	public final static int INVALID_INTEGER_PARSED = 7;
	public final static int DIVISION_BY_ZERO = 8;
	public final static int INVALID_TOKENS_AT_EOS = 9;

	/**
	 * The order must stay aligned with strErrMsg and the constants, since both getters index by
	 * the same code.
	 */
	public final static String[] strErrCode = { "INVALID_MESSAGE_SELECTOR", "ERROR_PARSING_SELECTOR", "INVALID_EXPRESSION", "INVALID_ARGUMENTS_TO_TOKENIZER",
			"ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS", "NO_SUCH_ELEMENT", "END_OF_STREAM_ENCOUNTERED", "INVALID_INTEGER_PARSED", "DIVISION_BY_ZERO",
			"INVALID_TOKENS_AT_EOS" };

	public final static String[] strErrMsg = { "Invalid Message selector", "Error Parsing Selector", "Invalid Expression", "Invalid Arguments To Tokenizer",
			"Attempt to put back multiple tokens", "No Such Element", "End of stream encountered", "Invalid integer parsed", "Division By Zero",
			"Invalid tokens found at end of Selector String" };

	/**
	 * Returns null for a code outside the array, such as -1 or 10; DIVISION_BY_ZERO (8) gives
	 * "Division By Zero".
	 */
	public static String getErrMessage(int nErrCode) {
		if (nErrCode >= 0 && nErrCode < strErrMsg.length) {
			return strErrMsg[nErrCode];
		} else {
			return null;
		}
	}

	public static String getErrCode(int nErrCode) {
		if (nErrCode >= 0 && nErrCode < strErrCode.length) {
			return strErrCode[nErrCode];
		} else {
			return null;
		}
	}
}
