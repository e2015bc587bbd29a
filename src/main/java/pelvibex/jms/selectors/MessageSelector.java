package pelvibex.jms.selectors;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A MessageSelector parses a selector expression into a tree of conditions
 * and evaluates messages against it.
 * <P>
 * The expression may contain arithmetic operators, comparison operators,
 * logical operators, LIKE (with an optional ESCAPE), IN, BETWEEN, IS [NOT] NULL,
 * the boolean constants TRUE and FALSE, and message properties such as
 * 'JMSDeliveryMode', 'JMSPriority', 'JMSMessageID', 'JMSTimestamp',
 * 'JMSCorrelationID' and 'JMSType'.
 */

public class MessageSelector implements ISelector
{
	/**
	 * identifier for persitent message
	 */
	public static final String PERSISTENT_MESSAGE = "2";
	/**
	 * identifier for non-persitent message
	 */
	public static final String NON_PERSISTENT_MESSAGE = "1";

	static final boolean LogErrors = false;

	/**
	 * Three-valued result of evaluating a condition. isValid selects a message only on TRUE, so
	 * UNDEFINED and FALSE both leave it unselected.
	 */
	static final int FALSE = 0;
	static final int TRUE = 1;
	static final int UNDEFINED = 2;
	private static final boolean traceEnabled = false;
	private static final boolean traceTokens = false;
	   
	private String selectorText;
	private SelectorTokenizer tokenizer;
	private TreeNode parseTree = null;

	public MessageSelector()
	{
		
	}

	/**
	 * to create a message selector
	 * 
	 * @param selectorText
	 *            the string that represents the Selector
	 * 
	 * @exception InvalidSelectorException
	 *                the string cannot be parsed
	 */

	public MessageSelector(String selectorText) throws JMSException
	{
		this.selectorText = selectorText;
		initTokenizer();
		parseTree = parseBooleanChain();

		if (parseTree == null)
		{ // an error occurred during parsing
			throw new InvalidSelectorException("ERROR_PARSING_SELECTOR");
		}
		// The grammar stops at the first token it cannot use, so leftover tokens mean the text was
		// not fully parsed. For example, a TRUE constant followed by something other than OR, AND,
		// = or <> ends up here.
		if(hasMoreTokens())
			throw new InvalidSelectorException("INVALID_TOKENS_AT_EOS");
	}

	/**
	 * to verify whether a message matches the Selector
	 * 
	 * @return true if the message is not null and the selector evaluates to true
	 */

	public boolean isValid(Message inMsg)
	{
		if (inMsg == null)
			return false;
		if (parseTree.evaluateCE(inMsg) == TRUE)
		{
			return true;
		}
		return false;
	}
        
    

	public String getSelector()
	{
		return selectorText;
	}
	public boolean isMessageSelected(Message msg)
	{
		return isValid(msg);
	}
        
	/**
	 * Writes the class name and the selector text to a output stream
	 * 
	 * @param out
	 *            stream
	 * @exception IOException
	 *                if an I/O error occurs while writing the stream
	 */
	public void toStream(DataOutput out, int version) throws IOException, PelvibexException
	{
		// Writes two UTF strings, the class name and then the selector text.
		out.writeUTF(this.getClass().getName());
		out.writeUTF(selectorText);
	}

