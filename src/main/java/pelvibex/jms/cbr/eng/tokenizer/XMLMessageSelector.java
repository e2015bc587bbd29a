/*
 * Turns a selector string into a binary tree of XMLTreeNode objects with a recursive-descent
 * parser over one shared XMLSelectorTokenizer, and registers each leaf comparison with a
 * PredicateManager so that the leaf holds the PredicateNode it got back. The top-level grammar
 * binds OR loosest, then AND, then NOT, then parentheses, then a single term. A term that starts
 * with an XML forward slash goes to a path parser, which handles square-bracket filters with its
 * own parallel grammar that carries the path prefix along. Each PredicateNode obtained while
 * parsing is recorded in m_Nodes, and both parsing entry points call cleanUp when parsing throws.
 * initTokenizer must run before any parse helper, since they all read the tokenizer field.
 */
package pelvibex.jms.cbr.eng.tokenizer;

import pelvibex.jms.cbr.CbrErrorCodes;
import pelvibex.jms.cbr.IConsumer;
import pelvibex.jms.cbr.eng.PredicateManager;
import pelvibex.jms.cbr.eng.PredicateNode;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

public class XMLMessageSelector implements CbrErrorCodes {
	
	public static final String PERSISTENT_MESSAGE = "2";

	public static final String NON_PERSISTENT_MESSAGE = "1";

	// root of the parse tree
	XMLTreeNode rootNode;

	static final boolean LogErrors = false;

	static final int FALSE = 0;

	static final int TRUE = 1;

	static final int UNDEFINED = 2;

	private String selector;

	/**
	 * Shared token stream for every parse helper; the helpers peek by reading a token and putting
	 * it back.
	 */
	private XMLSelectorTokenizer tokenizer;

	/**
	 * Must be set before parsing, because parseComparison and createPredicate call it directly for
	 * each leaf.
	 */
	PredicateManager m_pManager;

	IConsumer m_ConsumerHandle;

	/**
	 * Every PredicateNode registered for this selector; cleanUp releases and removes them.
	 */
	Vector m_Nodes;

	private static final boolean enabledFlag = true;

	private static final boolean activeFlag = true;


	public IConsumer getConsumerHandle() {
		return m_ConsumerHandle;
	}

	/**
	 * Leaves rootNode null and creates no tokenizer, so setString must succeed before evaluate is
	 * called.
	 */
	public XMLMessageSelector() {
		rootNode = null;
		m_pManager = null;
		m_ConsumerHandle = null;
		m_Nodes = new Vector();
	}

	/**
	 * Parses at once and throws InvalidSelectorException on bad input; on success the token list
	 * and the tree are also printed to standard output.
	 */
	public XMLMessageSelector(String selector, PredicateManager manager)
			throws InvalidSelectorException {
		rootNode = null;
		m_ConsumerHandle = null;
		m_Nodes = new Vector();

		this.selector = selector;
		m_pManager = manager;

		initTokenizer();
		// printTokens builds its own tokenizer over the same text, so the stream that
		// parseExpression reads is left at its start.
		printTokens();

		try {
			rootNode = parseExpression();
			if (rootNode == null)
				throw new InvalidSelectorException("FAILED_TO_PARSE_SELECTOR",
						"Selector : " + this.selector);

			// A leftover token, for example an unmatched closing bracket, means the grammar
			// stopped early, so the selector is rejected rather than partly used.
			if (hasMoreTokens())
				throw new InvalidSelectorException("INVALID_TOKENS_AT_EOS");
		} catch (InvalidSelectorException e) {
			// Releases predicates already registered before the failure, so the manager keeps no
			// counts for a selector that never took effect.
			cleanUp();
			throw e;
		}

		printTree();
	}

	/**
	 * Re-parses using the consumer's filter text and keeps the handle for getConsumerHandle;
	 * unlike the constructor it prints nothing.
	 */
	public void setString(PredicateManager manager, IConsumer handle)
			throws InvalidSelectorException {
		try {
			m_pManager = manager;
			m_ConsumerHandle = handle;

			this.selector = handle.getFilter();

			initTokenizer();

			rootNode = parseExpression();
			if (rootNode == null)
				throw new InvalidSelectorException("FAILED_TO_PARSE_SELECTOR",
						"Selector : " + this.selector);

			if (hasMoreTokens())
				throw new InvalidSelectorException(
						"INVALID_TOKENS_AT_EOS");
		} catch (InvalidSelectorException e) {
			cleanUp();
			throw e;
		}
	}

	/**
	 * Delegates the whole match to the tree root, so it depends on a prior successful parse.
	 */
	public boolean evaluate() {
		return rootNode.evaluate();
	}

