/*
 * Transaction contract keyed by raw transaction id bytes, with start and end, prepare, then commit
 * or rollback, plus timeout, recovery and forget operations. setResources supplies a primary and a
 * secondary ICRXaResource.
 */
package pelvibex.jms.gms;

import pelvibex.jms.common.PelvibexException;

import java.util.Enumeration;
import java.util.Vector;

public interface IGMSXaResource {
    int start(byte[] xid, int flags) throws PelvibexException;

    void end(byte[] xid, int flags) throws PelvibexException;

    int prepare(byte[] xid) throws PelvibexException;

    /**
     * Like the ICRXaResource calls, commit and rollback return an Enumeration.
     */
    Enumeration commit(byte[] xid, boolean onePhase) throws PelvibexException;

    Enumeration rollback(byte[] xid) throws PelvibexException;

    void setTransactionTimeout(int seconds) throws PelvibexException;

    int getTransactionTimeout();

    Vector recover(int flag) throws PelvibexException;

    void forget(byte[] xid) throws PelvibexException;

    void setResources(ICRXaResource primaryResource, ICRXaResource secondaryResource);
}
