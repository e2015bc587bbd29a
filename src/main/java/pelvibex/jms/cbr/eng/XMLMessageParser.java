package pelvibex.jms.cbr.eng;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.log.IPelvibexLogger;
import pelvibex.jms.services.msg.BasicClassTypes;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.PelvibexMessageConstants;
import pelvibex.jms.util.PelvibexStackImpl;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the body of a JMS message and invokes the appropriate
 * evaluation operations on the PredicateManager.
 */
public class XMLMessageParser
{
    /**
     * If this flag is set to true, debug messages are printed out.
     */
    public static boolean TRACE_ON = false;

    /**
     * Keeps track of the number of times that an xml nested predicate has been
     * seen.
     */
    private Hashtable predicates;

    /**
     * predicates in reverse order are kept in this stack. This avoids a problem
     * in evaluation where counters for predicates in earlier parts of a
     * document may be seen later in the xml document. In this case these
     * predicates might never be removed from the cummulative tables
     */
    private PelvibexStackImpl predicateStack;

    /**
     * Used to keep track of the maximum number of nested levels seen for any
     * document. This is reset when a new document is parsed.
     */
    private int maxDepth = 0;

    /**
     * The factory for creating the SAX parser.
     */
    private SAXParserFactory parserFactory = null;

    /**
     * The sax parser on which the parser is invoked for every message for which
     * predicates need to be evaluated.
     */
    private SAXParser saxParser = null;

    /**
     * The logger.
     */
    private IPelvibexLogger logger;

    /**
     * Creates new Sax message parser.
     */
    public XMLMessageParser()
    {
        predicates = new Hashtable();
        predicateStack = new PelvibexStackImpl();
    }

    /**
     * This method sets the logging entity.
     *
     * @param logger The logging entity
     */
    public void setLogger(IPelvibexLogger logger)
    {
        this.logger = logger;
    }

