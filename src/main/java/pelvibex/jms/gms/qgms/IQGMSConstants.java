package pelvibex.jms.gms.qgms;

/**
 * Constants shared by the queue store classes.
 */
public interface IQGMSConstants
{
}
