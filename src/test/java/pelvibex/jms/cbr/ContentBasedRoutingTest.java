/*
 * Each test builds a cbr1 selector set or a cbr2 group of sets from Consumer objects that carry
 * only a filter string, then asks which consumers a message matches. Messages are serialized and
 * rebuilt by received() before matching, so the selectors see the decoded form rather than the
 * object the test filled in. Matches are mostly compared as sets, so the order of the returned
 * consumers is not tested. The last two tests cover removal of members and sets, and filters that
 * fail to parse.
 */
package pelvibex.jms.cbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.jms.InvalidSelectorException;

import org.junit.Test;

import pelvibex.jms.cbr.cbr1.IMatchingSetInfo;
import pelvibex.jms.cbr.cbr1.IMessageSelectorSet;
import pelvibex.jms.cbr.cbr1.def.MessageSelectorFactory;
import pelvibex.jms.cbr.cbr2.IMessageSelectorGroup;
import pelvibex.jms.cbr.cbr2.MatchingSetInfo;
import pelvibex.jms.cbr.cbr2.def.MessageSelectorGroupFactory;
import pelvibex.jms.services.msg.ICommonMessage;
import pelvibex.jms.services.msg.def.PelvibexMessage;
import pelvibex.jms.services.msg.def.PelvibexMessageFactory;
import pelvibex.jms.services.msg.def.PelvibexTextMessage;
import pelvibex.jms.services.msg.def.PelvibexXMLMessage;

/**
 * Content-based routing (cbr1 selector sets, cbr2 groups of sets): consumers carry XPath-like
 * filters, and a message as the server receives it is routed to the consumers whose filter matches.
 */
public class ContentBasedRoutingTest
{
    /**
     * A minimal consumer whose only state is its filter; a null filter is a consumer without a
     * filter.
     */
    private static class Consumer implements IConsumer
    {
        private final String m_filter;

        Consumer(String filter)
        {
            m_filter = filter;
        }

        public String getFilter()
        {
            return m_filter;
        }

        /**
         * String.valueOf turns a null filter into the text "null", so a failed assertion can still
         * print the consumer.
         */
        public String toString()
        {
            return String.valueOf(m_filter);
        }
    }

    /**
     * Serializes the message with toByteArray and rebuilds it through PelvibexMessageFactory, so
     * any property, header or body that the encoding drops is also missing when the filter is
     * evaluated.
     */
    private static ICommonMessage received(PelvibexMessage msg) throws Exception
    {
        return PelvibexMessageFactory.generatePelvibexMessage(msg.toByteArray());
    }

    /**
     * Builds an XML-typed message and returns its rebuilt form, ready to pass to getMatching or
     * isMatching.
     */
    private static ICommonMessage xml(String text) throws Exception
    {
        PelvibexXMLMessage msg = new PelvibexXMLMessage(true);
        msg.setText(text);
        return received(msg);
    }

    /**
     * Comparing as HashSets makes the assertion ignore order and collapses duplicates.
     */
    private static Set set(List list)
    {
        return new HashSet(list);
    }

    @Test
    public void routesAnXmlMessageToTheConsumerWhoseFilterMatches() throws Exception
    {
        IMessageSelectorSet selectors = new MessageSelectorFactory().createMessageSelectorSet();
        Consumer x = new Consumer("/a/b = 'x'");
        Consumer y = new Consumer("/a/b = 'y'");
        selectors.addMember(x);
        selectors.addMember(y);

        ICommonMessage msg = xml("<a><b>x</b></a>");
        IMatchingSetInfo info = selectors.getMatching(msg);

        // Compared as Lists, so each side must hold exactly that one consumer: with <b>x</b> only
        // x's filter is true.
        assertEquals(Arrays.asList(new Object[] {x}), info.getMatchingConsumers());
        assertEquals(Arrays.asList(new Object[] {y}), info.getNonMatchingConsumers());
        assertTrue(selectors.isMatching(msg, x));
        assertFalse(selectors.isMatching(msg, y));
    }

