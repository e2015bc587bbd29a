/*
 * Declares no members.
 */
package pelvibex.jms.gms.tgms.def;

public interface TGMSConstants {
}
