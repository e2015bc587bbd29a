/*
 * Evaluates a binary tree built from a selector: leaves wrap a PredicateNode, inner nodes combine
 * two children as AND when type is TK_RW_AND and as OR otherwise, and reverse toggles NOT on any
 * node. evaluate starts a recursive evaluateList in which each node either returns a list of int[]
 * elements or records its outcome in matched for the parent to read. With a positive
 * commonElementCounter, child lists are merged on the first commonElementCounter entries of each
 * element by intersect, union and specialIntersect, which build strictly ascending prefix lists;
 * otherwise only matched flags are combined.
 */
package pelvibex.jms.cbr.eng.tokenizer;

import pelvibex.jms.cbr.eng.PredicateNode;
import pelvibex.jms.cbr.eng.PredicateValue;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;

public class XMLTreeNode
{
    /**
     * When true, evaluateList prints each combined list to standard output; one flag shared by all
     * nodes.
     */
    public static boolean TRACE_ON = false;
	private XMLTreeNode left = null;
	private XMLTreeNode right = null;
    /**
     * Set on leaves; when present, evaluateList uses its matching list or evaluation value and
     * ignores the children.
     */
    private PredicateNode predicate = null;
	private XMLSelectorCondition nodeData;
	/**
	 * Operator code for inner nodes, compared with TK_RW_AND; any other value on a node with two
	 * children is evaluated as OR, and describe prints values above zero as an operator.
	 */
	private int type = -1;

	private XMLPelvibexToken token;
	/**
	 * Toggled by reverse; a negated leaf still returns its raw matching list, and the parent or
	 * evaluate applies the negation.
	 */
	private boolean negated = false;
	/**
	 * Outcome written by evaluateList for the parent to read after the call; in flag mode, where
	 * nodes return null, it is the only result.
	 */
	private boolean matched = false;
	/**
	 * Number of leading entries of each int[] element that the list operations compare and keep;
	 * -1 or 0 selects the flag-only mode of evaluateList.
	 */
	private int commonElementCounter = -1;


	public XMLTreeNode(XMLSelectorCondition nodeData)
	{
		this.nodeData = nodeData;
	}

	public XMLTreeNode(int type )
	{
		this.type = type;
	}


    public XMLTreeNode(PredicateNode predNode)
    {
        this.predicate = predNode;
    }

	public XMLTreeNode(XMLPelvibexToken token )
	{
		this.token = token;
	}

	public XMLTreeNode getLeftNode() {
		return left;
	}

	public XMLTreeNode getRightNode() {
		return right;
	}

	public XMLSelectorCondition getNodeData() {
		return nodeData;
	}

	public void setLeftNode(XMLTreeNode left) {
		this.left = left;
	}

	public void setRightNode(XMLTreeNode right) {
		this.right = right;
	}

	public void setNodeData(XMLSelectorCondition nodeData) {
		this.nodeData = nodeData;
	}

    public void setCommonElementCounter(int commonElementCounter) {
        this.commonElementCounter = commonElementCounter;
    }

	public void reverse(){
		negated = !negated;
	}
	public String toString()
	{
       String result = "";

		if(this.left != null)
			result = result + left.toString();

		result = result + describe()+" ";

		if(this.right != null)
			result = result + right.toString();

		return describe();
	}

	/**
	 * Renders the subtree in order, left subtree, this node's condition, then right subtree, each
	 * followed by a blank.
	 */
	String getString()
	{
		String result = "";
		if(this.left != null){
			result = result + left.getString();
		}
		result = result + describeCondition() +" ";

		if(this.right != null)
			result = result + right.getString();

		return result;
	}

	XMLPelvibexToken getToken(){
		return token;
	}

	int getType(){
		return type;
	}

    PredicateNode getPredicateNode(){
        return predicate;
    }

	void setType(int type){
		this.type = type;
	}

    void setPredicateNode(PredicateNode predicateNode){
		this.predicate = predicateNode;
	}

