package pelvibex.jms.services.admin;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;

/** This is naming manager which can be used to administer the
 * persistent naming support offered by the server.
 */
public interface INamingAdminService
{
	 /** Creates a new object with the specified name. The object has to be
	  * a valid resource for the JNDI implementation used.
	  *
	  * @param name - User defined name of the Object.
	  * @param object - Object to be bound to the above name.
	  */
	 public boolean bind(String name, Object object) throws PelvibexException;


	 /**
	  Binds the given object with the supplied name.If name already exists then
	  * the object would be over written if allowOverwrite is true.
	  *
	  * @param name - User defined name of the Object.
	  * @param object - Object to be bound to the above name.
	  * @param allowOverwrite - if set to true, then the old object would be deleted.
	  *			if set to false a NameException is thrown.
	  */
	 public boolean bind(String name, Object object, boolean allowOverwrite) throws PelvibexException;


	 /**
	  * Destroys the object with the specified name.
	  *
	  * @param name - User defined name of the Object.
	  */
	 public boolean destroy(String name) throws PelvibexException;


	 /**
	  * Returns a list of all the objects in the naming store at this time.If the name space
	  * is not supported this returns jre.util.Enumaration

	  */
	 public Enumeration elements() throws PelvibexException;


	 /**
	 Looks up the object with the specified name.

	  * @param name - Name of the object to be retrieved.
	  * If the Hierarchical naming or any kind of JNDIDirectoryNameSpace is used
	  * then the name may refer to the fully qualifies name.

	  */
	 public Object lookup(String name) throws PelvibexException;

	 /**
	  * Creates a new object with the specified name. The object has to be
	  * a valid resource for the JNDI implementation used.
	  *
	  * @param name - User defined name of the Object.
	  * @param object - Object to be bound to the above name.
	  * @param doCheck - When doCheck is set to true, then
	  * the object may be stored if the name does not exist.
	  *  if the object already exists it may be overwritten.
	  */
	 public boolean rebind(String name, Object object, boolean doCheck) throws PelvibexException;

}
