package pelvibex.jms.rdbms;

/**
 * Error codes of the database layer. Extended by the error-code interfaces of the database
 * variants of the stores (e.g. tgms/rdbms TGMSErrorCodes).
 */
public interface DBErrorCodes
{
}
