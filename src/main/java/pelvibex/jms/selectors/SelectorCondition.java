/*
 * Common contract for selector tests, returning a result code such as MessageSelector's TRUE,
 * FALSE or UNDEFINED.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

interface SelectorCondition
{
	int evaluate(Message message);
}
