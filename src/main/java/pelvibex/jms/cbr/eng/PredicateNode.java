/*
 * Abstract base for nodes of the predicate trees. Each node holds an operator, a predicate name
 * and type, its PredicateTreesContainer, parent, left and right links with subtree heights, a
 * reference counter and an evaluation result. Names starting with "/" get a list of matching
 * element positions instead of a single evaluation value, and setEvalVal is ignored for those
 * nodes. Subclasses add the compared constant and the evalVal test.
 */
package pelvibex.jms.cbr.eng;

import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;

/******************************************
 *
 * PredicateNode Class Definition
 *
 ******************************************/

public abstract class PredicateNode {
    /**
     * Subtree heights are kept by callers through the incr/decr setters; the node never recomputes
     * them.
     */
    protected int m_nHeightLeft, m_nHeightRight;
    protected String m_strOperator;
    /**
     * Reference count; the constructor raises it from 0 to 1, so a new node starts with one
     * holder.
     */
    protected int m_nPointerCount = 0;

    protected String m_PredicateName; // Stores returned by getname of that
    // predicate.
    protected PredicateTreesContainer m_Container;
    protected int m_PredicateType; // predicate type of a node. Can be any of the
    // PredicateType values.
    protected int m_NodeType; // pred node type - can be of string or double type
    /**
     * Starts as PredicateValue.UNDEFINED; only nodes without a matching-elements list ever change
     * it.
     */
    protected int m_nEvalVal = PredicateValue.UNDEFINED;

    protected PredicateNode m_parent = null;
    protected PredicateNode m_right = null;
    protected PredicateNode m_left = null;
    protected IPelvibexList m_matchingElementsList; // list of int[]
    // representing index,
    // depth.

    public PredicateNode(String strConnective, PredicateTreesContainer c, int nPredType, int nType, String pName) {
        m_nHeightLeft = 0;
        m_nHeightRight = 0;

        m_strOperator = strConnective;
        m_nPointerCount++;
        m_matchingElementsList = null;

        m_Container = c;
        m_PredicateType = nPredType;
        m_NodeType = nType;
        m_PredicateName = pName; // setting the name to the one returned by getName
        // Path-style names, e.g. "/order/qty", track element positions in a list; any other name
        // leaves the list null and relies on m_nEvalVal.
        if (m_PredicateName.startsWith("/"))
            m_matchingElementsList = new PelvibexListImpl();
    }

    public int getEvalVal() {
        return m_nEvalVal;
    }

    public IPelvibexList getMatchingElementsList() {
        return m_matchingElementsList;
    }

    public String getOperator() {
        return m_strOperator;
    }

    public int getCounter() {
        return (m_nPointerCount);
    }

    public PredicateNode getRight() {
        return m_right;
    }

    public PredicateNode getLeft() {
        return m_left;
    }

    public PredicateNode getParent() {
        return m_parent;
    }

    public int getHeightRight() {
        return m_nHeightRight;
    }

    public int getHeightLeft() {
        return m_nHeightLeft;
    }

    /**
     * E.g. left height 2 and right height 3 gives 3.
     */
    public int getMaxHeight() {
        return ((m_nHeightLeft > m_nHeightRight) ? m_nHeightLeft : m_nHeightRight);
    }

    public PredicateTreesContainer getContainer() {
        return m_Container;
    }

    public int getPredicateType() {
        return m_PredicateType;
    }

    public int getPredicateNodeType() {
        return m_NodeType;
    }

    public String getPredicateName() {
        return m_PredicateName;
    }

    /**
     * Ignored when the node keeps a matching-elements list, so such a node keeps reporting
     * UNDEFINED.
     */
    public void setEvalVal(int nValue) {
        if (m_matchingElementsList == null) {
            m_nEvalVal = nValue;
        }
    }

    public void setRight(PredicateNode a) {
        m_right = a;
    }

    public void setLeft(PredicateNode a) {
        m_left = a;
    }

    public void setParent(PredicateNode a) {
        m_parent = a;
    }

    public void setHeightRight(int a) {
        m_nHeightRight = a;
    }

    public void setHeightLeft(int a) {
        m_nHeightLeft = a;
    }

    /**
     * Appends only for list-keeping nodes; for others the array is dropped.
     */
    public void updateMatchingElementsList(int nIndex[]) {
        if (m_matchingElementsList != null)
            m_matchingElementsList.pushBack(nIndex);
    }

    public void incrCounter() {
        m_nPointerCount++;
    }

    /**
     * Returns the count after decrementing, e.g. 1 becomes 0; the same pattern holds for the
     * height decrements below.
     */
    public int decrCounter() {
        m_nPointerCount--;
        return (m_nPointerCount);
    }

    public void incrHeightLeft() {
        m_nHeightLeft++;
    }

    public int decrHeightLeft() {
        m_nHeightLeft--;
        return (m_nHeightLeft);
    }

    public void incrHeightRight() {
        m_nHeightRight++;
    }

    public int decrHeightRight() {
        m_nHeightRight--;
        return (m_nHeightRight);
    }

    /**
     * Debug dump to standard output that identifies the node and its links by hashCode; bFlag
     * selects heights, operator, counter and element list, otherwise only the evaluation value is
     * printed.
     */
    public void printNode(String strSpace, boolean bFlag) {
        System.out.println("\n" + strSpace + "ID: " + hashCode());
        if (bFlag) {
            System.out.println(strSpace + "heightLeft: " + getHeightLeft());
            System.out.println(strSpace + "heightRight: " + getHeightRight());
            System.out.println(strSpace + "Operator: " + getOperator());
            System.out.println(strSpace + "pointerCount: " + getCounter());
            int element[] = null;
            if (m_matchingElementsList != null) {
                System.out.print(strSpace + "List : ");
                Enumeration e = m_matchingElementsList.elements();
                while (e.hasMoreElements()) {
                    element = (int[]) e.nextElement();
                    for (int i = 0; i < element.length; i++) {
                        System.out.print(" " + element[i]);
                    }
                    System.out.print(",");
                }
                System.out.println("");
            }

        } else {
            System.out.println(strSpace + "evalVal: " + getEvalVal());
        }

        System.out.println(strSpace + "Value: " + toString());

        if (getParent() != null) {
            System.out.println(strSpace + "Parent: " + getParent().hashCode());
        } else {
            System.out.println(strSpace + "Parent: null");
        }

        if (getLeft() != null) {
            System.out.println(strSpace + "Left: " + getLeft().hashCode());
        } else {
            System.out.println(strSpace + "Left: null");
        }

        if (getRight() != null) {
            System.out.println(strSpace + "Right: " + getRight().hashCode() + "\n");
        } else {
            System.out.println(strSpace + "Right: null" + "\n");
        }
    }

    /**
     * Empties the element list of path-style nodes; has no effect on others.
     */
    void clearList() {
        if (m_matchingElementsList != null)
            m_matchingElementsList.clear();
    }

}
