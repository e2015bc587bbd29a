package pelvibex.jms.cbr.eng.tokenizer;

import pelvibex.jms.util.PelvibexQueueImpl;

/**
 * This class is the basic unit of information that is passed between
 * the tokenizer and the parser. The string representation for the
 * token is the string that represents it in the selection expression
 */
public class XMLPelvibexToken
{
    /**
     * The token type '('
     */
    public static final int TK_BRACKET_OPEN            = (1 << 0);

    /**
     * The token type ')'
     */
    public static final int TK_BRACKET_CLOSE           = (1 << 1);

    /**
     * That token type '/'
     */
    public static final int TK_OPERATOR_DIV            = (1 << 2);

    /**
     * The token type '*'
     */
    public static final int TK_OPERATOR_MULT           = (1 << 3);

    /**
     * The token type '+'
     */
    public static final int TK_OPERATOR_PLUS           = (1 << 4);

    /**
     * The token type '-'
     */
    public static final int TK_OPERATOR_MINUS          = (1 << 5);

    /**
     * The token type '='
     */
    public static final int TK_OPERATOR_EQ             = (1 << 6);

    /**
     * The token type '>'
     */
    public static final int TK_OPERATOR_GT             = (1 << 7);

    /**
     * The token type '>='
     */
    public static final int TK_OPERATOR_GE             = (1 << 8);

    /**
     * The token type '<'
     */
    public static final int TK_OPERATOR_LT             = (1 << 9);

    /**
     * The token type '<='
     */
    public static final int TK_OPERATOR_LE             = (1 << 10);

    /**
     * The token type '<>'
     */
    public static final int TK_OPERATOR_NE             = (1 << 11);

    /**
     * The token double values
     */
    public static final int TK_NUMERIC                 = (1 << 12);

    /**
     * The token type String literals
     */
    public static final int TK_STRING_LITERAL          = (1 << 13);

    /**
     * The token depicting identifiers
     */
    public static final int TK_IDENTIFIER              = (1 << 14);

    /**
     * The token depicting 'AND'
     */
    public static final int TK_RW_AND                  = (1 << 15);

    /**
     * The token depicting 'NOT'
     */
    public static final int TK_RW_NOT                  = (1 << 16);

    /**
     * The token depicting 'OR'
     */
    public static final int TK_RW_OR                   = (1 << 17);

    /**
     * The token depicting 'TRUE'
     */
    public static final int TK_RW_TRUE                 = (1 << 18);

    /**
     * The token depicting 'FALSE'
     */
    public static final int TK_RW_FALSE                = (1 << 19);

    /**
     * The token depicting 'IN'
     */
    public static final int TK_RW_IN                   = (1 << 20);

    /**
     * The token depicting 'IS'
     */
    public static final int TK_RW_IS                   = (1 << 21);

    /**
     * The token depicting 'LIKE'
     */
    public static final int TK_RW_LIKE                 = (1 << 22);

    /**
     * The token depicting 'NULL'
     */
    public static final int TK_RW_NULL                 = (1 << 23);

    /**
     * The token depicting 'BETWEEN'
     */
    public static final int TK_RW_BETWEEN              = (1 << 24);

    /**
     * The token depicting '_'
     */
    public static final int TK_SPECIAL_UNDERSCORE      = (1 << 25);

    /**
     * The token depicting '%'
     */
    public static final int TK_SPECIAL_PERCENT         = (1 << 26);

    /**
     * The token depicting quotes
     */
    public static final int TK_SPECIAL_COMMA           = (1 << 27);

    /**
     * The token depicting bracket open
     */
    public static final int TK_SQUARE_BRACKET_OPEN     = (1 << 28);

    /**
     * The token depicting bracket close
     */
    public static final int TK_SQUARE_BRACKET_CLOSE    = (1 << 29);

    /**
     * The token depicting attribute '@'
     */
    public static final int TK_XML_ATTRIBUTE           = (1 << 30);

    /**
     * This is used only during tokenization process
     */
    public static final int TK_RW_ESCAPE               = (1 << 31);

   /**
     * The token depicting forward slash
     */
    public static final int TK_XML_FORWARD_SLASH       = TK_OPERATOR_DIV;

    /**
     * The type of the current token, this is one of the above constants.
     */
    public int m_id = 0;

    /**
     * The string value of the token. This attribute is used only for tokens
     * that are supposed to have string values (as opposed to double),
     * like identifiers, string literals etc
     */
    String m_strVal = null;

