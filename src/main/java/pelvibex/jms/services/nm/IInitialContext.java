package pelvibex.jms.services.nm;

import pelvibex.jms.common.PelvibexException;

import java.util.Vector;

/**
 * Read-only naming view: lookup of one object by name, and a listing of every name in the subtree
 * below this context.
 */
public interface IInitialContext
{
    /**
	 * Looks up the object bound under the given name.
	 * @param name name of the object.
	 * @exception PelvibexException If the lookup fails.
	 * @return Object for the given name.
	 */
    public Object lookup(String name) throws PelvibexException;


    /**
	 * Lists the names of the entire subtree of this context.
     *
     * @return <tt>Vector</tt> of the names of entire subtree
	 * @exception PelvibexException, if the listing fails.
	*/

    public Vector list() throws PelvibexException;
}
