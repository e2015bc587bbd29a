/*
 * A node in a selector expression tree that is evaluated against a JMS message. Each constructor
 * gives a node one role: a leaf condition, an operator joining left and right children, or an
 * arithmetic leaf holding a numeric or identifier token. evaluateCE combines condition results in
 * three-valued logic, while evaluateAE computes doubles for arithmetic subtrees. The negated flag
 * toggled by reverse means NOT in the first and a sign flip in the second. toString, getString and
 * print walk the tree for display.
 */
package pelvibex.jms.selectors;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

public class TreeNode {
    private TreeNode left = null;
    private TreeNode right = null;
    private SelectorCondition data;
    /**
     * -1 marks a node with no operator; describe treats only ids above zero as operators.
     */
    private int operator = -1;
    private PelvibexToken token;
    /**
     * Toggled by reverse and applied after a node's own result is computed.
     */
    private boolean negated = false;

    public TreeNode(SelectorCondition selectorCondition) {
        data = selectorCondition;
    }

    public TreeNode(int op) {
        operator = op;
    }

    public TreeNode(PelvibexToken pelvibexToken) {
        token = pelvibexToken;
    }

    public TreeNode getLeftNode() {
        return left;
    }

    public TreeNode getRightNode() {
        return right;
    }

    public SelectorCondition getNodeData() {
        return data;
    }

    public void setLeftNode(TreeNode objLeft) {
        left = objLeft;
    }

    public void setRightNode(TreeNode objRight) {
        right = objRight;
    }

    public void setNodeData(SelectorCondition coditionData) {
        data = coditionData;
    }

    /**
     * Toggles rather than sets, so two calls cancel out.
     */
    public void reverse() {
        negated = !negated;
    }

    // three-valued logic: 0 = false, 1 = true, 2 = unknown
    public int evaluateCE(Message message) {
        // FALSE is also the result for a node with no condition and fewer than two children.
        int retval = MessageSelector.FALSE;

        if (hasCondition()) {
            // A leaf's UNDEFINED is returned before negation, so NOT of an unknown stays unknown.
            retval = evaluateConditionElement(message);
            if (retval == MessageSelector.UNDEFINED)
                return retval;
        } else if ((left == null) || (right == null)) {
            // Returned before the negation step, so even a negated node with a missing child gives
            // FALSE.
            return retval;
        } else if (this.operator == PelvibexToken.TK_RW_AND) {
            // AND evaluates right only when left is not FALSE. TRUE with TRUE gives TRUE, any
            // FALSE side gives FALSE, and other mixes with UNDEFINED stay UNDEFINED; a left value
            // outside 0 to 2 leaves FALSE.
            switch (left.evaluateCE(message)) {
                case MessageSelector.FALSE:
                    retval = MessageSelector.FALSE;
                    break;
                case MessageSelector.TRUE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.FALSE;
                            break;
                        default:
                            retval = MessageSelector.TRUE;
                            break;
                        case MessageSelector.UNDEFINED:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.UNDEFINED:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.FALSE;
                            break;
                        default:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
            }
        } else if (this.operator == PelvibexToken.TK_OPERATOR_EQ)
            switch (left.evaluateCE(message)) {
                case MessageSelector.FALSE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.TRUE;
                            break;
                        case MessageSelector.TRUE:
                            retval = MessageSelector.FALSE;
                            break;
                        default:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.TRUE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.FALSE;
                            break;
                        default:
                            retval = MessageSelector.TRUE;
                            break;
                        case MessageSelector.UNDEFINED:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.UNDEFINED:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.UNDEFINED;
                            break;
                        default:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
            }
        else if (this.operator == PelvibexToken.TK_OPERATOR_NE)
            switch (left.evaluateCE(message)) {
                case MessageSelector.FALSE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.FALSE;
                            break;
                        case MessageSelector.TRUE:
                            retval = MessageSelector.TRUE;
                            break;
                        default:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.TRUE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.TRUE;
                            break;
                        default:
                            retval = MessageSelector.FALSE;
                            break;
                        case MessageSelector.UNDEFINED:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.UNDEFINED:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.UNDEFINED;
                            break;
                        default:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
            }
        else {
            // Every other operator, such as OR, is treated as a disjunction. A TRUE left returns
            // TRUE without evaluating right, a FALSE left takes right's result, and an UNDEFINED
            // left gives TRUE only if right is TRUE.
            switch (left.evaluateCE(message)) {
                case MessageSelector.FALSE:
                    switch (right.evaluateCE(message)) {
                        case MessageSelector.FALSE:
                            retval = MessageSelector.FALSE;
                            break;
                        case MessageSelector.TRUE:
                            retval = MessageSelector.TRUE;
                            break;
                        case MessageSelector.UNDEFINED:
                            retval = MessageSelector.UNDEFINED;
                    }
                    break;
                case MessageSelector.TRUE:
                    retval = MessageSelector.TRUE;
                    break;
                case MessageSelector.UNDEFINED:
                    switch (right.evaluateCE(message)) {
                        default:
                            retval = MessageSelector.UNDEFINED;
                            break;
                        case MessageSelector.TRUE:
                            retval = MessageSelector.TRUE;
                    }
                    break;
            }
        }

        // invert swaps TRUE and FALSE and keeps any other value.
        if (negated) {
            return invert(retval);
        }
        return retval;
    }

