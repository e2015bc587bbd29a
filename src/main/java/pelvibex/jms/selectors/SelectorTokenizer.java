/*
 * Turns a trimmed selector string into tokens that a caller pulls with hasMoreElements and
 * nextElement, handing at most one back with putBackElement for lookahead. nextToken reads the
 * first char of each token and either builds an operator token itself or rewinds and hands over to
 * readString, readNumber or readIdentifier. Each reader advances the shared position past what it
 * consumed, and whitespace after the token is then skipped. readString may replace the source
 * array with a shorter copy to collapse doubled quotes. Malformed input ends in an
 * InvalidSelectorException, and NumberFormatException from number parsing is converted to one.
 */
package pelvibex.jms.selectors;

import pelvibex.jms.util.PelvibexQueueImpl;

import java.util.Hashtable;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * Splits a JMS message selector into PelvibexToken objects. It reads left to right over a char
 * array and can hold back one token. Keywords, operators and literals are told apart by integer
 * ids.
 */
public class SelectorTokenizer
{
    /**
     * Shared by all instances and filled once by the static block; keys are upper-case words
     * mapped to boxed token ids, and lookups upper-case the identifier first, so matching ignores
     * case.
     */
    private static Hashtable keywords;
    /**
     * Index of the next unread char in source; after each token it rests on a non-whitespace char
     * or at source.length.
     */
    private int position = 0;
    /**
     * Trimmed copy of the selector; readString may swap in a shorter array, which leaves indices
     * before position unchanged but lowers the length.
     */
    private char[] source = null;
    /**
     * One-slot lookahead filled by putBackElement and drained first by nextElement; null means
     * empty.
     */
    private PelvibexToken pushedToken = null;

    static
    {
        initKeywords();
    }

    public SelectorTokenizer(String selector)
            throws JMSException
    {
        // Checked before trimming, so a selector of only spaces passes here and yields an empty
        // source on which hasMoreElements is false.
        if ((selector == null) || (selector.length() == 0))
            throw new InvalidSelectorException("INVALID_ARGUMENTS_TO_TOKENIZER");

        String trim = selector.trim();

        // Trimming means the first token starts at index 0, which nextToken relies on when it
        // tests position == 0 for a leading literal or number.
        source = new char[trim.length()];
        trim.getChars(0, source.length, source, 0);

        position = 0;
    }

    private static void initKeywords()
    {
        keywords = new Hashtable();

        keywords.put("AND", new Integer(PelvibexToken.TK_RW_AND));
        keywords.put("NOT", new Integer(PelvibexToken.TK_RW_NOT));
        keywords.put("OR", new Integer(PelvibexToken.TK_RW_OR));
        keywords.put("TRUE", new Integer(PelvibexToken.TK_RW_TRUE));
        keywords.put("FALSE", new Integer(PelvibexToken.TK_RW_FALSE));
        keywords.put("IN", new Integer(PelvibexToken.TK_RW_IN));
        keywords.put("IS", new Integer(PelvibexToken.TK_RW_IS));
        keywords.put("LIKE", new Integer(PelvibexToken.TK_RW_LIKE));
        keywords.put("NULL", new Integer(PelvibexToken.TK_RW_NULL));
        keywords.put("BETWEEN", new Integer(PelvibexToken.TK_RW_BETWEEN));
        keywords.put("ESCAPE", new Integer(PelvibexToken.TK_RW_ESCAPE));
    }

    /**
     * Returns the held-back token if there is one and clears the slot; otherwise scans a fresh
     * token, and nextToken throws when the input is used up.
     */
    PelvibexToken nextElement()
            throws JMSException
    {
        PelvibexToken token;

        if (pushedToken != null)
        {
            token = pushedToken;
            pushedToken = null;
        } else
        {
            token = nextToken();
        }

        return token;
    }

    /**
     * Because the source is trimmed and whitespace after each token is skipped, any remaining
     * chars always start a token, so this answers whether another token exists.
     */
    boolean hasMoreElements()
    {
        return ((position < source.length) || (pushedToken != null));
    }

    /**
     * Only one token can be held; a second put-back before nextElement drains the slot throws
     * instead of overwriting it.
     */
    void putBackElement(PelvibexToken token)
            throws JMSException
    {
        if (pushedToken != null)
            throw new InvalidSelectorException("ATTEMPT_TO_PUTBACK_MULTIPLE_TOKENS");

        pushedToken = token;
    }

    /**
     * Accepts A to F in either case; readNumber relies on it only after a 0x prefix.
     */
    private boolean isHexLetter(char c)
    {
        return ((c == 'A') || (c == 'a') || (c == 'B') || (c == 'b') || (c == 'C') || (c == 'c') || (c == 'D') || (c == 'd') || (c == 'E')
                || (c == 'e') || (c == 'F') || (c == 'f'));
    }

