/*
 * Checks event delivery on the SPI path. A watcher session registers three Collector listeners on
 * a test folder, each with a different filter. Another session of the same user makes changes, and
 * each Collector's queue is polled until the expected "type path" line appears. Together the
 * checks cover deep versus shallow path filtering, property added, changed and removed events,
 * node removal, the reported user id and the noLocal flag.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import javax.jcr.observation.ObservationManager;

import org.junit.Test;

/** Observation. */
public class ObservationTest extends JcrTestSupport
{
    /** Collects "TYPE path" lines. */
    static final class Collector implements EventListener
    {
        /**
         * Both collections are concurrent, so onEvent can fill them while the test thread polls
         * the queue or reads the user set.
         */
        final LinkedBlockingQueue<String> m_events = new LinkedBlockingQueue<String>();
        final Set<String> m_users = ConcurrentHashMap.newKeySet();

        public void onEvent(EventIterator p_events)
        {
            while (p_events.hasNext())
            {
                Event l_e = p_events.nextEvent();
                try
                {
                    // getType returns an int event constant, so each line is that number, a space
                    // and the item path, matching the strings the test builds from Event
                    // constants.
                    m_events.add(l_e.getType() + " " + l_e.getPath());
                    m_users.add(l_e.getUserID());
                }
                catch (Exception ex)
                {
                    // A failure while reading an event is recorded as a line in both collections,
                    // so it surfaces in assertion messages and in the user-set check.
                    m_events.add("error " + ex);
                    m_users.add("error " + ex);
                }
            }
        }

        /** Waits until an event line equal to the given one arrives; returns all lines seen. */
        List<String> await(String p_expected) throws InterruptedException
        {
            List<String> l_seen = new ArrayList<String>();
            // await gives up after 20 seconds, polling every 500 ms. Lines taken off the queue are
            // consumed, so a later await on the same Collector sees only what was not yet read.
            long l_end = System.currentTimeMillis() + 20000;
            while (!l_seen.contains(p_expected) && System.currentTimeMillis() < l_end)
            {
                String l_e = m_events.poll(500, TimeUnit.MILLISECONDS);
                if (l_e != null)
                {
                    l_seen.add(l_e);
                }
            }
            // The lines seen are returned even on timeout, and the caller's assertion then fails
            // with that list as its message.
            return l_seen;
        }
    }

    @Test
    public void deliversFilteredEventsOfThisAndOtherSessions() throws Exception
    {
        Session l_s = spi("alice");
        ContentTest.registerTestNamespace(l_s);
        Node l_top = folder(l_s);
        String l_base = l_top.getPath();

        Session l_watcher = spi("alice");
        ObservationManager l_om = l_watcher.getWorkspace().getObservationManager();
        Collector l_all = new Collector();
        Collector l_nodes = new Collector();
        Collector l_foreign = new Collector();
        // l_all listens deeply below the folder for node and property changes; l_nodes takes only
        // NODE_ADDED directly below it, with isDeep false; l_foreign takes deep NODE_ADDED with
        // noLocal true, skipping events from the watcher's own saves.
        l_om.addEventListener(l_all, Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED
            | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED, l_base, true, null, null, false);
        l_om.addEventListener(l_nodes, Event.NODE_ADDED, l_base, false, null, null, false);
        l_om.addEventListener(l_foreign, Event.NODE_ADDED, l_base, true, null, null, true);

        Node l_file = file(l_top.addNode("sub", "nt:folder"), "e.txt", "e");
        l_s.save();
        List<String> l_seen = l_all.await(Event.NODE_ADDED + " " + l_base + "/sub/e.txt");
        assertTrue(l_seen.toString(), l_seen.contains(Event.NODE_ADDED + " " + l_base + "/sub/e.txt"));
        l_seen = l_nodes.await(Event.NODE_ADDED + " " + l_base + "/sub");
        assertTrue(l_seen.toString(), l_seen.contains(Event.NODE_ADDED + " " + l_base + "/sub"));
        // e.txt lies two levels below the folder, so the shallow listener must not see it even
        // though its parent sub arrived.
        assertFalse("not deep", l_seen.contains(Event.NODE_ADDED + " " + l_base + "/sub/e.txt"));

        // t:p uses the prefix registered by ContentTest.registerTestNamespace; the property is
        // added, changed and removed in three saves, each awaited before the next.
        l_file.setProperty("t:p", "1");
        l_s.save();
        String l_prop = l_base + "/sub/e.txt/t:p";
        assertTrue(l_all.await(Event.PROPERTY_ADDED + " " + l_prop).contains(Event.PROPERTY_ADDED + " " + l_prop));
        l_file.setProperty("t:p", "2");
        l_s.save();
        assertTrue(l_all.await(Event.PROPERTY_CHANGED + " " + l_prop).contains(Event.PROPERTY_CHANGED + " " + l_prop));
        l_file.getProperty("t:p").remove();
        l_s.save();
        assertTrue(l_all.await(Event.PROPERTY_REMOVED + " " + l_prop).contains(Event.PROPERTY_REMOVED + " " + l_prop));
        l_file.remove();
        l_s.save();
        assertTrue(l_all.await(Event.NODE_REMOVED + " " + l_base + "/sub/e.txt").contains(Event.NODE_REMOVED + " " + l_base + "/sub/e.txt"));
        // All events so far came from alice's saving session, so the set of user ids must be
        // exactly alice; any error line would also break this equality.
        assertEquals(Collections.singleton("alice"), l_all.m_users);

        // noLocal: the watcher's own additions are not delivered, another session's are
        Node l_own = (Node) l_watcher.getItem(l_base);
        // The watcher saves own before the other session saves theirs, and l_foreign is awaited
        // only until theirs arrives, so own must not appear among the lines seen up to then.
        l_own.addNode("own", "nt:folder");
        l_watcher.save();
        l_top.addNode("theirs", "nt:folder");
        l_s.save();
        l_seen = l_foreign.await(Event.NODE_ADDED + " " + l_base + "/theirs");
        assertTrue(l_seen.toString(), l_seen.contains(Event.NODE_ADDED + " " + l_base + "/theirs"));
        assertFalse(l_seen.contains(Event.NODE_ADDED + " " + l_base + "/own"));
        l_om.removeEventListener(l_all);
    }
}