    /**
     * The double value of the token. This attribute is used only for tokens
     * that are supposed to have double values,
     * like number values
     */
    double m_doubleVal = 0;

    /**
     * This queueing structure is used for storing escap characters corresponding to
     * each character in the string values of the tokens.
     */
    PelvibexQueueImpl m_strQueue = null;

    /**
     * Initializes the token
     * @param id The type of the token
     */
    XMLPelvibexToken(int id)
    {
        // String and double values stay at their defaults, null and 0.
        m_id = id;
    }

    /**
     * Initializes the token
     * @param id The type of the token
     * @param strVal Thestring value of the token
     */
    XMLPelvibexToken(int id, String strVal)
    {
        m_id = id;
        m_strVal = strVal;
    }

    /**
     * Initializes the token
     * @param id The type of the token
     * @param dblVal THe double value of the token
     */
    XMLPelvibexToken(int id, double dblVal)
    {
        // m_strVal stays null, so toString of a numeric token depends only on m_doubleVal.
        m_id = id;
        m_doubleVal = dblVal;
    }

    /**
     * Initializes the token
     * @param id The type of the token
     * @param strVal Thestring value of the token
     * @param strQueue The queue containing the escape characters.
     */
    XMLPelvibexToken(int id, String strVal, PelvibexQueueImpl strQueue)
    {
        // The queue reference is stored as given, so later changes to that queue show through this
        // token.
        m_id = id;
        m_strQueue = strQueue;
        m_strVal = strVal;
    }

    /**
     * Returns the string representation of the token.
     * @return the string value of the toke
     */
    public String toString()
    {
        // Each type constant is one distinct bit, so m_id must equal exactly one of them to get
        // its text; 0 or a combination of bits falls through.
        switch (m_id)
        {
        case TK_BRACKET_OPEN:           return("(");
        case TK_BRACKET_CLOSE:          return(")");
        // TK_XML_FORWARD_SLASH has the same value as TK_OPERATOR_DIV, so both print "/" and cannot
        // be told apart by m_id.
        case TK_OPERATOR_DIV:           return("/");
        case TK_OPERATOR_MULT:          return("*");
        case TK_OPERATOR_PLUS:          return("+");
        case TK_OPERATOR_MINUS:         return("-");
        case TK_OPERATOR_EQ:            return("=");
        case TK_OPERATOR_GT:            return(">");
        case TK_OPERATOR_GE:            return(">=");
        case TK_OPERATOR_LT:            return("<");
        case TK_OPERATOR_LE:            return("<=");
        case TK_OPERATOR_NE:            return("<>");
        // Uses Java's double text, e.g. 3 prints as "3.0".
        case TK_NUMERIC:                return("" + m_doubleVal );
        // Concatenation with "" prints a null m_strVal as "null" instead of throwing.
        case TK_STRING_LITERAL:         return("" + m_strVal);
        case TK_IDENTIFIER:             return("" + m_strVal);
        case TK_RW_AND:                 return("AND");
        case TK_RW_NOT:                 return("NOT");
        case TK_RW_OR:                  return("OR");
        case TK_RW_TRUE:                return("TRUE");
        case TK_RW_FALSE:               return("FALSE");
        case TK_RW_IN:                  return("IN");
        case TK_RW_IS:                  return("IS");
        case TK_RW_LIKE:                return("LIKE");
        case TK_RW_NULL:                return("NULL");
        case TK_RW_BETWEEN:             return("BETWEEN");
        case TK_SPECIAL_UNDERSCORE:     return("_");
        case TK_SPECIAL_PERCENT:        return("%");
        // Prints a single quote character.
        case TK_SPECIAL_COMMA:          return("'");
        case TK_SQUARE_BRACKET_OPEN:    return("[");
        case TK_SQUARE_BRACKET_CLOSE:   return("]");
        case TK_XML_ATTRIBUTE:          return("@");
        // 1 << 31 overflows to Integer.MIN_VALUE, so this is the only negative id.
        case TK_RW_ESCAPE:              return("ESCAPE");
        }
        // Reached for 0, for any value that is not one of the constants, and for any mix of bits.
        return("UNKNOWN");
    }

    /**
     * Returns the type of the token
     * @return int The type of the token
     */
    int getTokenValue ()
    {
        // Same value as m_id.
        return m_id;
    }
}
