package pelvibex.jms.common;

/**
 * Root of the error-code interfaces of the server components and metadata; same ERR_X = "X"
 * convention as PelvibexErrorCodes.
 */
public interface CommonErrorCodes
{
}