    /**
     * This method evaluates the given Falcon Message / PelvibexMessage with the
     * supplied Predicate Manager.
     *
     * @param mess The Falcon Message / PelvibexMessage to be evaluated
     * @param pm A given Predicate  Manager
     */
    public void evalMessage(ICommonMessage mess, PredicateManager pm)
    {
        // A null message is ignored without touching the per-message state.
        if (mess == null)
        {
            return;
        }
        // predicates, predicateStack and maxDepth are instance state reused across calls, so they
        // are cleared for every message; one instance can evaluate only one message at a time.
        predicates.clear();
        predicateStack.clear();
        maxDepth = 0;
        try
        {
            // A fresh handler per message gives each message its own element stack. The handler
            // also evaluates headers and properties below, not only the XML body.
            MyHandler handler = new MyHandler(pm);

            String hierarchicalTopicName = mess.getHierarchicalTopicName();
            if (hierarchicalTopicName != null)
            {
                // The hierarchical topic name is matched as the string property JMS_HT, and only
                // when it is present.
                handler.evaluateString(pm, "JMS_HT", hierarchicalTopicName, null);
            }

            Message m=(Message)mess;

            Enumeration e = m.getPropertyNames();

            while (e.hasMoreElements()){
                String propName=(String)e.nextElement();

                // Type codes 0 through 8 are read with the getter each case uses; any other code
                // is skipped and that property is never evaluated.
                int pt = mess.getPropertyType(propName);

                switch (pt)
                {
                case BasicClassTypes.ByteIndex:
                    byte byteval = m.getByteProperty(propName);
                    handler.evaluateDouble(pm, propName, byteval, null);
                    break;
                case BasicClassTypes.ShortIndex:
                    short shortval = m.getShortProperty(propName);
                    handler.evaluateDouble(pm, propName, shortval, null);
                    break;
                case BasicClassTypes.IntIndex:
                    int intval = m.getIntProperty(propName);
                    handler.evaluateDouble(pm, propName, intval, null);
                    break;
                case BasicClassTypes.FloatIndex:
                    float floatval = m.getFloatProperty(propName);
                    handler.evaluateDouble(pm, propName, floatval, null);
                    break;
                case BasicClassTypes.DoubleIndex:
                    double doubleval = m.getDoubleProperty(propName);
                    handler.evaluateDouble(pm, propName, doubleval, null);
                    break;
                case BasicClassTypes.LongIndex:
                    long longval = m.getLongProperty(propName);
                    handler.evaluateDouble(pm, propName, longval, null);
                    break;
                case BasicClassTypes.ByteArrayIndex:
                    // The byte array is turned into text with the platform default charset before
                    // string matching.
                    byte[] val = (byte[]) m.getObjectProperty(propName);
                    String strval=new String(val);
                    handler.evaluateString(pm, propName, strval, null);
                    break;
                case BasicClassTypes.StringIndex:
                    String sval = m.getStringProperty(propName);
                    handler.evaluateString(pm, propName, sval, null);
                    break;
                case BasicClassTypes.BoolIndex:
                    boolean boolval = m.getBooleanProperty(propName);
                    handler.evaluateBoolean(pm, propName, boolval, null);
                    break;
                }
            }

            // Headers are evaluated after the properties. A null message ID, correlation ID or
            // type is dropped by evaluateString.
            String messageID = mess._getJMSMessageID();
            handler.evaluateString(pm, "JMSMessageID", messageID, null);

            long jmstime = mess._getJMSTimestamp();
            // A timestamp of 0 is left unevaluated.
            if (jmstime != 0) {
                handler.evaluateDouble(pm, "JMSTimestamp",(double) jmstime, null);
            }

            String correlationID = mess._getJMSCorrelationID();

            handler.evaluateString(pm, "JMSCorrelationID", correlationID, null);

            int deliverymode = mess.getDeliveryMode();
            // Only delivery mode 1 maps to NON_PERSISTENT; any other value, 0 included, is
            // reported as PERSISTENT.
            String deliveryModeString =  ( deliverymode == DeliveryMode.NON_PERSISTENT ) ? "NON_PERSISTENT" : "PERSISTENT";

            handler.evaluateString(pm, "JMSDeliveryMode", deliveryModeString, null);

            String jmstype=mess.getJMSType();
            handler.evaluateString(pm,"JMSType",jmstype,null);

            int priority = mess.getPriority();

            handler.evaluateDouble(pm, "JMSPriority",(double) priority, null);

            // Only XML messages go on to body parsing; other types are matched on headers and
            // properties alone.
            if (mess.getMessageType() != PelvibexMessageConstants.XMLMessage)
            {
                return;
            }

            // The factory and parser are built once, on the first body that needs parsing, and
            // reused for later messages.
            if (parserFactory == null)
            {
                parserFactory = SAXParserFactory.newInstance();
                // message bodies are untrusted: do not resolve external entities
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                saxParser = parserFactory.newSAXParser();
            }
            byte b[] = mess.getMessageBody();
            boolean isCompressionDone = mess.isCompressionDone();

            // Without stored body bytes, or when the body is compressed, the text is taken from
            // the TextMessage view and encoded with the message's own encoding.
            if (b == null || isCompressionDone)
            {
                //get the serverside body
                TextMessage textMessage = (TextMessage) m;
                b = toBytes(textMessage.getText(), mess.getEncoding());
            }

            // An absent or empty body ends evaluation with only headers and properties matched.
            if (b == null || b.length == 0)
            {
                return;
            }

            // Attributes and text are evaluated from the handler callbacks as the document
            // streams; no tree is built.
            saxParser.parse(new ByteArrayInputStream(b), handler);
        }
        catch (Exception e)
        {
            // Any failure, a cast or parse error included, stops the remaining steps for this
            // message. It is only logged, and with no logger set it is dropped.
            if (logger != null)
            {
                logger.error("Exception occurred in evalMessage:" + e.getMessage());
                logger.debug(e);
            }
        }
    }