	/**
	 * Drops the counter of each recorded node by one and removes the node from the manager once
	 * its counter reaches zero. m_Nodes is empty afterwards, so a second call does nothing.
	 */
	public void cleanUp() {
		// iterate over a copy, since nodes are removed from m_Nodes inside the loop
		Enumeration e = ((Vector) m_Nodes.clone()).elements();
		while (e.hasMoreElements()) {
			PredicateNode pNode = (PredicateNode) e.nextElement();
			pNode.decrCounter();
			if (pNode.getCounter() == 0) // no consumer depends on this node
			{
				m_pManager.removePredicateNode(pNode, pNode.getContainer(),
						pNode.getPredicateType(), pNode.getPredicateNodeType(),
						pNode.getPredicateName());
			}
			m_Nodes.remove(pNode);
		}
	}

	public void debug() { // "   " is to indent the parse tree
		if (rootNode == null)
			return;
		debugTree(rootNode, "   ");
	}

	/**
	 * Pre-order walk: each node is printed before its left and then its right subtree, three
	 * spaces deeper per level, so the root at "   " has children at six spaces.
	 */
	public void debugTree(XMLTreeNode node, String indent) {
		if (node == null)
			return;
		System.out.println(indent + node.toString());
		if (node.getLeftNode() != null)
			debugTree(node.getLeftNode(), indent + "   ");
		if (node.getRightNode() != null)
			debugTree(node.getRightNode(), indent + "   ");
	}

	void printTree() {
		System.out.println("---------Printing parse tree--------");
		// An empty tree prints only the two banner lines.
		if (rootNode == null) {
		}else {
			rootNode.print();
		}
		System.out.println("---------Tree end-------------------");
	}

	void printTokens() {
		System.out.println("---------Printing tokens------------------");

		try {
			XMLPelvibexToken token;
			XMLSelectorTokenizer Tokenizer = new XMLSelectorTokenizer(
					selector);
			// Any tokenizer exception is swallowed below, so it only cuts the listing short.
			while (Tokenizer.hasMoreElements()) {
				token = Tokenizer.nextElement();
				System.out.println(token);
			}

		} catch (Exception e) {
		}

		System.out.println("---------Tokens end----------------");
	}

	/**
	 * Counts '/' characters by cutting the string after each match, so endIndex is relative to the
	 * string already cut. Example "/a/b": index 0 gives 1, the rest "a/b" gives 2, the rest "b"
	 * has none, result 2; an empty string gives 0.
	 */
	private int countSlashes(String s) {
		int endIndex = 0;
		int no = 0;
		String str = s;

		while (true) {
			str = str.substring(endIndex);

			int index = str.indexOf("/");
			if (index == -1)
				return no;

			no++;
			endIndex = index + 1;
		}
	}

	/**
	 * Stores the condition as node data and links the node to the manager predicate. If
	 * createPredicate throws PelvibexException, the leaf keeps a null predicate and nothing is
	 * recorded in m_Nodes.
	 */
	private void attachCondition(XMLTreeNode node, XMLSelectorCondition condition)
			throws InvalidSelectorException {
		if (condition == null)
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		node.setNodeData(condition);

		PredicateNode pN = null;
		try {
			pN = createPredicate(condition);
			m_Nodes.addElement(pN);
		} catch (PelvibexException e) {
			pN = null;
		}
		node.setPredicateNode(pN);
	}

	// BNF
	private XMLTreeNode parseExpression() throws InvalidSelectorException {
		// expression := andExpr [OR expression]. The OR node from parseOrTail already holds the
		// rest on its right, so "a OR b OR c" becomes OR(a, OR(b, c)).
		XMLTreeNode nOrTail, nAndExpr = parseAndExpression();
		if (nAndExpr == null)
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		nOrTail = parseOrTail();
		if (nOrTail == null)
			return nAndExpr;

		nOrTail.setLeftNode(nAndExpr);
		return nOrTail;
	}

	private XMLTreeNode parseOrTail() throws InvalidSelectorException {
		if (!hasMoreTokens())
			return null;

		// A token other than OR is put back, so an enclosing parser can read it, for example a
		// closing bracket.
		if (!consumeIfMatches(XMLPelvibexToken.TK_RW_OR))
			return null;

		XMLTreeNode node = new XMLTreeNode(XMLPelvibexToken.TK_RW_OR);
		node.setRightNode(parseExpression());

		return node;
	}

	private XMLTreeNode parseAndExpression() throws InvalidSelectorException {
		// AND binds tighter than OR. With "a OR b AND c", parseAndTail sees OR and returns null,
		// so a stands alone, and then parseOrTail builds OR(a, AND(b, c)).
		XMLTreeNode nAndTail, nNotExpr = parseNot();
		if (nNotExpr == null)
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		nAndTail = parseAndTail();
		if (nAndTail == null)
			return nNotExpr;

		nAndTail.setLeftNode(nNotExpr);
		return nAndTail;
	}

	private XMLTreeNode parseAndTail() throws InvalidSelectorException {
		if (!hasMoreTokens())
			return null;

		if (!consumeIfMatches(XMLPelvibexToken.TK_RW_AND))
			return null;

		XMLTreeNode node = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
		node.setRightNode(parseAndExpression());

		return node;
	}