	/**
	 * A null list means the result is already in matched; otherwise a non-empty list matches
	 * unless this node is negated, so a negated node with an empty list matches.
	 */
	boolean evaluate(){
        matched = false;

        IPelvibexList list = evaluateList();
        if(list == null)
            return matched;

        if(list.getLength() > 0){
            if(negated) return false;
            else return true;
        }else if(negated) return true;
        else return false;
	}

    /**
     * Prints this node's description, then both children's descriptions on one tab-separated line,
     * then recurses left and right; any exception while printing is caught and ignored.
     */
    void print() {
        System.out.println("");
        try {
            String typeDesc = describe();
            String leftDesc = "NULL";
            String rightDesc = "NULL";

            if(left != null){
                leftDesc = left.describe();
            }
            if(right != null)
                rightDesc = right.describe();

            if(typeDesc != null)
                System.out.println(typeDesc);
            if(left != null || right != null)
                System.out.println(leftDesc + "\t\t\t\t\t\t" +rightDesc);
            if(left != null)
                left.print();
            if(right != null)
                right.print();

        } catch (Exception ex) {
        }
    }
    private boolean hasNodeData()
	{
		return (this.nodeData != null);
	}

    /**
     * The result comes from the predicate's own evaluation value, not the argument: TRUE matches
     * unless negated, UNDEFINED never matches even under NOT, and any other value matches only
     * when negated.
     */
    private boolean predicateFallback(int predicateEvalVal){
        boolean nodeVal = false;
        switch(predicate.getEvalVal()){
            case PredicateValue.TRUE:
                nodeVal = negated?false:true;
                break;
            case PredicateValue.UNDEFINED:
                nodeVal = false;
                break;
            default :
                nodeVal = negated?true:false;
        }
        return nodeVal;
    }

    /**
     * Returns a list of int[] elements, or null when the outcome is in matched instead. Leaves set
     * matched from their list length or from predicateFallback and return the predicate's list
     * unchanged; an inner node missing a child returns null.
     */
    private IPelvibexList evaluateList(){
        PredicateNode predicate;
        IPelvibexList list = null;

        if(this.predicate != null){
            predicate = this.predicate;

             list = predicate.getMatchingElementsList();

            if(list ==  null){
                this.matched = predicateFallback(predicate.getEvalVal());
            }else{
                // An empty list under NOT counts as a match, but the list itself is returned
                // without negation.
                this.matched  = negated?(list.getLength() <= 0):(list.getLength() > 0);
                if(TRACE_ON) printList(list);
            }
        }else{
            if(left == null || right == null){
                return null;
            }
            if(this.type == XMLPelvibexToken.TK_RW_AND){ /*AND*/
                IPelvibexList leftList = left.evaluateList();
                IPelvibexList rightList = null;
                // Flag mode: both sides are always evaluated, and a side counts as true if it set
                // matched or, when not negated, returned a non-empty list; the AND is then flipped
                // if this node is negated.
                if(this.commonElementCounter <= 0){
                    rightList = right.evaluateList();
                    matched = ( left.matched || (!left.negated && leftList != null && leftList.getLength() > 0) ) &&
                         (right.matched || (!right.negated && rightList != null && rightList.getLength() > 0));
                    matched = negated?!matched:matched;
                }else{
                    // List mode: a null left list ends the AND with null and leaves matched
                    // unchanged.
                    if(leftList == null) /*left list is null*/
                        return null;
                    else if(left.negated){
                          rightList = right.evaluateList();
                          if(rightList == null || rightList.getLength() == 0)
                              return rightList;
                          list = specialIntersect(rightList, leftList, commonElementCounter);
                        if(TRACE_ON) System.out.println("Special Intersect................");
                    }else if(right.negated){
                          if(leftList.getLength() == 0)
                              return leftList;
                          rightList = right.evaluateList();
                          if(rightList == null)
                              return null;
                          list = specialIntersect(leftList, rightList, commonElementCounter);
                        if(TRACE_ON) System.out.println("Special Intersect................");
                    }else{
                        // Neither side negated: an empty left list ends the AND without evaluating
                        // the right side; otherwise the result is the prefixes common to both
                        // lists.
                        if(leftList.getLength() == 0)
                              return leftList;
                        rightList = right.evaluateList();
                        if(rightList == null || rightList.getLength() == 0)
                            return rightList;
                        list = intersect(leftList, rightList, commonElementCounter);
                        if(TRACE_ON) System.out.println("Intersect................");
                    }
                    if(TRACE_ON) printList(list);
                }
            }else{ /*OR*/
                   // List mode OR: both sides are evaluated, a null list from either side gives
                   // null, and two empty lists give the empty left list.
                   if(commonElementCounter > 0){
                       IPelvibexList leftList = left.evaluateList();
                       IPelvibexList rightList = right.evaluateList();
                       if(leftList == null || rightList == null)
                            return null;
                       else if(leftList.getLength() == 0 && rightList.getLength() == 0)
                            return leftList;
                       list = union(leftList, rightList, commonElementCounter);
                       if(TRACE_ON){
                        System.out.println("Union................");
                        printList(list);
                       }
                   }else{

                        IPelvibexList leftList = left.evaluateList();
                        // A side counts as true the same way as in the flag-mode AND; matched
                        // becomes true, or false under NOT, and null is returned.
                        if( (!left.negated && leftList != null && leftList.getLength() > 0) || left.matched){
                            // A left match decides the OR, and the right side is never
                            // evaluated.
                            matched = !negated; /*no point to continue if already matched*/
                                return null;
                        }

                        IPelvibexList rightList = right.evaluateList();
                        if( (!right.negated && rightList != null && rightList.getLength() > 0) || right.matched){
                            matched = !negated;
                            return null;
                        }

                        // Neither side is true, so the OR is false, which a negated node turns
                        // into a match.
                        matched = negated;
                   }
            }
        }

        return list;
    }

