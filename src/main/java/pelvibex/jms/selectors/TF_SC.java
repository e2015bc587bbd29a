/*
 * Constant condition that yields MessageSelector.TRUE or FALSE for every message according to the
 * boolean it was built with.
 */
package pelvibex.jms.selectors;

import javax.jms.Message;

class TF_SC
        implements SelectorCondition {
    private boolean value;

    TF_SC(boolean value) {
        this.value = value;
    }

    public int evaluate(Message message) {
        if (value == true) {
            return MessageSelector.TRUE;
        }
        return MessageSelector.FALSE;
    }

    public String toString() {
        return value + "";
    }
}
