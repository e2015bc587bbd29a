/*
 * Scans a trimmed JMS message selector held in one character array with one cursor, turning it
 * into XMLPelvibexToken objects for operators, brackets, string literals, numbers, names and
 * keywords. nextElement returns the single pushed-back token first; otherwise nextToken dispatches
 * on the current character to readStringLiteral, readNumber or readIdentifier. skipWhitespace runs
 * after every token, so on the trimmed input a cursor below the array length means another token
 * is left. getXMLIdentifier is a separate entry point that joins '/', '@', numbers and names into
 * one path string. readStringLiteral may shorten the shared array when it collapses a doubled
 * quote.
 */
package pelvibex.jms.cbr.eng.tokenizer;

import pelvibex.jms.cbr.CbrErrorCodes;
import pelvibex.jms.util.PelvibexQueueImpl;

import java.util.Hashtable;

import javax.jms.InvalidSelectorException;

/**
 * Splits a selector into XMLPelvibexToken objects, with one token of pushback.
 */
public class XMLSelectorTokenizer implements CbrErrorCodes {
    /**
     * Upper-case reserved words mapped to their token codes, filled once by the static block and
     * only read afterwards; readIdentifier looks names up here after upper-casing them.
     */
    private static Hashtable keywords;

    /**
     * Index of the next unread character in chars; readChar, matchChar and the read methods
     * advance it, and unreadChar moves it back by one.
     */
    private int position = 0 ;
    private char[] chars = null ;
    /**
     * At most one token handed back through putBackElement; nextElement returns it before scanning
     * further, and hasMoreElements counts it as remaining.
     */
    private XMLPelvibexToken pushedBackToken = null ;

    static
    {
        initKeywords() ;
    }

	public XMLSelectorTokenizer( String sel) throws InvalidSelectorException
	{
		// A null or empty selector is rejected at once; a selector of only blanks passes this
		// check but trims to an empty array, so hasMoreElements is false from the start.
		if ((sel == null) || (sel.length() == 0))
			throw new InvalidSelectorException("INVALID_ARGUMENTS_TO_TOKENIZER") ;

            // Trimming drops leading blanks, which nothing skips before the first token, and
            // trailing blanks, so the cursor reaching the end coincides with no tokens being left.
            String trimmedSel = sel.trim() ;
            chars = new char[trimmedSel.length()] ;
            trimmedSel.getChars(0, chars.length, chars, 0) ;
            position = 0 ;
	}

	private static void initKeywords()
	{
	    keywords = new Hashtable() ;

        keywords.put("AND", new Integer(XMLPelvibexToken.TK_RW_AND)) ;
        keywords.put("NOT", new Integer(XMLPelvibexToken.TK_RW_NOT)) ;
        keywords.put("OR", new Integer(XMLPelvibexToken.TK_RW_OR)) ;
        keywords.put("TRUE", new Integer(XMLPelvibexToken.TK_RW_TRUE)) ;
        keywords.put("FALSE", new Integer(XMLPelvibexToken.TK_RW_FALSE)) ;
        keywords.put("IN", new Integer(XMLPelvibexToken.TK_RW_IN)) ;
        keywords.put("IS", new Integer(XMLPelvibexToken.TK_RW_IS)) ;
        keywords.put("LIKE", new Integer(XMLPelvibexToken.TK_RW_LIKE)) ;
        keywords.put("NULL", new Integer(XMLPelvibexToken.TK_RW_NULL)) ;
        keywords.put("BETWEEN", new Integer(XMLPelvibexToken.TK_RW_BETWEEN)) ;
        // ESCAPE is listed so readIdentifier returns it as a keyword token and not as an
        // identifier; its code is Integer.MIN_VALUE rather than a named token type.
        keywords.put("ESCAPE", new Integer(Integer.MIN_VALUE)) ;
	}

    public XMLPelvibexToken nextElement() throws InvalidSelectorException
    {
        XMLPelvibexToken token = null ;

        if (pushedBackToken != null) // to support putBack() functionality
        {
            token = pushedBackToken ;
            pushedBackToken = null ;
        }
        else
            token = nextToken() ;

        return token ;
    }