    /**
     * Single-char and two-char operators are built here, while quotes, digits, dots and identifier
     * starts rewind one char so that readString, readNumber or readIdentifier begin on that char.
     */
    private PelvibexToken nextToken()
            throws JMSException
    {
        PelvibexToken pelvibexToken = null;

        if (!hasMoreElements())
            throw new InvalidSelectorException("NO_SUCH_ELEMENT");

        char ch = readChar();

        switch (ch)
        {
            case '\'':
                unreadChar();
                int spl = 0;
                // A literal at index 0 means the selector opens with a string; if nothing follows
                // it, the selector is a bare literal and is rejected.
                if (position == 0)
                    spl = 1;

                pelvibexToken = readString();

                if (spl == 1 && !hasMoreElements())
                    throw new InvalidSelectorException("Invalid Expression");

                break;
            case '(':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_BRACKET_OPEN);
                break;
            case ')':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_BRACKET_CLOSE);
                break;
            case '*':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_MULT);
                break;
            case '+':
                // A sign glued to a letter, as in -abc or +x, is rejected, with position stepped
                // back to the sign; a following digit is allowed, and the number then becomes its
                // own token.
                if ((position < source.length) && Character.isJavaIdentifierStart(source[position]))
                {
                    position--;
                    throw new InvalidSelectorException("INVALID_IDENTIFIER");
                }
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_PLUS);
                break;
            case ',':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_SPECIAL_COMMA);
                break;
            case '-':
                if ((position < source.length) && Character.isJavaIdentifierStart(source[position]))
                {
                    position--;
                    throw new InvalidSelectorException("INVALID_IDENTIFIER");
                }
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_MINUS);
                break;
            case '/':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_DIV);
                break;
            case '<':
                // Longest match first: <= and <> consume a second char, otherwise only < is taken.
                if (matchChar('='))
                    pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_LE);
                else if (matchChar('>'))
                    pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_NE);
                else
                    pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_LT);
                break;
            case '=':
                pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_EQ);
                break;
            case '>':
                // >= consumes the '=', otherwise only > is taken.
                if (matchChar('='))
                    pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_GE);
                else
                    pelvibexToken = new PelvibexToken(PelvibexToken.TK_OPERATOR_GT);
                break;
            default:
                unreadChar();

                if ((ch == '.') || (Character.isDigit(ch)))
                {
                    // A '.' that opens the selector is refused, while one later on, as in x = .5,
                    // is read as a number.
                    if ((position == 0) && (ch == '.'))
                    {
                        throw new InvalidSelectorException("INVALID_IDENTIFIER");
                    }
                    boolean numPosition = false;
                    // numPosition marks a number that opens the selector, alone or after signs
                    // only, as in -5; if nothing follows it, the selector is a bare number and is
                    // rejected.
                    if ((position == 0) || (onlySignsBeforePosition()))
                        numPosition = true;
                    try
                    {
                        pelvibexToken = readNumber();
                    }
                    catch (NumberFormatException e)
                    {
                        // Parse failures from Long or Double, as for 1e or 0x with no digits,
                        // surface as selector errors.
                        throw new InvalidSelectorException("INVALID_INTEGER_PARSED");
                    }
                    if (numPosition == true && !hasMoreElements())
                        throw new InvalidSelectorException("Invalid_Identifier");
                } else if (Character.isJavaIdentifierStart(ch))
                    pelvibexToken = readIdentifier();
                else
                    throw new InvalidSelectorException("INVALID_ARGUMENTS_TO_TOKENIZER");
                break;
        }

        // Leaves position on the next token's first char, which keeps hasMoreElements accurate.
        skipWhitespace();

        return pelvibexToken;
    }

    /**
     * True when every char before position is '+' or '-', and also when position is 0; for -+7
     * with position 2 it is true, for x-7 it is false.
     */
    private boolean onlySignsBeforePosition()
    {
        for (int i = position - 1; i >= 0; i--)
        {
            if ((source[i] != '-') && (source[i] != '+'))
                return false;
        }
        return true;
    }

    private char readChar()
            throws JMSException
    {
        if (position > source.length)
            throw new InvalidSelectorException("END_OF_STREAM_ENCOUNTERED");

        char ch = source[position];
        position += 1;

        return ch;
    }

    /**
     * Consumes the char only on a match, so a failed match leaves position unchanged for the next
     * test.
     */
    private boolean matchChar(char expected)
    {
        if ((position < source.length) && (source[position] == expected))
        {
            position += 1;
            return true;
        }

        return false;
    }

    /**
     * Expects position on the opening quote. Returns a string-literal token with the raw text
     * between the quotes plus a queue of parts for LIKE: text runs separated by PERCENT and
     * UNDERSCORE marker tokens. A missing closing quote throws.
     */
    private PelvibexToken readString()
            throws JMSException
    {
        PelvibexQueueImpl pelvibexVector = new PelvibexQueueImpl();
        StringBuffer buffer = new StringBuffer();
        // Set to 1 after two percent signs in a row; it suppresses further markers until an
        // ordinary char or a doubled quote resets it.
        int startPosition = 0;
        boolean lastWasPercent = false;
        // Skips the opening quote; i marks where the raw text begins.
        int i = ++position;

        while (position < source.length)
        {
            switch (source[position])
            {
                case '\'':
                {
                    int j = position + 1;

                    // a doubled quote stands for one literal quote
                    if ((j < source.length) && (source[j] == '\''))
                    {
                        // Deleting the first quote shifts the second onto position, which the loop
                        // increment then skips, so 'it''s' gives it's in both the raw text and the
                        // parts.
                        removeCharAt(position);

                        buffer.append('\'');
                        startPosition = 0;
                        lastWasPercent = false;
                    } else
                    {
                        // The raw text keeps % and _ as written; only the parts are split on them.
                        String str = new String(source, i, position - i);

                        position += 1;

                        // The last run is always pushed, so the queue ends with text, possibly
                        // empty: 'a%' gives a, PERCENT, then an empty string.
                        pelvibexVector.push(buffer.toString());

                        return new PelvibexToken(PelvibexToken.TK_STRING_LITERAL, str, pelvibexVector);
                    }
                }
                break;
                case '%':
                    // LIKE wildcards split the literal into separate parts
                    if (startPosition == 0)
                    {
                        pelvibexVector.push(buffer.toString());
                        pelvibexVector.push(new PelvibexToken(PelvibexToken.TK_SPECIAL_PERCENT));

                        buffer = new StringBuffer();

                        // For a%%%b the first % pushes a and a marker, the second pushes an empty
                        // run and a marker and sets startPosition, and the third is dropped,
                        // giving a, %, empty, %, b.
                        if (lastWasPercent != false)
                            startPosition = 1;
                    }
                    lastWasPercent = true;
                    break;
                case '_':
                    // Underscore resets neither lastWasPercent nor startPosition, so an underscore
                    // right after %% adds no marker.
                    if (startPosition == 0)
                    {
                        pelvibexVector.push(buffer.toString());
                        pelvibexVector.push(new PelvibexToken(PelvibexToken.TK_SPECIAL_UNDERSCORE));
                        buffer = new StringBuffer();
                    }
                    break;
                default:
                    buffer.append(source[position]);
                    startPosition = 0;
                    lastWasPercent = false;
            }

            position += 1;
        }

        throw new InvalidSelectorException("INVALID_EXPRESSION");
    }

    /**
     * Scans from position to the first delimiter, accepting decimal, 0x hex and leading-zero
     * forms, one decimal point, one exponent with an optional sign, and an L, D or F suffix.
     * Returns a numeric token holding a double. Signs before the number are not part of it.
     */
    private PelvibexToken readNumber()
            throws JMSException
    {
        char c = source[position];
        boolean hasDecimalPoint = false;

        boolean hasExponent = false;

        boolean isLong = false;

        boolean hasFloatSuffix = false;

        boolean leadingZero = (c == '0');

        // Hex needs a 0 followed by x or X; the bound check keeps position + 1 inside the array.
        boolean isHex = (leadingZero == true && position != source.length - 1

                && ((source[(position + 1)] == 'x') || (source[(position + 1)] == 'X'))) ? true : false;

        int i = position;

        // The 0x prefix or a single leading 0 is stepped over so the loop starts on the digits; it
        // still lands in str because i was fixed before the skip.
        if (isHex == true)
        {
            position += 2;
        } else if (leadingZero == true)
        {
            position += 1;
        }

        while (position < source.length)
        {
            if (!Character.isDigit(source[position]))
            {
                if (source[position] == '.')
                {
                    if ((hasDecimalPoint != false) || (hasExponent != false))
                    {
                        // A second point, or a point after the exponent, as in 1.2.3 or 1e2.5, is
                        // rejected; position is reset to 0 before throwing.
                        position = 0;
                        throw new InvalidSelectorException("INVALID_INTEGER_PARSED");
                    }
                    hasDecimalPoint = true;
                } else if (!isHex && ((source[position] == 'e') || (source[position] == 'E')))
                {
                    if (hasExponent != false)
                    {
                        throw new InvalidSelectorException("INVALID_INTEGER_PARSED");
                    }
                    hasExponent = true;
                } else if (Character.isWhitespace(source[position]) || (source[position] == ')') || (source[position] == '*') || (source[position] == '/') || (source[position] == '+') || (source[position] == '-')
                        || (source[position] == '%') || (source[position] == '_') || (source[position] == '=')
                        || (source[position] == '<') || (source[position] == '>') || (source[position] == ','))
                {
                    // a sign right after the exponent marker belongs to the number
                    if (!isHex && ((source[(position - 1)] == 'e') || (source[(position - 1)] == 'E')))
                    {
                        // So 1.5e-3 scans to its end rather than stopping at the minus.
                        position += 1;
                        continue;
                    }
                    // Any other delimiter ends the number without being consumed, so it starts the
                    // next token.
                    break;
                } else
                {
                    // A suffix stops the scan with position on it, so it stays out of str and is
                    // stepped over only once the number kind is known.
                    if ((source[position] == 'L') || (source[position] == 'l'))
                    {
                        isLong = true;
                        break;
                    }
                    if (!isHex && ((source[position] == 'D') || (source[position] == 'd') || (source[position] == 'F') || (source[position] == 'f')))
                    {
                        hasFloatSuffix = true;

                        break;
                    }
                    // Any other char ends in an error, as does a hex letter without the 0x prefix,
                    // as in 12a.
                    if (!isHexLetter(source[position]) || (!isHex))
                    {
                        position -= 1;
                        throw new InvalidSelectorException("INVALID_INTEGER_PARSED :: " + source[position]);
                    }
                }
            }
            position += 1;
        }

        // Guards against a scan that consumed nothing.
        if (i >= position)
            throw new InvalidSelectorException("INVALID_EXPRESSION");

        String str = new String(source, i, position - i);

        // No point, exponent or D/F suffix means an integer, parsed through Long.
        if ((hasDecimalPoint == false) && (hasExponent == false) && (hasFloatSuffix == false))
        {
            // Steps over the L suffix, which the scan left in place.
            if (isLong == true)
                position += 1;

            if (leadingZero == true)
            {
                // Long.decode reads a 0x prefix as hex and any other leading zero as octal, so
                // 0x1F gives 31, 017 gives 15 and 0 gives 0.
                Long decodedValue = Long.decode(str);
                return new PelvibexToken(PelvibexToken.TK_NUMERIC, decodedValue.doubleValue());
            }
            // Parses the digits as a negative long and negates the double, so 42 becomes -42 and
            // then 42.0; this also admits 9223372036854775808, whose positive form exceeds the
            // long range.
            String negativeText = new String("-" + str);
            Long negativeValue = new Long(negativeText);
            return new PelvibexToken(PelvibexToken.TK_NUMERIC, -1.0D * negativeValue.doubleValue());
        }

        // The suffix is stepped over, and Double parses the text without it, so 2.5f and 2.5 both
        // give 2.5, while 1.5e-3 gives 0.0015.
        if (hasFloatSuffix == true)
        {
            position += 1;
        }
        Double parsedValue = new Double(str);
        return new PelvibexToken(PelvibexToken.TK_NUMERIC, parsedValue.doubleValue());
    }

    /**
     * Reads Java identifier chars from position. When the upper-case text is a keyword, a keyword
     * token is returned, so and and And both give AND; otherwise an identifier token keeps the
     * original case.
     */
    private PelvibexToken readIdentifier()
            throws JMSException
    {
        char c = source[position];

        if (!Character.isJavaIdentifierStart(c))
            throw new InvalidSelectorException("INVALID_EXPRESSION");

        // A char argument sets the StringBuffer capacity, not its content; the first char is
        // appended by the loop, which starts at the unmoved position.
        StringBuffer buffer = new StringBuffer(c);

        while (position < source.length)
        {
            char ch = source[position];

            if (!Character.isJavaIdentifierPart(ch))
                break;
            buffer.append(ch);
            position += 1;
        }

        String str = buffer.toString();
        Integer keywordId = (Integer) keywords.get(str.toUpperCase());

        if (keywordId != null)
            return new PelvibexToken(keywordId.intValue());

        return new PelvibexToken(PelvibexToken.TK_IDENTIFIER, str);
    }

    private void skipWhitespace()
    {
        while ((position < source.length) && (Character.isWhitespace(source[position])))
        {
            position += 1;
        }
    }

    /**
     * Used right after readChar to put the first char back for the reader methods.
     */
    private void unreadChar()
    {
        position -= 1;
    }

    /**
     * An index past the end changes nothing; a one-char source becomes empty; otherwise source is
     * replaced by a copy one char shorter without the char at index.
     */
    private void removeCharAt(int index)
    {
        if (index >= source.length)
        {
            return;
        }

        if (source.length <= 1)
        {
            source = new char[0];
            return;
        }

        char shortened[] = new char[source.length - 1];

        System.arraycopy(source, 0, shortened, 0, index);

        System.arraycopy(source, index + 1, shortened, index, source.length - index - 1);

        source = shortened;
    }
}
