/*
 * Names two policies for dropping messages, new or old.
 */
package pelvibex.jms.gms.qgms.def4;

interface QGMSConstants {
    String DROP_NEW_MESSAGE = "DROP_NEW_MESSAGE";
    String DROP_OLD_MESSAGE = "DROP_OLD_MESSAGE";
}