    public boolean hasMoreElements()
    {
        if ((position < chars.length) || (pushedBackToken != null))
            return true ;
        else
            return false ;
    }

    String getXMLIdentifier() throws InvalidSelectorException
    {
        StringBuffer xmlIdentifier = new StringBuffer() ;
        char ch = ' ' ;
        XMLPelvibexToken token = null ;
        boolean broken = false ;

        if (hasMoreElements() == false)
            throw new InvalidSelectorException("NO_SUCH_ELEMENT") ;

        // A pending pushed-back token is discarded and the cursor moves back one character, so the
        // scan below restarts from the characters and not from the token object.
        if (pushedBackToken != null) // it should be an identifier
        {
            position-- ;
            pushedBackToken = null ;
        }

        while (broken == false)
        {
            ch = ' ' ;
            ch = readChar() ;

            switch (ch)
            {
            case '@':
                case '/':
                    xmlIdentifier.append(ch) ;
                break ;

            default: // backward
                // The character is put back because readNumber and readIdentifier both start
                // reading at the cursor.
                unreadChar() ;

                if ((ch == '.') || (Character.isDigit(ch)))
                {
                    token = readNumber() ;
                    xmlIdentifier.append(token.m_strVal) ;
                }
                else
                if (Character.isJavaIdentifierStart(ch))
                {
                    token = readIdentifier() ;
                    xmlIdentifier.append(token.m_strVal) ;
                    // Without this stop the next pass would call readChar at the end of input and
                    // throw.
                    if (position == chars.length)
                        broken = true ;
                }
                else
                    broken = true ;
                }
        }

        skipWhitespace() ;
        return xmlIdentifier.toString() ;
    }

    /**
     * Only one token can wait; putting back a second one before nextElement takes the first throws
     * InvalidSelectorException.
     */
    void putBackElement(XMLPelvibexToken token) throws InvalidSelectorException
    {
        if (pushedBackToken != null) // can handle only one token pushbacks
        {
            throw new InvalidSelectorException("ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS") ;
        }

        pushedBackToken = token ;
    }

    /**
     * Reads one character and maps single-character operators and brackets straight to tokens,
     * looks one character ahead for '>=', '<=' and '<>', and hands quotes, digits, '.' and name
     * starts to the read methods with that character unread. Trailing blanks are skipped before
     * returning.
     */
    private XMLPelvibexToken nextToken() throws InvalidSelectorException
    {
        if (hasMoreElements() == false)
            throw new InvalidSelectorException("NO_SUCH_ELEMENT") ;

        XMLPelvibexToken token = null ;
        char ch = ' ' ;

        ch = readChar() ;

        switch (ch)
        {
            case '*':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_MULT) ;
            break ;

       case  '/':
                token = new XMLPelvibexToken(4) ;
            break ;

       case  '+':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_PLUS) ;
            break ;

