/*
 * Supplies IGMSXaResource instances.
 */
package pelvibex.jms.gms;

public interface IGMSXaResourceFactory
{
    public IGMSXaResource getXaResource();
}
