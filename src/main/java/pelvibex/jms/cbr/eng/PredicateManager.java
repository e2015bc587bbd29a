/*
 * Keeps balanced binary search trees of comparison predicates for each predicate name, plus lists
 * of LIKE predicates, and evaluates them against a message value. Evaluation marks nodes TRUE or
 * FALSE and records matches in a caller-supplied int array. m_predicates maps each name to a
 * PredicateTreesContainer holding one root per operator and value type, while LIKE nodes live in
 * likePredicateLists. The add methods go through insertEqPredicate or insertIneqPredicate, which
 * descend by compareTo, attach a leaf and call rebalanceAfterInsert; its rotations can move the
 * top, so setTreeRoot then stores getRootNode of the new node. The eval methods look up a root by
 * name and walk it, InitPNTrees resets every node's evaluation state and match list, and
 * removePredicateNode undoes an add, dropping the name once its container reports isNull().
 */
package pelvibex.jms.cbr.eng;

import pelvibex.jms.cbr.CbrErrorCodes;
import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.util.PelvibexListImpl;
import pelvibex.jms.util.PelvibexQueueImpl;
import pelvibex.jms.util.IPelvibexList;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PredicateManager class maintains the 'NORMAL' and 'LIKE' predicates
 * and their predicate trees. Double trees are kept separately for GT, LT, EQ
 * and IN-EQ, string trees for EQ and IN-EQ, while LIKE predicates are kept in lists.
 */