    private int flipEvalVal(int iVal){
        switch(iVal){
            case PredicateValue.FALSE:
                return PredicateValue.TRUE;
            case PredicateValue.TRUE:
                return PredicateValue.FALSE;
                default:
                    return iVal;
        }
    }

    /**
     * One node's text: "NOT " when negated, then the operator name when type is above zero, else
     * the condition, else the token, followed by the counter in brackets when it is not -1, e.g. "
     * [ 2 ]" for a counter of 2.
     */
    private String describe()
	{
		String negatedDesc = "";
		if(this.negated){
			negatedDesc = "NOT ";
		}

        String desc = null;

        if(type > 0)
            desc = negatedDesc+(new XMLPelvibexToken(type)).toString();
        else if(nodeData != null)
            desc = negatedDesc+nodeData;
        else
            desc = negatedDesc+token;

            if(this.commonElementCounter != -1){
                desc = desc+" [ "+ commonElementCounter+ " ]";
            }

		return desc;
	}

	/**
	 * Same as describe but without the token fallback and without the counter.
	 */
	private String describeCondition()
	{
		String negatedDesc = "";
		if(this.negated){
			negatedDesc = "NOT ";
		}
        String desc = null;

        if(type > 0)
            desc = negatedDesc+(new XMLPelvibexToken(type)).toString();
        else desc = negatedDesc+nodeData;

		return desc;
	}

