/*
 * Carries out each snooper administration operation as one round trip over a shared KRPC object. A
 * method gets a request writer, initializes it with a number used by no other method here, and
 * appends any arguments; then, holding the lock on the KRPC object, it sends the request and waits
 * for the reply. Methods that return data decode it from the reply after the lock is released,
 * while the others only wait for the reply to arrive. Each round trip turns an
 * InterruptedIOException into ThreadInterruptedException if the calling thread was interrupted,
 * and into ConnectionFailedException otherwise; any other IOException also becomes
 * ConnectionFailedException. Writer and reply are recycled in finally only when a reply was
 * obtained.
 */
package pelvibex.jms.runtime.admin;

import pelvibex.jms.common.ConnectionFailedException;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.ThreadInterruptedException;
import pelvibex.jms.runtime.RtlErrorCodes;
import pelvibex.jms.runtime.krpc.ClientReplyReader;
import pelvibex.jms.runtime.krpc.ClientRequestWriter;
import pelvibex.jms.runtime.krpc.PelvibexKRPCObject;
import pelvibex.jms.services.admin.ISnooperAdminService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds only the KRPC object. Each method locks that object rather than the proxy, so calls
 * through separate proxies that share one KRPC object are serialized against each other as well.
 */
class MQSnooperServiceProxy implements ISnooperAdminService, RtlErrorCodes
{
    /**
     * KRPC Object
     */
    private final PelvibexKRPCObject rpcObject;

    /**
     * Create an Instance of MQSnooperServiceProxy
     * @param rpcObject KRPC object for communication
     */

    MQSnooperServiceProxy(PelvibexKRPCObject rpcObject)
    {
        // The object is stored as given and is used again on every call to get a writer and a
        // reply, and as the lock.
        this.rpcObject=rpcObject;
    }

    /**
     * Get Registered destinations
     * @return Registered destinations
     * @throws PelvibexException
     */
    public Enumeration getRegisteredSnooperDestinations() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        // Declared before the try so the finally block can see them; reply stays null until
        // waitForReply returns, and that null is what tells finally that nothing was received.
        ClientRequestWriter writer = null;
        ClientReplyReader   reply = null;

