package pelvibex.jms.cbr.eng.tokenizer;

/**
 * A condition is either a comparison (identifier, opcode, token) or a LIKE pattern (identifier,
 * pattern, optional escape character).
 */
class XMLSelectorCondition
{
    /**
     * Condition Identifier
     */
    String m_id = null;

    /**
     * opcode for operation defined on above said identifier
     */
    int m_op = -1;

    /**
     * token to denote from where to get value of identifier
     * (it can be JMS Hdr, property Field, Body)
     */
    XMLPelvibexToken m_token = null;

    /**
     * Value on which the operation is defined on above identifier
     */
    String m_strValue = null;

    String m_escapeChar = null;

    XMLSelectorCondition(String id, int op, XMLPelvibexToken token)
    {
        m_id = id;
        m_op = op;
        m_token = token;
    }

    XMLSelectorCondition(String id, String strVal)
    {
        m_id = id;
        m_strValue = strVal ;
    }

    XMLSelectorCondition(String id, String strVal, String escapeChar)
    {
        m_id = id;
        m_strValue = strVal;
        m_escapeChar = escapeChar;
    }

    public String toString()
    {
        // The token is built from m_op even for LIKE conditions, where m_op stays -1.
        XMLPelvibexToken text = new XMLPelvibexToken(m_op);
        String s = text.toString();

        String result = null;

        if(m_token != null)
            result = m_id+" "+s+" "+m_token;
        else if(m_strValue != null)
            result = (m_escapeChar == null)?(m_id+" LIKE "+m_strValue)
                :(m_id+" LIKE "+m_strValue+" ESCAPE "+m_escapeChar);

        // Null when neither m_token nor m_strValue was set.
        return result;
    }
}
