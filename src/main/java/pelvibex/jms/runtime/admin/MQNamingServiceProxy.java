/*
 * Client stub for the naming admin service: each operation is sent as a request over a shared
 * PelvibexKRPCObject and its reply is decoded. Every method follows the same path: get a writer (a
 * failure becomes IllegalOperationException), initialize it with the operation's request code,
 * write the arguments, send and wait under a lock on krpcObject, then read the result. Objects
 * travel in one of two layouts chosen by protocol version: at 3767 and above as length-prefixed
 * bytes from Converter, and below that as a class name followed by the object's own stream form.
 * Writers and readers are recycled in finally only after a reply has arrived.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.IllegalOperationException;
import pelvibex.jms.common.InvalidClassNameException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.common.UnsuccessfulOperationException;
import pelvibex.jms.md.JMSMetaData;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.INamingAdminService;
import pelvibex.jms.util.Converter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This object represents the proxy for the server MQNamingService.
 */
class MQNamingServiceProxy implements INamingAdminService, RtlErrorCodes
{
    /**
     * Shared by every method; its monitor pairs each send with its reply.
     */
    private final PelvibexKRPCObject krpcObject;

    MQNamingServiceProxy(PelvibexKRPCObject krpcObj)
    {
        krpcObject = krpcObj;
    }

