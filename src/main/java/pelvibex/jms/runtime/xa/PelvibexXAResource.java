/*
 * Adapts the JTA XAResource contract for a session and a proxy that carries the real branch work.
 * Every branch operation follows the same path: check the Xid, wrap it as a PelvibexXid, turn it
 * into bytes, forward it to resourceProxy, and for start, end, commit and rollback tell the
 * session too. The startedXid field holds the one branch currently between start and end, so start
 * must come before end. Prepare, commit and rollback first end a branch that is still started.
 * PelvibexException failures are rethrown as PelvibexXAException, and an IOException raised during
 * the work becomes XAER_RMERR.
 */
package pelvibex.jms.runtime.xa;

import pelvibex.jms.common.FMQI18Nutil;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.common.PelvibexXAException;
import pelvibex.jms.runtime.IPelvibexXAQueueSession;
import pelvibex.jms.runtime.IPelvibexXASession;
import pelvibex.jms.runtime.IPelvibexXATopicSession;
import pelvibex.jms.runtime.TRACE;
import pelvibex.jms.services.ptp.IQueueAcknowledgement;
import pelvibex.jms.services.pubsub.ITopicAcknowledgement;
import pelvibex.jms.services.xa.IXAResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class PelvibexXAResource implements XAResource
{
    /**
     * Timeout in seconds. It starts at 60 and changes only when the proxy accepts a new value.
     */
    private int					transactionTimeout;
    /**
     * The Xid of the branch now between start and end, or null. At most one is held, because
     * validateStart refuses a second start while this is set.
     */
    private PelvibexXid			startedXid;
    /**
     * Gets the start, end, commit and rollback notices. setXaResourceInToken replaces it and close
     * sets it to null; commit and rollback check it for null, start and end do not.
     */
    private IPelvibexXASession   session;
    /**
     * Declared as IXAResource, but setTransactionTimeout and setXaResourceInToken cast it to
     * PelvibexXAResourceProxy, so a proxy of another type makes those two calls throw
     * ClassCastException.
     */
    private IXAResource			resourceProxy;
    /**
     * Set only by close. start and end both check it.
     */
    private boolean				closed;

    public int getTransactionTimeout() throws XAException
    {
        return transactionTimeout;
    }

    /**
     * Any PelvibexXAResource counts as the same resource manager, whatever session or connection it
     * belongs to.
     */
    public boolean isSameRM(XAResource resource) throws XAException
    {
        // A null argument gives false, because instanceof is false for null.
        return (resource instanceof PelvibexXAResource);
    }

    public boolean setTransactionTimeout(int seconds) throws PelvibexXAException, XAException
    {
        try
        {
            // The proxy decides whether the value is taken. If it returns false, the old value
            // stays, so the default 60 is kept after a refused call.
            boolean result = ((PelvibexXAResourceProxy)resourceProxy).setTransactionTimeout(seconds);
            if(result)
                transactionTimeout = seconds;
            return result;
        }
        catch (PelvibexException f)
        {
        	if (TRACE.XA > 1)
            f.printStackTrace();
            throw new PelvibexXAException(PelvibexXAResource.class, f);
        }
    }

    /**
     * The cast means xaSession must implement IPelvibexXASession. The field is assigned before the
     * proxy call, so the session is replaced even if the proxy then throws.
     */
    public void setXaResourceInToken(int xaSessionId, XASession xaSession ) throws PelvibexException
    {
    	this.session = (IPelvibexXASession)xaSession;
    	((PelvibexXAResourceProxy)resourceProxy).setXaResourceInToken(xaSessionId);
    }
    
    public PelvibexXAResource(IPelvibexXASession session, IXAResource proxy)
    {
        this.startedXid = null;
        this.closed = false;
        this.transactionTimeout = 60;

        this.session = session;
        this.resourceProxy = proxy;
    }

    /**
     * Synchronized with end and close so that changes to startedXid do not interleave. The steps
     * run in order: validate, serialize, proxy.start, record startedXid, then notify the session.
     * If proxy.start throws, startedXid stays null. If the session notice throws, startedXid is
     * already set, so a later end for this Xid is still accepted.
     */
    public synchronized void start(Xid xid, int i) throws PelvibexXAException, XAException
    {
    	// Trace output appears only when the system property debugXA is set, whatever its value.
    	if(null != System.getProperty("debugXA")){
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Starting_Transaction_"));
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "flag_->_", new Integer(i)));
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "XAResource_->_") + hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Thread_->_") + Thread.currentThread().hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Xid_->_") + xid);
            System.out.println("");
        }
        if(closed)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_RMERR, "XA_Resource_has_already_been_closed");
    	PelvibexXid fx = validateStart(xid, i);

        try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			// start and end send the proxy the byte form written by toStream. prepare, commit,
			// rollback and forget send getBytes instead.
			fx.toStream(dos);	
			byte[] b = bas.toByteArray();	                    
    		
            resourceProxy.start(b, i);
            startedXid = fx;
            session.startXaTransaction();            
        } catch(IOException e) {
        	if (TRACE.XA > 1)
            e.printStackTrace();
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_RMERR, "IOException_occured_while_starting_the_transaction_");
      } catch (PelvibexException xe) {
          if (TRACE.XA > 1)
          	xe.printStackTrace();
      	throw new PelvibexXAException(PelvibexXAResource.class, xe);
      }	

    }

    public synchronized void end(Xid xid, int i) throws PelvibexXAException, XAException
    {
    	if(null != System.getProperty("debugXA")){
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Ending_Transaction_"));
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "flag_->_") + i);
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "XAResource_->_") + hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Thread_->_") + Thread.currentThread().hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Xid_->_") + xid);
            System.out.println("");
        }
    
			// Validation runs before the closed check.
			PelvibexXid fx = validateEnd(xid, i);
        if(closed)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_RMERR, "XA_Resource_has_already_been_closed");

        try
        {
            IQueueAcknowledgement qa = null;
            ITopicAcknowledgement ta = null;
            // A queue session supplies queue acknowledgement data and a topic session supplies
            // topic data. Any other session type passes both as null.
            if(session instanceof IPelvibexXAQueueSession)
            	qa = ((IPelvibexXAQueueSession)session).getConnectionConsumerInfo();
            else
            if(session instanceof IPelvibexXATopicSession)
            	ta = ((IPelvibexXATopicSession)session).getConnectionConsumerInfo();
            		
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			fx.toStream(dos);	
			byte[] b = bas.toByteArray();
			// startedXid is cleared before proxy.end runs, so the resource leaves started mode
			// even if proxy.end throws. The session's answer from endXaTransaction is passed
			// through to the proxy.
			boolean releaseReturn = releaseStartedXid(fx);       	
         	resourceProxy.end(b,  i, releaseReturn, qa, ta);
         	
        }
        catch(IOException e) {
        	if (TRACE.XA > 1)
            e.printStackTrace();
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_RMERR, "IOException_occured_while_ending_the_transaction_");
      } catch (PelvibexException xe) {
          if (TRACE.XA > 1)
          	xe.printStackTrace();
      	throw new PelvibexXAException(PelvibexXAResource.class, xe);
      }	
    }

    /**
     * Not synchronized. It reads startedXid and may call the synchronized end.
     */
    public int prepare(Xid xid) throws PelvibexXAException, XAException
    {
        if(xid == null)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_prepare_the_transaction.");

        try
        {
		    PelvibexXid fx = new PelvibexXid(xid);
		    if(fx.isValid() == false)
		        throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");
			    
			byte[] b = fx.getBytes();

            // A branch still started under this Xid is ended successfully before it is prepared.
            if(startedXid != null && fx.equals(startedXid))
                end(xid, XAResource.TMSUCCESS);

            // After the implicit end, startedXid is null, so a later commit or rollback of the
            // same Xid does not end it again.
            return resourceProxy.prepare(b);
        }
        catch (PelvibexException e)
        {
        	if (TRACE.XA > 1)
            e.printStackTrace();            
            throw new PelvibexXAException(PelvibexXAResource.class, e);
        }
    }

    /**
     * onePhase goes to the proxy unchanged; the checks here are the same for both modes.
     */
    public void commit(Xid xid, boolean onePhase) throws PelvibexXAException, XAException
    {
        if(null != System.getProperty("debugXA")){
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Commiting_Transaction_"));
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "XAResource_->_") + hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Thread_->_") + Thread.currentThread().hashCode());
            System.out.println("");
        }

    	if(xid == null)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_commit_the_transaction.");        

        try
        {
		    PelvibexXid fx = new PelvibexXid(xid);
    		if(fx.isValid() == false)
	            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");

            byte[] b = fx.getBytes();

            // A branch still started under this Xid is ended with TMSUCCESS before the commit is
            // sent.
            if(startedXid != null && fx.equals(startedXid))
                end(xid, XAResource.TMSUCCESS);

            resourceProxy.commit(b, onePhase);
            // The session is told only after the proxy commit returns. After close, session is
            // null and the notice is skipped.
            if(session != null)
                session.commitXaTransaction();            
        }
        catch (PelvibexException xe)
        {
        	if (TRACE.XA > 1)
            xe.printStackTrace();
            
            throw new PelvibexXAException(PelvibexXAResource.class, xe);
        }
    }

    public void rollback(Xid xid) throws PelvibexXAException, XAException
    {
    	if(null != System.getProperty("debugXA")){
			System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Rolling_back_the_Transaction_"));
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "XAResource_->_") + hashCode());
            System.out.println(FMQI18Nutil.getL10NMsg(PelvibexXAResource.class, "Thread_->_") + Thread.currentThread().hashCode());
            System.out.println("");
        }

    	if(xid == null)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_rollback_the_transaction.");
       
        try
        {
		    PelvibexXid fx = new PelvibexXid(xid);
            if(fx.isValid() == false)
	            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");
            byte[] b = fx.getBytes();	           
            // A branch still started is ended with TMFAIL, marking it failed, before the rollback
            // is forwarded.
            if(startedXid != null && fx.equals(startedXid))
                end(xid, XAResource.TMFAIL);
            resourceProxy.rollback(b);
            if(session != null)
	            session.rollbackXaTransaction();            
        }
        catch (PelvibexException e)
        {
        	if (TRACE.XA > 1)
            e.printStackTrace();
            throw new PelvibexXAException(PelvibexXAResource.class, e);
        }    	
    }

    /**
     * Only the proxy is involved here: startedXid is not checked and the session gets no notice.
     */
    public void forget(Xid xid) throws PelvibexXAException, XAException
    {
    	if(xid == null)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_forget_the_transaction.");
        try
        {
		    PelvibexXid fx = new PelvibexXid(xid);
		    if(!fx.isValid())
	            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");
            byte[] b = fx.getBytes();            
            resourceProxy.forget(b);
        }
        catch (PelvibexException xe)
        {
        	if (TRACE.XA > 1)
            xe.printStackTrace();
            
            throw new PelvibexXAException(PelvibexXAResource.class, xe);
        }

    }

    public Xid[] recover(int i) throws PelvibexXAException, XAException
    {
    	// The flag must equal one of the three values exactly. For example, TMSTARTRSCAN |
    	// TMENDRSCAN matches none of them and is rejected with XAER_INVAL.
    	if( i != XAResource.TMSTARTRSCAN && i != XAResource.TMENDRSCAN && i != XAResource.TMNOFLAGS)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Not_a_valid_flag,_failed_to_recover_the_prepared_transactions.");

    	try
        {
            // The proxy's Vector of serialized Xids is turned back into Xid objects by toXids.
            return toXids(resourceProxy.recover(i));            
        }
        catch(IOException e) {
        	if (TRACE.XA > 1)
            e.printStackTrace();
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_RMERR, "IOException_occured_while_recovering_transactions_");
	      } catch (PelvibexException xe) {
	          if (TRACE.XA > 1)
	          	xe.printStackTrace();
	      	throw new PelvibexXAException(PelvibexXAResource.class, xe);
	      }	

    }

    /**
     * Clears local state only; neither the proxy nor the session is told. After this, start throws
     * XAER_RMERR.
     */
    public synchronized void close() throws PelvibexException {
        startedXid = null;
        closed = true;        
        session = null;
    }

    /**
     * Ends the local started state and returns the session's end result, which end passes on to
     * the proxy.
     */
    private boolean releaseStartedXid(PelvibexXid xid) throws PelvibexException {
        startedXid = null;
		
		return session.endXaTransaction();             
    }

    /**
     * Each vector element is the byte form of one Xid, read back through PelvibexXid.fromStream.
     */
    private Xid[] toXids(Vector v)  throws IOException, PelvibexXAException {
        // Sized for every entry, then cut down to the number that decoded.
        Xid[] xids = new Xid[v.size()];

        int i = 0;
        // entries that fail to deserialize are skipped; the index only advances on success
        for(Enumeration e = v.elements(); e.hasMoreElements(); ) {
     
			// The cast assumes byte[] elements. Only PelvibexXAException is swallowed below; an
			// IOException while reading escapes to recover, which reports XAER_RMERR.
			byte[] b = (byte[])e.nextElement();
			try {
				PelvibexXid fx = new PelvibexXid();

				ByteArrayInputStream bas = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(bas);
				fx.fromStream(dis);
				
				xids[i] = fx;
				i++;

			} catch (PelvibexXAException fe) {}        
        }

        // Example: three entries where the middle one fails to decode leave i at 2, so the result
        // holds the first and third Xids in order.
        Xid[] result = new Xid[i];
        System.arraycopy(xids, 0, result, 0, i);
        return result;
    }

	/**
	 * Checks run in this order: null Xid, flag, Xid validity, an existing started branch, then the
	 * session state. Every failure is a PelvibexXAException. Because startedXid is cleared by any
	 * end, including TMSUSPEND, a later start with TMRESUME or TMJOIN passes the started-branch
	 * check.
	 */
	private PelvibexXid validateStart(Xid xid, int i) throws PelvibexXAException, XAException
	{
		if(xid == null)
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_start_the_transaction.");                					

		if(i != XAResource.TMNOFLAGS && i != XAResource.TMRESUME && i != XAResource.TMJOIN)
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "_is_not_a_valid_flag,_failed_to_start_the_transaction.", new Integer(i));
		PelvibexXid fx = new PelvibexXid(xid);

		if(fx.isValid() == false)
			throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");            
		// Starting the branch that is already started gives XAER_DUPID. Starting any other Xid
		// while one is open gives XAER_PROTO.
		if(startedXid != null)
		{
		    if(fx.equals(startedXid))
		        throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_DUPID, "Cannot_start_already_started_transaction_again.");            
		    else
		        throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_PROTO, "Nested_Transaction_not_supported.");
		}    	
		// The session decides whether a global branch may begin here; a false answer fails with
		// XAER_PROTO.
		if(!session.validityCheckForStartingTransaction())
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_PROTO, "Failed_to_start_the_global_transaction_as_local_transaction_has_not_committed/rolledback_");
		return fx;
	}

	/**
	 * Accepts only TMSUCCESS, TMSUSPEND or TMFAIL, and only for the Xid currently held in
	 * startedXid; otherwise it throws XAER_PROTO.
	 */
	private PelvibexXid validateEnd(Xid xid, int i) throws PelvibexXAException, XAException
	{
		if(xid == null)
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "xid_cannot_be_null,_failed_to_end_the_transaction.");                
		if(i != XAResource.TMSUCCESS && i != XAResource.TMSUSPEND && i != XAResource.TMFAIL)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Not_a_valid_flag,_failed_to_end_the_transaction.");
		PelvibexXid fx = new PelvibexXid(xid);
        if(fx.isValid() == false)
            throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_INVAL, "Xid_is_not_valid.");
		if(startedXid == null)
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_PROTO, "Transaction_is_not_in_started_mode");
		if(!startedXid.equals(fx))
		    throw new PelvibexXAException(PelvibexXAResource.class, XAException.XAER_PROTO, "Started_with_a_different_Xid._Couldnot_end_the_transaction");
		return fx;
	}
}
