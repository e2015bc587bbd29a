/*
 * Tests the selector against messages that are written to bytes and parsed back, as a store holds
 * them. The tests check the JMS operators, the unknown result for absent properties, how literals
 * and names are read, and the rejection of malformed text in the constructor. One test saves a
 * selector to a stream and rebuilds it through its class name and fromStream.
 */
package pelvibex.jms.selectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import org.junit.Test;

import pelvibex.jms.common.IPelvibexBuildConstants;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;

/**
 * JMS selectors as the queue and topic stores use them: the receiver's selector text is parsed
 * with new MessageSelector(text) and each stored message, read back from its bytes, is offered to
 * isMessageSelected.
 */
public class MessageSelectorTest
{
    /** A client-built message as a store holds it: written with toByteArray, read back. */
    private static Message stored(PelvibexMessage msg) throws Exception
    {
        // The round trip makes properties and headers pass through serialization before they are
        // selected on, so each case checks what the store really evaluates.
        return PelvibexMessageFactory.generatePelvibexMessage(msg.toByteArray()).getJMSMessage();
    }

    private static Message order(String color, int qty, int priority) throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setText("order");
        msg.setStringProperty("color", color);
        msg.setIntProperty("qty", qty);
        // A header, not a property, which selectors read under the name JMSPriority.
        msg.setJMSPriority(priority);
        return stored(msg);
    }

    @Test
    public void storeSelectsTheMessagesItsReceiverAskedFor() throws Exception
    {
        // For example, order("red", 1, 7) passes both halves, "green" fails the IN list and
        // priority 3 fails JMSPriority > 4.
        MessageSelector selector = new MessageSelector("JMSPriority > 4 AND color IN ('red','blue')");

        assertTrue(selector.isMessageSelected(order("red", 1, 7)));
        assertFalse(selector.isMessageSelected(order("green", 1, 7)));
        assertFalse(selector.isMessageSelected(order("blue", 1, 3)));
        // Parse errors show up when the selector is built, before any message is offered.
        try
        {
            new MessageSelector("JMSPriority > AND color");
            fail("a malformed selector was accepted");
        }
        catch (InvalidSelectorException expected)
        {
        }
    }

    @Test
    public void operatorsFollowTheJmsRules() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setText("x");
        msg.setStringProperty("color", "red");
        msg.setStringProperty("code", "a_b%c");
        msg.setIntProperty("qty", 7);
        msg.setDoubleProperty("price", 2.5);
        // 1L << 40 is 1099511627776, outside int range, so "big > 1000" compares long values.
        msg.setLongProperty("big", 1L << 40);
        msg.setBooleanProperty("urgent", false);
        msg.setJMSPriority(4);
        msg.setJMSType("order");
        msg.setJMSCorrelationID("corr-1");
        msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        msg.setJMSTimestamp(123456789L);
        Message m = stored(msg);

        // Each row pairs a selector with its expected result. Arithmetic follows precedence and
        // left-to-right order: 1 + 7 * 2 = 15, (7 - 2) - 1 = 4, 7 / 2 = 3.5 with no integer
        // truncation, and qty = 7.0 matches an int 7. String comparison is case-sensitive, and the
        // string '7' never equals the number 7. A bare false boolean property does not select.
        // JMSDeliveryMode is compared with the names 'PERSISTENT' and 'NON_PERSISTENT'.
        Object[][] cases = {
            {"qty = 7", true}, {"qty <> 7", false}, {"qty >= 7 AND qty <= 7", true}, {"qty < 7", false},
            {"price > 2.4 AND price < 2.6", true}, {"big > 1000", true}, {"qty = 7.0", true},
            {"color = 'red'", true}, {"color = 'RED'", false}, {"color <> 'red'", false}, {"qty = '7'", false},
            {"color LIKE 'r%'", true}, {"color LIKE '_ed'", true}, {"color LIKE 'r_'", false},
            {"color NOT LIKE 'b%'", true}, {"code LIKE 'a!_b!%c' ESCAPE '!'", true}, {"code LIKE 'a!_c%' ESCAPE '!'", false},
            {"color IN ('blue','red')", true}, {"color IN ('blue','green')", false}, {"color NOT IN ('blue')", true},
            {"qty BETWEEN 7 AND 9", true}, {"qty BETWEEN 8 AND 9", false}, {"qty NOT BETWEEN 8 AND 9", true},
            {"missing IS NULL", true}, {"color IS NULL", false}, {"color IS NOT NULL", true},
            {"urgent = FALSE", true}, {"urgent", false}, {"NOT urgent", true},
            {"TRUE", true}, {"FALSE OR qty = 7", true}, {"qty = 8 OR color = 'red'", true},
            {"NOT (qty = 8 OR color = 'blue')", true}, {"(qty = 7 AND color = 'blue') OR price > 10", false},
            {"1 + qty * 2 = 15", true}, {"2 * (1 + qty) = 16", true}, {"qty / 2 = 3.5", true},
            {"qty - 2 - 1 = 4", true}, {"qty - 2 + 1 = 6", true}, {"qty / 7 * 2 = 2", true}, {"- qty = -7", true},
            {"JMSPriority = 4", true}, {"JMSPriority BETWEEN 5 AND 9", false}, {"JMSTimestamp > 123456788", true},
            {"JMSCorrelationID IS NULL", false}, {"JMSCorrelationID LIKE 'corr%'", true}, {"JMSType = 'order'", true}, {"JMSCorrelationID = 'corr-1'", true},
            {"JMSDeliveryMode = 'NON_PERSISTENT'", true}, {"JMSDeliveryMode = 'PERSISTENT'", false},
        };
        // The selector text is the assertion message, so a failure names its row; Boolean.valueOf
        // lets assertEquals compare it with the boxed expected value.
        for (int i = 0; i < cases.length; i++)
            assertEquals((String) cases[i][0], cases[i][1], Boolean.valueOf(new MessageSelector((String) cases[i][0]).isMessageSelected(m)));
    }

    /** An escaped wildcard right after an unescaped "%" is taken as written. */
    @Test
    public void likeEscapeAppliesAfterPercent() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setStringProperty("code", "B%2");
        Message m = stored(msg);
        // "B%2" matches: any text, a literal '%', any text; the second pattern needs a literal
        // '_', which "B%2" lacks.
        assertTrue(new MessageSelector("code LIKE '%!%%' ESCAPE '!'").isMessageSelected(m));
        assertFalse(new MessageSelector("code LIKE '%!_%' ESCAPE '!'").isMessageSelected(m));
        // an escaped wildcard at the end needs its character
        msg.setStringProperty("code", "a!b");
        m = stored(msg);
        // "a!b" ends in 'b' with no literal '%' after it, and the '!' in the value is an ordinary
        // character.
        assertFalse(new MessageSelector("code LIKE '%b!%%' ESCAPE '!'").isMessageSelected(m));
        msg.setStringProperty("code", "B");
        // 'B!%' means exactly "B%", so "B" fails and "B%" passes.
        assertFalse(new MessageSelector("code LIKE 'B!%' ESCAPE '!'").isMessageSelected(stored(msg)));
        msg.setStringProperty("code", "B%");
        assertTrue(new MessageSelector("code LIKE 'B!%' ESCAPE '!'").isMessageSelected(stored(msg)));
    }

    @Test
    public void absentPropertyIsUnknownSoNotDoesNotSelect() throws Exception
    {
        // Has color and qty but no property named missing.
        Message m = order("red", 7, 4);
        // Comparing an absent property gives unknown, and NOT of unknown is still unknown, so none
        // of these selects, not even the negated forms.
        String[] selectors = {
            "missing > 3", "NOT missing > 3", "missing = 'x'", "NOT missing = 'x'", "missing <> 'x'",
            "missing BETWEEN -1 AND 1", "NOT missing BETWEEN -1 AND 1", "missing IN ('x')", "NOT missing IN ('x')",
            "missing LIKE 'x%'", "NOT missing LIKE 'x%'", "missing = TRUE", "NOT missing = TRUE",
        };
        for (int i = 0; i < selectors.length; i++)
            assertFalse(selectors[i], new MessageSelector(selectors[i]).isMessageSelected(m));
        // true OR unknown is true, while false OR unknown stays unknown and does not select.
        assertTrue(new MessageSelector("qty = 7 OR missing > 3").isMessageSelected(m));
        assertFalse(new MessageSelector("qty = 8 OR missing > 3").isMessageSelected(m));
    }

    @Test
    public void malformedSelectorsAreRefused() throws Exception
    {
        // Covers an empty selector, unbalanced parentheses and quotes, missing operands, a LIKE
        // with a number, an empty IN list, and JMSDeliveryMode compared with a number.
        String[] selectors = {
            "", "qty =", "(qty = 7", "qty = 7)", "qty = 7 color = 'red'", "qty LIKE 5", "color IN ()",
            "color IN ('a'", "qty BETWEEN 1", "qty IS 5", "= 7", "qty == 7", "color = 'red", "AND", "NOT",
            "qty = 7 AND", "JMSDeliveryMode = 2", "color LIKE 'a%' ESCAPE",
        };
        for (int i = 0; i < selectors.length; i++)
        {
            try
            {
                new MessageSelector(selectors[i]);
                fail("accepted: " + selectors[i]);
            }
            catch (InvalidSelectorException expected)
            {
            }
        }
    }

    /** Names that begin with NOT, hexadecimal literals and numbers followed by an operator. */
    @Test
    public void numbersAndNamesAreReadAsWritten() throws Exception
    {
        PelvibexTextMessage msg = new PelvibexTextMessage(true);
        msg.setIntProperty("NOTE", 5);
        msg.setIntProperty("qty", 7);
        Message m = stored(msg);
        // NOTE starts with NOT but is read as one name; operators work without spaces and a tab
        // counts as whitespace; 0x1E is 30, so 7 + 30 = 37, and 0x1D is 29, so 29 - 22 = 7.
        String[] selectors = { "NOTE = 5", "6<qty", "8>qty AND qty>=7", "qty + 0x1E = 37", "qty = 0x1D - 22", "qty = 7\tAND qty > 1" };
        for (int i = 0; i < selectors.length; i++)
            assertTrue(selectors[i], new MessageSelector(selectors[i]).isMessageSelected(m));
        // A trailing operator, an exponent with no digits, and "0x" with no hex digits must all be
        // refused.
        String[] malformed = { "qty = 7 +", "qty = 7 -", "qty = 1e", "qty = 0x" };
        for (int i = 0; i < malformed.length; i++)
        {
            try
            {
                new MessageSelector(malformed[i]);
                fail("accepted: " + malformed[i]);
            }
            catch (InvalidSelectorException expected)
            {
            }
        }
    }

    /** A queue receiver saves its selectors and restores them as GMSQueueReceiver.fromStream does. */
    @Test
    public void selectorRestoredFromStreamStillSelects() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new MessageSelector("qty > 5").toStream(new DataOutputStream(bytes), IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The stream starts with the selector's class name, so it is rebuilt by reflection with
        // its no-argument constructor before fromStream reads the rest.
        ISelector restored = (ISelector) Class.forName(in.readUTF()).newInstance();
        // Read with the same version constant it was written with.
        restored.fromStream(in, IPelvibexBuildConstants.MQ_MINOR_VERSION_AS_INT);

        assertTrue(restored.isMessageSelected(order("red", 7, 4)));
        assertFalse(restored.isMessageSelected(order("red", 3, 4)));
    }
}