    /**
     * This method converts a given String to an array of Byte.
     *
     * @param buff the String to be converted
     * @param encoding The encoding used
     * @return byte[] The converted byte array
     */
    private byte[] toBytes(String buff, String encoding)
    {
        // A null string gives null, which evalMessage treats as an empty body.
        if (buff == null)
            return null;
        try
        {
            return buff.getBytes(encoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            // An unknown encoding name falls back to the platform default charset instead of
            // failing.
            return buff.getBytes();
        }
    }

    /**
     * This inner class handles the actual parsing of xml.
     */
    class MyHandler extends DefaultHandler
    {
        /**
         * Stack for  Elements.
         */
        private Stack elementStack = new Stack();

        /**
         * The predicate Manager against which the parsed values are evaluated.
         */
        private PredicateManager pm;

        /**
         * Constructor for the MyHandler class
         * @param pm The predicate Manager
         */
        MyHandler(PredicateManager pm)
        {
            this.pm = pm;
        }

        /**
         * This method is called for each element of xml data parsed.
         * @param p1  The URI of the namespace associated with this element,
         *            or an empty string.
         * @param p2  Local name of the element. May be empty if namespace
         *            processing is set using feature().
         * @param str The name of the element, which includes prefix, if any.
         * @param p4  The Attributes for this element.
         */
        public void startElement(String p1, String p2, String str, Attributes p4)
        {
            // Push the element
            elementStack.push(str);

            // set the maxdepth reached
            if (maxDepth < elementStack.size())
                maxDepth = elementStack.size();

            // Now process attributes, if any are available.
            int nValues = p4.getLength();

            // Elements without attributes produce no evaluation here; their text goes through
            // characters.
            if (nValues > 0){
                int nIndices[]=null;
                // One slot per open element plus one for the attribute itself, whose index is
                // always 1.
                int nIndexSize=elementStack.size()+1;
                nIndices=new int[nIndexSize];
                String stackPeek="";
                // Each slot holds the 1-based position among same-path elements already closed. At
                // the second x in <r><x/><x id="7"/></r> the "/r/x" counter is 1, giving [1, 2,
                // 1].
                for (int i = 0; i < elementStack.size(); i++){
                    stackPeek = stackPeek +"/" + elementStack.elementAt(i);
                    Predicate p =(Predicate) predicates.get(stackPeek);

                    if (p != null)
                    {
                        nIndices[i]=p.getIndex()+1;
                    }
                    else
                    {
                        nIndices[i]=1;
                    }
                }
                /* For indexing of attributes */
                nIndices[nIndices.length-1]=1;

                for (int i = 0; i < nValues; i++)
                {
                    String prop = p4.getQName(i);
                    String val = p4.getValue(i);
                    // After the loop stackPeek is the full element path, and the qualified name
                    // keeps any prefix, e.g. "/r/x/@id".
                    String attrName=stackPeek+"/@"+prop;
                    // A failure on one attribute is logged, and the remaining attributes are still
                    // evaluated.
                    try
                    {
                        evaluateString(pm, attrName, val, nIndices);
                    }
                    catch (Exception e)
                    {
                        if (logger != null)
                        {
                        logger.error("Exception occurred in calling Predicate Manager:," + e.getMessage());
                        logger.debug(e);
                        }
                    }
                }
            }
        }

        /**
         * This method is called for each element of xml data parsed.
         * @param data The raw data of the current element being parsed
         * @param start The  start index of the character data in the array
         * @param length The length of the character data in the array
         */
        public void characters(char data[], int start, int length)
        {
            // Build the string from the data
            String strData = new String(data, start, length);
            // The path is rebuilt from the whole element stack on every callback, e.g. "/r/x" for
            // text inside <r><x>.
            String stackPeek = "";

            // Get the Xpath for the current location in DOM tree
            // and the index of each element along it
            int nIndices[] = new int[elementStack.size()];

            // Positions are computed as in startElement but without the attribute slot, so the
            // array length equals the nesting depth.
            for (int i = 0; i < elementStack.size(); i++)
            {
                stackPeek = stackPeek + "/" + elementStack.elementAt(i);
                Predicate p = (Predicate) predicates.get(stackPeek);

                if (p != null)
                {
                    nIndices[i]=p.getIndex() + 1;
                }
                else
                {
                    nIndices[i]= 1;
                }
            }

            String debugInfo="";
            for (int i = 0; i < elementStack.size(); i++)
                debugInfo=debugInfo+elementStack.elementAt(i)+nIndices[i]+" ";

            if (TRACE_ON)
                System.out.println("Evaluating Xpath = " + debugInfo + ", value = " + strData);
            // SAX may split one element's text into several calls; each chunk, and whitespace
            // between elements, is evaluated as a separate value.
            try
            {
                // Pass this on to the Predicate Manager to be evaluated
                // against the selector
                evaluateString(pm, stackPeek, strData, nIndices);
            }
            catch (Exception e)
            {
                if (logger != null)
                {
                    logger.error("Exception occurred in calling Predicate Manager:," + e.getMessage());
                    logger.debug(e);
                }
            }
        }

        /**
         * This method causes the XMLHandler to pop the last element from the
         * Xpath.
         *
         * @param p1 The URI of the namespace associated with this XML element,
         *           or an empty string.
         * @param p2 Local name of the element. May be empty if namespace
         *           processing called using feature().
         * @param p3 The name of the element, which includes prefix, if any.
         */
        public void endElement(String p1, String p2, String p3)
        {
            // The stack still holds the closing element, so this is its own path and the stack
            // size is its depth.
            String stackPeek = "";
            for (int i = 0; i < elementStack.size(); i++)
                stackPeek = stackPeek + "/" + elementStack.elementAt(i);

            // remove all values in table and stack where index value
            // is not the same
            if (maxDepth > elementStack.size())
            {
                // Counters deeper than the closing element belong to its children. Dropping them
                // makes the children of the next same-path sibling count from 1 again: in
                // <r><x><y/><y/></x><x><y/></x></r> the last y gets position 1, not 3.
                Predicate p;
                // Counters pushed inside this element sit above older, shallower ones, so popping
                // stops at the first entry no deeper than this element, or when peek yields null.
                while (((p = (Predicate) predicateStack.peek()) != null && (p.getDepth() > elementStack.size())))
                {
                    Predicate pr = (Predicate) predicateStack.pop();
                    predicates.remove(pr.getPredicateString());
                }
            }

            // The counter records how many elements with this path have closed; the next one with
            // the same path gets position counter + 1.
            Predicate p = (Predicate) predicates.get(stackPeek);
            if (p == null){
                Predicate newPredicate = new Predicate(stackPeek, 1, elementStack.size());
                predicates.put(stackPeek, newPredicate);
                predicateStack.push(newPredicate);
            }
            else
                p.setIndex(p.getIndex()+1);

            // Guards against popping an empty stack.
            if (!elementStack.isEmpty())
            {
                elementStack.pop();
            }
        }

        /**
         * This method evaluates a double  against a given Predicate Manager
         *
         * @param pm  The predicate Manager
         * @param strElementPath The Xpath of  the element under which the
         *        double occured
         * @param data The data being parsed
         * @param nIndices The indices of the elements in the Xpath
         *
         * @throws PelvibexException if the evaluation fails
         */
        private void evaluateDouble(PredicateManager pm, String strElementPath, double data, int nIndices[]) throws PelvibexException
        {
            // Paths with no registered predicate skip every evaluation.
            if (!pm.isPredicateAvailable(strElementPath))
                return;

            // calculate equality
            pm.evalEqDoublePNTree(strElementPath, data, nIndices);
            // calculate lessthan
            pm.evalLessThanDoublePNTree(strElementPath, data, nIndices);
            // calculate greaterthan
            pm.evalGreaterThanDoublePNTree(strElementPath, data, nIndices);
            // calculate inequality
            pm.evalIneqDoublePNTree(strElementPath, data, nIndices);

            // treat the data as String for string like, equality and inequality
            String strData = "" + data;
            // The string form is Java's double text, so an int property 5 is compared as "5.0" by
            // string equality, inequality and LIKE.
            pm.evalEqStringPNTree(strElementPath, strData, nIndices);
            pm.evalIneqStringPNTree(strElementPath, strData, nIndices);
            pm.evalLike(strElementPath, strData, nIndices);
            pm.evalNull(strElementPath, nIndices);
        }

        /**
         * This method evaluates a  boolean against a given Predicate Manager
         * @param pm  The predicate Manager
         * @param strElementPath The Xpath of  the element under which the
         *        double occured
         * @param bData The data being parsed
         * @param nIndices The indices of the elements in the Xpath
         *
         * @throws PelvibexException if the evaluation fails
         */
        private void evaluateBoolean(PredicateManager pm, String strElementPath, boolean bData, int nIndices[]) throws PelvibexException
        {
            // treat the boolean as a string
            evaluateString(pm, strElementPath, bData ? "true" : "false", nIndices);
        }

        /**
         * This method evaluates a  String data against a given Predicate Manager
         *
         * @param pm The predicate Manager
         * @param strElementPath The Xpath of  the element under which the String
         *        occured
         * @param strData The String data being parsed
         * @param nIndices The indices of the elements in the Xpath
         *
         * @throws PelvibexException if the evaluation fails
         */
        private void evaluateString(PredicateManager pm, String strElementPath, String strData, int nIndices[]) throws PelvibexException
        {
            // A null value returns before any predicate call, evalNull included.
            if (strData == null)
                return;

            if (!pm.isPredicateAvailable(strElementPath))
                return;

            // select works on the numeric values of the data
            boolean bNoNumber = true;
            double data = 0;
            try{
                // Text that parses as a number, e.g. "42", is also compared numerically as 42.0.
                data = Double.parseDouble(strData);
                bNoNumber = false;
            }
            catch (NumberFormatException nfe){}

            if (!bNoNumber)
            {
                // calculate equality
                pm.evalEqDoublePNTree(strElementPath, data, nIndices);
                // calculate lessthan
                pm.evalLessThanDoublePNTree(strElementPath, data, nIndices);
                // calculate greaterthan
                pm.evalGreaterThanDoublePNTree(strElementPath, data, nIndices);
                // calculate inequality
                pm.evalIneqDoublePNTree(strElementPath, data, nIndices);
            }
            else
            {
                // Non-numeric text such as "abc", or a boolean's "true", marks numeric inequality
                // as true for this path instead of comparing.
                pm.setIneqDoublePNTreeToTrue(strElementPath, nIndices);
            }

            // treat the data as String for equality and inequality
            pm.evalEqStringPNTree(strElementPath, strData, nIndices);
            pm.evalIneqStringPNTree(strElementPath, strData, nIndices);
            pm.evalLike(strElementPath, strData, nIndices);
            pm.evalNull(strElementPath, nIndices);
        }
    }
}
