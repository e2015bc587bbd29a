package pelvibex.jms.common;

/**
 * Root of the client error-code interfaces. By convention each error is a pair of String
 * constants: ERR_X = "X" is the code and, optionally, X = "readable text" its message
 * (see PelvibexException.startup).
 */
public interface PelvibexErrorCodes
{
}
