/*
 * Evaluates a LIKE test by matching a string form of a message property or header against a
 * pattern split into literal strings and wildcard tokens. evaluate picks the string and calls
 * matchTokens, which walks the token queue and a position in the string together. On each
 * unescaped percent, matchTokens collects candidate positions for the next literal and recurses
 * with the rest of the queue. When an escape string is set, it marks the wildcard token after it
 * as a literal character.
 */
package pelvibex.jms.selectors;

import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexQueue;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Message;

/**
 * LIKE test. The queue holds literal Strings and PelvibexToken entries for "_" and "%".
 */
class Like_SC implements SelectorCondition {
	private String propertyName;
	private String pattern;
	private IPelvibexQueue queue;
	private String escape;

	Like_SC(String propertyName, String pattern, IPelvibexQueue queue, String escape) {
		this.propertyName = propertyName;
		this.pattern = pattern;
		this.queue = queue;
		this.escape = escape;
	}

	public int evaluate(Message message) {
		boolean result = false;
		try {
			String prop = null;
			Object oProp = message.getObjectProperty(propertyName);
			// Non-String properties are not matched directly; when no String property is found,
			// only the header names below supply text.
			if (oProp != null && oProp.getClass().getName().equals("java.lang.String"))
				prop = (String) oProp;
			if (prop == null) {
				if (propertyName.equals("JMSDeliveryMode"))
					prop = "" + message.getJMSDeliveryMode();
				else if (propertyName.equals("JMSPriority"))
					prop = "" + message.getJMSPriority();
				else if (propertyName.equals("JMSMessageID"))
					prop = message.getJMSMessageID();
				else if (propertyName.equals("JMSTimestamp"))
					prop = "" + message.getJMSTimestamp();
				else if (propertyName.equals("JMSCorrelationID"))
					prop = message.getJMSCorrelationID();
				else if (propertyName.equals("JMSType"))
					prop = message.getJMSType();
			}

			if (prop == null)
				return MessageSelector.UNDEFINED;

			if (prop != null)
				result = matchTokens(prop, 0, queue);

			// The delivery mode header reads as a number, so after a miss it is retried by name:
			// "1" becomes NON_PERSISTENT and "2" becomes PERSISTENT, so LIKE 'PERS%' can match a
			// persistent message.
			if (!result && propertyName.equals("JMSDeliveryMode")) {
				if (prop.equals("1"))
					prop = "NON_PERSISTENT";
				else if (prop.equals("2"))
					prop = "PERSISTENT";

				result = matchTokens(prop, 0, queue);
			}
		} catch (Exception e) {

		}
		if (result)
			return MessageSelector.TRUE;
		return MessageSelector.FALSE;
	}

	public String toString() {
		return propertyName + " LIKE " + pattern;
	}