        try
        {
            // The writer is obtained and filled outside the lock, so only the send and the wait
            // for the reply hold the shared object.
            writer=rpcObject.getRequestWriter();
            // Request number 8104 takes no arguments, and its reply is read below as an int count
            // followed by that many UTF strings.
            writer.initializeRequest(8104);

            // The lock covers the send and the wait together, so another thread cannot send on the
            // same object between this request and its reply.
            synchronized(rpcObject)
            {
                    //synchronize the threads so as to ensure

                    //serialization on the channel Streams.

                writer.sendRequest();
                // Blocks until a reply arrives; an InterruptedIOException from here or from
                // sendRequest goes to the first catch.
                reply=rpcObject.waitForReply();
            }

            // A Vector is filled so that its elements() can serve as the Enumeration this method
            // returns.
            Vector destinations = new Vector();
            int size;

            // The count comes first and bounds the loop, so the reader must hold exactly this many
            // strings after it.
            size = reply.readInt();

            // A reply of 2, "Q1", "Q2" gives an enumeration of Q1 then Q2; a count of 0 or less
            // skips the loop and gives an empty enumeration.
            for (int i = 0; i < size; i++)
                 destinations.addElement(reply.readUTF());

            // The enumeration walks the Vector built in this call, which no other code holds a
            // reference to.
            return destinations.elements();
        }
        catch(InterruptedIOException ioex)
        {
              // Thread.interrupted() both tests and clears the flag, which separates an interrupt
              // of the calling thread from an InterruptedIOException raised while the flag is
              // clear.
              if(Thread.interrupted())
              {
                  //reset the interrupt status of the current thread
                  throw new ThreadInterruptedException(
                              MQSnooperServiceProxy.class,
                              "USER_THREAD_INTERRUPT_ERROR",
                              "Unable_to_get_Registered_Destinations_in_the_snooper_;_Thread_interrupted::_",
                              Thread.currentThread().getName(), ioex);
              }
              else
              {
                   // KERNEL_IO_ERROR marks an InterruptedIOException with no thread interrupt, as
                   // distinct from the IO_ERROR used for other I/O failures.
                   throw new ConnectionFailedException(
                                MQSnooperServiceProxy.class,
                                "KERNEL_IO_ERROR",
                                "InterruptedIOException::Unable_to_get_Registered_Destinations_in_the_snooper_",
                                 ioex);
              }

        }
        catch(IOException e)
        {
             // Any other IOException, from writing, sending, waiting or decoding the reply, is
             // reported as a connection failure with the IO_ERROR key.
             throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "IO_ERROR",
                           "IOException::Unable_to_get_Registered_Destinations_in_the_snooper_",
                           e);
        }
        finally
        {
              //release the resources of the reader and writer
              if(reply!=null)
              {
                // Both objects are recycled only when a reply was received; if the failure came
                // before waitForReply returned, reply is null and this block does nothing.
                writer.recycle();
                reply.recycle();
              }
        }
    }

    /**
     * Check whether a destination is registered with snooper or not
     * @param destinationName
     * @return true if registered
     * @throws PelvibexException
     */

    public boolean isDestinationRegistered(String destinationName) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        // Null, empty or whitespace-only names give false without sending a request; for example "
        // " trims to "" and returns false at once.
        if (destinationName==null || destinationName.trim().equals(""))
            return false;

        ClientRequestWriter writer=null;
        ClientReplyReader   reply=null;

        try
        {
            // Each call takes a new writer from the KRPC object rather than keeping one in a
            // field.
            writer=rpcObject.getRequestWriter();

            // Request 8109 carries one UTF argument and is answered by a single boolean.
            writer.initializeRequest(8109);
            // Arguments must be written after initializeRequest and before sendRequest, since the
            // request is built in this order.
            writer.writeUTF(destinationName);

            // Same lock as every other method here, which keeps the send and its reply paired.
            synchronized(rpcObject)
            {
                //synchronize the threads so as to
                //ensure serialization on the channels' streams.

                writer.sendRequest();
                // The reply is kept in the local variable so that it can be decoded and, later,
                // recycled in finally.
                reply=rpcObject.waitForReply();
            }

            // The boolean is read after the lock is released, from the reply object returned for
            // this request.
            return reply.readBoolean();
        }
        catch(InterruptedIOException ioex)
        {
             // The destination name is added to the message arguments in both branches, so the
             // failing name shows up in the error.
             if(Thread.interrupted())
             {
               //reset the interrupt status of the current thread
               throw new ThreadInterruptedException(
                           MQSnooperServiceProxy.class,
                           "USER_THREAD_INTERRUPT_ERROR",
                           "Unable_to_get_the_registration_info_for_destination:_",
                           destinationName,
                           Thread.currentThread().getName(), ioex);
             }
             else
             {
                 // Reached when the InterruptedIOException came without the thread being
                 // interrupted.
                 throw new ConnectionFailedException(
                               MQSnooperServiceProxy.class,
                               "KERNEL_IO_ERROR",
                               "InterruptedIOException::Unable_to_get_the_registration_info_for_destination:_",
                               destinationName, ioex);
             }
        }
        catch(IOException e)
        {
            // Other I/O failures keep the name too, but use the IO_ERROR key.
            throw new ConnectionFailedException(
                          MQSnooperServiceProxy.class,
                          "IO_ERROR",
                          "IOException::Unable_to_get_the_registration_info_for_destination:_",
                          destinationName, e);
        }
        finally
        {
            // Recycling depends on a reply having been received, the same as in the other methods.
            if(reply!=null)
            {
                writer.recycle();
                reply.recycle();
            }
        }
    }


    /**
     * Check whether snooper is Started or Stopped
     * @return true if snooper is started, false otherwise
     * @throws PelvibexException
     */
    public boolean isSnooperStarted() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer=rpcObject.getRequestWriter();
            // Request 8110 sends no arguments; the state comes back as a single boolean.
            writer.initializeRequest(8110);

            synchronized(rpcObject)
            {
                //synchronize the threads
                //so as to ensure serialization on the channel streams.
                writer.sendRequest();
                // Any failure before this assignment leaves reply null, so finally skips
                // recycling.
                reply=rpcObject.waitForReply();
            }

            // true means started and false means stopped, as read directly from the reply.
            return(reply.readBoolean());
        }
        catch(InterruptedIOException ioex)
        {
             // The interrupt branch puts the thread name into the message arguments; the
             // connection branch does not.
             if(Thread.interrupted())
             {
                 //reset the interrupt status of the current thread
                 throw new ThreadInterruptedException(
                             MQSnooperServiceProxy.class,
                             "USER_THREAD_INTERRUPT_ERROR",
                             "Unable_to_get_Start/Stop_status_of_the_snooper_;_Thread_interrupted::_",
                             Thread.currentThread().getName(), ioex);
             }
             else
             {
                throw new ConnectionFailedException(
                             MQSnooperServiceProxy.class,
                             "KERNEL_IO_ERROR",
                             "InterruptedIOException::Unable_to_get_Start/Stop_status_of_the_snooper_",
                             ioex);
             }
        }
        catch(IOException e)
        {
             // The message text matches the one in the InterruptedIOException branch apart from
             // its prefix, which lets the two failure kinds be told apart.
             throw new ConnectionFailedException(
                            MQSnooperServiceProxy.class,
                            "IO_ERROR",
                            "IOException::Unable_to_get_Start/Stop_status_of_the_snooper_",
                            e);
        }
        finally
        {
            //release the resources of the reader and writer
            if(reply!=null)
            {
               writer.recycle();
               reply.recycle();
            }
        }
    }

    /**
     * Gets the default Snooper status  on the Destination
     * @param destinationType : Destination Type
     * @return  True if Snooper is ON for the given destination type
     * @throws PelvibexException
     */
    public boolean getDefaultSnooperStatusOnDestinations(byte destinationType) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
         ClientRequestWriter writer=null;
         ClientReplyReader reply=null;

         try
         {
              writer=rpcObject.getRequestWriter();

              // Request 8111 carries the destination type as a single byte and is answered by a
              // boolean.
              writer.initializeRequest(8111);
              // The byte is passed as given, with no range check on this side.
              writer.writeByte(destinationType);

              synchronized(rpcObject)
              {
                  //synchronize the threads to ensure
                  //serialization on the channel streams.
                  writer.sendRequest();
                  // Only the send and the wait are serialized; the writer was filled before the
                  // lock was taken.
                  reply=rpcObject.waitForReply();
              }

              // The boolean is returned as read, with no conversion.
              return reply.readBoolean();
         }//end try
         catch(InterruptedIOException ioex)
         {
              // The byte type is boxed with new Byte so that it can go into the message arguments
              // next to the thread name.
              if(Thread.interrupted())
               //reset the interrupt status of the current thread
                   throw new ThreadInterruptedException(
                                MQSnooperServiceProxy.class,
                                "USER_THREAD_INTERRUPT_ERROR",
                                "Unable_to_get_the_snooper_Status_for_ DestinationType:_",
                                new Byte(destinationType),
                                Thread.currentThread().getName(), ioex);
              else
                  throw new ConnectionFailedException(
                                MQSnooperServiceProxy.class,
                                "KERNEL_IO_ERROR",
                                "InterruptedIOException::Unable_to_get_the_snooper_Status_for_ DestinationType:_",
                                new Byte(destinationType), ioex);
         }
         catch(IOException e)
         {
             // The destination type is kept in the message for plain I/O failures as well.
             throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "IO_ERROR",
                           "IOException::Unable_to_get_the_snooper_Status_for_ DestinationType:_",
                           new Byte(destinationType), e);
         }
         finally
         {
              //release the resources of the reader and writer
              if(reply!=null)
              {
               writer.recycle();
               reply.recycle();
              }
         }
    }//end getDefaultSnooperStatusOnDestinations

    /**
    * Gets the default Snoop Destination for Queues
    * @throws PelvibexException
    * @return String
    */
    public String getSnooperDestinationForQueues()throws PelvibexException
    {
        // false selects queues in the shared helper, which sends this flag as the request's only
        // argument.
        return(getSnooperDestination(false));
    }

     /**
     * Gets the default Snoop Destination for Topics
     * @throws PelvibexException
     * @return String
     */
    public String getSnooperDestinationForTopics()throws PelvibexException
    {
        // true selects topics; apart from the flag, the request and reply handling is the same as
        // for queues.
        return(getSnooperDestination(true));
    }

    /**
     * Sets the default Snooper status on the Destination
     * @param destinationType : Destination Type
     * @param status : Snooper status to set
     * @throws PelvibexException
     */
    public void setDefaultSnooperStatusOnDestinations(byte destinationType,boolean status) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer=rpcObject.getRequestWriter();
            // Request 8112 is the write counterpart of 8111 and carries a byte followed by a
            // boolean.
            writer.initializeRequest(8112);

            // The order is type first, then status, and it must stay this way because the values
            // are written into the request one after another.
            writer.writeByte(destinationType);
            writer.writeBoolean(status);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // The reply is awaited but never read; returning normally means only that a reply
                // arrived.
                reply=rpcObject.waitForReply();
            }
        }//end try
        catch(InterruptedIOException ioex)
        {
            // The same branching as in the read method, with "set" in the message so the two can
            // be told apart.
            if(Thread.interrupted())
                 //reset the interrupt status of the current thread
                throw new ThreadInterruptedException(
                             MQSnooperServiceProxy.class,
                             "USER_THREAD_INTERRUPT_ERROR",
                             "Unable_to_set_the_snooper_Status_for_ DestinationType:_",
                              new Byte(destinationType),
                              Thread.currentThread().getName(), ioex);
              else
                throw new ConnectionFailedException(
                             MQSnooperServiceProxy.class,
                             "KERNEL_IO_ERROR",
                             "InterruptedIOException::Unable_to_set_the_snooper_Status_for_ DestinationType:_",
                             new Byte(destinationType), ioex);
        }
        catch(IOException e)
        {
           // The destination type is boxed into the message arguments again for a plain I/O
           // failure.
           throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "IO_ERROR",
                           "IOException::Unable_to_set_the_snooper_Status_for_ DestinationType:_",
                            new Byte(destinationType), e);
        }
        finally
        {
            //release the resources of the reader and writer
            if(reply!=null)
            {
             writer.recycle();
             reply.recycle();
            }
        }
    }

    /**
     * Start the Snooper for all destinations
     * @throws PelvibexException
     */
    public void startSnooperForAll() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer=rpcObject.getRequestWriter();
            // Request 8101 sends no arguments and expects no reply data.
            writer.initializeRequest(8101);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // The call waits for the reply, so the method does not return until one arrives or
                // an exception is thrown.
                reply=rpcObject.waitForReply();
            }
        }//end try
        catch(InterruptedIOException ioex)
        {
           // The interrupt branch adds the thread name; the connection branch passes only the
           // cause.
           if(Thread.interrupted())
              //reset the interrupt status of the current thread
             throw new ThreadInterruptedException(
                           MQSnooperServiceProxy.class,
                           "USER_THREAD_INTERRUPT_ERROR",
                           "Unable_to_start_the_Snooping_System_Thread_interrupted::_",
                            Thread.currentThread().getName(), ioex);
           else
              throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "KERNEL_IO_ERROR",
                           "InterruptedIOException::Unable_to_Start_the_Snooping_System_",
                            ioex);

        }
        catch(IOException e)//If some error in I/O
        {
          // Any other I/O failure during the send or the wait ends up here.
          throw new ConnectionFailedException(
                        MQSnooperServiceProxy.class,
                        "IO_ERROR",
                        "IOException::Unable_to_Start_the_Snooping_System_", e);
        }
        finally
        {
            //release the resources of the reader and writer
            if(reply!=null)
            {
               writer.recycle();
               reply.recycle();
            }
        }
    }

    /**
     * Stop the Snooper for all destinations
     * @throws PelvibexException
     */
    public void stopSnooperForAll() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer = null;
        ClientReplyReader reply = null;

        try
        {
            writer= rpcObject.getRequestWriter();
            // Request 8102 has the same shape as 8101: no arguments and no reply data read.
            writer.initializeRequest(8102);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // The reply is kept only so that finally can recycle it together with the writer.
                reply=rpcObject.waitForReply();
            }
        }
        catch(InterruptedIOException ioex)
        {
            // Interrupt handling matches startSnooperForAll, with "Stop" in the message key.
            if(Thread.interrupted())
            //reset the interrupt status of the current thread
               throw new ThreadInterruptedException(
                             MQSnooperServiceProxy.class,
                             "USER_THREAD_INTERRUPT_ERROR",
                             "Unable_to_Stop_the_Snooping_System_Thread_interrupted::_",
                             Thread.currentThread().getName(), ioex);
            else
               throw new ConnectionFailedException(
                             MQSnooperServiceProxy.class,
                            "KERNEL_IO_ERROR",
                            "InterruptedIOException::Unable_to_Stop_the_Snooping_System_",
                            ioex);
        }
        catch(IOException e)
        {
            // Other I/O failures are reported as a connection failure with IO_ERROR.
            throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "IO_ERROR",
                           "IOException::Unable_to_Stop_the_Snooping_System_",
                           e);
        }
        finally
        {
              //release the resources of the reader and writer
              if(null!=reply)
              {
                 // The check is written as null!=reply here, with the same meaning as reply!=null
                 // elsewhere.
                 writer.recycle();
                 reply.recycle();
              }
        }
    }

    /**
     * Register snooper for all destinations
     * @throws PelvibexException
     */
    public void registerMessageSnooperForAll() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer= rpcObject.getRequestWriter();
            // Request 8107 has no arguments; success is shown only by a reply arriving.
            writer.initializeRequest(8107);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // Sending and waiting happen under the shared lock, as in every other request.
                reply=rpcObject.waitForReply();
            }
        }
        catch(InterruptedIOException ioex)
        {
            // A caller interrupt is told apart from other InterruptedIOException causes by the
            // cleared-and-tested flag.
            if(Thread.interrupted())
            //reset the interrupt status of the current thread
                throw new ThreadInterruptedException(
                              MQSnooperServiceProxy.class,
                              "USER_THREAD_INTERRUPT_ERROR",
                              "Unable_to_register_the_snooper_for_all_destinations_Thread_interrupted::_",
                              Thread.currentThread().getName(), ioex);
            else
                throw new ConnectionFailedException(
                               MQSnooperServiceProxy.class,
                               "KERNEL_IO_ERROR",
                               "InterruptedIOException::Unable_to_register_the_snooper_for_all_destinations_",
                               ioex);
        }
        catch(IOException e)
        {
           // The cause is attached as is, with no destination in the message because none applies.
           throw new ConnectionFailedException(
                          MQSnooperServiceProxy.class,
                          "IO_ERROR",
                          "IOException::Unable_to_register_the_snooper_for_all_destinations_",
                          e);
        }
        finally
        {
          //release the resources of the reader and writer
          if(reply!=null)
          {
            writer.recycle();
            reply.recycle();
          }
        }
    }

    /**
     * Unregister snooping service for all destinations
     * @throws PelvibexException
     */
    public void unregisterMessageSnooperForAll() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer= rpcObject.getRequestWriter();
            // Request 8108 is the no-argument counterpart of 8107.
            writer.initializeRequest(8108);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // No reply content is read; the method returns once a reply has been received.
                reply=rpcObject.waitForReply();
            }
        }//end try
        catch(InterruptedIOException ioex)
        {
            // Both branches build their message from fixed text; only the interrupt branch adds
            // the thread name.
            if(Thread.interrupted())
            //reset the interrupt status of the current thread
                throw new ThreadInterruptedException(
                              MQSnooperServiceProxy.class,
                              "USER_THREAD_INTERRUPT_ERROR",
                              "Unable_to_unregister_the_snooper_for_all_destinations_Thread_interrupted::_",
                              Thread.currentThread().getName(), ioex);
            else
                throw new ConnectionFailedException(
                              MQSnooperServiceProxy.class,
                              "KERNEL_IO_ERROR",
                              "InterruptedIOException::Unable_to_unregister_the_snooper_for_all_destinations_",
                              ioex);
        }
        catch(IOException e)
        {
           //throw a generic error
          throw new ConnectionFailedException(
                        MQSnooperServiceProxy.class,
                        "IO_ERROR",
                        "IOException::Unable_to_unregister_the_snooper_for_all_destinations_",
                         e);
        }
        finally
        {
          //release the resources of the reader and writer
          if(null!=reply)
          {
             writer.recycle();
             reply.recycle();
          }
        }
    }

    /**
     * Register snooper for a destination
     * @throws PelvibexException
     */
    public void registerMessageSnooperForDestination(String destinationName) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
            writer= rpcObject.getRequestWriter();
            // Request 8105 carries the destination name as a single UTF string.
            writer.initializeRequest(8105);
            // Unlike isDestinationRegistered, there is no blank-name check here; the name goes to
            // writeUTF as given.
            writer.writeUTF(destinationName);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // Only the arrival of the reply is awaited; its contents are not read.
                reply=rpcObject.waitForReply();
            }

        }
        catch(InterruptedIOException ioex)
        {
            // The name is in the message arguments of both branches so the error identifies the
            // destination.
            if(Thread.interrupted())
            //reset the interrupt status of the current thread
            throw new ThreadInterruptedException(
                          MQSnooperServiceProxy.class,
                          "USER_THREAD_INTERRUPT_ERROR",
                          "Unable_to_register_the_snooper_for_a_destination:_",
                           destinationName,
                           Thread.currentThread().getName(), ioex);
            else
                throw new ConnectionFailedException(
                               MQSnooperServiceProxy.class,
                               "KERNEL_IO_ERROR",
                               "InterruptedIOException::Unable_to_register_the_snooper_for_a_destination:_",
                               destinationName, ioex);
        }
        catch(IOException e)
        {
            // Plain I/O failures also keep the destination name for the message.
            throw new ConnectionFailedException(
                          MQSnooperServiceProxy.class,
                          "IO_ERROR",
                          "IOException::Unable_to_register_the_snooper_for_a_destination:_",
                          destinationName, e);
        }
        finally
        {
           //release the resources of the reader and writer
           if(reply!=null)
           {
             writer.recycle();
             reply.recycle();
           }
        }
    }

    /**
     * Unregister snooping service for a destination
     * @throws PelvibexException
     */
    public void unregisterMessageSnooperForDestination(String destinationName) throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;

        try
        {
           writer= rpcObject.getRequestWriter();
           // Request 8106 mirrors 8105, with the same single UTF name argument.
           writer.initializeRequest(8106);
           // The name is written without a null or blank check, as in the register method.
           writer.writeUTF(destinationName);

           synchronized(rpcObject)
            {
               //synchronize the threads to ensure serialization on the channels' streams.
               writer.sendRequest();
               // The method returns once this reply arrives; no reply data is read.
               reply=rpcObject.waitForReply();
            }
        }
        catch(InterruptedIOException ioex)
        {

            // The braces wrap only the throw; the interrupt flag has already been cleared by the
            // test.
            if(Thread.interrupted())
            //reset the interrupt status of the current thread
            {
                throw new ThreadInterruptedException(
                                MQSnooperServiceProxy.class,
                                "USER_THREAD_INTERRUPT_ERROR",
                                "Unable_to_unregister_the_snooper_for_a_destination:_",
                                destinationName,
                                Thread.currentThread().getName(), ioex);
            }
            else
            {
                throw new ConnectionFailedException(
                               MQSnooperServiceProxy.class,
                               "KERNEL_IO_ERROR",
                               "InterruptedIOException::Unable_to_unregister_the_snooper_for_a_destination:_",
                               destinationName, ioex);
            }
        }
        catch(IOException e)
        {
            // The destination name is kept in the message of the generic I/O failure as well.
            throw new ConnectionFailedException(
                          MQSnooperServiceProxy.class,
                          "IO_ERROR",
                          "IOException::Unable_to_unregister_the_snooper_for_a_destination:_",
                          destinationName, e);
        }
        finally
        {
               //release the resources of the reader and writer
              if(null!=reply)
              {
                   writer.recycle();
                   reply.recycle();
              }
        }
    }

    /**
     * Save Snooper Configurations
     * @throws PelvibexException
     */
    public void saveSnooperConfigurations() throws ConnectionFailedException, ThreadInterruptedException, PelvibexException
    {
        ClientRequestWriter writer=null;
        ClientReplyReader reply=null;
        try
        {
             writer= rpcObject.getRequestWriter();
             // Request 8103 takes no arguments; completion is signalled only by the reply.
             writer.initializeRequest(8103);

             synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.
                writer.sendRequest();
                // The reply is awaited under the lock, like the other requests.
                reply=rpcObject.waitForReply();
            }
        }
        catch(InterruptedIOException ioex)
        {
              // Interrupt handling follows the same pattern, with the thread name in the interrupt
              // message.
              if(Thread.interrupted())
              //reset the interrupt status of the current thread
                throw new ThreadInterruptedException(
                              MQSnooperServiceProxy.class,
                              "USER_THREAD_INTERRUPT_ERROR",
                              "Unable_to_save_Snooper_Configurations_;Thread_interrupted::_",
                              Thread.currentThread().getName(), ioex);
              else
                 throw new ConnectionFailedException(
                                MQSnooperServiceProxy.class,
                                "KERNEL_IO_ERROR",
                                "InterruptedIOException::Unable_to_save_Snooper_Configurations_",
                                ioex);
        }
        catch(IOException e)
        {
            // Any other I/O failure of the save request is reported as a connection failure.
            throw new ConnectionFailedException(
                           MQSnooperServiceProxy.class,
                           "IO_ERROR",
                           "IOException::Unable_to_save_Snooper_Configurations_...",
                           e);
        }
        finally
        {
               //release the resources of the reader and writer
              if(reply!=null)
              {
                writer.recycle();
                reply.recycle();
              }
        }
    }


    /***********************************************
     *             private helpers                 *
     ***********************************************/

    /**
     * Private helper method used by getSnooperDestinationForTopics and getSnooperDestinationForQueues.
     * <p/>
     * This method implements the protocol to interact with server for the corresponding requests.
     */

    private String getSnooperDestination(boolean forTopics)
                                         throws ConnectionFailedException,
                                                ThreadInterruptedException,
                                                PelvibexException
    {
        ClientRequestWriter    writer = null;
        ClientReplyReader      reply  = null;

        // The text is used only in error messages and has no part in the request itself.
        String destType = forTopics ? "topics" : "queues";

        try
        {
            writer=rpcObject.getRequestWriter();
            // Request 8114 carries one boolean, true for topics and false for queues, and is
            // answered by one UTF string.
            writer.initializeRequest(8114);
            // The flag is the only argument, so the two public lookups send identical requests
            // apart from this value.
            writer.writeBoolean(forTopics);

            synchronized(rpcObject)
            {
                //synchronize the threads to ensure serialization on the channels' streams.

                writer.sendRequest();
                // The reply is tied to this request because the send and the wait happen under one
                // lock.
                reply=rpcObject.waitForReply();
            }

            // The string is returned as read, without trimming or a null check.
            return reply.readUTF();
        }
        catch(InterruptedIOException ioex)
        {
             // "topics" or "queues" is put into the message arguments so the error shows which
             // lookup failed.
             if(Thread.interrupted())
             //reset the interrupt status of the current thread
                  throw new ThreadInterruptedException(
                                MQSnooperServiceProxy.class,
                                "USER_THREAD_INTERRUPT_ERROR",
                                "Unable_to_get_Snooper_destination;Thread_interrupted",
                                destType,
                                Thread.currentThread().getName(), ioex);
             else
                  throw new ConnectionFailedException(
                                 MQSnooperServiceProxy.class,
                                 "KERNEL_IO_ERROR",
                                 "InterruptedIOException::Unable_to_get_Snooper_destination",
                                 destType, ioex);
        }
        catch(IOException e)
        {
           // The same destType text also tags plain I/O failures.
           throw new ConnectionFailedException(
                          MQSnooperServiceProxy.class,
                          "IO_ERROR",
                          "IOException::Unable_to_get_Snooper_destination",
                          destType, e);
        }
        finally
        {
               //release the resources of the reader and writer
               if(reply!=null)
               {
                  // Recycling follows the same reply-not-null rule as the public methods.
                  writer.recycle();
                  reply.recycle();
               }
        }
    }
}