    @Test
    public void filtersReadElementsAttributesPropertiesAndHeaders() throws Exception
    {
        PelvibexXMLMessage sent = new PelvibexXMLMessage(true);
        sent.setText("<order><b>x</b><item qty=\"7\">pen</item><n>12</n></order>");
        sent.setStringProperty("region", "EU");
        sent.setIntProperty("count", 3);
        sent.setJMSPriority(6);
        ICommonMessage msg = received(sent);

        // Each row is a filter and whether it matches the message above. For example qty is 7, so
        // "> 5" holds and "> 9" does not; n is 12, so BETWEEN 10 AND 15 holds; count is 3, so
        // "count > 3" fails. The last row uses a tab as the separator before AND.
        Object[][] cases = {
            {"/order/item[@qty > 5]", true}, {"/order/item[@qty > 9]", false}, {"/order/item[@qty = 7] = 'pen'", true},
            {"/order/n > 10", true}, {"/order/n < 10", false}, {"/order/n BETWEEN 10 AND 15", true}, {"/order/n BETWEEN 1 AND 5", false},
            {"/order/b IN ('x','z')", true}, {"/order/b IN ('y','z')", false}, {"/order/b NOT IN ('y')", true},
            {"/order/b LIKE 'x%'", true}, {"/order/b <> 'x'", false}, {"NOT /order/b = 'x'", false},
            {"/order/c IS NULL", true}, {"/order/b IS NOT NULL", true}, {"/order/c IS NOT NULL", false},
            {"region = 'EU'", true}, {"count = 3", true}, {"count > 3", false}, {"JMSPriority = 6", true},
            {"/order/b = 'x' AND region = 'EU'", true}, {"/order/b = 'y' OR count > 2", true}, {"/order/b = 'y' OR count > 3", false},
            {"NOT /order/b = 'x' AND region = 'EU'", false}, {"NOT (/order/b = 'x' OR count > 3)", false}, {"/order/n > 10\tAND count = 3", true},
        };
        IMessageSelectorSet selectors = new MessageSelectorFactory().createMessageSelectorSet();
        List expected = new ArrayList();
        // All filters go into one set, and only the rows expected to be true are collected for the
        // set comparison at the end.
        for (int i = 0; i < cases.length; i++)
        {
            Consumer c = new Consumer((String) cases[i][0]);
            selectors.addMember(c);
            if (((Boolean) cases[i][1]).booleanValue())
                expected.add(c);
        }
        assertEquals(set(expected), set(selectors.getMatching(msg).getMatchingConsumers()));
    }

    /** The body is parsed only for the XML message type; a compressed one is read through getText. */
    @Test
    public void onlyXmlMessageBodiesAreRoutedOn() throws Exception
    {
        IMessageSelectorSet selectors = new MessageSelectorFactory().createMessageSelectorSet();
        Consumer x = new Consumer("/a/b = 'x'");
        selectors.addMember(x);

        PelvibexTextMessage text = new PelvibexTextMessage(true);
        text.setText("<a><b>x</b></a>");
        // The body looks like XML, but the message type is text, so the element filter is not met.
        assertFalse(selectors.isMatching(received(text), x));

        PelvibexXMLMessage compressed = new PelvibexXMLMessage(true);
        compressed.setText("<a><b>x</b></a>");
        compressed.enableCompression(9, 0);
        // The compressed XML message still matches after the round trip through received().
        assertTrue(selectors.isMatching(received(compressed), x));
    }

    @Test
    public void membershipChangesTheRouting() throws Exception
    {
        IMessageSelectorSet selectors = new MessageSelectorFactory().createMessageSelectorSet();
        Consumer x = new Consumer("/a/b = 'x'");
        Consumer y = new Consumer("/a/b = 'y'");
        // Judging by the assertions below, a consumer with a null filter is returned for every
        // message.
        Consumer everything = new Consumer(null);
        selectors.addMember(x);
        selectors.addMember(y);
        selectors.addMember(everything);
        try
        {
            // A filter that is cut off must throw InvalidSelectorException; reaching fail means it
            // was accepted.
            selectors.addMember(new Consumer("/a/b = "));
            fail("a malformed filter was accepted");
        }
        catch (InvalidSelectorException expected)
        {
        }

        assertEquals(set(Arrays.asList(new Object[] {x, everything})), set(selectors.getMatching(xml("<a><b>x</b></a>")).getMatchingConsumers()));
        // After removal, x is gone from the results even for a message its filter would match,
        // while y and the unfiltered consumer still route normally.
        selectors.removeMember(x);
        assertEquals(set(Arrays.asList(new Object[] {everything})), set(selectors.getMatching(xml("<a><b>x</b></a>")).getMatchingConsumers()));
        assertEquals(set(Arrays.asList(new Object[] {y, everything})), set(selectors.getMatching(xml("<a><b>y</b></a>")).getMatchingConsumers()));
    }