	/**
	 * Reads the selector text from a data input stream
	 * 	       
	 * @param in
	 *            the DataInput Stream
	 * 
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public void fromStream(DataInput in, int version) throws IOException, PelvibexException
	{
		// Reads only the selector text, so the stream must already be positioned past the class
		// name that toStream writes first.
		selectorText = in.readUTF();
		// Rebuild the parse tree, so a selector restored by the stores can evaluate messages.
		try
		{
			initTokenizer();
			parseTree = parseBooleanChain();
		}
		catch (JMSException je)
		{
			throw new PelvibexException(je);
		}
	}

	void printTree()
	{
		System.out.println("---------Printing parse tree--------");
		if (parseTree != null)
			parseTree.print();
		System.out.println("---------Tree end-------------------");
	}

	void printTokens()
	{
		System.out.println("---------Printing tokens------------------");
		try
		{
			// Uses its own tokenizer so listing tokens does not move the parser's position.
			// Tokenizer errors end the listing silently.
			SelectorTokenizer tokenizer = new SelectorTokenizer(selectorText);
			PelvibexToken token;
			while (tokenizer.hasMoreElements())
			{
				token = tokenizer.nextElement();
				System.out.println(token);
			}
		}
		catch (JMSException je)
		{
		}
		System.out.println("---------Tokens end----------------");
	}

	// The following method descriptions explain the recursive descent parsing
	// algorithm

	// grammar is expressed in the following format
	// [value] - optional value
	// {value} - value maybe repated 0 or more number of times

	// <booleanchain> ::= (TRUE | FALSE) [<operator> <booleanchain>] | <or>

	private TreeNode parseBooleanChain() throws JMSException
	{
		
		// A leading TRUE or FALSE constant is only peeked here; parseBooleanTail consumes it.
		TreeNode left = null;
		TreeNode right;

		if (peekToken(PelvibexToken.TK_RW_TRUE))
		{
			right = new TreeNode(new TF_SC(true));
			left = right;
		}
		else if (peekToken(PelvibexToken.TK_RW_FALSE))
		{
			right = new TreeNode(new TF_SC(false));
			left = right;
		}

		if (left == null)
		{
			return parseOr();
		}

		// If the constant is followed by an operator, the operator node takes the constant as its
		// left operand.
		right = parseBooleanTail();
		if (right == null)
		{ 
			return left;
		}

		right.setLeftNode(left);
		return right;
	}

	/**
	 * Always consumes the peeked constant. Returns null when no OR, AND, = or <> follows it,
	 * leaving that token for the caller.
	 */
	private TreeNode parseBooleanTail() throws JMSException
	{
		TreeNode orNode;
                PelvibexToken operatorToken;
		if (hasMoreTokens() == false)
			return null;
		else // consumes the boolean constant peeked by parseBooleanChain
			operatorToken = tokenizer.nextElement();

		// The node is built from the operator token's own value, so any of these four ids becomes
		// the node type.
		if (peekToken(PelvibexToken.TK_RW_OR)|| 
                     peekToken(PelvibexToken.TK_RW_AND)|| 
                     peekToken(PelvibexToken.TK_OPERATOR_EQ)|| 
                     peekToken(PelvibexToken.TK_OPERATOR_NE))
		{
		   operatorToken = tokenizer.nextElement();
		   orNode = new TreeNode(operatorToken.getTokenValue());
		   // The right operand is a whole boolean chain, so everything after the operator nests
		   // under this node.
		   orNode.setRightNode(parseBooleanChain());
		}
                else
                {
			return null;
		}
		return orNode;
	}

	//recursive decent parsing for logical expressions
	// <or> ::= <and> [OR <booleanchain>]
	
	private TreeNode parseOr() throws JMSException
	{
		TreeNode left;
		TreeNode right;

		left = parseAnd();

		if (left == null)
		{ 
			throw new InvalidSelectorException("INVALID_EXPRESSION");
		}

		right = parseOrTail();
		if (right == null)
		{ 
			return left;
		}

		right.setLeftNode(left);
		return right;
	}

	// handles the OR operator following an operand
	private TreeNode parseOrTail() throws JMSException
	{
		TreeNode orNode;

		if (hasMoreTokens() == false)
			return null;
		if (matchToken(PelvibexToken.TK_RW_OR) == false)
		{
			return null;
		}

		// OR's right side is a full chain and may itself start with TRUE or FALSE.
		orNode = new TreeNode(PelvibexToken.TK_RW_OR);

		orNode.setRightNode(parseBooleanChain());

		return orNode;
	}

	// <and> ::= <not> [AND <booleanchain>]

	private TreeNode parseAnd() throws JMSException
	{
		TreeNode left;
		TreeNode right;

		left = parseNot();

		if (left == null)
		{
			throw new InvalidSelectorException("INVALID_EXPRESSION");
		}

		right = parseAndTail();
		if (right == null)
		{
			return left;
		}

		right.setLeftNode(left);
		return right;
	}