	// Matches str, starting at pos, against the LIKE pattern tokens in queue.
	private boolean matchTokens(String str, int pos, IPelvibexQueue queue) {
		// i is the next unmatched index in str; escapeFound records that the last literal ended
		// with the escape, so the next wildcard token must appear literally in str.
		int i = pos;
		int length = str.length();
		String strToken;
		Object obj;
		PelvibexToken token;
		Enumeration e = queue.elements();

		boolean escapeFound = false;

		// escape = null means no escape character defined
		while (e.hasMoreElements() && i < length) {
			obj = e.nextElement();
			if (obj instanceof PelvibexToken) {
				token = (PelvibexToken) obj;
				if (token.m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE) {
					if (escapeFound) {
						if (str.indexOf("_", i) != i)
							return false;
						else
							escapeFound = false;
					}
					i++;
				} else if (token.m_id == PelvibexToken.TK_SPECIAL_PERCENT) {
					if (escapeFound) {
						if (str.indexOf("%", i) != i)
							return false;
						else {
							escapeFound = false;
							i++;
						}
					} else {
						PelvibexQueueImpl strQueue = new PelvibexQueueImpl();

						Vector vPos = new Vector();
						if (e.hasMoreElements()) {
							obj = e.nextElement();
							strToken = (String) obj;
							if (strToken.equals(""))
								return true;
							// As in the literal branch, only the text before the last escape is
							// searched (empty: every position before the end); the retry then
							// matches the escaped wildcard.
							if (escape != null && strToken.lastIndexOf(escape) != -1)
								strToken = strToken.substring(0, strToken.lastIndexOf(escape));
							int initPos = i;
							// Every occurrence of the literal at or after i is a candidate; for
							// example, "%b" against "abcb" from 0 tries positions 1 and 3, and
							// only the match at 3 succeeds because it uses up the string.
							int pos2 = str.indexOf(strToken, initPos);
							while (pos2 != -1 && pos2 < length) {
								initPos = pos2;
								vPos.add(new Integer(pos2));
								pos2 = str.indexOf(strToken, initPos + 1);
							}
							strQueue.push(obj);
						}

						while (e.hasMoreElements()) {
							obj = e.nextElement();
							strQueue.push(obj);
						}
						// The first candidate whose recursive match succeeds wins; if none does,
						// the drained enumeration ends the loop and the unconsumed text makes the
						// result false.
						for (int k = 0; k < vPos.size(); k++) {
							if (matchTokens(str, ((Integer) vPos.get(k)).intValue(), strQueue))
								return true;
						}
					}
				}
			} // obj!PelvibexToken
			else {
				strToken = (String) obj;
				// escape == null, if escape characters are not used
				if (escape == null) {
					if (str.indexOf(strToken, i) != i)
						return false;
					i += strToken.length();
				} else {
					// With an escape, only the text before its last occurrence must match here;
					// the escape is not consumed from str, and escapeFound applies to the next
					// token. For example, with escape "\", the literal "a\" matches "a" and makes
					// the following "_" require an actual underscore.
					int pos2 = strToken.lastIndexOf(escape);
					if (pos2 != -1) {
						String trToken2 = strToken.substring(0, pos2);
						if (!trToken2.equals("")) {
							if (str.indexOf(trToken2, i) != i)
								return false;
							i += trToken2.length();
						}
						escapeFound = true;
					} else {
						if (str.indexOf(strToken, i) != i)
							return false;
						i += strToken.length();
					}
				}
			}
		}
		// Reached when str is used up but tokens remain, so the trailing tokens are checked for
		// whether they can match no further text.
		if (e.hasMoreElements()) {
			obj = e.nextElement();
			// An escaped "%" or "_" needs a character that str no longer has.
			if (escapeFound && obj instanceof PelvibexToken)
				return false;
			if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE)
				return false;
			// After a trailing percent, any further underscore or non-empty literal fails, and the
			// last token decides; for example, str "ab" matched by literal "ab" with only a
			// percent left gives true.
			if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_PERCENT) {
				while (e.hasMoreElements()) {
					obj = e.nextElement();
					if (!(obj instanceof PelvibexToken)) {
						if (!((String) obj).equals(""))
							return false;
					} else if (((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE)
						return false;
				}
				if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE)
					return false;
				else if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_PERCENT)
					return true;
				return ((String) obj).equals("");
			}

			strToken = (String) obj;
			// An empty str never entered the loop, so its first token here must be an empty
			// literal, followed only by percents or empty literals.
			if (str.equals("")) {
				if (!strToken.equals(""))
					return false;
				else if (!e.hasMoreElements())
					return true;
				else {
					while (e.hasMoreElements()) {
						obj = e.nextElement();
						if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE)
							return false;
						else if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_PERCENT) {
							if (!e.hasMoreElements())
								return true;
						} else
							return ((String) obj).equals("") && !e.hasMoreElements();
					}
				}
			}
			if (!strToken.equals(""))
				return false;

			if (e.hasMoreElements()) {
				obj = e.nextElement();
				if (obj instanceof PelvibexToken && ((PelvibexToken) obj).m_id == PelvibexToken.TK_SPECIAL_UNDERSCORE)
					return false;
			}
		}
		// A pending escape with no wildcard after it requires the rest of str to be the escape
		// text itself, compared ignoring case, and that text is then consumed.
		if (escapeFound) {
			if (str.substring(i).equalsIgnoreCase(escape))
				i += escape.length();
			else
				return false;
		}
		// Any unconsumed character means the pattern ended early; for example, "abc" against the
		// single literal "ab" fails.
		if (i < str.length())
			return false;
		return true;
	}
}