       case  '-':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_MINUS) ;
            break ;

       case  '>':
                if (matchChar('='))
                    token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_GE) ;
                else
                    token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_GT) ;
            break ;

       case  '<':
                // '<' followed by '=' gives LE and followed by '>' gives NE; otherwise only the
                // '<' is consumed and the token is LT.
                if (matchChar('='))
                    token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_LE) ;
                else
                if (matchChar('>'))
                        token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_NE) ;
                else
                    token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_LT) ;
            break ;

       case  '(':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_BRACKET_OPEN) ;
            break ;

       case  ')':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_BRACKET_CLOSE) ;
            break ;

       case  '=':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_OPERATOR_EQ) ;
            break ;

       case  '[':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_SQUARE_BRACKET_OPEN);
            break ;

       case  ']':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_SQUARE_BRACKET_CLOSE);
            break ;

            case ',':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_SPECIAL_COMMA) ;
            break;

        case '@':
                token = new XMLPelvibexToken(XMLPelvibexToken.TK_XML_ATTRIBUTE) ;
        break;

       case '\'':
                // The quote is unread because readStringLiteral skips the opening quote itself.
                unreadChar() ;
                token = readStringLiteral() ;
            break ;

       default:
                unreadChar() ;
                if ((ch == '.') || (Character.isDigit(ch)))
                {
                    // After unreadChar, position 0 means this digit or '.' is the first character
                    // of the selector, so a selector cannot begin with a number.
                    if (position == 0)
                        throw new InvalidSelectorException("INVALID_IDENTIFIER") ;

                    token = readNumber() ;
                }
                else
                    if (Character.isJavaIdentifierStart(ch))
                        token = readIdentifier() ;
                    else
                        throw new InvalidSelectorException("INVALID_ARGUMENTS_TO_TOKENIZER") ;
        }

        skipWhitespace() ;
        return token ;
    }

    /**
     * Returns the character at the cursor and advances; reading past the end throws rather than
     * returning a sentinel.
     */
    private char readChar() throws InvalidSelectorException
    {
        if (position >= chars.length)
            throw new InvalidSelectorException("END_OF_STREAM_ENCOUNTERED") ;

        char ch = chars[position] ;
        position++ ;
        return ch ;
    }

    /**
     * Consumes the next character only when it equals ch and leaves the cursor alone otherwise,
     * which lets '<' try '=' and then '>'.
     */
    private boolean matchChar(char ch)
    {
        if (position < chars.length)
        {
            if (chars[position] == ch)
            {
                position++ ;
                return true ;
            }
        }

        return false ;
    }

    /**
     * Returns the raw text between the quotes together with a queue of pieces: plain text segments
     * as strings, with an underscore or percent token queued wherever an unescaped '_' or '%'
     * splits them. For 'a%b_c' the queue is "a", PERCENT, "b", UNDERSCORE, "c" and the raw text is
     * a%b_c. '_' and '%' are never added to a text segment. A missing closing quote throws
     * INVALID_SELECTOR_EXPRESSION.
     */
    private XMLPelvibexToken readStringLiteral() throws InvalidSelectorException
    {
        PelvibexQueueImpl valList = new PelvibexQueueImpl() ;
        StringBuffer strVal   = new StringBuffer() ;
        int newPos = 0, start = 0;
        boolean escapeFound = false ;

        position++ ;
        start = position ;

        while (position < chars.length)
        {
            switch (chars[position])
            {
               case '\'':
                newPos = position + 1 ;

                // A doubled quote stands for one quote: the first is removed from chars, keeping
                // the raw text slice contiguous, and the position++ after the switch skips the
                // second. For 'it''s' both the raw text and the segment become it's.
                if ((newPos < chars.length) && (chars[newPos] == '\''))
                {
                    // collapse the doubled single quote
                    removeCharAt(position) ;
                    strVal.append('\'') ;
                    escapeFound = false ;
                }
                else
                {
                    // The raw text runs from after the opening quote to just before this closing
                    // one; the last segment is queued even when empty, so the queue always ends
                    // with a string.
                    String result = new String(chars, start, (position - start)) ;

                    position++ ;
                    valList.push(strVal.toString());
                    return(new XMLPelvibexToken(XMLPelvibexToken.TK_STRING_LITERAL, result,
                                                            valList));
                }


                    break;

                case '_':
                    // '_' in sql matches any single character.
                    if(escapeFound == false){
                        valList.push(strVal.toString());
                        strVal     = new StringBuffer();
                        valList.push(new XMLPelvibexToken(XMLPelvibexToken.TK_SPECIAL_UNDERSCORE)) ;
                    }
                    break ;

               case '%':
                  // % in sql matches any sequence of characters
                    if(escapeFound == false){
                        valList.push(strVal.toString());
                        strVal     = new StringBuffer();
                        valList.push(new XMLPelvibexToken(XMLPelvibexToken.TK_SPECIAL_PERCENT)) ;
                    }
                    // escapeFound stays true after a '%' until an ordinary character arrives, so a
                    // '_' or '%' right after it is neither queued nor appended: 'a%%b' queues "a",
                    // PERCENT, "b". A '_' leaves escapeFound as it was.
                    escapeFound = true;
                    break ;

               default:
                    strVal.append(chars[position]) ;
                    escapeFound = false ;
                    break ;
            }

            position++ ;
        }

    throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION") ;

    }

    // reads a number
    private XMLPelvibexToken readNumber() throws InvalidSelectorException
    {
        // Scans digits with at most one '.', which must come before any 'e' or 'E', and at most
        // one exponent letter, stopping at a blank or one of ) * / + - % _ ]; any other character
        // throws. The text is parsed as a Double, so every number becomes a double token: "2.5)"
        // yields 2.5 with the cursor left on ')'. Text the scan accepts but Double rejects, such
        // as "1e", becomes INVALID_INTEGER_PARSED.
        char currentChar = chars[position];
        boolean decimalFlag = false, eFlag = false ;
        String number = null ;
        Double value = null ;
        int start = position;

        while (position < chars.length)
        {
            if (Character.isDigit(chars[position]))
            {
            }
            else
                if (chars[position] == '.')
                {
                    if ((decimalFlag == false) && (eFlag == false))
                        decimalFlag = true ;
                    else
                    {
                        position = 0 ;
                        throw new InvalidSelectorException("INVALID_INTEGER_PARSED") ;
                    }
                }
                else
                {
                    if ((chars[position] == 'e') || (chars[position] ==  'E'))
                    {
                        if (eFlag == false)
                            eFlag = true ;
                        else
                            throw new InvalidSelectorException("INVALID_INTEGER_PARSED") ;
                    }
                    else
                    { if (Character.isWhitespace(chars[position]) || chars[position] == ')' ||
                          chars[position] == '*' || chars[position] == '/' ||
                          chars[position] == '+' || chars[position] == '-' ||
                          chars[position] == '%' || chars[position] == '_' ||
                          chars[position] == ']' ){
                            break ; // found a terminal
                         }
                        position-- ;

                    throw new InvalidSelectorException("INVALID_INTEGER_PARSED", "Buffer : "+chars[position]) ;
                }
             }

            position++ ;
        }

        if (start >= position)
            throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION") ;

        number = new String(chars, start, (position - start)) ;
        try
        {
            value = new Double(number) ;
        }
        catch (NumberFormatException e)
        {
            throw new InvalidSelectorException("INVALID_INTEGER_PARSED") ;
        }
        return (new XMLPelvibexToken(XMLPelvibexToken.TK_NUMERIC, value.doubleValue())) ;

    }

    // reads a identifier
    private XMLPelvibexToken readIdentifier() throws InvalidSelectorException
    {
        // Collects the longest run of Java identifier characters from the cursor and checks it
        // against keywords case-insensitively: "and" or "And" yields the AND keyword token, while
        // any other name keeps its original case in an identifier token.
        StringBuffer idRep = null ;
        String id = null ;
        char ch = chars[position] ;
        XMLPelvibexToken tok = null ;

        if (Character.isJavaIdentifierStart(ch) == false)
            throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION") ;

        // StringBuffer(char) resolves to the int-capacity constructor, so ch is not added here;
        // the loop adds it, since its first pass reads the same unmoved position.
        idRep = new StringBuffer(ch) ;

        position = position ;

        while (position < chars.length)
        {
            ch = chars[position] ;

            if (Character.isJavaIdentifierPart(ch) == false)
                break ;

            idRep.append(ch);
            position++;

        }

        id = idRep.toString() ;

        Integer token = (Integer)keywords.get(id.toUpperCase()) ;

        if (token != null)
            tok = new XMLPelvibexToken(token.intValue()) ;
        else
            tok = new XMLPelvibexToken(XMLPelvibexToken.TK_IDENTIFIER, id) ;

        return tok ;
    }

    private void  skipWhitespace()
    {
        while ((position < chars.length) && Character.isWhitespace(chars[position]))
            position++ ;
    }


    /**
     * Steps back one character; it is only called right after readChar, so the cursor never drops
     * below zero.
     */
    private void unreadChar()
    {
        position-- ;
    }

    /**
     * Replaces chars with a copy one shorter that lacks the character at pos, leaving the cursor
     * in place so it now points at the following character; a pos past the end is ignored.
     */
    private void removeCharAt(int pos)
    {
        if (pos >= chars.length)
            return ;

        if (chars.length <= 1)
        {
            chars = new char[0] ;
            return ;
        }

      char[] newChars = new char[chars.length - 1] ;
      System.arraycopy(chars, 0, newChars, 0, pos) ;
      System.arraycopy(chars, pos + 1, newChars, pos, chars.length - pos - 1) ;
      chars = newChars ;
    }

}