	private TreeNode parseAndTail() throws JMSException
	{
		TreeNode andNode;

		if (hasMoreTokens() == false)
			return null;

		if (matchToken(PelvibexToken.TK_RW_AND) == false)
		{
			return null;
		}

		andNode = new TreeNode(PelvibexToken.TK_RW_AND);
		andNode.setRightNode(parseBooleanChain());

		return andNode;
	}

	// <not> ::= NOT <not> | <condition>

	private TreeNode parseNot() throws JMSException
	{
		// not <not>
		if (matchToken(PelvibexToken.TK_RW_NOT))
		{
			// NOT is applied by reversing the parsed child rather than by adding a node. Repeated
			// NOTs recurse.
			TreeNode child = parseNot();

			child.reverse();

			return child;
		}

		// expression
		return parseParenthesized();
	}

	//<condition> ::= '('<booleanchain>')' | <expression>

	private TreeNode parseParenthesized() throws JMSException
	{
		TreeNode exp;

		//'('<booleanchain>')'
		if (matchToken(PelvibexToken.TK_BRACKET_OPEN))
		{
			// Inside parentheses the full boolean grammar applies, including constants. The
			// closing ')' is required.
			exp = parseBooleanChain();

			if (matchToken(PelvibexToken.TK_BRACKET_CLOSE) == false)
			{
				throw new InvalidSelectorException("INVALID_EXPRESSION");
			}
			return exp;
		}

		// arithexp
		return parsePredicate();
	}

	//the pridicates are mostly handled here <arithexp><compareop><arithexp>
    //|<expression><is><[not]><null>
    // <expression> [not] in <in expression>
    // <expression> [not] like <like expression>
    // <expression> [not] between <between expression>

