package pelvibex.jms.nm;

/**
 * Error codes of the naming managers.
 */
public interface NmErrorCodes
{
}