    /**
     * Keeps the first commonElementsCounter entries of each left element that some right element
     * matches on that prefix. The right scan stops at the first element greater at the first
     * difference, which presumes both lists ascend. With counter 2, left [1,2,7] and right [1,2,9]
     * give [1,2]; left [1,3] against right [1,2],[1,4] skips [1,2] as smaller and stops at [1,4]
     * without a match. Elements shorter than the counter are skipped, and canAppend drops repeats.
     */
    private IPelvibexList intersect(IPelvibexList leftList, IPelvibexList rightList, int commonElementsCounter){
        if(leftList.getLength() == 0 || rightList.getLength() == 0)
            return null;

        PelvibexListImpl intersectedList = new PelvibexListImpl();
        Enumeration leftListEnum = leftList.elements();
        while(leftListEnum.hasMoreElements()){
            int[] leftElement = (int[])leftListEnum.nextElement();
            if(leftElement.length < commonElementsCounter) continue;
            Enumeration rightListEnum = rightList.elements();
                while(rightListEnum.hasMoreElements()){
                    int[] rightElement = (int[])rightListEnum.nextElement();
                    if(rightElement.length < commonElementsCounter) continue;
                    int i = 0;
                    for(; i < commonElementsCounter ; i++){
                        if(rightElement[i] != leftElement[i])
                            break;
                    }
                    if(i < commonElementsCounter && rightElement[i] > leftElement[i]){
                        break;
                    }else if(i == commonElementsCounter){
                        if(canAppend(leftElement, intersectedList)){
                            int [] lf = new int[commonElementsCounter];
                            System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                            intersectedList.pushBack(lf);
                        }
                        break;
                    }
                }
        }

        return intersectedList;
    }

    /**
     * Merges two lists into ascending, duplicate-free prefixes of length commonElementsCounter; if
     * one list is empty the other's prefixes are copied. Otherwise, for each left element, right
     * elements smaller at the first difference are appended before it, the scan stops at an equal
     * or greater one, and the left prefix follows; a final pass offers every right element, and
     * canAppend keeps only those above the last one appended. With counter 1, left [2] and right
     * [1],[3] give [1],[2],[3].
     */
    private IPelvibexList union(IPelvibexList leftList,
                                IPelvibexList rightList,
                                int commonElementsCounter){

        PelvibexListImpl unionList = new PelvibexListImpl();

        if(rightList.getLength() == 0){
           Enumeration leftListEnum = leftList.elements();
           while(leftListEnum.hasMoreElements())
           {
            int[] leftElement = (int[])leftListEnum.nextElement();
            if(leftElement.length < commonElementsCounter) continue;
            if(canAppend(leftElement, unionList)){
                    int [] lf = new int[commonElementsCounter];
                    System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                    unionList.pushBack(lf);
            }
           }
           return unionList;
        }else if(leftList.getLength() == 0){
           Enumeration rightListEnum = rightList.elements();
           while(rightListEnum.hasMoreElements())
           {
            int[] rightElement = (int[])rightListEnum.nextElement();
            if(rightElement.length < commonElementsCounter) continue;
            if(canAppend(rightElement, unionList)){
                    int [] lf = new int[commonElementsCounter];
                    System.arraycopy(rightElement,0,lf,0,commonElementsCounter);
                    unionList.pushBack(lf);
            }
           }
           return unionList;
        }

        Enumeration leftListEnum = leftList.elements();
        while(leftListEnum.hasMoreElements()){
          int[] leftElement = (int[])leftListEnum.nextElement();
          if(leftElement.length < commonElementsCounter) continue;
          Enumeration rightListEnum = rightList.elements();
            while(rightListEnum.hasMoreElements()){
              int[] rightElement = (int[])rightListEnum.nextElement();
              if(rightElement.length < commonElementsCounter) continue;
              int i = 0;
              for(; i < commonElementsCounter; i++){
                  if(rightElement[i] < leftElement[i]){
                        if(canAppend(rightElement, unionList)){
                                int [] lf = new int[commonElementsCounter];
                                System.arraycopy(rightElement,0,lf,0,commonElementsCounter);
                                unionList.pushBack(lf);
                        }
                        break;
                  }else if(rightElement[i] > leftElement[i]){
                        break;
                  }
              }
              // Stops at an equal prefix or a greater right element; after a smaller right element
              // was appended, the scan moves on to the next one.
              if(i == commonElementsCounter || rightElement[i] > leftElement[i])
                  break;
            }//internal while
            if(canAppend(leftElement, unionList)){
                int [] lf = new int[commonElementsCounter];
                System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                unionList.pushBack(lf);
            }
        }//external while

        Enumeration ex = rightList.elements();
        while(ex.hasMoreElements())
        {
            int[] fv = (int[])ex.nextElement();
            if(canAppend(fv,unionList)){
                int [] lf = new int[commonElementsCounter];
                System.arraycopy(fv,0,lf,0,commonElementsCounter);
                unionList.pushBack(lf);
            }
        }
        return unionList;
    }