	private TreeNode parsePredicate() throws JMSException
	{
		// The left operand is parsed first. A following NOT, LIKE, IN, BETWEEN, IS or comparison
		// operator then decides the condition type.
		TreeNode arExp = parseArithmetic();
		TreeNode secondExp;
		int comparisonOp;
		boolean isNot = true; // false once NOT follows the operand
		SelectorCondition scd = null;
		boolean rightOperandIsIdentifier = false;
		boolean var = false;
		String  property = null;
		// A single-leaf operand is used by name as the property, except a 4096 token with no
		// string value.
		if ((arExp.getLeftNode() == null) && (arExp.getRightNode() == null))
			var =  true;
		if (var && (arExp.getToken() != null) && (arExp.getToken().m_strVal == null) && (arExp.getToken().m_id == PelvibexToken.TK_NUMERIC))
			var = false;
		
		// Set from the left operand's leaf token when its id is 8192, then passed on to SCO_SC.
		if ((arExp.getToken() != null) && (arExp.getToken().m_id == PelvibexToken.TK_STRING_LITERAL))
			rightOperandIsIdentifier = true;

		if (var)
		   property = arExp.toString().trim();
		// Placeholder node that carries the condition as its data; a NOT is applied by reversing
		// it.
		TreeNode predicate = new TreeNode(-1);

		 // not is after the property
		if (matchToken(PelvibexToken.TK_RW_NOT))
			{
			// From here on IS and the comparison operators are skipped, so only LIKE, IN or
			// BETWEEN may follow NOT.
			isNot = false;
			predicate.reverse();
			}
		// The pattern must be a value token. An ESCAPE clause is optional, but if present it also
		// needs a value token.
		if (matchToken(PelvibexToken.TK_RW_LIKE))
		{
			PelvibexToken regexp;
			String escape=null;

			regexp = nextValueToken();
                        if( peekToken(PelvibexToken.TK_RW_ESCAPE) && (matchToken(PelvibexToken.TK_RW_ESCAPE)) )
			{			
				PelvibexToken fesc ;
				fesc = nextValueToken(); 
				if ( fesc == null)
				   throw new InvalidSelectorException("INVALID_EXPRESSION");
				else
				   escape = fesc.m_strVal; 
			}
			scd = new Like_SC(property, regexp.m_strVal, regexp.m_strQueue, escape);
		}
		else if (matchToken(PelvibexToken.TK_RW_IN)) //IN
		{
			IPelvibexList inStringList;
			inStringList = parseInList();
			scd = new IN_SC(property, inStringList);
		}
		else if (matchToken(PelvibexToken.TK_RW_BETWEEN))
		{
			// The bound before AND is passed to Between_SC first and the one after it second.
			TreeNode upperBound = parseArithmetic();
			if (matchToken(PelvibexToken.TK_RW_AND) == false)
			{
				throw new InvalidSelectorException("INVALID_EXPRESSION");
			}
			TreeNode lowerBound = parseArithmetic();
			scd = new Between_SC(property, upperBound, lowerBound);
		}
		else if (isNot) // IS NULL and comparison operators
		{
			// IS NULL
			if (matchToken(PelvibexToken.TK_RW_IS)) // IS
			{
				if (matchToken(PelvibexToken.TK_RW_NOT) == true)
				{
					predicate.reverse();
				}
				if (matchToken(PelvibexToken.TK_RW_NULL) == false)
				{
					throw new InvalidSelectorException("INVALID_EXPRESSION");
				}
				scd = new IS_SC(property);
			}
			else if ((comparisonOp = parseSimpleCompareOperator()) > 0)
			//should be compared to a identifier or a string
			{
				// A value token on the right gives a string comparison. JMSDeliveryMode may only
				// be compared with PERSISTENT or NON_PERSISTENT, the same words SCO_SC derives
				// from the header.
				if (peekToken(PelvibexToken.TK_STRING_LITERAL))
				{
					String value = nextValueToken().m_strVal;
					
		if(property!=null)
		if(property.trim().equals("JMSDeliveryMode"))
			{if(!(value.equals("PERSISTENT")||value.equals("NON_PERSISTENT")))
			throw new InvalidSelectorException("Invalid Expression");
			}
					scd = new SCO_SC(property, comparisonOp, value,rightOperandIsIdentifier);
				}
				else if (peekToken(PelvibexToken.TK_RW_TRUE) || peekToken(PelvibexToken.TK_RW_FALSE))
				{
					// A TRUE or FALSE right side gives a boolean comparison, refused when the left
					// operand is a 4096 token with no string value.
					if ((arExp.getToken() != null) && (arExp.getToken().m_strVal == null) && (arExp.getToken().m_id == PelvibexToken.TK_NUMERIC))
						throw new InvalidSelectorException("Invalid Expression");
					boolean val = false;
					if (matchToken(PelvibexToken.TK_RW_TRUE)==true)
					{
						val = true;
					}
					else if (matchToken(PelvibexToken.TK_RW_FALSE)==true)
					{
						val = false;
					}
					scd = new BCO_SC(property, comparisonOp, val);
				}
				else // arEXp
				{
					// Otherwise the right side is arithmetic. This is refused for JMSDeliveryMode,
					// and for an 8192 left operand against a 16384 right leaf.
					secondExp = parseArithmetic();
					//cant compare a jmsdeliverymode with a numeric
					if(property!=null)
						if(property.trim().equals("JMSDeliveryMode"))
							throw new InvalidSelectorException("Invalid Expression");

					if(rightOperandIsIdentifier && secondExp.getToken()!=null  && secondExp.getToken().m_id == PelvibexToken.TK_IDENTIFIER)
					{
						throw new InvalidSelectorException("Invalid Expression");
					}
						
					// A single-leaf left operand is compared by property name, otherwise as a
					// parsed expression.
					if(var)
						scd = new ICO_SC(property, comparisonOp, secondExp);
					else
					   scd = new ICO_SC(arExp, comparisonOp, secondExp);
				}
			}
			else
			{
				// The remaining operators need arithmetic on both sides; an 8192 token is refused
				// on either side.
				if ((comparisonOp = parseCompareOperator()) > 0)
				{
					if (rightOperandIsIdentifier)
						throw new InvalidSelectorException("Invalid Expression");
					secondExp = parseArithmetic(); 
					if(secondExp.getToken() !=null && secondExp.getToken().m_id == PelvibexToken.TK_STRING_LITERAL)
						throw new InvalidSelectorException("Invalid Expression");
						
					if(var)
					   scd = new ICO_SC(property, comparisonOp, secondExp);
					else	   
					   scd = new ICO_SC(arExp, comparisonOp, secondExp);
				}
			}
		}

		// An operand with no operator after it is read as a comparison with TRUE, e.g. a bare
		// boolean property.
		if (scd == null)
		{
			scd = new BCO_SC(property, PelvibexToken.TK_OPERATOR_EQ, true);
		}

		predicate.setNodeData(scd);

		return predicate;
	}

