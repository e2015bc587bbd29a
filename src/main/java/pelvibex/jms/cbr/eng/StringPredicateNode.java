/*
 * Predicate node holding a string constant. evalVal supports only "=" and "<>", and compareTo
 * orders the constant against another string by lexicographic order.
 */
package pelvibex.jms.cbr.eng;

public class StringPredicateNode extends PredicateNode {

    private String value;

    public StringPredicateNode(String strOp, String strValue, PredicateTreesContainer c, int predType, int nType,
            String pName) {
        super(strOp, c, predType, nType, pName);
        value = strValue;
    }

    public String getValue() {

        return value;
    }

    public int compareTo(String strValue) {
        return value.compareTo(strValue);
    }

    @Override
    public String toString() {
        return m_PredicateName + " " + m_strOperator + " " + value;
    }

    /**
     * Case-sensitive: with value "red", operator "<>" and input "Red", the result is true; any
     * other operator returns false.
     */
    public boolean evalVal(String strValue) {
        if (m_strOperator.equals("=")) {
            if (value.equals(strValue))
                return true;
            else
                return false;
        } else if (m_strOperator.equals("<>")) {
            if (!value.equals(strValue))
                return true;
            else
                return false;
        }
        return false;
    }
}