    /**
     * For each winnerList element the candidate scan stops on an equal prefix, which drops the
     * winner, or on a greater candidate, which keeps it; a winner greater than the candidates is
     * kept when the last candidate is reached, and an empty candidate list keeps every winner.
     * With counter 1, winners [1],[2],[4] and candidates [2],[3] give [1],[4].
     */
    private IPelvibexList specialIntersect(IPelvibexList winnerList, IPelvibexList candidateList, int commonElementsCounter){
        PelvibexListImpl intersectedList = new PelvibexListImpl();
        Enumeration leftListEnum = winnerList.elements();
        while(leftListEnum.hasMoreElements())
        {
          int[] leftElement = (int[])leftListEnum.nextElement();
          if(leftElement.length < commonElementsCounter) continue;

          if(candidateList.getLength() == 0)
          {
            if(canAppend(leftElement, intersectedList)){
                    int [] lf = new int[commonElementsCounter];
                    System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                    intersectedList.pushBack(lf);
            }
          }
          else{


            Enumeration rightListEnum = candidateList.elements();
            while(rightListEnum.hasMoreElements())
            {
                int[] rightElement = (int[])rightListEnum.nextElement();
                if(rightElement.length < commonElementsCounter) continue;
                int i = 0;
                for(; i < commonElementsCounter; i++){
                    if(rightElement[i] != leftElement[i]){
                        break;
                    }
                }
                if(i >= commonElementsCounter)
                    break;
                if(rightElement[i] > leftElement[i]){
                    if(canAppend(leftElement, intersectedList)){
                            int [] lf = new int[commonElementsCounter];
                            System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                            intersectedList.pushBack(lf);
                    }
                    break;
                }
                /*if winnerList has more list than candidateList then append */
                if(!rightListEnum.hasMoreElements()){
                    if(canAppend(leftElement, intersectedList)){
                            int [] lf = new int[commonElementsCounter];
                            System.arraycopy(leftElement,0,lf,0,commonElementsCounter);
                            intersectedList.pushBack(lf);
                    }
                }
            }
        }
        }
        return intersectedList;
    }

    /**
     * True when the list is empty or when element is strictly greater than the last appended
     * element at their first difference, compared over the last element's length; equal or shorter
     * elements are refused, so lists grown only through this check stay strictly ascending without
     * duplicates: after [1,2], [1,3] is accepted but [1,2] and [0,9] are not. The cast holds
     * because only lists built in this class are passed.
     */
    private boolean canAppend(int[] element, IPelvibexList list){
        if(list.getLength() == 0) return true;

        int[] lastElement = (int[])((PelvibexListImpl)list).peekLastElement();
        if(element.length < lastElement.length)
            return false;
        int i = 0;
        for(;i < lastElement.length ;i++)
        {
            if(lastElement[i] < element[i])
                return true;
            else if(lastElement[i] > element[i])
                return false;
        }

        return false;
    }

    /**
     * Writes each element's entries separated by blanks, with a comma after each element, all on
     * one line.
     */
    private void printList(IPelvibexList list){
        System.out.println("Printing List........");
         Enumeration listEnum = list.elements();
         while(listEnum.hasMoreElements()){
            int[] element = (int[])listEnum.nextElement();
            for(int i=0; i< element.length; i++){
                System.out.print(" "+element[i]);
            }
            System.out.print(",");
           }
         System.out.println("");
    }
}