	/**
	 * Accepts only a token whose id has bit 0x2000 (8192). Otherwise the token is put back before
	 * the exception is thrown.
	 */
	private PelvibexToken nextValueToken() throws JMSException
	{
		PelvibexToken token = tokenizer.nextElement();
		if ((token.m_id & PelvibexToken.TK_STRING_LITERAL) == 0)
		{
			tokenizer.putBackElement(token);
			throw new InvalidSelectorException("INVALID_EXPRESSION");
		}
		return token;
	}

	// '(' value {separator value} ')'
	private IPelvibexList parseInList() throws JMSException
	{
		// The list needs '(' and at least one value token; values are kept as strings in the order
		// given.
		if ( matchToken(PelvibexToken.TK_BRACKET_OPEN) == true )
		{
			IPelvibexList inStringList = new PelvibexListImpl();

			PelvibexToken token;
			do
			{
				token = nextValueToken();
				inStringList.pushBack(token.m_strVal);
			} while (matchToken(PelvibexToken.TK_SPECIAL_COMMA) == true);

			if (matchToken(PelvibexToken.TK_BRACKET_CLOSE) == false)
			{
				throw new InvalidSelectorException("INVALID_EXPRESSION");
			}
			return inStringList;
		}
		throw new InvalidSelectorException("INVALID_EXPRESSION");
	}

	/**
	 * Called only after parseSimpleCompareOperator failed, so in practice only 128, 256, 512 or
	 * 1024 match here.
	 */
	private int parseCompareOperator()
	{
		   
		if (matchToken(PelvibexToken.TK_OPERATOR_EQ))
			return PelvibexToken.TK_OPERATOR_EQ;
		if (matchToken(PelvibexToken.TK_OPERATOR_NE))
			return PelvibexToken.TK_OPERATOR_NE;
		if (matchToken(PelvibexToken.TK_OPERATOR_GT))
			return PelvibexToken.TK_OPERATOR_GT;
		if (matchToken(PelvibexToken.TK_OPERATOR_GE))
			return PelvibexToken.TK_OPERATOR_GE;
		if (matchToken(PelvibexToken.TK_OPERATOR_LT))
			return PelvibexToken.TK_OPERATOR_LT;
		if (matchToken(PelvibexToken.TK_OPERATOR_LE))
			return PelvibexToken.TK_OPERATOR_LE;
		return -1;
	}

	private int parseSimpleCompareOperator()
	{
		if (matchToken(PelvibexToken.TK_OPERATOR_EQ))
			return PelvibexToken.TK_OPERATOR_EQ;
		if (matchToken(PelvibexToken.TK_OPERATOR_NE))
			return PelvibexToken.TK_OPERATOR_NE;
		return -1;
	}

	/**
	 * The operand after + or - is a whole arithmetic expression, so the tree nests to the right.
	 */
	private TreeNode parseArithmetic() throws JMSException
	{
		TreeNode left;
		TreeNode right;

		left = parseTerm();

		if (left == null)
		{
			throw new InvalidSelectorException("INVALID_EXPRESSION");
		}

		// + and - are left-associative: each operator takes the tree built so far as its left operand
		while ((right = parseArithmeticTail()) != null)
		{
			right.setLeftNode(left);
			left = right;
		}
		return left;
	}

	private TreeNode parseArithmeticTail() throws JMSException
	{
		TreeNode arNode;

		if (hasMoreTokens() == false)
			return null;

		if (matchToken(PelvibexToken.TK_OPERATOR_PLUS))
		{ 
			arNode = new TreeNode(PelvibexToken.TK_OPERATOR_PLUS);
			arNode.setRightNode(parseTerm());

			return arNode;
		}

		if (matchToken(PelvibexToken.TK_OPERATOR_MINUS))
		{
			arNode = new TreeNode(PelvibexToken.TK_OPERATOR_MINUS);
			arNode.setRightNode(parseTerm());

			return arNode;
		}
		return null;
	}