    /**
     * Request 8206 sends the name as UTF, then the object. The reply is a single boolean, returned
     * as is.
     */
    public boolean bind(String name, Object object)
            throws ConnectionFailedException, ThreadInterruptedException,
                   IllegalOperationException, PelvibexException
    {
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        try
        {
            // This inner catch takes every Exception, so even an IOException from getRequestWriter
            // surfaces as IllegalOperationException rather than ConnectionFailedException.
            try
            {
                rw = krpcObject.getRequestWriter();
            }
            catch (Exception ex)
            {
                throw new IllegalOperationException(MQNamingServiceProxy.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_Object,bind_call_failed.",
                        ex);
            }

            rw.initializeRequest(8206);
            rw.writeUTF(name);
            // The layout follows the writer's version. At 3767 or above, Converter serializes the
            // object, which is sent as an int length followed by the bytes. Below 3767, the object
            // must be a JMSMetaData; its class name goes ahead of its toStream output, matching
            // how lookup and elements decode with createInstance and then fromStream.
            if(rw.getVersion() >= 3767 )
            {
                byte[] bytes = Converter.objecttoBytes(object);
                rw.writeInt(bytes.length);
                rw.write(bytes);
            }
            else
            {
                JMSMetaData adminObject = (JMSMetaData)object;
                rw.writeUTF(adminObject.getClass().getName());
                adminObject.toStream(rw, rw.getVersion());
            }

            // The request is fully built before the lock is taken. Send and reply wait then share
            // one lock, so no other thread synchronizing on krpcObject can send or read between
            // them.
            synchronized (krpcObject)
            {
                rw.sendRequest();
                rr = krpcObject.waitForReply();
            }
            // The boolean is read after the lock is released, from the reader this call received.
            return rr.readBoolean();
        }
        catch (InterruptedIOException iioex)
        {
            // Thread.interrupted tests and clears the flag: an interrupted caller gets
            // ThreadInterruptedException with its thread name, and the flag stays cleared. Without
            // the flag, the same exception is treated as a connection failure.
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQNamingServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_bind_;_Thread_interrupted::_",
                        Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQNamingServiceProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException::Unable_to_bind", iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQNamingServiceProxy.class,
                    "IO_ERROR",
                    "bind_call_failed_due_to_IOException.", ioex);
        }
        finally
        {
            // Only a received reply triggers recycling of both objects. If the send or wait
            // failed, rr is null and neither object is recycled here.
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }
    }

    /**
     * Request 8207 carries just the name, and the boolean reply is returned unchanged.
     */
    public boolean destroy(String name)
            throws ConnectionFailedException, ThreadInterruptedException,
                   IllegalOperationException, PelvibexException
    {
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        try
        {
            try
            {
                rw = krpcObject.getRequestWriter();
            }
            catch (Exception ex)
            {
                throw new IllegalOperationException(MQNamingServiceProxy.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_Object,destroy_call_failed.",
                        ex);
            }
            rw.initializeRequest(8207);
            rw.writeUTF(name);
            synchronized (krpcObject)
            {
                rw.sendRequest();
                rr = krpcObject.waitForReply();
            }
            return rr.readBoolean();
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQNamingServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_destroy_;_Thread_interrupted::_",
                        Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQNamingServiceProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException::Unable_to_destroy", iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQNamingServiceProxy.class,
                    "KERNEL_IO_ERROR",
                    "destroy_call_failed_due_to_IOException.", ioex);
        }
        finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }
    }

    /**
     * Request 8208 has no arguments. The whole reply is decoded into a Vector before returning, so
     * the returned enumeration never reads from the reader after finally has recycled it.
     */
    public Enumeration elements()
            throws ConnectionFailedException, ThreadInterruptedException,
                   IllegalOperationException, PelvibexException
    {
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        try
        {
            try
            {
                rw = krpcObject.getRequestWriter();
            }
            catch (Exception ex)
            {
                throw new IllegalOperationException(MQNamingServiceProxy.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_Object,call_to_get_Enumeration_of_elements_failed.",
                        ex);
            }

            rw.initializeRequest(8208);
            synchronized (krpcObject)
            {
                rw.sendRequest();
                rr = krpcObject.waitForReply();
            }

            // each element is preceded by a non-zero marker byte; zero ends the list
            Vector vc = new Vector();
            while (rr.readByte() != 0)
            {
                // Each entry is a class name followed by the object's fields: createInstance
                // builds an empty JMSMetaData through its no-arg constructor, and fromStream fills
                // it. This layout is used whatever the reply version, and an empty list is a
                // single zero byte that yields an empty enumeration.
                JMSMetaData adminObject = (JMSMetaData)createInstance(rr.readUTF());
                adminObject.fromStream(rr);

                vc.addElement(adminObject);
            }

            return vc.elements();
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQNamingServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_get_enumeration_of_adminObjects_;_Thread_interrupted::_",
                        Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQNamingServiceProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException::Unable_to_get_enumeration_of_adminObjects",
                        iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQNamingServiceProxy.class,
                    "IO_ERROR",
                    "Call_to_get_Enumeration_of_elements_failed_due_to_IOException.",
                    ioex);
        }
        finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }
    }

    /**
     * Request 8209 sends the name. The reply is decoded according to the reader's version, and no
     * separate not-found marker is read here.
     */
    public Object lookup(String name)
            throws ConnectionFailedException, ThreadInterruptedException,
                   IllegalOperationException, PelvibexException
    {
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        try
        {
            try
            {
                rw = krpcObject.getRequestWriter();
            }
            catch (Exception ex)
            {
                throw new IllegalOperationException(MQNamingServiceProxy.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_Object,lookup_call_failed_for_:_",
                        name, ex);
            }

            rw.initializeRequest(8209);
            rw.writeUTF(name);

            synchronized (krpcObject)
            {
                rw.sendRequest();
                rr = krpcObject.waitForReply();
            }
            // Below 3767 the reply holds a class name and the object's stream form, so the result
            // is always a JMSMetaData. At 3767 or above it holds an int length and that many
            // bytes, which Converter turns back into an object of any class.
            if(rr.getVersion() < 3767)
            {
                JMSMetaData adminObject = (JMSMetaData)createInstance(rr.readUTF());
                adminObject.fromStream(rr);
                return adminObject;
            }
            else
            {
                // The length read from the reply sizes the buffer, so a negative value fails when
                // the array is created.
                byte[] bytes = new byte[rr.readInt()];
                rr.readFully(bytes);
                try
                {
                    return Converter.bytesToObject(bytes);
                }
                catch (ClassNotFoundException e)
                {
                    // A class that cannot be found on this side becomes InvalidClassNameException
                    // carrying the original message.
                    throw new InvalidClassNameException(e.getMessage(), e);
                }
            }
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQNamingServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_lookup;_Thread_interrupted::_",
                        Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQNamingServiceProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException::Unable_to_lookup", iioex);
        }
        catch (IOException ioex)
        {
            // Any other IOException, whether from sending, waiting or reading the reply bytes,
            // becomes ConnectionFailedException naming the object that was looked up.
            throw new ConnectionFailedException(MQNamingServiceProxy.class,
                    "IO_ERROR",
                    "lookup_call_failed_for_object:_",
                    name, ioex);
        }
        finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }
    }

    /**
     * Request 8260 sends the name, then the object in the same version-dependent layout as the
     * two-argument bind, then ttl. The boolean reply is returned as is.
     */
    public boolean bind(String name, Object o, boolean ttl) throws
            ConnectionFailedException, ThreadInterruptedException,
            IllegalOperationException, PelvibexException
    {
        ClientRequestWriter rw = null;
        ClientReplyReader rr = null;
        try
        {
            try
            {
                rw = krpcObject.getRequestWriter();
            }
            catch (Exception ex)
            {
                throw new IllegalOperationException(MQNamingServiceProxy.class,
                        "UNBOUND_CONTEXT_ERROR",
                        "Failed_to_get_RequestWriter_Object,bind_call_failed.",
                        ex);
            }
            rw.initializeRequest(8260);
            rw.writeUTF(name);
            if(rw.getVersion() >= 3767 )
            {
                byte[] bytes = Converter.objecttoBytes(o);
                rw.writeInt(bytes.length);
                rw.write(bytes);
            }
            else
            {
                JMSMetaData adminObject = (JMSMetaData)o;
                rw.writeUTF(adminObject.getClass().getName());
                adminObject.toStream(rw, rw.getVersion());
            }
            // The ttl flag is written last, after the variable-length object data, so where it
            // sits in the request depends on which object layout was used above.
            rw.writeBoolean(ttl);

            synchronized (krpcObject)
            {
                rw.sendRequest();
                rr = krpcObject.waitForReply();
            }
            return rr.readBoolean();
        }
        catch (InterruptedIOException iioex)
        {
            if (Thread.interrupted())
                throw new ThreadInterruptedException(MQNamingServiceProxy.class,
                        "USER_THREAD_INTERRUPT_ERROR",
                        "Unable_to_bind_;_Thread_interrupted::_",
                        Thread.currentThread().getName(), iioex);
            else
                throw new ConnectionFailedException(MQNamingServiceProxy.class,
                        "KERNEL_IO_ERROR",
                        "InterruptedIOException::Unable_to_bind", iioex);
        }
        catch (IOException ioex)
        {
            throw new ConnectionFailedException(MQNamingServiceProxy.class,
                    "IO_ERROR",
                    "bind_call_failed_due_to_IOException.", ioex);
        }
        finally
        {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
        }
    }

  /**
   * Request 8261 has the same layout as the three-argument bind: name, object by version, then
   * ttl. Only the request code and the error texts differ.
   */
  public boolean rebind(String name, Object o, boolean ttl) throws
      ConnectionFailedException, ThreadInterruptedException,
      IllegalOperationException,PelvibexException
  {
    ClientRequestWriter rw = null;
    ClientReplyReader rr = null;
    try
    {
          try
          {
              rw = krpcObject.getRequestWriter();
          }
          catch (Exception ex)
          {
        throw new IllegalOperationException(MQNamingServiceProxy.class, "UNBOUND_CONTEXT_ERROR",
        "Failed_to_get_RequestWriter_Object,bind_call_failed.",ex);
          }
      rw.initializeRequest(8261);
      rw.writeUTF(name);
      if(rw.getVersion() >= 3767)
      {
          byte[] bytes = Converter.objecttoBytes(o);
          rw.writeInt(bytes.length);
          rw.write(bytes);
      }
      else
      {
          JMSMetaData adminObject = (JMSMetaData)o;
          rw.writeUTF(adminObject.getClass().getName());
          adminObject.toStream(rw, rw.getVersion());
      }
      rw.writeBoolean(ttl);

      synchronized (krpcObject)
      {
        rw.sendRequest();
        rr = krpcObject.waitForReply();
      }
      return rr.readBoolean();
    }
    catch (InterruptedIOException iioex)
    {
      if (Thread.interrupted())
        throw new ThreadInterruptedException(MQNamingServiceProxy.class, "USER_THREAD_INTERRUPT_ERROR", "Unable_to_rebind_;_Thread_interrupted::_",
        Thread.currentThread().getName(), iioex);
      else
        throw new ConnectionFailedException(MQNamingServiceProxy.class, "KERNEL_IO_ERROR", "InterruptedIOException::Unable_to_rebind", iioex);
    }
    catch (IOException ioex)
    {
      throw new ConnectionFailedException(MQNamingServiceProxy.class, "IO_ERROR", "rebind_call_failed_due_to_IOException.",ioex);
    }
    finally
    {
            if (rr != null)
            {
                rw.recycle();
                rr.recycle();
            }
    }
  }

 /**
  * Creates an object reflectively through its no-arg constructor. A missing class becomes
  * InvalidClassNameException, and any other Throwable, such as a constructor or access failure,
  * becomes UnsuccessfulOperationException; both name the class.
  */
 private Object createInstance(String className) throws
      UnsuccessfulOperationException,InvalidClassNameException,PelvibexException
  {
      try
      {
          return Class.forName(className).newInstance();
      }
      catch (ClassNotFoundException cnfe)
      {
          throw new InvalidClassNameException(MQNamingServiceProxy.class, "CLASS_NOT_FOUND_EXCEPTION", "Failed_in_new_instance_of:_", className, cnfe);
      }
      catch (Throwable ie)
      {
          throw new UnsuccessfulOperationException(MQNamingServiceProxy.class, "CLASS_NOT_INITIALIZED_EXCEPTION", "Class_not_initialized:_", className,
                  ie);
      }
  }
}
