/*
 * Contract for a resource that commits or rolls back a numbered transaction on a given JDBC
 * connection and returns an enumeration of results.
 */
package pelvibex.jms.gms;

import pelvibex.jms.common.PelvibexException;

import java.sql.Connection;
import java.util.Enumeration;

public interface ICRXaResource {
    Enumeration rollback(int transactionId, Connection connection) throws PelvibexException;

    Enumeration commit(int transactionId, Connection connection) throws PelvibexException;
}