	private TreeNode parseTerm() throws JMSException
	{
		TreeNode left;
		TreeNode right;

		left = parseUnary();

		if (left == null)
		{
			throw new InvalidSelectorException("INVALID_EXPRESSION");
		}

		// * and / are left-associative like + and -
		while ((right = parseTermTail()) != null)
		{
			right.setLeftNode(left);
			left = right;
		}
		return left;
	}

	private TreeNode parseTermTail() throws JMSException
	{
		TreeNode arNode;

		if (hasMoreTokens() == false)
			return null;

		if (matchToken(PelvibexToken.TK_OPERATOR_MULT))
		{
			arNode = new TreeNode(PelvibexToken.TK_OPERATOR_MULT);
			arNode.setRightNode(parseUnary());

			return arNode;
		}

		if (matchToken(PelvibexToken.TK_OPERATOR_DIV))
		{
			arNode = new TreeNode(PelvibexToken.TK_OPERATOR_DIV);
			arNode.setRightNode(parseUnary());

			return arNode;
		}
		return null;
	}

	private TreeNode parseUnary() throws JMSException
	{
		// A unary minus reverses its operand node rather than adding a node.
		if (matchToken(PelvibexToken.TK_OPERATOR_PLUS)) // positive sign ignored
			return parseUnary();

		if (matchToken(PelvibexToken.TK_OPERATOR_MINUS))
		{ // negative sign

			TreeNode child = parseUnary();

			child.reverse();

			return child;
		}
		return parsePrimary();
	}

	private TreeNode parsePrimary() throws JMSException
	{

		if (matchToken(PelvibexToken.TK_BRACKET_OPEN))
		{
			TreeNode exp = parseArithmetic();

			if (matchToken(PelvibexToken.TK_BRACKET_CLOSE) == false)
			{
				throw new InvalidSelectorException("INVALID_EXPRESSION");
			}
			return exp;
		}

		return parseLiteral();
	}

   //Literal forms a leaf node
	private TreeNode parseLiteral() throws JMSException
	{

		// Only ids 4096, 16384 and 8192 form leaves; anything else is a syntax error at this
		// point.
		if (peekToken(PelvibexToken.TK_NUMERIC) || peekToken(PelvibexToken.TK_IDENTIFIER) || peekToken(PelvibexToken.TK_STRING_LITERAL))
		{
			return new TreeNode(tokenizer.nextElement());
		}
			throw new InvalidSelectorException("INVALID_EXPRESSION");
	}

	/* Helper functions */

	private boolean matchToken(int token)
	{
		// Ids are bit flags tested with &, so a mask matches any token sharing one of its bits.
		// The token is consumed only on a match, and tokenizer errors count as no match.
		PelvibexToken newtoken;
		try
		{

			if (tokenizer.hasMoreElements() == false)
				return false;

			newtoken = tokenizer.nextElement();
                        
			if ((newtoken.m_id & token) == 0)
			{// id of current token is unequal to the input token
				tokenizer.putBackElement(newtoken);
				return false;
			}

			return true;
		}
		catch (JMSException je)
		{
			return false;
		}
	}

	private boolean peekToken(int token)
	{
		// Same test as matchToken, but the token is always put back.
		PelvibexToken newtoken;
		try
		{
			if (tokenizer.hasMoreElements() == false)
				return false;

			newtoken = tokenizer.nextElement();
			if ((newtoken.m_id & token) == 0)
			{

				tokenizer.putBackElement(newtoken);
				return false;
			}
			tokenizer.putBackElement(newtoken);
			return true;
		}
		catch (JMSException je)
		{
			return false;
		}
	}

	private boolean hasMoreTokens()
	{
		return tokenizer.hasMoreElements();
	}

	private void initTokenizer() throws JMSException
	{
		// A fresh tokenizer resets the parse position; the tree stays cleared until parsing
		// completes.
		tokenizer = new SelectorTokenizer(selectorText);
		parseTree = null;
	}
}
