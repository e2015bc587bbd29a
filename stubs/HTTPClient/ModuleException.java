/*
 * Stand-in for HTTPClient.ModuleException, thrown by the HTTPClient library when one of its
 * request-processing modules fails.
 */
package HTTPClient;

public class ModuleException extends Exception
{
    public ModuleException(String msg)
    {
        super(msg);
    }
}
