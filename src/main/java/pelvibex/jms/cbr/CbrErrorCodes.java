/*
 * Collects the error keys and message texts that the content-based routing classes pass to
 * PelvibexException, such as the stream-write key used when the cbr2 MatchingSetInfo fails to
 * serialize. The constants are grouped by the stage that reports them: factory startup, selector
 * parsing and tokenizing, predicate building, member identifiers, stream I/O and bracket
 * expressions.
 */
package pelvibex.jms.cbr;

import pelvibex.jms.common.PelvibexErrorCodes;

/**
 * Each error comes as a pair: the ERR_ constant is the code key, and the constant without the
 * prefix is its readable message text. The interface extends PelvibexErrorCodes, so implementers
 * see both sets of codes.
 */
public interface CbrErrorCodes extends PelvibexErrorCodes {

    /**
     * Reported when the selector factory cannot start.
     */
    String ERR_STARTUP_FAILURE_ERROR="STARTUP_FAILURE_ERROR";
    String STARTUP_FAILURE_ERROR="Failed to startup CBR's MessageSelectorFactory";

    /**
     * Parse errors for a whole selector string, including tokens left over after a complete
     * expression.
     */
    String ERR_FAILED_TO_PARSE_SELECTOR="FAILED_TO_PARSE_SELECTOR";
    String FAILED_TO_PARSE_SELECTOR="Failed to parse selector.";

    String ERR_INVALID_TOKENS_AT_EOS="INVALID_TOKENS_AT_EOS";
    String INVALID_TOKENS_AT_EOS="Invalid tokens found at the end of selector string.";

    String ERR_INVALID_SELECTOR_EXPRESSION="INVALID_SELECTOR_EXPRESSION";
    String INVALID_SELECTOR_EXPRESSION="Invalid selector expression.";

    /**
     * Tokenizer errors: bad arguments, a second token pushed back before the first was read again,
     * input ending early, and a number that does not parse as an integer.
     */
    String ERR_INVALID_ARGUMENTS_TO_TOKENIZER="INVALID_ARGUMENTS_TO_TOKENIZER";
    String INVALID_ARGUMENTS_TO_TOKENIZER="Invalid arguments passed to tokenizer.";

    String ERR_ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS="ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS";
    String ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS="Attempt to putback multiple tokens.";

    String ERR_END_OF_STREAM_ENCOUNTERED="END_OF_STREAM_ENCOUNTERED";
    String END_OF_STREAM_ENCOUNTERED="End of Stream reached.";

    String ERR_INVALID_INTEGER_PARSED="INVALID_INTEGER_PARSED";
    String INVALID_INTEGER_PARSED="Invalid integer parsed.";


  	/**
  	 * Errors raised while building predicates from a parsed selector.
  	 */
  	String ERR_INVALID_OPERATOR="INVALID_OPERATOR";
    String INVALID_OPERATOR="Invalid Operator Specified";

  	String ERR_INVALID_PREDICATE_NAME="INVALID_PREDICATE_NAME";
    String INVALID_PREDICATE_NAME="Invalid_Predicate_Name";

  	String ERR_INVALID_PREDICATE_NODETYPE="INVALID_PREDICATE_NODETYPE";
    String INVALID_PREDICATE_NODETYPE="Invalid_Predicate_Node_type";


  	/**
  	 * Errors for the consumer, group and selector identifiers handed to the routing code.
  	 */
  	String ERR_INVALID_CONSUMER_ID="INVALID_CONSUMER_ID";
    String INVALID_CONSUMER_ID="Invalid_Consumer_Id";

  	String ERR_INVALID_GROUP_ID="INVALID_GROUP_ID";
    String INVALID_GROUP_ID="Invalid_Group_Id";

  	String ERR_INVALID_MESSAGE_SELECTOR="INVALID_MESSAGE_SELECTOR";
    String INVALID_MESSAGE_SELECTOR="Invalid_Message_Selector";

  	/**
  	 * Stream I/O errors; the write pair is the key passed when serializing a matched set fails.
  	 */
  	String ERR_READ_FROM_STREAM_FAILURE_ERROR="READ_FROM_STREAM_FAILURE_ERROR";
    String READ_FROM_STREAM_FAILURE_ERROR="Error encountered while trying to read data from InputStream";

  	String ERR_WRITE_TO_STREAM_FAILURE_ERROR="WRITE_TO_STREAM_FAILURE_ERROR";
    String WRITE_TO_STREAM_FAILURE_ERROR="Error encountered while trying to write data to OutputStream";

  	/**
  	 * Reported when a square bracket appears inside another square bracket.
  	 */
  	String ERR_NESTED_SQUARE_BRACKETS_NOT_SUPPORTED="NESTED_SQUARE_BRACKETS_NOT_SUPPORTED";
    String NESTED_SQUARE_BRACKETS_NOT_SUPPORTED="Nested Square brackets not supported in the current release, Please wait for future releases from Examplesoft ...";

  	String ERR_INVALID_EXPRESSION_WITHIN_SQUARE_BRACKET="INVALID_EXPRESSION_WITHIN_SQUARE_BRACKET";
    String INVALID_EXPRESSION_WITHIN_SQUARE_BRACKET="Invalid expression within square brackets ";

  	String ERR_UNSUPPORTED_SELECTOR="ERR_UNSUPPORTED_SELECTOR";

}
