/*
 * Constant boolean flags, all false, named after message handler classes.
 */
package pelvibex.jms.xml;

interface DebugFlags
{
    boolean MESSAGEHANDLERBASE = false;
    boolean TEXTMESSAGEHANDLERBASE = false;
    boolean MAPMESSAGEHANDLERBASE = false;
}