	/**
	 * NOT adds no tree node. It calls reverse on its operand once for each NOT read, so "NOT NOT
	 * x" reverses x twice.
	 */
	private XMLTreeNode parseNot() throws InvalidSelectorException {
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_NOT)) {
			XMLTreeNode node = parseNot();
			if (node == null)
				throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");
			node.reverse();

			return node;
		}

		return parseParenthesized();
	}

	/**
	 * A parenthesized group returns its inner tree directly; brackets only group and leave no node
	 * of their own.
	 */
	private XMLTreeNode parseParenthesized() throws InvalidSelectorException {
		if (consumeIfMatches(XMLPelvibexToken.TK_BRACKET_OPEN)) {
			XMLTreeNode node = parseExpression();

			if (!consumeIfMatches(XMLPelvibexToken.TK_BRACKET_CLOSE))
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			return node;
		}

		return parseTerm();
	}

	private XMLTreeNode parseTerm() throws InvalidSelectorException {
		if (peekMatches(XMLPelvibexToken.TK_XML_FORWARD_SLASH)) // an XML path identifier starts a path expression
			return parseBracketPath();
		else
			return parseSimpleTerm();
	}

	/**
	 * A plain identifier must be followed by more tokens, because an operator has to come next.
	 */
	private XMLTreeNode parseSimpleTerm() throws InvalidSelectorException {
		String sIdentifier = readIdentifier();

		if (!tokenizer.hasMoreElements())
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		return parseComparison(sIdentifier);
	}

	/**
	 * Walks an XML path one segment at a time. sGreatIdentifier accumulates the segments already
	 * passed, so later conditions use the full path. A path without square brackets is a single
	 * comparison. Otherwise each bracket filter is parsed by parseBracketOr, and the filters are
	 * chained as right-leaning AND nodes tagged with the slash count of the prefix. For example, a
	 * bracket filter followed by another segment and "= 2" yields AND(filter, comparison on the
	 * joined path).
	 */
	private XMLTreeNode parseBracketPath() throws InvalidSelectorException {
		boolean bBracketActivated = false;
		XMLTreeNode sibling, current, root;
		String sGreatIdentifier = "";
		sibling = null;
		root = null;
		// Placeholder cursor. It is replaced by a real chain node once a slash follows a bracket;
		// before that, setting its right child only affects this placeholder.
		current = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);

		while (true) {
			String sIdentifier = tokenizer.getXMLIdentifier();
			if (sIdentifier.indexOf("@") == -1) // attributes are only allowed
				// inside square brackets
			{
				// Once an opening square bracket is seen, the flag stays set for the rest of the
				// path.
				if (consumeIfMatches(XMLPelvibexToken.TK_SQUARE_BRACKET_OPEN)) {
					bBracketActivated = true;
				} else {
					if (!tokenizer.hasMoreElements()) {
						throw new InvalidSelectorException(
								"INVALID_SELECTOR_EXPRESSION",
								"expression ended without any operator for "
										+ sGreatIdentifier + sIdentifier);
					}

					else {
						sibling = parseComparison(sGreatIdentifier
								+ sIdentifier);
						// No bracket has appeared, so the whole path is just a compared
						// identifier.
						if (!bBracketActivated)
							return sibling;

						else {
							current.setRightNode(sibling);
							break;
						}
					}
				}
			} else {
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION",
						"attribute can not be outside square brackets");
			}
			// Runs at most once per segment: every branch below ends in break, return or throw.
			while (bBracketActivated) {
				sibling = parseBracketOr(sGreatIdentifier + sIdentifier);
				if (!consumeIfMatches(XMLPelvibexToken.TK_SQUARE_BRACKET_CLOSE)) {
					throw new InvalidSelectorException(
							"INVALID_SELECTOR_EXPRESSION",
							"square brackets not closed");
				}

				// The stream ends right after "]", so the filter is either the whole result or the
				// last right child of the chain.
				if (!tokenizer.hasMoreElements()) {
					if (root != null)
						current.setRightNode(sibling);
					else
						root = sibling;
					break;
				}

				else if (peekMatches(XMLPelvibexToken.TK_XML_FORWARD_SLASH)) {
					if (root != null) {
						XMLTreeNode newNode = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
						newNode.setLeftNode(sibling);
						newNode.setCommonElementCounter(countSlashes(sGreatIdentifier
								+ sIdentifier));
						current.setRightNode(newNode);
						current = newNode;
					} else {
						XMLTreeNode newNode = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
						newNode.setLeftNode(sibling);
						newNode.setCommonElementCounter(countSlashes(sGreatIdentifier
								+ sIdentifier));
						current = newNode;
						root = newNode;
					}
					sGreatIdentifier = sGreatIdentifier + sIdentifier;
				}

				else if (peekIsOperand()) {
					XMLTreeNode newNode = parseComparison(sGreatIdentifier
							+ sIdentifier);
					if (root == null) {
						root = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
						root.setLeftNode(sibling);
						root.setRightNode(newNode);
						root
								.setCommonElementCounter(countSlashes(sGreatIdentifier
										+ sIdentifier));
					} else {
						XMLTreeNode newNode1 = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
						newNode1.setLeftNode(sibling);
						newNode1.setRightNode(newNode);
						newNode1
								.setCommonElementCounter(countSlashes(sGreatIdentifier
										+ sIdentifier));
						current.setRightNode(newNode1);
					}
					sGreatIdentifier = sGreatIdentifier + sIdentifier;
				} else {
					if (root == null) {
						return sibling;
					} else {
						current.setRightNode(sibling);
						break;
					}
				}

				break;
			}

			// The outer loop continues only while the next token starts another path segment.
			if (!tokenizer.hasMoreElements() || !peekMatches(XMLPelvibexToken.TK_XML_FORWARD_SLASH))
				return root;

		}
		return root;
	}

	/**
	 * Parses the operator part after an identifier: NOT-prefixed LIKE, IN or BETWEEN, IS [NOT]
	 * NULL, = and <>, or relational operators. It returns null when no operator fits, and callers
	 * above turn that into an InvalidSelectorException.
	 */
	private XMLTreeNode parseComparison(String prefix)
			throws InvalidSelectorException {
		if (!tokenizer.hasMoreElements())
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION",
					"no operator after the identifier " + prefix);

		XMLTreeNode node = new XMLTreeNode(-1);

		boolean is_equality_expr = true;
		// After a leading NOT only LIKE, IN or BETWEEN are accepted; anything else reaches the
		// null return further down.
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_NOT)) {
			is_equality_expr = false;
			node.reverse();
		}

		String escape = null;
		// LIKE expression
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_LIKE)) {
			XMLPelvibexToken pattern = readValueToken();
			if (peekMatches(Integer.MIN_VALUE)
					&& consumeIfMatches(Integer.MIN_VALUE)) {
				XMLPelvibexToken escapeToken = readValueToken();
				if (escapeToken == null) {
					throw new InvalidSelectorException(
							"INVALID_EXPRESSION");
				}

				escape = escapeToken.m_strVal;
			}

			node.setNodeData(new XMLSelectorCondition(prefix, pattern.m_strVal,
					escape));
			PredicateNode pNode = null;
			// LIKE predicates go to the manager directly rather than through createPredicate,
			// passing the pattern token's queue and the optional escape text.
			pNode = m_pManager.addLikePredicate(prefix, pattern.m_strVal,
					pattern.m_strQueue, escape);

			m_Nodes.addElement(pNode);
			node.setPredicateNode(pNode);

		}// IN expression
		else if (consumeIfMatches(XMLPelvibexToken.TK_RW_IN)) {
			// parseInList guarantees at least one value, so attachListCondition never sees an
			// empty list.
			IPelvibexList lstValues = parseInList();
			attachListCondition(prefix, node, lstValues);
		}

		// BETWEEN expression
		else if (consumeIfMatches(XMLPelvibexToken.TK_RW_BETWEEN)) {
			// lower bound
			XMLPelvibexToken token1 = parseValue();
			if (token1 == null)
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			// Check AND
			if (!consumeIfMatches(XMLPelvibexToken.TK_RW_AND))
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			// upper bound
			XMLPelvibexToken token2 = parseValue();
			if (token2 == null)
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			// Create First Condition
			XMLSelectorCondition newNode = new XMLSelectorCondition(prefix,
					XMLPelvibexToken.TK_OPERATOR_GE, token1);

			XMLTreeNode newELement = new XMLTreeNode(-1);
			attachCondition(newELement, newNode);

			node.setLeftNode(newELement);

			// Create second Condition
			newNode = new XMLSelectorCondition(prefix, XMLPelvibexToken.TK_OPERATOR_LE,
					token2);

			XMLTreeNode cond = new XMLTreeNode(-1);
			attachCondition(cond, newNode);

			node.setRightNode(cond);

			// The node becomes an AND of the lower-bound condition (GE) and the upper-bound
			// condition (LE), so a reversed BETWEEN reverses the pair as a whole.
			node.setType(XMLPelvibexToken.TK_RW_AND);
			// Tags the AND with the slash count of the compared path, for example 2 for "/a/b".
			node.setCommonElementCounter(countSlashes(prefix));
		} else if (!is_equality_expr) {
			return null;
		} else if (consumeIfMatches(XMLPelvibexToken.TK_RW_IS)) {
			// IS NULL is expressed by reversing the predicate node
			if (!consumeIfMatches(XMLPelvibexToken.TK_RW_NOT))
				node.reverse();

			if (!consumeIfMatches(XMLPelvibexToken.TK_RW_NULL))
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			// The condition has operator -1 and no token, so the NULL predicate is registered here
			// directly instead of through attachCondition.
			node.setNodeData(new XMLSelectorCondition(prefix, -1, null));
			PredicateNode pN = m_pManager.addNullPred(prefix, true);
			m_Nodes.addElement(pN);
			node.setPredicateNode(pN);

		}

		else {
			int operator = -1;
			// = and <> are tried first because only they accept string literals and TRUE/FALSE;
			// the other operators take only values from parseValue.
			if ((operator = parseEqualityOperator()) > 0) {
				if (peekMatches(XMLPelvibexToken.TK_STRING_LITERAL)) {
					XMLPelvibexToken token = readValueToken();
					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				} else if (peekMatches(XMLPelvibexToken.TK_RW_TRUE)
						|| peekMatches(XMLPelvibexToken.TK_RW_FALSE)) {
					// TRUE and FALSE become string literal tokens "true" and "false", so
					// createPredicate compares them as strings.
					String boolStr = "false";
					if (consumeIfMatches(XMLPelvibexToken.TK_RW_TRUE))
						boolStr = "true";
					else if (consumeIfMatches(XMLPelvibexToken.TK_RW_FALSE))
						boolStr = "false";
					XMLPelvibexToken token = new XMLPelvibexToken(
							XMLPelvibexToken.TK_STRING_LITERAL, boolStr);
					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				} else {
					XMLPelvibexToken token = parseValue();
					// parseValue also accepts identifier tokens, but a field is not allowed on the
					// right-hand side.
					if (token.m_id == XMLPelvibexToken.TK_IDENTIFIER)
						throw new InvalidSelectorException(
								"INVALID_SELECTOR_EXPRESSION",
								"Identifier on the right");

					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				}
			} else {
				// If = or <> were next, parseEqualityOperator would already have consumed them, so
				// only the four relational operators can match here.
				if ((operator = parseComparisonOperator()) <= 0)
					return null;

				XMLPelvibexToken token = parseValue();
				if (token.m_id == XMLPelvibexToken.TK_IDENTIFIER)
					throw new InvalidSelectorException(
							"INVALID_SELECTOR_EXPRESSION",
							"Identifier on the right");

				XMLSelectorCondition myExp = new XMLSelectorCondition(
						prefix, operator, token);
				attachCondition(node, myExp);
			}

		}
		return node;
	}

	/**
	 * Turns an IN list into a tree of OR nodes with EQ leaves by recursion. For ('x','y','z'): x
	 * becomes the right leaf, the OR child on the left takes y on its right and z on its left,
	 * giving OR(OR(EQ z, EQ y), EQ x). A single value makes the node itself the EQ leaf.
	 */
	private void attachListCondition(String prefix, XMLTreeNode node,
			IPelvibexList lstValues) throws InvalidSelectorException {
		XMLSelectorCondition newNode;
		if (lstValues.getLength() > 1) { // more than one option in the IN list
			XMLPelvibexToken data = (XMLPelvibexToken) lstValues.popFront();
			newNode = new XMLSelectorCondition(prefix, XMLPelvibexToken.TK_OPERATOR_EQ,
					data);

			// attach the term to the right leaf node
			XMLTreeNode cond = new XMLTreeNode(-1);
			attachCondition(cond, newNode);

			// set the cond right of node
			// Set the node type to OR
			node.setRightNode(cond);
			// setType overwrites the -1 type given by parseComparison, while any reverse from a
			// leading NOT stays on this node.
			node.setType(XMLPelvibexToken.TK_RW_OR);
			node.setCommonElementCounter(countSlashes(prefix));

			if (lstValues.getLength() > 1) {
				// more than one option exist, create a node and attach it to
				// the
				// left leaf
				XMLTreeNode newEle = new XMLTreeNode(XMLPelvibexToken.TK_RW_OR);
				newEle.setCommonElementCounter(countSlashes(prefix));
				node.setLeftNode(newEle);
				// recursive call to add more nodes
				attachListCondition(prefix, newEle, lstValues);
			} else {
				newNode = new XMLSelectorCondition(prefix, XMLPelvibexToken.TK_OPERATOR_EQ,
						(XMLPelvibexToken) lstValues.popFront());
				// attach the last term to the left leaf node
				cond = new XMLTreeNode(-1);
				attachCondition(cond, newNode);

				node.setLeftNode(cond);
			}
		} else {
			newNode = new XMLSelectorCondition(prefix,
					XMLPelvibexToken.TK_OPERATOR_EQ, (XMLPelvibexToken) lstValues.popFront());
			// attach the term to the node itself
			attachCondition(node, newNode);
		}
	}

	/**
	 * Maps a condition to a manager predicate. With a string token only ops 64 and 2048 create
	 * one; any other op leaves the result null. For numeric ops other than 64, the operator's text
	 * form from XMLPelvibexToken is passed.
	 */
	private PredicateNode createPredicate(XMLSelectorCondition condition)
			throws PelvibexException {
		XMLPelvibexToken token = condition.m_token;
		int op = condition.m_op;
		PredicateNode preNode = null;
		// Here the token id is compared exactly, unlike the bitwise mask tests in the peek
		// helpers.
		if (token.m_id == XMLPelvibexToken.TK_STRING_LITERAL) {
			if (op == XMLPelvibexToken.TK_OPERATOR_EQ)
				preNode = m_pManager.addEqStringPredicate(condition.m_id,
						token.m_strVal, true);
			else if (op == XMLPelvibexToken.TK_OPERATOR_NE)
				preNode = m_pManager.addIneqStringPredicate(condition.m_id,
						"<>", token.m_strVal, true);
		} else {
			if (op == XMLPelvibexToken.TK_OPERATOR_EQ)
				preNode = m_pManager.addEqDoublePredicate(condition.m_id,
						token.m_doubleVal, true);
			else {
				String sType = new XMLPelvibexToken(condition.m_op).toString();
				preNode = m_pManager.addIneqDoublePredicate(condition.m_id,
						sType, token.m_doubleVal, true);
			}
		}
		return preNode;
	}

	/**
	 * Accepts any token whose id shares a bit with TK_STRING_LITERAL.
	 */
	private XMLPelvibexToken readValueToken() throws InvalidSelectorException {
		// The token is put back before throwing.
		XMLPelvibexToken token = tokenizer.nextElement();
		if ((token.m_id & XMLPelvibexToken.TK_STRING_LITERAL) == 0) {
			tokenizer.putBackElement(token);
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");
		}

		return token;
	}

	/**
	 * Reads the next token and accepts it only if its id shares a bit with TK_IDENTIFIER;
	 * otherwise it puts the token back and throws.
	 */
	private String readIdentifier() throws InvalidSelectorException {
		XMLPelvibexToken token = tokenizer.nextElement();
		if ((token.m_id & XMLPelvibexToken.TK_IDENTIFIER) == 0) {
			tokenizer.putBackElement(token);
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");
		}

		return token.m_strVal;
	}

	/**
	 * Expects "(" then one or more string literal values separated by commas, then ")". pushBack
	 * keeps the values in source order.
	 */
	private IPelvibexList parseInList() throws InvalidSelectorException {
		XMLPelvibexToken nTemp;
		if (!consumeIfMatches(XMLPelvibexToken.TK_BRACKET_OPEN))
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		IPelvibexList myList = new PelvibexListImpl();
		do {
			nTemp = readValueToken();
			myList.pushBack(nTemp);
		} while (consumeIfMatches(XMLPelvibexToken.TK_SPECIAL_COMMA));

		if (!consumeIfMatches(XMLPelvibexToken.TK_BRACKET_CLOSE))
			throw new InvalidSelectorException("INVALID_SELECTOR_EXPRESSION");

		return myList;
	}

	/**
	 * Returns -1 when nothing matches; callers treat any result of zero or less as no operator and
	 * put nothing back, since consumeIfMatches already restored the token.
	 */
	private int parseComparisonOperator() {
		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_EQ))
			return XMLPelvibexToken.TK_OPERATOR_EQ;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_NE))
			return XMLPelvibexToken.TK_OPERATOR_NE;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_GT))
			return XMLPelvibexToken.TK_OPERATOR_GT;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_GE))
			return XMLPelvibexToken.TK_OPERATOR_GE;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_LT))
			return XMLPelvibexToken.TK_OPERATOR_LT;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_LE))
			return XMLPelvibexToken.TK_OPERATOR_LE;

		return -1;
	}

	private int parseEqualityOperator() {
		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_EQ))
			return XMLPelvibexToken.TK_OPERATOR_EQ;

		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_NE))
			return XMLPelvibexToken.TK_OPERATOR_NE;

		return -1;
	}

	// ---------------------------------------------------
	// VALUE parsing functions
	// ---------------------------------------------------
	private XMLPelvibexToken parseValue() throws InvalidSelectorException {
		XMLPelvibexToken nExpr;

		nExpr = parseUnary();

		if (consumeIfMatches(XMLPelvibexToken.TK_BRACKET_OPEN)) {
			nExpr = parseValue();
			if (!consumeIfMatches(XMLPelvibexToken.TK_BRACKET_CLOSE))
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");
		}

		if (nExpr == null)
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");
		return nExpr;
	}

	private XMLPelvibexToken parseUnary() throws InvalidSelectorException {
		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_PLUS))
			// '+' is ignored
			return parseUnary();

		// Negation flips m_doubleVal on the token object itself, so "- - 3" reads 3, negates it to
		// -3 and then back to 3.
		if (consumeIfMatches(XMLPelvibexToken.TK_OPERATOR_MINUS)) {
			// '-' is treated as unary negation
			XMLPelvibexToken arg = parseUnary();
			arg.m_doubleVal = -arg.m_doubleVal;
			return arg;
		}

		return parseLiteral();
	}

	private XMLPelvibexToken parseLiteral() throws InvalidSelectorException {
		// The mask accepts a token whose id shares a bit with any of the three kinds.
		if (!peekMatches((XMLPelvibexToken.TK_NUMERIC | XMLPelvibexToken.TK_IDENTIFIER | XMLPelvibexToken.TK_RW_NULL))) {
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");
		}
		return tokenizer.nextElement();
	}

	// ---------------------------------------------------
	// Utility functions
	// ---------------------------------------------------

	// Reads the token from the stream and
	// if id of the token does not match
	// the specified id,
	// puts back the token in the stream
	// Note: Does not throw any exception
	private boolean consumeIfMatches(int token_id) {
		try {
			if (!tokenizer.hasMoreElements())
				return false;

			XMLPelvibexToken token = tokenizer
					.nextElement();
			// Because the test is a bitwise AND, a mask combining several ids matches any of them;
			// a tokenizer exception counts as no match.
			if ((token.m_id & token_id) == 0) {
				tokenizer.putBackElement(token);
				return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Peeks without consuming and reports whether the next token id lies in the operator range
	 * TK_OPERATOR_DIV to TK_OPERATOR_NE, in the range TK_RW_TRUE to TK_RW_BETWEEN, or is NOT. This
	 * relies on the ordering of those ids.
	 */
	private boolean peekIsOperand() {
		try {
			if (!tokenizer.hasMoreElements())
				return false;

			XMLPelvibexToken token = tokenizer
					.nextElement();
			tokenizer.putBackElement(token);

			if ((token.m_id >= XMLPelvibexToken.TK_OPERATOR_DIV
					&& token.m_id <= XMLPelvibexToken.TK_OPERATOR_NE)
					|| (token.m_id >= XMLPelvibexToken.TK_RW_TRUE && token.m_id <= XMLPelvibexToken.TK_RW_BETWEEN)
					|| token.m_id == XMLPelvibexToken.TK_RW_NOT)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	// Checks whether the next token in the stream
	// matches the specified id, without consuming it
	private boolean peekMatches(int token_id) {
		try {
			if (!tokenizer.hasMoreElements())
				return false;

			XMLPelvibexToken token = tokenizer
					.nextElement();
			if ((token.m_id & token_id) == 0) {
				tokenizer.putBackElement(token);
				return false;
			}

			tokenizer.putBackElement(token);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean hasMoreTokens() {
		return tokenizer.hasMoreElements();
	}

	/**
	 * Also clears rootNode, so a parse that fails leaves no earlier tree to evaluate.
	 */
	private void initTokenizer() throws InvalidSelectorException {
		tokenizer = new XMLSelectorTokenizer(selector);
		rootNode = null;
	}

	// BNF
	private XMLTreeNode parseBracketOr(String prefix)
			throws InvalidSelectorException {
		// Mirrors the top-level OR/AND/NOT grammar inside square brackets, passing the path prefix
		// down to every comparison and tagging each OR or AND node with the prefix's slash count.
		XMLTreeNode nOrTail, nAndExpr = parseBracketAnd(prefix);
		if (nAndExpr == null)
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");

		nOrTail = parseBracketOrTail(prefix);
		if (nOrTail == null)
			return nAndExpr;

		nOrTail.setLeftNode(nAndExpr);
		return nOrTail;
	}

	private XMLTreeNode parseBracketOrTail(String prefix)
			throws InvalidSelectorException {
		if (!hasMoreTokens())
			return null;

		if (!consumeIfMatches(XMLPelvibexToken.TK_RW_OR))
			return null;

		XMLTreeNode node = new XMLTreeNode(XMLPelvibexToken.TK_RW_OR);
		node.setRightNode(parseBracketOr(prefix));
		node.setCommonElementCounter(countSlashes(prefix));

		return node;
	}

	private XMLTreeNode parseBracketAnd(String prefix)
			throws InvalidSelectorException {
		XMLTreeNode nAndTail, nNotExpr = parseBracketNot(prefix);
		if (nNotExpr == null)
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION");

		nAndTail = parseBracketAndTail(prefix);
		if (nAndTail == null)
			return nNotExpr;

		nAndTail.setLeftNode(nNotExpr);
		return nAndTail;
	}

	private XMLTreeNode parseBracketAndTail(String prefix)
			throws InvalidSelectorException {
		if (!hasMoreTokens())
			return null;

		if (!consumeIfMatches(XMLPelvibexToken.TK_RW_AND))
			return null;

		XMLTreeNode node = new XMLTreeNode(XMLPelvibexToken.TK_RW_AND);
		node.setRightNode(parseBracketAnd(prefix));
		node.setCommonElementCounter(countSlashes(prefix));

		return node;
	}

	private XMLTreeNode parseBracketNot(String prefix)
			throws InvalidSelectorException {
		// A NOT inside brackets reverses the node parsed after it, the same as at top level.
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_NOT)) {
			XMLTreeNode node = parseBracketNot(prefix);
			node.reverse();

			return node;
		}

		return parseBracketParenthesized(prefix);
	}

	private XMLTreeNode parseBracketParenthesized(String prefix)
			throws InvalidSelectorException {
		if (consumeIfMatches(XMLPelvibexToken.TK_BRACKET_OPEN)) {
			XMLTreeNode node = parseBracketOr(prefix);

			if (!consumeIfMatches(XMLPelvibexToken.TK_BRACKET_CLOSE))
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");

			return node;
		}

		return parseBracketTerm(prefix);
	}

	private XMLTreeNode parseBracketTerm(String prefix)
			throws InvalidSelectorException {
		String sIdentFier = parseBracketIdentifier();
		return parseBracketComparison(prefix + sIdentFier);
	}

	private XMLTreeNode parseBracketComparison(String prefix)
			throws InvalidSelectorException {
		// Returns null at end of stream, and parseBracketAnd then rejects the expression.
		if (!tokenizer.hasMoreElements())
			return null;

		XMLTreeNode node = new XMLTreeNode(-1);

		boolean is_equality_expr = true;
		// Inside brackets NOT, LIKE, IN, BETWEEN and IS are all rejected with
		// ERR_UNSUPPORTED_SELECTOR, leaving only = and <> and the relational operators.
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_NOT)) {
			throw new InvalidSelectorException(
					"ERR_UNSUPPORTED_SELECTOR",
					"only >, >=, <, <=, <> operators are currently supported within square brackets ");
		}

		// LIKE, IN and BETWEEN are not supported here
		if (consumeIfMatches(XMLPelvibexToken.TK_RW_LIKE))
			throw new InvalidSelectorException(
					"ERR_UNSUPPORTED_SELECTOR",
					"only >, >=, <, <=, <> operators are currently supported within square brackets ");

		else if (consumeIfMatches(XMLPelvibexToken.TK_RW_IN))
			throw new InvalidSelectorException(
					"ERR_UNSUPPORTED_SELECTOR",
					"only >, >=, <, <=, <> operators are currently supported within square brackets ");
		else if (consumeIfMatches(XMLPelvibexToken.TK_RW_BETWEEN))
			throw new InvalidSelectorException(
					"ERR_UNSUPPORTED_SELECTOR",
					"only >, >=, <, <=, <> operators are currently supported within square brackets ");

		else if (!is_equality_expr) {
			return null;
		} else if (consumeIfMatches(XMLPelvibexToken.TK_RW_IS)) {
			throw new InvalidSelectorException(
					"ERR_UNSUPPORTED_SELECTOR",
					"only >, >=, <, <=, <> operators are currently supported within square brackets ");

		}

		else {
			int operator = -1;
			if ((operator = parseEqualityOperator()) > 0) {
				if (peekMatches(XMLPelvibexToken.TK_STRING_LITERAL)) {
					XMLPelvibexToken token = readValueToken();
					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				} else if (peekMatches(XMLPelvibexToken.TK_RW_TRUE)
						|| peekMatches(XMLPelvibexToken.TK_RW_FALSE)) {
					String boolStr = "false";
					if (consumeIfMatches(XMLPelvibexToken.TK_RW_TRUE))
						boolStr = "true";
					else if (consumeIfMatches(XMLPelvibexToken.TK_RW_FALSE))
						boolStr = "false";
					XMLPelvibexToken token = new XMLPelvibexToken(
							XMLPelvibexToken.TK_STRING_LITERAL, boolStr);
					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				} else {
					XMLPelvibexToken token = parseValue();
					if (token.m_id == XMLPelvibexToken.TK_IDENTIFIER)
						throw new InvalidSelectorException(
								"INVALID_SELECTOR_EXPRESSION",
								"Identifier on the right");

					XMLSelectorCondition myExp = new XMLSelectorCondition(
							prefix, operator, token);
					attachCondition(node, myExp);
				}
			} else {
				if ((operator = parseComparisonOperator()) <= 0)
					return null;

				XMLPelvibexToken token = parseValue();
				if (token.m_id == XMLPelvibexToken.TK_IDENTIFIER)
					throw new InvalidSelectorException(
							"INVALID_SELECTOR_EXPRESSION",
							"Identifier on the right");

				XMLSelectorCondition myExp = new XMLSelectorCondition(
						prefix, operator, token);
				attachCondition(node, myExp);
			}

		}
		return node;
	}

	private String parseBracketIdentifier() throws InvalidSelectorException {
		if (peekMatches(XMLPelvibexToken.TK_XML_FORWARD_SLASH))
			return tokenizer.getXMLIdentifier();
		else if (consumeIfMatches(XMLPelvibexToken.TK_XML_ATTRIBUTE)) {
			String identifier = tokenizer.getXMLIdentifier();
			if (identifier.indexOf("/") == -1)
				return "/@" + identifier;
			else
				throw new InvalidSelectorException(
						"INVALID_SELECTOR_EXPRESSION");
		} else {
			throw new InvalidSelectorException(
					"INVALID_SELECTOR_EXPRESSION",
					"Invalid xml identifier specified ");
		}
	}

}
