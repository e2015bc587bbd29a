/*
 * Holds metadata for a named topic connection factory: it starts with an empty config table,
 * reports the topic connection factory type, and compares equal only through the inherited _equals
 * check.
 */
package pelvibex.jms.md;

import pelvibex.jms.services.IPelvibexConstants;

import java.util.Hashtable;

public class TopicConnectionFactoryMetaData extends ConnectionFactoryMetaData {
    public TopicConnectionFactoryMetaData() {
        m_configParams = new Hashtable();
    }

    /**
     * Returns the type
     *
     * @return The type value
     */
    public byte getType() {
        return IPelvibexConstants.NAMED_TOPIC_CONNECTION_FACTORY;
    }

    public boolean equals(Object a) {
        boolean b = false;
        try {
            // An object of any other class makes this cast throw, which the catch turns into
            // false.
            TopicConnectionFactoryMetaData TCFMD = (TopicConnectionFactoryMetaData) a;
            b = _equals(TCFMD);
        } catch (ClassCastException e) {
            b = false;
        }
        return b;
    }}