public class PredicateManager
        implements CbrErrorCodes
{

    // testIntegrityNodeCount is used for testing integrity of the tree
    public int testIntegrityNodeCount;
    // m_predicates is the predicate table
    public Hashtable                m_predicates = new Hashtable();
    /**
     * LIKE nodes per predicate name, held in an IPelvibexList and kept apart from m_predicates, so
     * one name can appear in both tables.
     */
    private Hashtable               likePredicateLists = new Hashtable();

    /**
     * Climbs parent links until it reaches a node with no parent and returns that node; null in
     * gives null out. After any rotation, callers use it to find the tree's current top, because a
     * rotation can lift a different node above the old root.
     */
    public PredicateNode getRootNode(PredicateNode Node)
    {
        PredicateNode Parentnode = Node;
        while (Parentnode != null)
        {
            Node = Parentnode;
            Parentnode = Node.getParent();
        }
        return Node;
    }

    /**
     * Maps an operator code and value type to one of the container's root slots. EQUAL and INEQUAL
     * accept string or double, GREATER_THAN and LESS_THAN accept only double, and NULL ignores
     * valueType, which is why callers pass 0. Any other combination, LIKE included, throws
     * IllegalArgumentException, so a null result only ever means that slot's tree is empty.
     */
    public PredicateNode getPredicateNode(
            PredicateTreesContainer predicateCont,
            int                     operator,
            int                     valueType)
            throws IllegalArgumentException
    {
        PredicateNode p = null;

        if (operator == PredicateType.EQUAL_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_STRING)
                p = predicateCont.getEqString();
            else if (valueType == PredicateNodeType.TYPE_DOUBLE)
                p = predicateCont.getEqDouble();
            else
                throw new IllegalArgumentException("Invalid predicate Nodetype passed");
        }
        else if (operator == PredicateType.INEQUAL_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_STRING)
                p = predicateCont.getIneqString();
            else if (valueType == PredicateNodeType.TYPE_DOUBLE)
                p = predicateCont.getIneqDouble();
            else
                throw new IllegalArgumentException("Invalid predicate Nodetype passed");
        }

        else if (operator == PredicateType.GREATER_THAN_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_DOUBLE)
                p = predicateCont.getGreaterThanDouble();
            else
                throw new IllegalArgumentException("Invalid predicate Nodetype passed");
        }

        else if (operator == PredicateType.LESS_THAN_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_DOUBLE)
                p = predicateCont.getLessThanDouble();
            else
                throw new IllegalArgumentException("Invalid predicate Nodetype passed");
        }

        else if (operator == PredicateType.NULL_PREDICATE)
        {
            p = predicateCont.getNull();
        }
        else
            throw new IllegalArgumentException("Invalid predicate type passed");

        return p;
    }

    /**
     * Marks every node of the name's double not-equal tree TRUE and appends each to matchArray
     * without comparing any value. If the name is unknown or that tree is empty, matchArray is
     * left untouched.
     */
    public void setIneqDoublePNTreeToTrue(String predName, int[] matchArray) throws PelvibexException
    {

        PredicateNode predicateNode = null;
        PredicateTreesContainer predicateCont = (PredicateTreesContainer) m_predicates.get(predName);

        if (predicateCont == null)
            return;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.INEQUAL_PREDICATE, PredicateNodeType.TYPE_DOUBLE);

        if (predicateNode == null)
            return;

        markSatisfiedTree(predicateNode, matchArray);
    }

    /**
     * Adds or reuses the string equality node for the name; the 0 fills the double slot, which
     * string nodes never receive from createNode. When the value already exists, the existing node
     * is returned and its counter is raised only if checkExistence is true.
     */
    public PredicateNode addEqStringPredicate(
            String  predicateName,
            String  predicateValue,
            boolean checkExistence)
    {
        return insertEqPredicate(predicateName,
                PredicateNodeType.TYPE_STRING,
                checkExistence,
                0,
                predicateValue);
    }

    /**
     * Double counterpart of addEqStringPredicate: null fills the string slot, and equal doubles
     * resolve to the one existing node instead of a second node.
     */
    public PredicateNode addEqDoublePredicate(
            String  predicateName,
            double  predicateValue,
            boolean checkExistence)
    {
        return insertEqPredicate(predicateName,
                PredicateNodeType.TYPE_DOUBLE,
                checkExistence,
                predicateValue,
                null);
    }

    /**
     * Only "<>" is accepted for strings, because the container has equality and not-equal string
     * trees but no ordered ones; any other operator raises INVALID_OPERATOR.
     */
    public PredicateNode addIneqStringPredicate(
            String  predicateName,
            String  operator,
            String  predicateValue,
            boolean checkExistence) throws PelvibexException
    {

        // A null operator fails here with NullPointerException before any table is read.
        if (!operator.equals("<>"))
            throw new PelvibexException(PredicateManager.class,
                    "INVALID_OPERATOR",
                    "PredicateManager.addIneqStringPredicate.toBeFilled0",
                    operator);

        return insertIneqPredicate(predicateName,
                operator,
                PredicateNodeType.TYPE_STRING,
                PredicateType.INEQUAL_PREDICATE,
                checkExistence,
                0,
                predicateValue);
    }

    public PredicateNode addIneqDoublePredicate(
            String  predicateName,
            String  operator,
            double  predicateValue,
            boolean checkExistence) throws PelvibexException
    {

        // Exactly five spellings pass; anything else, "=" included, raises INVALID_OPERATOR, and
        // equality has its own entry point in addEqDoublePredicate.
        if (!operator.equals(">") &&
                !operator.equals(">=") &&
                !operator.equals("<") &&
                !operator.equals("<=") &&
                !operator.equals("<>"))
            throw new PelvibexException(PredicateManager.class,
                    "INVALID_OPERATOR",
                    "PredicateManager.addIneqDoublePredicate.toBeFilled1",
                    operator);

        int optype = PredicateType.LESS_THAN_PREDICATE;

        // Strict and inclusive forms share one tree: ">" and ">=" both go to the greater-than
        // tree, "<" and "<=" to the less-than tree. For example "<=" falls to the final else and
        // stays LESS_THAN. The operator string itself is passed on to the node constructor and is
        // what tells the forms apart inside a tree.
        if (operator.equals("<>"))
            optype = PredicateType.INEQUAL_PREDICATE;
        else if (operator.equals(">") || operator.equals(">="))
            optype = PredicateType.GREATER_THAN_PREDICATE;
        else
            optype = PredicateType.LESS_THAN_PREDICATE;

        return insertIneqPredicate(predicateName,
                operator,
                PredicateNodeType.TYPE_DOUBLE,
                optype,
                checkExistence,
                predicateValue,
                null);
    }

    /**
     * Appends a new LikePredicateNode for the name and creates the name's list on first use. There
     * is no duplicate check or counter, so adding the same pattern twice yields two nodes; each is
     * evaluated separately and each must be removed separately.
     */
    public PredicateNode addLikePredicate(
            String          predicateName,
            String          predicateValue,
            PelvibexQueueImpl  amq,
            String          operator)
    {
        IPelvibexList plist = null;

        plist = (IPelvibexList) likePredicateLists.get(predicateName);

        // LIKE lists live in their own table, so a name can hold tree predicates in m_predicates
        // and LIKE predicates here at the same time.
        if (plist == null)
        {
            plist = new PelvibexListImpl();
            likePredicateLists.put(predicateName, plist);
        }

        LikePredicateNode node1 = new LikePredicateNode(predicateName,
                predicateValue,
                PredicateType.LIKE_PREDICATE,
                amq,
                operator);
        plist.pushBack(node1);

        return node1;
    }

    /**
     * Ensures the name has a NULL node. A new name gets a fresh container registered in
     * m_predicates, and an existing container without a NULL root gets one. Otherwise the existing
     * head node's counter is incremented and that node is returned.
     */
    public PredicateNode addNullPred(String predName, boolean chkExistense)
    {
        PredicateNode   newNode = null;
        String          predicateName = predName;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
        {
            // The empty string and zeros passed to createNode fill the operator and value slots
            // that a NullPredicateNode never receives.
            PredicateTreesContainer predicateCont = new PredicateTreesContainer();

            // CREATE NODE
            newNode = createNode(PredicateType.NULL_PREDICATE,
                    "",
                    0,
                    0,
                    null,
                    predicateCont,
                    predName);

            setTreeRoot(predicateCont,
                    PredicateType.NULL_PREDICATE,
                    0,
                    newNode);

            // The container is put into m_predicates only after its NULL root is set, so lookups
            // never see this new container with every slot empty.
            m_predicates.put(predicateName, predicateCont);

            return newNode;
        } //if(o==null)
        else
        {
            PredicateTreesContainer predicateCont = (PredicateTreesContainer) o;
            // 0 is passed as valueType because getPredicateNode does not read it for NULL.
            PredicateNode node = getPredicateNode(predicateCont,PredicateType.NULL_PREDICATE,0);
            // predicate NODE DOES NOT HAVE ANY TREES
            if (node == null)
            {
                // CREATE NODE
                newNode = createNode(PredicateType.NULL_PREDICATE,
                        "",
                        0,
                        0,
                        null,
                        predicateCont,
                        predName);

                setTreeRoot(predicateCont,
                        PredicateType.NULL_PREDICATE,
                        0,
                        newNode);

                return newNode;
            }

            node.incrCounter();

            return node;
        }
    }

    /**
     * predNode must be the node returned by the matching add call, and operatorType and valueType
     * must name the slot it lives in, because unlinking works by object identity and then rewrites
     * that slot's root. The boolean means different things per kind. For LIKE it reports whether
     * the node was in the list, for NULL only whether the whole container became empty, and for
     * trees removeTreeNode returns true.
     */
    public boolean removePredicateNode(PredicateNode predNode,
                                       PredicateTreesContainer predicateCont,
                                       int                     operatorType,
                                       int                     valueType,
                                       String                               predicateName){

        // LT, GT, EQ and IN-EQ codes go to tree removal. LIKE removes from the LIKE list and NULL
        // from the NULL chain. Any other code returns false without changing anything.
        if(operatorType == PredicateType.LESS_THAN_PREDICATE
                || operatorType == PredicateType.GREATER_THAN_PREDICATE
                || operatorType == PredicateType.INEQUAL_PREDICATE
                || operatorType == PredicateType.EQUAL_PREDICATE){
            return removeTreeNode(predNode,predicateCont,operatorType,valueType,predicateName);
        }else if(operatorType == PredicateType.LIKE_PREDICATE){
            // The LIKE list stays registered even when it becomes empty, so isPredicateAvailable
            // still reports the name afterwards.
            IPelvibexList plist = (IPelvibexList) likePredicateLists.get(predicateName);
            if(plist!=null)
                if(plist.remove(predNode)!=null)
                    return true;
        }else if(operatorType == PredicateType.NULL_PREDICATE)
            return removeNullPredicate(predNode,predicateCont,operatorType,predicateName);

        return false;
    }

    /**
     * NULL nodes form a chain, with right links pointing to the next node and left links to the
     * previous one, and the container's NULL root as head. Removing the head promotes its right
     * neighbour to head; removing any other node splices its neighbours together. Returns true
     * only when the container then reports isNull() and the name is dropped from m_predicates;
     * every other path returns false.
     */
    private boolean removeNullPredicate(PredicateNode      predNode,
                                        PredicateTreesContainer predicateCont,
                                        int                     operatorType,
                                        String                               predicateName){

        PredicateNode predicateNode = getPredicateNode(predicateCont,operatorType,0);
        if(predicateNode!=null){
            if(predNode==predicateNode){
                setTreeRoot(predicateCont, operatorType, 0, predNode.getRight());
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
            }else{
                // A node other than the head must have a left neighbour, because l is used here
                // without a null check.
                PredicateNode l = predNode.getLeft();
                PredicateNode r = predNode.getRight();
                l.setRight(r);
                if(r!=null)
                    r.setLeft(l);
            }
        }
        return false;
    }

    /**
     * Unlinks predNode from its height-balanced tree in one of three ways. A leaf is detached, a
     * node with one child is replaced by that child, and a node with two children is replaced by a
     * grandchild from its taller side. Each way then recomputes side heights upward, rotating
     * where sides differ by more than one. Because a rotation can change the top, the slot root is
     * re-read with getRootNode afterwards. Every path returns true, and the name also leaves
     * m_predicates when the container reports isNull().
     */
    private boolean removeTreeNode(PredicateNode      predNode,
                                   PredicateTreesContainer predicateCont,
                                   int                     operatorType,
                                   int                     valueType,
                                   String                               predicateName){

        PredicateNode node = predNode;
        PredicateNode r = null;
        PredicateNode l = null;
        PredicateNode parent = node.getParent();
        //Case where the predicateNode is a leaf with no children
        if( node.getRight()==null && node.getLeft()==null ){
            if( parent != null ){
                if( parent.getRight() == node ){
                    parent.setRight(null);
                    parent.decrHeightRight();
                }else{
                    parent.setLeft(null);
                    parent.decrHeightLeft();
                }
                if(rebalanceUpwards(parent)); // the return value is not used here
                // The root is recomputed from parent rather than kept, since rebalanceUpwards may
                // have rotated the old top below another node.
                setTreeRoot(predicateCont, operatorType, valueType, getRootNode(parent));
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
            }else{
                // Removing the only node empties this slot; the name stays registered while any
                // other slot of the container is in use.
                setTreeRoot(predicateCont, operatorType, valueType, null);
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
            }
            node.setParent(null);
            return true;
        //Case where the predicate being deleted has both children
        }else if( node.getRight() != null && node.getLeft() != null ){
            PredicateNode child1 = null;
            l = node.getLeft();
            r = node.getRight();
            child1 = null;
            PredicateNode child2 = null;

            // The replacement is taken from the taller side, and from the right on a tie. Here
            // rtlf, the right child's left child, moves into the deleted node's place with l and r
            // as its children. Its old left subtree hangs as the right child of the largest node
            // under l, and its old right subtree becomes r's left. For example, deleting 50 with
            // children 30 and 70, where 70's left child is 60, puts 60 on top; 60's old left
            // subtree goes to the right end of 30's subtree and 60's old right subtree under 70.
            // Every value then still sits on the correct side.
            if( node.getHeightRight() >= node.getHeightLeft() ){
                PredicateNode rtlf  = r.getLeft();
                child2 = findMaxNode(l);
                if( rtlf != null ){

                    PredicateNode rtlfl = rtlf.getLeft();
                    PredicateNode rtlfr = rtlf.getRight();
                    rtlf.setLeft(l);
                    rtlf.setRight(r);
                    rtlf.setParent(parent);
                    l.setParent(rtlf);
                    r.setParent(rtlf);
                    // child2, the largest node under l, has no right child, so its right height is
                    // set from the subtree it now receives: that subtree's max plus one, or 0 when
                    // there is none.
                    if( rtlfl != null ){
                        rtlfl.setParent(child2);
                        if( child2 != l )
                            child2.setHeightRight(rtlfl.getMaxHeight() + 1);
                        else
                            l.setHeightRight(rtlfl.getMaxHeight() + 1);
                    }else{
                        if( child2 != l )
                            child2.setHeightRight(0);
                        else
                            l.setHeightRight(0);
                    }
                    // child1 and child2 mark the two spots whose subtree heights changed; both are
                    // handed to rebalanceUpwards after the splice, which climbs from each and
                    // fixes every ancestor height on the way.
                    child1 = r;
                    child2.setRight(rtlfl);
                    if( rtlfr != null )
                        rtlfr.setParent(r);
                    r.setLeft(rtlfr);
                    if( rtlfr != null )
                        r.setHeightLeft(rtlfr.getMaxHeight() + 1);
                    else
                        r.setHeightLeft(0);
                    // rtlf's side heights are computed from r and l after r's left side was reset
                    // above. Any height change deeper under l is not reflected in l yet; it is
                    // corrected when rebalanceUpwards(child2) climbs through l.
                    rtlf.setHeightRight(r.getMaxHeight() + 1);
                    rtlf.setHeightLeft(l.getMaxHeight() + 1);
                    // With no parent, the lifted node becomes the slot's root; otherwise whichever
                    // child link of the parent pointed at the deleted node is redirected to it.
                    if( parent == null ){
                         setTreeRoot(predicateCont, operatorType, valueType, rtlf);
                         if(predicateCont.isNull()){
                           m_predicates.remove(predicateName);
                           return true;
                         }
                    }else{
                        rtlf.setParent(parent);

                        if( parent.getLeft() == node )
                            parent.setLeft(rtlf);
                        else
                            parent.setRight(rtlf);
                    }
                }else{
                    l.setParent(parent);
                    l.setRight(r);
                    r.setParent(l);
                    if( child2 != l ){
                        child2.setParent(r);
                        r.setLeft(child2);
                        r.setHeightLeft(child2.getMaxHeight() + 1);
                    }else{
                        r.setLeft(null);
                        r.setHeightLeft(0);
                   }
                    l.setHeightRight(r.getMaxHeight() + 1);
                    if( parent == null ){
                         setTreeRoot(predicateCont, operatorType, valueType, l);
                         if(predicateCont.isNull()){
                           m_predicates.remove(predicateName);
                           return true;
                         }
                    }else{
                        if( parent.getLeft() == node )
                            parent.setLeft(l);
                        else
                            parent.setRight(l);
                    }
                }
            }else{
                // Mirror case for a taller left side: lrt, the left child's right child, moves up
                // with l and r as its children. Its old right subtree becomes the left child of
                // the smallest node under r, and its old left subtree becomes l's right subtree.
                // Both moves keep smaller values left and larger values right of lrt.
                PredicateNode lrt = l.getRight();
                PredicateNode minNode = findMinNode(r);
                if( lrt != null ){
                    child2 = lrt.getLeft();
                    PredicateNode lrtr = lrt.getRight();
                    lrt.setLeft(l);
                    lrt.setRight(r);
                    lrt.setParent(parent);
                    l.setParent(lrt);
                    r.setParent(lrt);
                    // minNode has no left child, so its left height becomes the received subtree's
                    // max plus one, or 0 when lrt had no right subtree.
                    if( lrtr != null ){
                        lrtr.setParent(minNode);
                        if( minNode != r )
                            minNode.setHeightLeft(lrtr.getMaxHeight() + 1);
                        else
                            r.setHeightLeft(lrtr.getMaxHeight() + 1);
                    }else{
                        if( minNode != r )
                            minNode.setHeightLeft(0);
                        else
                            r.setHeightLeft(0);
                    }
                    child1 = l;
                    minNode.setLeft(lrtr);
                    if( child2 != null )
                        child2.setParent(l);
                    l.setRight(child2);
                    if( child2 != null )
                        l.setHeightRight(child2.getMaxHeight() + 1);
                    else
                        l.setHeightRight(0);
                    // child2 is reused: it held lrt's old left subtree for the relink above and
                    // now points at minNode, so rebalanceUpwards starts from the node that
                    // received lrtr.
                    child2 = minNode;
                    lrt.setHeightRight(r.getMaxHeight() + 1);
                    lrt.setHeightLeft(l.getMaxHeight() + 1);
                    if( parent == null ){
                         setTreeRoot(predicateCont, operatorType, valueType, lrt);
                         if(predicateCont.isNull()){
                           m_predicates.remove(predicateName);
                           return true;
                         }
                    }else{
                        lrt.setParent(parent);

                        if( parent.getLeft() == node )
                            parent.setLeft(lrt);
                        else
                            parent.setRight(lrt);
                    }
                }else{
                    l.setParent(parent);
                    l.setRight(r);
                    r.setParent(l);
                    if( minNode != r ){
                        minNode.setParent(l);
                        l.setRight(minNode);
                        l.setHeightRight(minNode.getMaxHeight() + 1);
                    }else{
                        l.setRight(null);
                        l.setHeightRight(0);
                    }
                    l.setHeightRight(r.getMaxHeight() + 1);
                    if( parent == null ){
                        setTreeRoot(predicateCont, operatorType, valueType, l);
                        if(predicateCont.isNull()){
                           m_predicates.remove(predicateName);
                           return true;
                         }
                    }else{
                        if( parent.getLeft() == node )
                            parent.setLeft(l);
                        else
                            parent.setRight(l);
                    }
                }
            }

            // Heights are repaired upward from both changed spots. Each call may rotate, so the
            // slot root is re-read after each one, and the second climb sees the tree as the first
            // left it.
            if(rebalanceUpwards(child1)){
                setTreeRoot(predicateCont, operatorType, valueType, getRootNode(child1));
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
            }
            if(rebalanceUpwards(child2)){
                setTreeRoot(predicateCont, operatorType, valueType, getRootNode(child2));
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
            }
            // The removed node is stripped of every link so it no longer reaches into the tree it
            // left.
            node.setParent(null);
            node.setRight(null);
            node.setLeft(null);
            return true;
        }else{
            //Case of PredicateNode with only one child
            PredicateNode child1;
            // A node with one child is bypassed: the child takes the node's link in the parent.
            // That side of the parent shrinks by exactly the one level removed, so a single
            // decrement keeps the height rule before rebalanceUpwards corrects the ancestors.
            if( node.getRight() == null )
                 child1 = node.getLeft();
            else
                 child1 = node.getRight();
            //setting the parent of the child to the parent of the node being deleted
            if( parent == null ){
                // Without a parent, the only child becomes the root of the slot and loses its
                // parent link.
                child1.setParent(parent);
                 setTreeRoot(predicateCont, operatorType, valueType, child1);
                if(predicateCont.isNull()){
                    m_predicates.remove(predicateName);
                    return true;
                }
             }else{
                if( parent.getRight() == node ){
                    parent.setRight(child1);
                    parent.decrHeightRight();
                }else{
                    parent.setLeft(child1);
                    parent.decrHeightLeft();
                }
                if( parent != null && rebalanceUpwards(parent) ){//comprehensive rebalancing
                    setTreeRoot(predicateCont, operatorType, valueType, getRootNode(parent));
                    if(predicateCont.isNull()){
                        m_predicates.remove(predicateName);
                        return true;
                    }
                }
                child1.setParent(parent);
            }
            node.setParent(null);
            node.setRight(null);
            node.setLeft(null);
            return true;
        }

    }

    /**
     * Evaluates the name's string equality tree against predicateVal through evalEqTree. An
     * unknown name or an empty tree returns at once, leaving matchingArray and the node states as
     * they were.
     */
    public void evalEqStringPNTree(String predicateName,
                                   String predicateVal,
                                   int[]  matchingArray)
        throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.EQUAL_PREDICATE, PredicateNodeType.TYPE_STRING);

        if (predicateNode == null)
            return;

        evalEqTree(
                predicateNode,
                PredicateNodeType.TYPE_STRING,
                0,
                0,
                predicateVal,
                matchingArray);
    }

    /**
     * Double counterpart of evalEqStringPNTree; the operator argument 0 and the null string are
     * passed through to evalEqTree.
     */
    public void evalEqDoublePNTree(String predicateName,
                                   double predicateVal,
                                   int[]  matchNodeArray)
        throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.EQUAL_PREDICATE, PredicateNodeType.TYPE_DOUBLE);

        if (predicateNode == null)
            return;

        evalEqTree(
                predicateNode,
                PredicateNodeType.TYPE_DOUBLE,
                0,
                predicateVal,
                null,
                matchNodeArray);
    }

    /**
     * Every node of the string not-equal tree ends TRUE and is added to matchArray, except a node
     * whose value equals predicateVal, which ends FALSE.
     */
    public void evalIneqStringPNTree(String predicateName,
                                     String predicateVal,
                                     int[]  matchArray) throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.INEQUAL_PREDICATE, PredicateNodeType.TYPE_STRING);

        if (predicateNode == null)
            return;

        evalIneqTree(predicateNode,
                PredicateNodeType.TYPE_STRING,
                PredicateType.INEQUAL_PREDICATE, //optype
                matchArray,
                0,
                predicateVal);
    }

    /**
     * Same not-equal evaluation as the string version, over the double not-equal tree.
     */
    public void evalIneqDoublePNTree(String predicateName,
                                     double predicateVal,
                                     int[]  matchArray) throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.INEQUAL_PREDICATE, PredicateNodeType.TYPE_DOUBLE);

        if (predicateNode == null)
            return;

        evalIneqTree(predicateNode,
                PredicateNodeType.TYPE_DOUBLE,
                PredicateType.INEQUAL_PREDICATE, //optype
                matchArray,
                predicateVal,
                null);
    }

    /**
     * Evaluates the greater-than tree, which holds both ">" and ">=" nodes, deciding each node
     * through its own evalVal inside evalIneqTree.
     */
    public void evalGreaterThanDoublePNTree(String predicateName,
                                            double predicateVal,
                                            int[] matchArray) throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.GREATER_THAN_PREDICATE, PredicateNodeType.TYPE_DOUBLE);

        if (predicateNode == null)
            return;

        evalIneqTree(predicateNode,
                PredicateNodeType.TYPE_DOUBLE,
                PredicateType.GREATER_THAN_PREDICATE, //optype
                matchArray,
                predicateVal,
                null);
    }

    /**
     * Evaluates the less-than tree, which holds both "<" and "<=" nodes, with the same single-path
     * walk as the greater-than case but with the sides swapped.
     */
    public void evalLessThanDoublePNTree(String predicateName,
                                         double predicateVal,
                                         int[] matchArray) throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.LESS_THAN_PREDICATE, PredicateNodeType.TYPE_DOUBLE);

        if (predicateNode == null)
            return;


        evalIneqTree(predicateNode,
                PredicateNodeType.TYPE_DOUBLE,
                PredicateType.LESS_THAN_PREDICATE, //optype
                matchArray,
                predicateVal,
                null);
    }

    /**
     * Tests every LIKE node of the name in list order. A node is set TRUE and added to matchArray
     * when its own evalVal accepts val, and otherwise set FALSE. With no ordering to exploit, the
     * cost grows with the number of patterns stored under the name.
     */
    public void evalLike(String predName, String val, int[] matchArray)
    {
        IPelvibexList   plist = null;
        LikePredicateNode p     = null;

        plist = (IPelvibexList) likePredicateLists.get(predName);

        if (plist == null)
            return;

        Enumeration e = plist.elements();

        for (; e.hasMoreElements();)
        {
            p = (LikePredicateNode) e.nextElement();
            if (p.evalVal(val))
            {
                p.setEvalVal(PredicateValue.TRUE);
                p.updateMatchingElementsList(matchArray);
            }
            else
            {
                p.setEvalVal(PredicateValue.FALSE);
            }
        }
    }

    /**
     * No value is tested here: whenever the name has a NULL head, that head is set TRUE and added
     * to matchArray. Other nodes further along the right chain are not touched.
     */
    public void evalNull(String predName, int[] matchArray) throws PelvibexException
    {
        PredicateNode predicateNode = null;

        Object              o = m_predicates.get(predName);

        if (o == null)
            return;

        PredicateTreesContainer predicateCont = (PredicateTreesContainer)o;

        predicateNode = getPredicateNode
                (predicateCont, PredicateType.NULL_PREDICATE, 0);

        if (predicateNode == null)
            return;

        predicateNode.setEvalVal(PredicateValue.TRUE);
        predicateNode.updateMatchingElementsList(matchArray);
    }

    /**
     * Resets evaluation state for every registered name. Each of the six comparison trees is set
     * to UNDEFINED and its match lists are cleared. The NULL chain is set to FALSE along its right
     * links without clearing lists. Every LIKE node goes back to UNDEFINED with its list cleared.
     */
    public void InitPNTrees()
    {
        Enumeration e = m_predicates.keys();

        for (; e.hasMoreElements();)
        {
            Object pname = e.nextElement();
            PredicateTreesContainer predicateCont =
                    (PredicateTreesContainer) m_predicates.get(pname);

            PredicateNode p = predicateCont.getEqDouble();

            if (p != null)
            {
                // The second argument is the evaluation value written to each node, not a value
                // type; every tree is reset to UNDEFINED.
                resetTreeLists(p, PredicateValue.UNDEFINED);
            }

            p = predicateCont.getEqString();
            if (p != null)
            {

                resetTreeLists(p, PredicateValue.UNDEFINED);
            }

            p = predicateCont.getLessThanDouble();
            if (p != null)
            {

                resetTreeLists(p, PredicateValue.UNDEFINED);

            }

            p = predicateCont.getGreaterThanDouble();
            if (p != null)
            {

                resetTreeLists(p, PredicateValue.UNDEFINED);
            }

            p = predicateCont.getIneqDouble();
            if (p != null)
            {

                resetTreeLists(p, PredicateValue.UNDEFINED);
            }

            p = predicateCont.getIneqString();
            if (p != null)
            {

                resetTreeLists(p, PredicateValue.UNDEFINED);
            }

            // The NULL slot is a right-linked chain rather than a search tree, so it is walked
            // with resetRightChain instead of resetTreeLists.
            p = predicateCont.getNull();
            if (p != null)
            {
                resetRightChain(p);
            }

        }

        IPelvibexList    paramList = null;
        LikePredicateNode p         = null;
        e = likePredicateLists.elements();

        for (; e.hasMoreElements();)
        {
            paramList = (IPelvibexList) e.nextElement();
            Enumeration ee = paramList.elements();

            for (; ee.hasMoreElements();)
            {
                p = (LikePredicateNode) ee.nextElement();
                p.setEvalVal(PredicateValue.UNDEFINED);
                p.clearList();
            }
        }
    }

    /**
     * Prints one tree in pre-order. A missing name is reported only when longPrint is set. A
     * missing tree with longPrint false falls through to printTree, which returns at once for
     * null.
     */
    public void printPredicateTree(String  predicateName,
                                   int     operator,
                                   int     valueType,
                                   boolean longPrint)
    {
        PredicateNode p = null;

        Object              o = m_predicates.get(predicateName);

        if (o == null)
        {
            if (longPrint)
                System.out.println("PREDICATE [ " + predicateName + " ] does not exist");
            return;
        }

        p = getPredicateNode((PredicateTreesContainer)o,
                            operator,
                            valueType);

        if ((p == null) && longPrint)
        {
            System.out.println("No Predicate tree for predicate:" +
                    predicateName +
                    " type=" +
                    operator +
                    " NodeType = " +
                    valueType);
            return;
        }

        printTree(p, 1, longPrint);
    }

    /**
     * Prints every LIKE node of the name; unlike printPredicateTree, a missing name is reported
     * even when longPrint is false.
     */
    public void printPredicateList(String predName, boolean longPrint)
    {
        IPelvibexList   plist = null;

        plist = (IPelvibexList) likePredicateLists.get(predName);

        if (plist == null)
        {
            System.out.println("PREDICATE [ " + predName + " ] does not exist");
            return;
        }

        IPelvibexList paramList = plist;
        PredicateNode p = null;
        Enumeration     e      = paramList.elements();

        for (; e.hasMoreElements();)
        {
            p = (PredicateNode) e.nextElement();
            p.printNode("   ",longPrint);
        }
    }

    /**
     * Binary search in a double tree. A zero from compareTo returns the node, a negative result
     * moves right and a positive one left. Returns null when the value is absent or p is null.
     * Each visited node is cast to DoublePredicateNode, so a string tree fails with
     * ClassCastException. With longPrint every visited node is printed, tracing the search path.
     */
    public PredicateNode locateDoubleNode(
            PredicateNode p,
            double  predVal,
            boolean longPrint) throws Exception
    {
        DoublePredicateNode node = null;

        while (p != null)
        {
            if (longPrint)
                p.printNode("", true);

            node = (DoublePredicateNode) p;

            if (node.compareTo(predVal) == 0)
            {
                return node;
            }
            else if (node.compareTo(predVal) < 0)
            {
                p = p.getRight();
                continue;
            }
            else
            {
                p = p.getLeft();
                continue;
            }
        }
        return p;
    }

    /**
     * Returns the running node total from checkTreeIntegrity, or 0 when the name or tree is
     * missing. testIntegrityNodeCount is not reset here, so totals accumulate: two checks of the
     * same 3-node tree return 3 and then 6.
     */
    public int integrityCheck(String predName, int operator, int valueType) throws Exception
    {
        PredicateNode p = null;

        Object              o = m_predicates.get(predName);

        if (o == null)
        {
            System.out.println("Predicate: " + predName + " does not exist");
            return 0;
        }

        p = getPredicateNode((PredicateTreesContainer)o,
                            operator,
                            valueType);

        // THIS recursive call, is to test the integrity of the tree
        if (p != null)
            return checkTreeIntegrity(p);
        else
            System.out.println("Tree is null");
        return 0;

    }

    /**
     * Detaches every node of the subtree in post-order, clearing the child link in each parent and
     * then each parent link; p itself is also cut from its own parent. Container slots and
     * m_predicates are not changed, so a slot that still holds p keeps a single childless node.
     */
    public void removeTree(PredicateNode p)
    {
        if (p != null)
        {
            if (p.getLeft() != null)
            {
                removeTree(p.getLeft());
            }
            if (p.getRight() != null)
            {
                removeTree(p.getRight());
            }

            if(p.getParent()!=null){
                if(  p.getParent().getLeft()==p)
                    p.getParent().setLeft(null);
                else
                    p.getParent().setRight(null);
                p.setParent(null);
            }
        }
    }

    /**
     * True when the name has an entry in either table, including a LIKE list that has become
     * empty.
     */
    boolean isPredicateAvailable(String predicateName)
    {
        if (m_predicates.get(predicateName) == null &&
                likePredicateLists.get(predicateName) == null)
        {
            return false;
        }
        else
            return true;
    }

    /**
     * Follows right links to the largest node of the subtree; returns p itself when it has no
     * right child, and null for null.
     */
    private PredicateNode findMaxNode(PredicateNode p)
    {
        PredicateNode node = p;

        while (p != null)
        {
            p = p.getRight();
            if (p != null)
                node = p;
        }
        return node;
    }

    /**
     * Follows left links to the smallest node of the subtree; returns p itself when it has no left
     * child, and null for null.
     */
    private PredicateNode findMinNode(PredicateNode p)
    {
        PredicateNode node = p;

        while (p != null)
        {
            p = p.getLeft();
            if (p != null)
                node = p;
        }
        return node;
    }

    /**
     *  Note that this method is called only for INEquality predicates
     */
    private void markSatisfiedTree(PredicateNode node, int[] matchArray)
    {
        if (node == null)
            return;

        // The cast limits this to double trees; the node itself is marked here and
        // setSubtreeEvalVal then covers both subtrees without casting.
        DoublePredicateNode n = (DoublePredicateNode) node;

        n.setEvalVal(PredicateValue.TRUE);
        n.updateMatchingElementsList(matchArray);

        setSubtreeEvalVal(n.getLeft(), PredicateValue.TRUE, matchArray);
        setSubtreeEvalVal(n.getRight(), PredicateValue.TRUE, matchArray);
    }

    /**
     * Writes node into the container slot chosen by operator and value type, using the same
     * mapping as getPredicateNode. Unmatched combinations are ignored without error, and passing
     * null clears the slot.
     */
    private void setTreeRoot(
            PredicateTreesContainer predicateCont,
            int                     operatorType,
            int                     valueType,
            PredicateNode node)
    {
        if (operatorType == PredicateType.EQUAL_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_STRING)
            {
                predicateCont.setEqString(node);
            }
            else if (valueType == PredicateNodeType.TYPE_DOUBLE)
            {
                predicateCont.setEqDouble(node);
            }
        }
        else if (operatorType == PredicateType.INEQUAL_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_STRING)
            {
                predicateCont.setInEqString(node);
            }
            else if (valueType == PredicateNodeType.TYPE_DOUBLE)
            {
                predicateCont.setInEqDouble(node);
            }
        }

        else if (operatorType == PredicateType.GREATER_THAN_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_DOUBLE)
                predicateCont.setGreaterThanDouble(node);
        }

        else if (operatorType == PredicateType.LESS_THAN_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_DOUBLE)
                predicateCont.setLessThanDouble(node);
        }

        else if (operatorType == PredicateType.NULL_PREDICATE)
        {
            predicateCont.setNull(node);
        }
    }

    /**
     * Writes evalVal into every node of the subtree in pre-order and appends a node to matchArray
     * only when the value is TRUE. resetTreeLists depends on this when it passes a null array
     * together with UNDEFINED.
     */
    private void setSubtreeEvalVal
            (PredicateNode node, int evalVal, int[] matchArray)
    {
        if (node == null)
            return;

        node.setEvalVal(evalVal);
        if(evalVal == PredicateValue.TRUE)
            node.updateMatchingElementsList(matchArray);

        if (node.getLeft() != null)
            setSubtreeEvalVal(node.getLeft(), evalVal, matchArray);

        if (node.getRight() != null)
            setSubtreeEvalVal(node.getRight(), evalVal, matchArray);

    }

    // Eq insertion code
    private PredicateNode insertEqPredicate(
            String  predicateName,
            int     valueType,
            boolean checkExistence,
            double  predicateVal,
            String  predicateValue)
    {
        // Three outcomes. A new name gets a container with this node as the slot's root, and an
        // existing name with an empty slot gets the node as root. Otherwise the tree is searched:
        // an equal value returns the existing node, and a missing value is attached as a leaf
        // under the last node visited. Values in an equality tree therefore stay distinct.
        PredicateNode   newNode = null;
        String                  operatorName = "=";
        String                  predName = predicateName;
        Object                  o = m_predicates.get(predName);

        if (o == null)
        {
            PredicateTreesContainer predicateCont = new PredicateTreesContainer();

            newNode = createNode(PredicateType.EQUAL_PREDICATE, operatorName, valueType,
                    predicateVal, predicateValue,
                    predicateCont, predName);

            setTreeRoot(predicateCont, PredicateType.EQUAL_PREDICATE, valueType, newNode);
            m_predicates.put(predName, predicateCont);
            return newNode;
        } //if(root==null)
        else
        {
            PredicateTreesContainer predicateCont = (PredicateTreesContainer) o;
            PredicateNode node = getPredicateNode(predicateCont, PredicateType.EQUAL_PREDICATE, valueType);

            // if predicate NODE DOES NOT HAVE ANY TREES
            if (node == null)
            {
                newNode = createNode(PredicateType.EQUAL_PREDICATE, operatorName, valueType,
                        predicateVal, predicateValue,
                        predicateCont, predName);

                setTreeRoot(predicateCont, PredicateType.EQUAL_PREDICATE, valueType, newNode);

                return newNode;
            } //root==null

            // takeRight records which side of parent the loop fell off, so the new leaf is
            // attached on that side. For example, inserting 25 into a root 20 with right child 30:
            // 20 compares negative and the walk goes right, 30 compares positive and goes left to
            // null, so 25 becomes 30's left child.
            PredicateNode parent = null;
            boolean     takeRight = false;
            int         match = 0;

            while (node != null)
            {
                parent = node;

                if (valueType == PredicateNodeType.TYPE_STRING)
                    match = ((StringPredicateNode) node).compareTo(predicateValue);

                else if (valueType == PredicateNodeType.TYPE_DOUBLE)
                    match = ((DoublePredicateNode) node).compareTo(predicateVal);

                // An equal value never creates a second node; checkExistence only decides whether
                // the shared node's counter rises.
                if (match == 0)
                {
                    //Value exists already
                    if (checkExistence)
                        node.incrCounter();

                    return node;

                }
                // go right
                else if (match < 0)
                {
                    node = node.getRight();
                    takeRight = true;
                }
                // go left
                else
                {
                    node = node.getLeft();
                    takeRight = false;
                }
            }
            // create node
            if (takeRight)
            {
                newNode = createNode(PredicateType.EQUAL_PREDICATE, operatorName, valueType,
                        predicateVal, predicateValue,
                        predicateCont, predName);

                parent.setRight(newNode);
                newNode.setParent(parent);
                // rebalanceAfterInsert returns true only when it rotated, and only a rotation can
                // move the top, so the slot root is re-read from the new node only then.
                if (rebalanceAfterInsert(newNode))
                    setTreeRoot(predicateCont, PredicateType.EQUAL_PREDICATE, valueType, getRootNode(newNode));

            }
            else
            {
                newNode = createNode(PredicateType.EQUAL_PREDICATE, operatorName, valueType, predicateVal,
                        predicateValue, predicateCont, predName);

                parent.setLeft(newNode);
                newNode.setParent(parent);
                if (rebalanceAfterInsert(newNode))
                    setTreeRoot(predicateCont, PredicateType.EQUAL_PREDICATE, valueType, getRootNode(newNode));
            }

            return newNode;
        }
    }

    // Ineq insertion code
    private PredicateNode insertIneqPredicate(
            String  predicateName,
            String  operatorName,
            int     valueType,
            int     operator,
            boolean checkExistence,
            double  predicateVal,
            String  predicateValue) throws PelvibexException
    {

        // Same three outcomes as insertEqPredicate, except that an equal value only resolves to
        // the existing node when the operator string also matches (case-insensitive). A different
        // operator on the same value is inserted as a separate node.
        PredicateNode   newNode = null;
        String                  predName = predicateName;
        Object                  o = m_predicates.get(predName);

        // create new root
        if (o == null)
        {
            PredicateTreesContainer predicateCont = new PredicateTreesContainer();
            newNode = createNode(operator, operatorName, valueType,
                    predicateVal, predicateValue, predicateCont,
                    predName);

            setTreeRoot(predicateCont, operator, valueType, newNode);
            m_predicates.put(predName, predicateCont);

            return newNode;
        } //if(root==null)
        else
        {
            PredicateTreesContainer predicateCont = (PredicateTreesContainer) o;
            PredicateNode node =
                    getPredicateNode(predicateCont, operator, valueType);

            // predicate NODE DOES NOT HAVE ANY TREES
            if (node == null)
            {
                newNode = createNode(operator, operatorName, valueType,
                        predicateVal, predicateValue, predicateCont,
                        predName);
                setTreeRoot(predicateCont, operator, valueType, newNode);
                return newNode;
            }

            PredicateNode parent = null;
            boolean     takeRight = false;
            int         match = 0;

            while (node != null)
            {
                parent = node;

                if (valueType == PredicateNodeType.TYPE_STRING)
                    match = ((StringPredicateNode) node).compareTo(predicateValue);

                else if (valueType == PredicateNodeType.TYPE_DOUBLE)
                    match = ((DoublePredicateNode) node).compareTo(predicateVal);

                // value is a duplicate
                if (match == 0)
                {
                    // Equal values with different operators coexist in one tree. A new node goes
                    // right of an existing ">=" or "<" node and left of any other. So for value 5,
                    // ">=" always ends up left of ">", and "<" left of "<=", whichever is added
                    // first.
                    String s = node.getOperator();

                    //check if the operator is the same.
                    if (s.equalsIgnoreCase(operatorName))
                    {
                        if (checkExistence)
                            node.incrCounter();

                        return node;
                    }
                    else if (s.equalsIgnoreCase(">=") ||
                             s.equalsIgnoreCase("<"))
                    {
                        node = node.getRight();
                        takeRight = true;
                    }
                    else
                    {
                        node = node.getLeft();
                        takeRight = false;
                    }
                }
                // go right
                else if (match < 0)
                {
                    node = node.getRight();
                    takeRight = true;
                }
                else
                {
                    node = node.getLeft();
                    takeRight = false;
                }
            }

            if (takeRight)
            {
                newNode = createNode(operator, operatorName, valueType,
                        predicateVal, predicateValue,
                        predicateCont, predName);

                parent.setRight(newNode);
                newNode.setParent(parent);

                if (rebalanceAfterInsert(newNode))
                    setTreeRoot(predicateCont, operator, valueType, getRootNode(newNode));
            }
            else
            {
                newNode = createNode(operator, operatorName, valueType,
                        predicateVal, predicateValue,
                        predicateCont, predName);

                parent.setLeft(newNode);
                newNode.setParent(parent);
                if (rebalanceAfterInsert(newNode))
                    setTreeRoot(predicateCont, operator, valueType, getRootNode(newNode));
            }

            return newNode;
        }
    }

    /**
     * Follows the search path for the value. Each non-matching node on the path is set FALSE
     * together with its whole off-path subtree. The matching node, if any, is set TRUE and added
     * to e, and both its subtrees are set FALSE. Every node gets a value, and at most one is TRUE
     * because equality values are distinct. With root 20, left 10, right 30 and value 30, root 20
     * compares negative: 20 and 10 become FALSE, and the walk reaches 30, which becomes TRUE.
     */
    private void evalEqTree(PredicateNode node,
                            int     valueType,
                            int     operator,
                            double  doubleValue,
                            String  stringValue,
                            int[]   e)
            throws PelvibexException
    {
        if (node == null)
            return;

        if (valueType == PredicateNodeType.TYPE_STRING)
        {

            // compare the node with the value
            StringPredicateNode n = (StringPredicateNode) node;
            int retVal = n.compareTo(stringValue);

            // Because an equal value exists only once in the tree, nothing below the matching node
            // can match, so both subtrees are closed off as FALSE.
            if (retVal == 0)
            {
                n.setEvalVal(PredicateValue.TRUE);
                n.updateMatchingElementsList(e);
                setSubtreeEvalVal(n.getLeft(), PredicateValue.FALSE, e);
                setSubtreeEvalVal(n.getRight(), PredicateValue.FALSE, e);
            }
            else if (retVal < 0)
            {
                n.setEvalVal(PredicateValue.FALSE);
                setSubtreeEvalVal(n.getLeft(), PredicateValue.FALSE, e);
                evalEqTree(n.getRight(), valueType, operator, doubleValue, stringValue, e);
            }
            // go left
            else
            {
                n.setEvalVal(PredicateValue.FALSE);
                setSubtreeEvalVal(n.getRight(), PredicateValue.FALSE, e);
                evalEqTree(n.getLeft(), valueType, operator, doubleValue, stringValue, e);
            }
        }
        else if (valueType == PredicateNodeType.TYPE_DOUBLE)
        {
            // compare the node with the value
            DoublePredicateNode n = (DoublePredicateNode) node;
            int retVal = n.compareTo(doubleValue);

            if (retVal == 0)
            {
                n.setEvalVal(PredicateValue.TRUE);
                n.updateMatchingElementsList(e);
                setSubtreeEvalVal(n.getLeft(), PredicateValue.FALSE, e);
                setSubtreeEvalVal(n.getRight(), PredicateValue.FALSE, e);
            }
            else if (retVal < 0)
            {
                n.setEvalVal(PredicateValue.FALSE);
                setSubtreeEvalVal(n.getLeft(), PredicateValue.FALSE, e);
                evalEqTree(n.getRight(), valueType, operator, doubleValue, stringValue, e);
            }
            // go left
            else
            {
                n.setEvalVal(PredicateValue.FALSE);
                setSubtreeEvalVal(n.getRight(), PredicateValue.FALSE, e);
                evalEqTree(n.getLeft(), valueType, operator, doubleValue, stringValue, e);
            }
        }
    }

     /**
      * Evaluates not-equal, greater-than and less-than trees down a single path while still
      * setting every node. For not-equal trees, string or double, only a node comparing equal is
      * FALSE. For greater-than and less-than trees each path node's own evalVal decides. The code
      * relies on those results being ordered along the tree, so a pass at a node settles a whole
      * subtree. In a greater-than tree 10, 20, 30 rooted at 20, where evalVal passes at 20 but not
      * at 30, nodes 20 and 10 become TRUE and 30 FALSE.
      */
     private void evalIneqTree(PredicateNode node,
                              int     valueType,
                              int     operator,
                              int[]   matchArray,
                              double  doubleValue,
                              String  stringValue)
        throws PelvibexException
    {
        if (node == null)
            return;

        DoublePredicateNode dp = null;

        if (valueType == PredicateNodeType.TYPE_STRING)
        {
            StringPredicateNode n = (StringPredicateNode) node;
            int                 retVal = 0;

            // evaulate the node
            retVal = n.compareTo(stringValue);

            // MATCHES
            if (retVal == 0)
            {
                // Not-equal values are distinct in the tree, so once the equal node is found,
                // everything beneath it on both sides is TRUE and added to matchArray.
                n.setEvalVal(PredicateValue.FALSE);
                setSubtreeEvalVal(n.getLeft(), PredicateValue.TRUE, matchArray);
                setSubtreeEvalVal(n.getRight(), PredicateValue.TRUE, matchArray);
            }
            else
            {
                n.setEvalVal(PredicateValue.TRUE);
                n.updateMatchingElementsList(matchArray);
                // go right
                if (retVal < 0)
                {
                    setSubtreeEvalVal(n.getLeft(), PredicateValue.TRUE, matchArray);
                    evalIneqTree(n.getRight(),
                            valueType,
                            operator,
                            matchArray,
                            0,
                            stringValue);
                }
                // go left
                else
                {
                    setSubtreeEvalVal(n.getRight(), PredicateValue.TRUE, matchArray);
                    evalIneqTree(n.getLeft(),
                            valueType,
                            operator,
                            matchArray,
                            0,
                            stringValue);
                }
            }
        }
        else
        {
            // optype is less-than
            if (operator == PredicateType.LESS_THAN_PREDICATE)
            {
                // For less-than nodes, a pass at this node marks its whole right subtree TRUE and
                // continues left; a failure marks its left subtree FALSE and continues right.
                dp = (DoublePredicateNode) node;
                if (dp.evalVal(doubleValue))
                {
                    dp.setEvalVal(PredicateValue.TRUE);
                    dp.updateMatchingElementsList(matchArray);
                    setSubtreeEvalVal(dp.getRight(), PredicateValue.TRUE, matchArray);
                    evalIneqTree(
                            dp.getLeft(),
                            PredicateNodeType.TYPE_DOUBLE,
                            operator,
                            matchArray,
                            doubleValue,
                            null);
                }
                else
                {
                    dp.setEvalVal(PredicateValue.FALSE);
                    setSubtreeEvalVal(dp.getLeft(), PredicateValue.FALSE, matchArray);
                    evalIneqTree(
                            dp.getRight(),
                            PredicateNodeType.TYPE_DOUBLE,
                            operator,
                            matchArray,
                            doubleValue,
                            null);
                }
            }
            // optype is greater-than
            else if (operator == PredicateType.GREATER_THAN_PREDICATE)
            {

                // Greater-than mirrors less-than: a pass marks the left subtree TRUE and continues
                // right, and a failure marks the right subtree FALSE and continues left.
                dp = (DoublePredicateNode) node;
                if (dp.evalVal(doubleValue))
                {
                    dp.setEvalVal(PredicateValue.TRUE);
                    dp.updateMatchingElementsList(matchArray);
                    setSubtreeEvalVal(dp.getLeft(), PredicateValue.TRUE, matchArray);
                    evalIneqTree(
                            dp.getRight(),
                            PredicateNodeType.TYPE_DOUBLE,
                            operator,
                            matchArray,
                            doubleValue,
                            null);
                }
                else
                {
                    dp.setEvalVal(PredicateValue.FALSE);
                    setSubtreeEvalVal(dp.getRight(), PredicateValue.FALSE, matchArray);
                    evalIneqTree(
                            dp.getLeft(),
                            PredicateNodeType.TYPE_DOUBLE,
                            operator,
                            matchArray,
                            doubleValue,
                            null);
                }
            }
            // optype is NOT Equal to
            else
            {
                // Same logic as the string not-equal branch, using the double comparison.
                DoublePredicateNode n = (DoublePredicateNode) node;
                int                 retVal = 0;

                // evaulate the node
                retVal = n.compareTo(doubleValue);

                // MATCHES
                if (retVal == 0)
                {
                    n.setEvalVal(PredicateValue.FALSE);
                    setSubtreeEvalVal(n.getLeft(), PredicateValue.TRUE, matchArray);
                    setSubtreeEvalVal(n.getRight(), PredicateValue.TRUE, matchArray);
                }
                // no-match
                else
                {
                    n.setEvalVal(PredicateValue.TRUE);
                    n.updateMatchingElementsList(matchArray);
                    // go right
                    if (retVal < 0)
                    {
                        setSubtreeEvalVal(n.getLeft(), PredicateValue.TRUE, matchArray);
                        evalIneqTree(
                                n.getRight(),
                                PredicateNodeType.TYPE_DOUBLE,
                                operator,
                                matchArray,
                                doubleValue,
                                null);
                    }
                    else
                    {
                        setSubtreeEvalVal(n.getRight(), PredicateValue.TRUE, matchArray);
                        evalIneqTree(
                                n.getLeft(),
                                PredicateNodeType.TYPE_DOUBLE,
                                operator,
                                matchArray,
                                doubleValue,
                                null);
                    }
                }
            }
        }
    }

    /**
     * NULL chain nodes go to FALSE, not UNDEFINED, and their match lists are left as they are,
     * unlike the trees reset in InitPNTrees.
     */
    private void resetRightChain(PredicateNode node)
    {
        while (node != null)
        {
            node.setEvalVal(PredicateValue.FALSE);
            node = node.getRight();
        }
    }

    /**
     * Two full passes over the tree: the first writes the evaluation value (with no match array),
     * the second clears each node's match list.
     */
    private void resetTreeLists(PredicateNode node, int eval)
    {
        setSubtreeEvalVal(node, eval, null);
        clearListsRecursive(node);
    }

    /**
     * Pre-order walk that empties every node's match list; null input returns at once.
     */
    private void clearListsRecursive(PredicateNode node)
    {
        if (node == null)
            return;

        node.clearList();
        if (node.getLeft() != null)
            clearListsRecursive(node.getLeft());

        if (node.getRight() != null)
            clearListsRecursive(node.getRight());
    }

    /**
     * Indentation doubles with each level: depth f=1 prints with 3 spaces, f=2 with 6 and f=3 with
     * 12, since the loop doubles the string f-1 times.
     */
    private void printTree(PredicateNode p, int f, boolean longPrint)
    {
        if (p == null)
        {
            return;
        }
        String spaceProvider = "   ";
        for (int i = 1; i < f; i++)
        {
            spaceProvider += spaceProvider;
        }
        f++;
        p.printNode(spaceProvider,longPrint);
        if (p.getLeft() != null)
        {
            printTree(p.getLeft(), f, longPrint);
        }
        if (p.getRight() != null)
        {
            printTree(p.getRight(), f, longPrint);
        }
    }

    /**
     * Picks the node class from the operator code and value type. The four comparison codes give
     * string or double nodes, NULL gives a NullPredicateNode, and anything else, LIKE included,
     * returns null. LIKE nodes are built directly by addLikePredicate.
     */
    private PredicateNode createNode(int f,
                                   String operatorName,
                                   int    valueType,
                                   double doubleValue,
                                   String stringValue,
                                   PredicateTreesContainer predicateCont,
                                   String predicateName)
    {
        PredicateNode ret = null;

        if (f == PredicateType.EQUAL_PREDICATE ||
                f == PredicateType.LESS_THAN_PREDICATE ||
                f == PredicateType.GREATER_THAN_PREDICATE ||
                f == PredicateType.INEQUAL_PREDICATE)
        {
            if (valueType == PredicateNodeType.TYPE_STRING)
                ret = new StringPredicateNode(operatorName,
                        stringValue,
                        predicateCont,
                        f,
                        valueType,
                        predicateName);

            else if (valueType == PredicateNodeType.TYPE_DOUBLE)
                ret = new DoublePredicateNode(operatorName,
                        doubleValue,
                        predicateCont,
                        f,
                        valueType,
                        predicateName);
        }
        else if (f == PredicateType.NULL_PREDICATE)
            ret = new NullPredicateNode(predicateCont,predicateName,f);

        return ret;
    }

    /**
     * Recursively checks three rules at each node. Side heights may differ by at most one; a
     * failure of this rule is only printed. Each side height must equal its child's max height
     * plus one. A left child must compare as -1 and a right child as 1 against the parent's value.
     * A failure of either of the last two rules throws. Each visited node adds one to
     * testIntegrityNodeCount, which is returned.
     */
    private int checkTreeIntegrity(PredicateNode parent) throws Exception
    {
        PredicateNode   left = null;
        PredicateNode   right = null;

        if (parent == null)
        {
            return 0;
        }

        if (Math.abs(parent.getHeightLeft() - parent.getHeightRight()) > 1)
        {
            System.out.println("Height Integrity failure : Node:  ");
            parent.printNode("", true);
        }

        left = parent.getLeft();
        if (left != null)
        {
            if (parent.getHeightLeft() != left.getMaxHeight() + 1)
            {
                System.out.println("Height Integrity failure : Parent:  ");
                parent.printNode("", true);
                System.out.println("Height Integrity failure : Left Child:  ");
                left.printNode("", true);
                throw new Exception("INTEGRITY CHECK FAILED");
            }
            else
            {
                // Only double and string nodes get the value rule; any other node type passes with
                // just the height checks.
                if (parent instanceof DoublePredicateNode)
                {
                    if (((DoublePredicateNode) left).compareTo(
                            ((DoublePredicateNode) parent).getValue()) != -1)
                    {
                        System.out.println("Value Integrity failure : Parent:  ");
                        parent.printNode("", true);
                        System.out.println("Value Integrity failure : Left Child:  ");
                        left.printNode("", true);
                        throw new Exception("INTEGRITY CHECK FAILED");
                    }
                }
                else if (parent instanceof StringPredicateNode)
                {
                    if (((StringPredicateNode) left).compareTo(
                            ((StringPredicateNode) parent).getValue()) != -1)
                    {
                        System.out.println("Value Integrity failure : Parent:  ");
                        parent.printNode("", true);
                        System.out.println("Value Integrity failure : Left Child:  ");
                        left.printNode("", true);
                        throw new Exception("INTEGRITY CHECK FAILED");
                    }
                }
            }

        }

        right = parent.getRight();
        if (right != null)
        {
            if (parent.getHeightRight() != right.getMaxHeight() + 1)
            {
                System.out.println("Height Integrity failure : Parent:  ");
                parent.printNode("", true);
                System.out.println("Height Integrity failure : Right Child:  ");
                right.printNode("", true);
                throw new Exception("INTEGRITY CHECK FAILED");
            }
            else
            {
                if (parent instanceof DoublePredicateNode)
                {
                    if (((DoublePredicateNode) right).compareTo(
                            ((DoublePredicateNode) parent).getValue()) != 1)
                    {
                        System.out.println("Value Integrity failure : Parent:  ");
                        parent.printNode("", true);
                        System.out.println("Value Integrity failure : Left Child:  ");
                        right.printNode("", true);
                        throw new Exception("INTEGRITY CHECK FAILED");
                    }
                }
                else if (parent instanceof StringPredicateNode)
                {
                    if (((StringPredicateNode) right).compareTo(
                            ((StringPredicateNode) parent).getValue()) != 1)
                    {
                        System.out.println("Value Integrity failure : Parent:  ");
                        parent.printNode("", true);
                        System.out.println("Value Integrity failure : Left Child:  ");
                        right.printNode("", true);
                        throw new Exception("INTEGRITY CHECK FAILED");
                    }
                }
            }
        }

        if (parent.getLeft() != null)
        {
            checkTreeIntegrity(parent.getLeft());
        }
        if (parent.getRight() != null)
        {
            checkTreeIntegrity(parent.getRight());
        }
        testIntegrityNodeCount++;
        return testIntegrityNodeCount;
    }

    /**
     * Walks up from a freshly attached leaf, raising side heights, and rotates at the first
     * ancestor whose sides differ by more than one, then returns true. The climb stops early and
     * returns false once a parent's side already covers the child's new height, because no height
     * above it can change.
     */
    private boolean rebalanceAfterInsert(
            PredicateNode newNode)
    {
        PredicateNode   new_fn = null;
        boolean         balanceDB = false;
        PredicateNode   node = newNode;
        PredicateNode   insertNode = null;
        PredicateNode   parent = node.getParent();

        new_fn = node;

        // The new leaf has height 0 and the slot it fills was empty, so the matching side of its
        // parent goes from 0 to 1.
        if (new_fn == parent.getRight())
            parent.incrHeightRight();
        else
            parent.incrHeightLeft();
        insertNode = parent;

        if (Math.abs(parent.getHeightRight() - parent.getHeightLeft()) > 1)
        {
            rebalanceNode(insertNode,
                    insertNode.getHeightRight(),
                    insertNode.getHeightLeft());
            return true;
        }

        while (parent != null)
        {
            node = parent;
            parent = parent.getParent();

            if (parent != null)
            {
                if (node == parent.getRight())
                {
                    // When the parent's side is already at least the child's max plus one, this
                    // subtree did not grow; balanceDB then ends the walk after this parent's
                    // balance check.
                    if (parent.getHeightRight() < node.getMaxHeight() + 1)
                        parent.incrHeightRight();
                    else
                        balanceDB = true;
                }
                else
                {
                    if (parent.getHeightLeft() < node.getMaxHeight() + 1)
                        parent.incrHeightLeft();
                    else
                        balanceDB = true;
                }
            }

            if (parent != null)
            {
                if (Math.abs(parent.getHeightRight() - parent.getHeightLeft()) >
                        1)
                {
                    // After an insertion, one single or double rotation returns the unbalanced
                    // subtree to its previous height, so no ancestor above needs changing and the
                    // walk ends. The caller recovers the new top with getRootNode.
                    rebalanceNode(parent, parent.getHeightRight(), parent.getHeightLeft());
                    return true;

                }

            }

            if (balanceDB)
                return false;
        }
        // Comes here if root
        return false;
    }

    // Updates the heights from the given node up to the root, rotating unbalanced nodes on the way
    private boolean rebalanceUpwards(PredicateNode parent)
    {
        if (parent == null)
            return false;

        // Unlike the insert walk, this never stops early. After a removal, heights can shrink at
        // several levels, so every ancestor's side height is recomputed as child max plus one and
        // any ancestor may be rotated. Returns true if at least one rotation happened.
        PredicateNode         node = parent;
        int                 newHR = 0;
        boolean             retValue = false;

        if (Math.abs(node.getHeightRight() - node.getHeightLeft()) > 1)
        {
            node = rebalanceNode(node,
                                      node.getHeightRight(),
                                      node.getHeightLeft());
            retValue = true;
        }

        while (node != null)
        {
            parent = node;
            node = node.getParent();
            if (node != null)
            {
                // parent here is the child just climbed from, possibly the new top returned by a
                // rotation, so its max height is current when the side above is written.
                newHR = parent.getMaxHeight() + 1;

                if (parent != node.getRight())
                {
                    if (node.getHeightLeft() != newHR)
                        node.setHeightLeft(newHR);
                }
                else
                {
                    if (node.getHeightRight() != newHR)
                        node.setHeightRight(newHR);
                }
            }

            // If a node exists check its balance factor
            // and rotate when it is out of balance
            if (node != null)
                if (Math.abs(node.getHeightRight() - node.getHeightLeft()) >
                        1)
                {
                    // Taking rebalanceNode's result keeps the climb going from the rotated
                    // subtree's new top instead of the node that moved down.
                    node = rebalanceNode(node, node.getHeightRight(), node.getHeightLeft());
                    retValue = true;
                }
        }

        return retValue;
    }

    private PredicateNode rebalanceNode(PredicateNode node,
                                      int    rightHeight,
                                      int    leftHeight)
    {
        PredicateNode ret = null;

        // A difference under two needs no rotation, and the node is returned unchanged as its own
        // subtree top.
        if (Math.abs(leftHeight - rightHeight) < 2)
            return node;
        // When the left side is heavier and the left child does not lean right, one right rotation is
        // enough. Otherwise the extra height is under the left child's right child, and a
        // left-right double rotation lifts that grandchild. The right-heavy case mirrors this.
        if (leftHeight > rightHeight)
        {
            if (node.getLeft().getHeightLeft() >= node.getLeft().getHeightRight())
                ret = rotateRight(node);

            else
                ret = rotateLeftRight(node);
        }
        else
        {
            // A right child with equal sides takes the single left rotation; only a strictly
            // left-leaning right child needs the double rotation. For 10, 20, 30 inserted in
            // order, node 10 has right height 2 and left 0, and child 20 has left 0 and right 1.
            // rotateLeft therefore makes 20 the top with children 10 and 30, and node 10 ends with
            // both side heights 0.
            if (node.getRight().getHeightLeft() > node.getRight().getHeightRight())
                ret = rotateRightLeft(node);

            else
                ret = rotateLeft(node);
        }
        return ret;
    }

    /**
     * Lifts the left child L into node's place: L takes node as its right child, and node takes
     * L's former right subtree as its left. Only two side heights change. Node's left becomes L's
     * old right height, and L's right becomes node's new max plus one. Returns L as the subtree's
     * new top; any container slot must be updated by the caller.
     */
    private PredicateNode rotateRight(PredicateNode node)
    {
        PredicateNode to_node = null;
        PredicateNode from_node = node;
        PredicateNode from_node_left = node.getLeft();
        PredicateNode from_node_left_right = node.getLeft().getRight();
        int                 loc = 1;

        from_node_left.setParent(from_node.getParent());

        // loc is 1 when node was its parent's left child and 2 when it was a right child or had no
        // parent. Node's own parent link still holds the old parent here and is overwritten only
        // after that parent's child link is redirected.
        if ((from_node.getParent() == null) ||
                (from_node.getParent().getLeft() != from_node))
            loc = 2;
        to_node = from_node.getParent();
        if (to_node != null)
        {
            if (loc == 1)
                to_node.setLeft(from_node_left);
            else
                to_node.setRight(from_node_left);
        }
        from_node_left.setRight(from_node);
        from_node.setParent(from_node_left);

        from_node.setLeft(from_node_left_right);
        if (from_node_left_right != null)
            from_node_left_right.setParent(from_node);
        // L's right height is read before it is overwritten on the next statement, so it still
        // describes the subtree node has just received.
        from_node.setHeightLeft(from_node_left.getHeightRight());
        from_node_left.setHeightRight(
                (from_node.getHeightLeft() > from_node.getHeightRight() ?
                        from_node.getHeightLeft() :
                        from_node.getHeightRight()) + 1);
        return from_node_left;
    }

    /**
     * Mirror of rotateRight: the right child R moves up, node becomes R's left child and takes R's
     * former left subtree as its right. Returns R, and the caller updates any container slot.
     */
    private PredicateNode rotateLeft(PredicateNode node)
    {
        PredicateNode to_node = null;
        PredicateNode from_node = node;
        PredicateNode from_node_right_left = node.getRight().getLeft();
        PredicateNode from_node_right = node.getRight();
        int                 loc = 1;
        from_node_right.setParent(from_node.getParent());
        if ((from_node.getParent() == null) ||
                (from_node.getParent().getLeft() != from_node))
            loc = 2;
        to_node = from_node.getParent();

        if (to_node != null)
        {
            if (loc == 1)
                to_node.setLeft(from_node_right);
            else
                to_node.setRight(from_node_right);
        }
        from_node_right.setLeft(from_node);
        from_node.setParent(from_node_right);
        from_node.setRight(from_node_right_left);

        if (from_node_right_left != null)
            from_node_right_left.setParent(from_node);
        // Node's right side takes R's old left height, because that subtree just moved under node.
        // R's left side is then node's new max plus one.
        from_node.setHeightRight(from_node_right.getHeightLeft());
        from_node_right.setHeightLeft(from_node.getMaxHeight() + 1);
        return from_node_right;
    }

    // LEFT RIGHT CONDITION IN INSERT
    private PredicateNode rotateLeftRight(PredicateNode node)
    {
        // Double rotation for a left child that leans right. The grandchild C (left child's right
        // child) becomes the top, with the left child as its left and node as its right. C's old
        // left subtree moves to the left child's right, and C's old right subtree to node's left.
        // Returns C.
        PredicateNode to_node = null;
        PredicateNode from_node = node;
        PredicateNode from_node_left = node.getLeft();
        PredicateNode FnLC = node.getLeft().getRight();

        PredicateNode FnLCL = FnLC.getLeft();
        PredicateNode FnLCR = FnLC.getRight();

        int                 loc = 1;
        // from_node_left.getRight() still returns C until the left child's right link is replaced
        // further down, which is why C can be reached through it in these steps.
        from_node_left.getRight().setParent(from_node.getParent());
        if ((from_node.getParent() == null) ||
                (from_node.getParent().getLeft() != from_node))
            loc = 2;

        to_node = from_node.getParent();
        if (to_node != null)
        {
            if (loc == 1)
                to_node.setLeft(from_node_left.getRight());
            else
                to_node.setRight(from_node_left.getRight());
        }
        from_node_left.getRight().setLeft(from_node_left);
        from_node_left.getRight().setRight(from_node);
        from_node_left.setParent(from_node_left.getRight());
        from_node_left.setRight(FnLCL);

        from_node.setParent(FnLC);
        from_node.setLeft(FnLCR);

        if (FnLCL != null)
            FnLCL.setParent(from_node_left);
        if (FnLCR != null)
            FnLCR.setParent(from_node);

        // The two lowered nodes take C's old side heights for the subtrees they received. These
        // are read before C's own sides are recomputed from its new children.
        from_node_left.setHeightRight(FnLC.getHeightLeft());
        from_node.setHeightLeft(FnLC.getHeightRight());
        FnLC.setHeightRight(
                (from_node.getHeightLeft() > from_node.getHeightRight() ?
                        from_node.getHeightLeft() :
                        from_node.getHeightRight()) + 1);
        FnLC.setHeightLeft(
                (from_node_left.getHeightLeft() > from_node_left.getHeightRight() ?
                        from_node_left.getHeightLeft() :
                        from_node_left.getHeightRight()) + 1);
        return FnLC;
    }

    // RIGHT LEFT CONDITION IN INSERT
    private PredicateNode rotateRightLeft(PredicateNode node)
    {
        // Mirror double rotation for a right child that leans left. The grandchild (right child's
        // left child) becomes the top, with node on its left and the right child on its right. Its
        // old left subtree moves under node's right and its old right subtree under the right
        // child's left. Returns the grandchild.
        PredicateNode to_node = null;
        PredicateNode from_node = node;
        PredicateNode from_node_right = node.getRight();
        PredicateNode FnRLC = from_node_right.getLeft();
        PredicateNode FnRLCL = FnRLC.getLeft();
        PredicateNode FnRLCR = FnRLC.getRight();
        int                 loc = 1;

        FnRLC.setParent(from_node.getParent());
        if ((from_node.getParent() == null) ||
                (from_node.getParent().getLeft() != from_node))
            loc = 2;

        to_node = from_node.getParent();
        if (to_node != null)
        {
            if (loc == 1)
                to_node.setLeft(FnRLC);
            else
                to_node.setRight(FnRLC);
        }
        FnRLC.setLeft(from_node);
        FnRLC.setRight(from_node_right);
        from_node.setParent(FnRLC);
        from_node.setRight(FnRLCL);
        from_node_right.setParent(FnRLC);
        from_node_right.setLeft(FnRLCR);
        if (FnRLCL != null)
            FnRLCL.setParent(from_node);
        if (FnRLCR != null)
            FnRLCR.setParent(from_node_right);

        // Heights are set in dependency order: the lowered nodes first take the grandchild's old
        // side heights, then the grandchild's sides are computed from their maxima.
        from_node.setHeightRight(FnRLC.getHeightLeft());
        from_node_right.setHeightLeft(FnRLC.getHeightRight());
        FnRLC.setHeightRight(from_node_right.getMaxHeight() + 1);
        FnRLC.setHeightLeft(from_node.getMaxHeight() + 1);
        return FnRLC;
    }
}