    /**
     * In-order walk: the left subtree, then this node's describe text and a space, then the right
     * subtree, giving an infix rendering.
     */
    public String toString() {
        String ret = "";
        if (left != null) ret += left.toString();
        ret += describe() + " ";
        if (right != null) ret += right.toString();
        return ret;
    }

    /**
     * Same in-order walk but using describeValue, which has no token fallback.
     */
    String getString() {
        String ret = "";
        if (left != null) ret += left.getString();
        ret += describeValue() + " ";
        if (right != null) ret += right.getString();
        return ret;
    }

    PelvibexToken getToken() {
        return token;
    }

    /**
     * Returns a token leaf's value, or evaluates both children and applies the node's arithmetic
     * operator. A node with neither a token nor two children, or with any other operator, throws.
     */
    double evaluateAE(Message message)
            throws JMSException {
        double d = 0.0D;

        if (hasToken()) {
            d = evaluateTokenValue(message);
        } else if ((left != null) && (right != null)) {
            double d1 = left.evaluateAE(message);
            double d2 = right.evaluateAE(message);
            switch (operator) {
                case PelvibexToken.TK_OPERATOR_DIV:
                    // A zero divisor gives an infinity signed by the dividend instead of plain
                    // double division: 5/0 and 0/0 give +Infinity, -3/0 gives -Infinity.
                    if (d2 == 0.0D) {
                        if (d1 >= 0.0D) d = (1.0D / 0.0D);
                        else
                            d = (-1.0D / 0.0D);
                    } else d = d1 / d2;
                    break;
                case PelvibexToken.TK_OPERATOR_MULT:
                    d = d1 * d2;
                    break;
                case PelvibexToken.TK_OPERATOR_PLUS:
                    d = d1 + d2;
                    break;
                case PelvibexToken.TK_OPERATOR_MINUS:
                    d = d1 - d2;
                    break;
                default:
                    throw new InvalidSelectorException("INVALID_EXPRESSION");
            }
        } else {
            throw new InvalidSelectorException("INVALID_EXPRESSION");
        }
        // Here the negated flag acts as unary minus: a negated leaf holding 4 yields -4.
        d = negated ? -d : d;
        return d;
    }

    /**
     * Debug dump to standard output: a blank line per node and, for nodes with children, the
     * node's text, then both children's texts separated by tabs, with NULL for a missing child; it
     * recurses left, then right.
     */
    void print() {
        System.out.println("");
        String s = describe();
        String s1 = "NULL";
        String s2 = "NULL";
        if (left != null) s1 = left.describe();
        if (right != null) s2 = right.describe();
        if ((left != null) || (right != null)) {
            System.out.println(s);
            System.out.println("" + s1 + "\t\t\t\t\t\t" + s2);
        }
        if (left != null) left.print();
        if (right != null) right.print();
    }

    private boolean hasCondition() {
        return data != null;
    }

    private boolean hasToken() {
        return token != null;
    }

    private int invert(int status) {
        switch (status) {
            case MessageSelector.FALSE:
                return MessageSelector.TRUE;
            case MessageSelector.TRUE:
                return MessageSelector.FALSE;
        }
        return status;
    }

    /**
     * Returns FALSE for a null condition; evaluateCE calls it only when a condition is set.
     */
    private int evaluateConditionElement(Message message) {
        if (data == null) {
            return MessageSelector.FALSE;
        }
        return data.evaluate(message);
    }

    /**
     * Numeric tokens give their stored value. Identifiers are read as message properties, first as
     * long and, if that throws a JMSException, as double, so a property that converts only to
     * double still yields its value. Other token kinds throw.
     */
    private double evaluateTokenValue(Message message)
            throws JMSException {
        if (token != null) {
            if (token.m_id == PelvibexToken.TK_NUMERIC) {
                return token.m_numVal;
            }
            if (token.m_id == PelvibexToken.TK_IDENTIFIER) {
                try {
                    return message.getLongProperty(token.m_strVal);
                } catch (JMSException jmsException) {
                    return message.getDoubleProperty(token.m_strVal);
                }
            }
        }

        throw new InvalidSelectorException("INVALID_EXPRESSION");
    }

    /**
     * Prefixes NOT when negated, then adds the operator token's text for operator ids above zero,
     * else the condition, else the token.
     */
    private String describe() {
        String str = "";
        str = negated ? "NOT " : "";
        if (this.operator > 0) str += new PelvibexToken(operator).toString();
        else if (data != null) str += data;
        else str += token;
        return str;
    }

    /**
     * Like describe but without the token fallback, so a token leaf renders as null through string
     * concatenation.
     */
    private String describeValue() {
        String str = "";
        str = negated ? "NOT " : "";
        if (this.operator > 0) str += new PelvibexToken(operator).toString();
        else str += data;
        return str;
    }
}