    @Test
    public void groupReportsTheMatchingConsumersOfEachSet() throws Exception
    {
        IMessageSelectorGroup group = new MessageSelectorGroupFactory().createMessageSelectorGroup();
        // Each added set gets an int id, which every later call uses to name the set.
        int first = group.addMessageSelectorSet();
        int second = group.addMessageSelectorSet();
        Consumer x = new Consumer("/a/b = 'x'");
        Consumer y = new Consumer("/a/b = 'y'");
        Consumer likeX = new Consumer("/a/b LIKE 'x%'");
        group.addMessageSelectorMemberToSet(x, first, x.getFilter());
        group.addMessageSelectorMemberToSet(y, first, y.getFilter());
        group.addMessageSelectorMemberToSet(likeX, second, likeX.getFilter());

        // Only sets with at least one match are reported: x is met by x in the first set and by
        // likeX in the second, giving 2 entries.
        Vector matching = group.getMatching(xml("<a><b>x</b></a>"));
        assertEquals(2, matching.size());
        for (int i = 0; i < matching.size(); i++)
        {
            MatchingSetInfo info = (MatchingSetInfo) matching.get(i);
            // The expected consumer is chosen by group id, so the test does not depend on the
            // order of the Vector.
            Object only = info.getGroupID() == first ? x : likeX;
            assertEquals(Arrays.asList(new Object[] {only}), info.getMatchingConsumerIDVector());
        }
        assertEquals(Arrays.asList(new Object[] {y}), group.getMatchingForGroup(first, xml("<a><b>y</b></a>")).getMatchingConsumerIDVector());
        // "y" does not satisfy LIKE 'x%', so the second set has no match and null comes back
        // instead of an empty info.
        assertNull(group.getMatchingForGroup(second, xml("<a><b>y</b></a>")));
        group.removeMessageSelectorMemberFromSet(first, y);
        // With y removed, the first set holds only x, which "y" does not match, so the result
        // becomes null.
        assertNull(group.getMatchingForGroup(first, xml("<a><b>y</b></a>")));

        // An expected result built by hand for the first set, holding only x, to check isEqual
        // against the group's answer.
        MatchingSetInfo again = new MatchingSetInfo(first);
        again.addNewElement(x);
        assertTrue(group.getMatchingForGroup(first, xml("<a><b>x</b></a>")).isEqual(again));
        // removing the sets releases their filters
        group.removeSelectorSet(first);
        group.removeSelectorSet(second);
        assertEquals(0, group.getFilledSelectorGroupCount());
    }

    /** A filter that fails to parse adds no member, so it is not counted as a filtered one. */
    @Test
    public void rejectedFilterIsNotCounted() throws Exception
    {
        Consumer everything = new Consumer(null);
        Consumer bad = new Consumer("/a/b = ");
        IMessageSelectorGroup group = new MessageSelectorGroupFactory().createMessageSelectorGroup();
        int set = group.addMessageSelectorSet();
        // The unfiltered consumer is added to the group and to the set, so the rejected one is the
        // only filtered candidate.
        group.addMessageSelectorMemberToSet(everything, set, null);
        IMessageSelectorSet selectors = new MessageSelectorFactory().createMessageSelectorSet();
        selectors.addMember(everything);
        try
        {
            group.addMessageSelectorMemberToSet(bad, set, bad.getFilter());
            fail("a malformed filter was accepted");
        }
        catch (InvalidSelectorException expected)
        {
        }
        try
        {
            selectors.addMember(bad);
            fail("a malformed filter was accepted");
        }
        catch (InvalidSelectorException expected)
        {
        }
        // Only the null-filter member was added, and the bad one was rejected, so no set counts as
        // holding a filter.
        assertEquals(0, group.getFilledSelectorGroupCount());
        // with no filtered member, any consumer matches (see isMatching)
        assertTrue(selectors.isMatching(xml("<a><b>x</b></a>"), bad));
    }
}
