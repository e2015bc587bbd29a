/*
 * Represents one lexical token of a message selector as an id for its kind plus an optional
 * string, number or string queue for its value. toString turns a token back into selector text,
 * and the condition classes use it to print operators; for example, TK_OPERATOR_NE prints "<>".
 */
package pelvibex.jms.selectors;

import pelvibex.jms.util.PelvibexQueueImpl;

/**
 * Objects of this class contain state of the symbol/token received.
 */
class PelvibexToken {
	/**
	 * Each id below is a distinct power of two, so no two kinds share a value.
	 */
	static final int TK_BRACKET_OPEN = 1;
	static final int TK_BRACKET_CLOSE = 2;

	static final int TK_OPERATOR_DIV = 4;
	static final int TK_OPERATOR_MULT = 8;
	static final int TK_OPERATOR_PLUS = 16;
	static final int TK_OPERATOR_MINUS = 32;
	static final int TK_OPERATOR_EQ = 64;
	static final int TK_OPERATOR_GT = 128;
	static final int TK_OPERATOR_GE = 256;
	static final int TK_OPERATOR_LT = 512;
	static final int TK_OPERATOR_LE = 1024;
	static final int TK_OPERATOR_NE = 2048;

	static final int TK_NUMERIC = 4096;
	static final int TK_STRING_LITERAL = 8192;
	static final int TK_IDENTIFIER = 16384;

	static final int TK_RW_AND = 65536;
	static final int TK_RW_NOT = 131072;
	static final int TK_RW_OR = 262144;
	static final int TK_RW_TRUE = 524288;
	static final int TK_RW_FALSE = 1048576;
	static final int TK_RW_IN = 2097152;
	static final int TK_RW_IS = 4194304;
	static final int TK_RW_LIKE = 8388608;
	static final int TK_RW_NULL = 16777216;
	static final int TK_RW_BETWEEN = 33554432;
	static final int TK_RW_ESCAPE = 67108864;

	/**
	 * Like_SC compares queued tokens against these two ids to recognise the single-character and
	 * any-length wildcards.
	 */
	static final int TK_SPECIAL_UNDERSCORE = 268435456;
	static final int TK_SPECIAL_PERCENT = 536870912;
	static final int TK_SPECIAL_COMMA = 1073741824;
	/**
	 * m_id decides which value field is meaningful: m_strVal for string literals and identifiers,
	 * m_numVal for numeric tokens.
	 */
	int m_id = 0;
	String m_strVal = null;
	double m_numVal = 0;
	/**
	 * Set only by the four-argument constructor, together with m_strVal.
	 */
	PelvibexQueueImpl m_strQueue = null;
	

	PelvibexToken(int id) {
		m_id = id;
	}

	PelvibexToken(int id, String str) {
		m_id = id;
		m_strVal = str;
	}

	PelvibexToken(int id, double db) {
		m_id = id;
		m_numVal = db;
	}

	PelvibexToken(int id, String str, PelvibexQueueImpl strQueue) {
		m_id = id;
		m_strQueue = strQueue;
		m_strVal = str;
	}

	public String toString() {
		switch (m_id) {
		case TK_BRACKET_OPEN:
			return "(";
		case TK_BRACKET_CLOSE:
			return ")";
		case TK_OPERATOR_DIV:
			return "/";
		case TK_OPERATOR_MULT:
			return "*";
		case TK_OPERATOR_PLUS:
			return "+";
		case TK_OPERATOR_MINUS:
			return "-";
		case TK_OPERATOR_EQ:
			return "=";
		case TK_OPERATOR_GT:
			return ">";
		case TK_OPERATOR_GE:
			return ">=";
		case TK_OPERATOR_LT:
			return "<";
		case TK_OPERATOR_LE:
			return "<=";
		case TK_OPERATOR_NE:
			return "<>";
		case TK_NUMERIC:
			// Numeric values print as doubles, so a parsed 5 shows as "5.0".
			return "" + m_numVal;
		case TK_STRING_LITERAL:
			return "" + m_strVal;
		case TK_IDENTIFIER:
			return "" + m_strVal;
		case TK_RW_AND:
			return "AND";
		case TK_RW_NOT:
			return "NOT";
		case TK_RW_OR:
			return "OR";
		case TK_RW_TRUE:
			return "TRUE";
		case TK_RW_FALSE:
			return "FALSE";
		case TK_RW_IN:
			return "IN";
		case TK_RW_IS:
			return "IS";
		case TK_RW_LIKE:
			return "LIKE";
		case TK_RW_NULL:
			return "NULL";
		case TK_RW_BETWEEN:
			return "BETWEEN";
		case TK_RW_ESCAPE:
			return "ESCAPE";
		case TK_SPECIAL_UNDERSCORE:
			return "_";
		case TK_SPECIAL_PERCENT:
			return "%";
		case TK_SPECIAL_COMMA:
			return ",";
		// Any other id, including 0, prints "UNKNOWN".
		default:
			return "UNKNOWN";
		}
	};

	int getTokenValue() {
		return m_id;
	}

}
