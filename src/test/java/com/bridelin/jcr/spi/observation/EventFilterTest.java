/*
 * Tests the observation layer directly: EventFilterImpl.accept, and EventBundleImpl merging,
 * expansion of auto-created items and filtering by filters or by access. Events come from
 * EventImpl.getInstance with timestamp 1000 and alice as user. The added and filter helpers take
 * filter paths from an event's getPath, so both sides use the same Path form. Access is simulated
 * by a proxy FileSystemSecurityManager6 that returns a fixed boolean. The last test goes through
 * RepositoryServiceImpl: it subscribes before the writes, and await drains the events and then
 * disposes the subscription and its session.
 */
package com.bridelin.jcr.spi.observation;

import static com.bridelin.jcr.NameConstants.*;
import static org.apache.jackrabbit.spi.Event.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.JcrTestSupport;
import com.bridelin.jcr.spi.RepositoryServiceImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.FileSystemSecurityManager6;
import com.bridelin.security.api.PrincipalManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.spi.Event;
import org.apache.jackrabbit.spi.EventBundle;
import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.SessionInfo;
import org.apache.jackrabbit.spi.Subscription;
import org.junit.Test;

/** Observation: filter rules, merging, expansion and access check of bundles, release per transaction. */
public class EventFilterTest extends JcrTestSupport
{
    private static final Name X = Consts.NF.create("", "x");
    private static final String ALICE = PrincipalManager.findUserFromLoginID("alice", null).getPrincipalID();

    /**
     * p_path and p_child locate a node event; p_prop names the property for property events.
     */
    private static XyEvent ev(int p_type, Name p_nt, String p_path, Name p_child, Name p_prop)
    {
        return EventImpl.getInstance(p_type, 1000L, p_nt, p_path, p_child, p_prop, ALICE);
    }

    /** A NODE_ADDED of a folder. */
    private static XyEvent added(String p_path)
    {
        return ev(NODE_ADDED, NT_FOLDER, p_path, null, null);
    }

    private static EventFilterImpl filter(int p_types, String p_path, boolean p_deep, Name... p_nts) throws RepositoryException
    {
        // No node types means null, that is, no type restriction. UUIDs are always null, and
        // noLocal is false.
        return EventFilterImpl.getInstance(p_types, added(p_path).getPath(), p_deep, null, p_nts.length == 0 ? null : p_nts, false);
    }

    private static EventBundleImpl bundle(XyEvent... p_events)
    {
        // The events are copied into an ArrayList, which unlike Arrays.asList is modifiable.
        return EventBundleImpl.getInstance(1000L, "s:1", false, new ArrayList<XyEvent>(Arrays.asList(p_events)));
    }

    /** "type /path" of each event, the JCR namespace written as jcr:. */
    private static List<String> lines(Iterator<? extends Event> p_events)
    {
        List<String> l_res = new ArrayList<String>();
        while (p_events.hasNext())
        {
            Event l_e = p_events.next();
            // Types are the SPI Event constants as numbers: 1 NODE_ADDED, 2 NODE_REMOVED, 4
            // PROPERTY_ADDED, 16 PROPERTY_CHANGED.
            l_res.add(l_e.getType() + " " + l_e.getPath().getString().replace("{http://www.jcp.org/jcr/1.0}", "jcr:").replace("{}", "").replace('\t', '/'));
        }
        return l_res;
    }

    /** bob's context, which may read all entries or none. */
    private static Context context(final boolean p_readable)
    {
        Context l_ctx = ContextFactory.create(PrincipalManager.findUserFromLoginID("bob", null), null);
        // Every method called on the proxy returns p_readable, whatever its arguments.
        l_ctx.setFileSystemSecurityManager6((FileSystemSecurityManager6) Proxy.newProxyInstance(EventFilterTest.class.getClassLoader(),
            new Class<?>[] { FileSystemSecurityManager6.class }, (p_proxy, p_method, p_args) -> p_readable));
        return l_ctx;
    }

    @Test
    public void refusesUuidFiltersAndUnsupportedNodeTypes() throws Exception
    {
        // One case filters by a UUID; the other lists nt:unstructured alongside nt:file.
        for (Object[] l_args : new Object[][] { { new String[] { "u1" }, null }, { null, new Name[] { NT_FILE, NT_UNSTRUCTURED } } })
        {
            try
            {
                EventFilterImpl.getInstance(ALL_TYPES, added("/a").getPath(), true, (String[]) l_args[0], (Name[]) l_args[1], false);
                fail("accepted");
            }
            catch (UnsupportedRepositoryOperationException ex)
            {
                // expected
            }
        }
    }

    @Test
    public void acceptsByTypeMaskLocalityAndTheAssociatedParentsPath() throws Exception
    {
        // Type mask NODE_ADDED|PROPERTY_CHANGED, deep below /a, with noLocal set.
        EventFilterImpl l_f = EventFilterImpl.getInstance(NODE_ADDED | PROPERTY_CHANGED, added("/a").getPath(), true, null, null, true);
        assertTrue(l_f.accept(added("/a/b"), false) && l_f.accept(ev(PROPERTY_CHANGED, NT_FOLDER, "/a/b", null, X), false));
        assertFalse(l_f.accept(ev(NODE_REMOVED, NT_FOLDER, "/a/b", null, null), false));
        // The second accept argument marks the event as local, and noLocal then rejects it.
        assertFalse("noLocal", l_f.accept(added("/a/b"), true));
        EventFilterImpl l_shallow = filter(ALL_TYPES, "/a", false);
        // A shallow filter accepts events whose associated parent is /a: node /a/b, and a property
        // on /a itself.
        assertTrue(l_shallow.accept(added("/a/b"), false) && l_shallow.accept(ev(PROPERTY_ADDED, NT_FOLDER, "/a", null, X), false));
        // /a/b/c has parent /a/b, and /a has parent /, so both fall outside the shallow filter.
        assertFalse(l_shallow.accept(added("/a/b/c"), false) || l_shallow.accept(added("/a"), false));
        EventFilterImpl l_deep = filter(ALL_TYPES, "/a", true);
        assertTrue(l_deep.accept(added("/a/b"), false) && l_deep.accept(added("/a/b/c"), false));
        // /ab/c shares the characters /a but not the segment, so a deep filter still rejects it.
        assertFalse(l_deep.accept(added("/a"), false) || l_deep.accept(added("/ab/c"), false));
    }

    @Test
    public void nodeTypesAreThoseOfTheAssociatedParent() throws Exception
    {
        // Property on file /a/f: the associated parent is nt:file.
        XyEvent l_fileProperty = ev(PROPERTY_ADDED, NT_FILE, "/a/f", null, X);
        // Node /a/f/jcr:content: its parent /a/f is the file, so the nt:file filter takes it.
        XyEvent l_content = ev(NODE_ADDED, NT_RESOURCE, "/a/f", JCR_CONTENT, null);
        // File node /a/f: its parent /a is a folder, so only the folder filter takes it.
        XyEvent l_inFolder = ev(NODE_ADDED, NT_FILE, "/a/f", null, null);
        EventFilterImpl l_file = filter(ALL_TYPES, "/", true, NT_FILE);
        assertTrue(l_file.accept(l_fileProperty, false) && l_file.accept(l_content, false) && !l_file.accept(l_inFolder, false));
        EventFilterImpl l_folder = filter(ALL_TYPES, "/", true, NT_FOLDER);
        assertTrue(l_folder.accept(l_inFolder, false) && !l_folder.accept(added("/a"), false) && !l_folder.accept(l_fileProperty, false));
        EventFilterImpl l_root = filter(ALL_TYPES, "/", true, QN_XYT_WFSROOT);
        // /a sits directly under the root, whose type is QN_XYT_WFSROOT.
        assertTrue(l_root.accept(added("/a"), false) && !l_root.accept(l_inFolder, false));
        // The nt:base and mix:lockable pair accepts the content node.
        assertTrue(filter(ALL_TYPES, "/", true, NT_BASE, MIX_LOCKABLE).accept(l_content, false));
        EventFilterImpl l_either = filter(ALL_TYPES, "/", true, NT_FILE, NT_FOLDER);
        assertTrue(l_either.accept(l_fileProperty, false) && l_either.accept(l_inFolder, false) && !l_either.accept(added("/a"), false));
        // A property of jcr:content has that node, of type nt:resource, as its associated parent.
        assertTrue(filter(ALL_TYPES, "/", true, NT_RESOURCE).accept(ev(PROPERTY_CHANGED, NT_RESOURCE, "/a/f", JCR_CONTENT, JCR_DATA), false));
    }

    @Test
    public void mergingDropsOnlyConsecutiveDuplicates()
    {
        XyEvent l_a = ev(PROPERTY_CHANGED, NT_FILE, "/f", null, X);
        // Same type, path and property as l_a, but timestamp 1001, so it is not a duplicate.
        XyEvent l_later = EventImpl.getInstance(PROPERTY_CHANGED, 1001L, NT_FILE, "/f", null, X, ALICE);
        EventBundleImpl l_eb = EventBundleImpl.getInstance(1000L, "s:1", false, Collections.singletonList(l_a));
        // The fresh copy equals the bundle's last event l_a and is dropped; /g and the final l_a
        // remain because they are not adjacent to an equal event.
        l_eb.addAllEvents(bundle(ev(PROPERTY_CHANGED, NT_FILE, "/f", null, X), ev(PROPERTY_CHANGED, NT_FILE, "/g", null, X), l_a));
        // l_a again repeats the last event and is dropped; l_later differs in time and stays,
        // giving /f /g /f /f.
        l_eb.addAllEvents(bundle(l_a, l_later));
        assertEquals(Arrays.asList("16 /f/x", "16 /g/x", "16 /f/x", "16 /f/x"), lines(l_eb.getEvents()));
    }

    @Test
    public void expandsTheAutoCreatedItemsOfAddedNodesAndRemovedFiles()
    {
        EventBundleImpl l_eb = bundle(added("/d"), ev(NODE_ADDED, NT_FILE, "/f", null, null), ev(NODE_REMOVED, NT_FILE, "/g", null, null),
            ev(NODE_REMOVED, NT_FOLDER, "/e", null, null), ev(PROPERTY_ADDED, NT_FOLDER, "/d", null, X));
        // Added nodes gain four property-added events right after them, and an added file also
        // gains jcr:content with its four properties. A removed file gains the removal of
        // jcr:content, while a removed folder and the property event stay as they are.
        l_eb.expandAutoGeneratedChildItems();
        String l_auto = "4 %1$s/jcr:primaryType, 4 %1$s/jcr:mixinTypes, 4 %1$s/jcr:uuid, 4 %1$s/jcr:created";
        assertEquals("[1 /d, " + String.format(l_auto, "/d") + ", 1 /f, " + String.format(l_auto, "/f") + ", 1 /f/jcr:content, "
            + String.format("4 %1$s/jcr:data, 4 %1$s/jcr:encoding, 4 %1$s/jcr:lastModified, 4 %1$s/jcr:mimeType", "/f/jcr:content")
            + ", 2 /g, 2 /g/jcr:content, 2 /e, 4 /d/x]", lines(l_eb.getEvents()).toString());
    }

    @Test
    public void keepsWhatAnyFilterAcceptsAndWhatTheUserMayRead() throws Exception
    {
        EventBundleImpl l_eb = bundle(added("/a/b"), ev(PROPERTY_ADDED, NT_FOLDER, "/a/b", null, X), ev(NODE_REMOVED, NT_FOLDER, "/z/c", null, null));
        // An event is kept when any filter accepts it. The property event on /a/b fails the
        // NODE_ADDED-only filter, and true means events remain.
        assertTrue(l_eb.filterEvents(new EventFilter[] { filter(NODE_ADDED, "/a", false), filter(NODE_REMOVED, "/z", true) }));
        assertEquals(Arrays.asList("1 /a/b", "2 /z/c"), lines(l_eb.getEvents()));
        // With no filters nothing is accepted, and false reports an empty bundle.
        assertFalse(l_eb.filterEvents(new EventFilter[0]));
        // a deleted entry is checked through its parent
        EventBundleImpl l_gone = bundle(ev(NODE_REMOVED, NT_FOLDER, "/gone", null, null));
        assertTrue(l_gone.filterEvents(context(true), VirtualServer.getDefaultVirtualServer()));
        assertFalse(l_gone.filterEvents(context(false), VirtualServer.getDefaultVirtualServer()));
    }

    @Test
    public void accessCheckDropsTheOnlyEventOfABundle()
    {
        List<XyEvent> l_one = Collections.singletonList(ev(NODE_REMOVED, NT_FOLDER, "/gone", null, null));
        // Same as the unreadable case above, but the bundle's list is Collections.singletonList,
        // which cannot be modified, and the result must still be false.
        assertFalse(EventBundleImpl.getInstance(1000L, "s:1", false, l_one).filterEvents(context(false), VirtualServer.getDefaultVirtualServer()));
    }

    private static Subscription subscribe(String p_base) throws Exception
    {
        RepositoryServiceImpl l_rs = RepositoryServiceImpl.getInstance(null);
        SessionInfo l_si = l_rs.obtain(new SimpleCredentials("bob", "bob".toCharArray()), null);
        // bob subscribes to all event types deep below p_base, with noLocal false.
        return l_rs.createSubscription(l_si, new EventFilter[] { l_rs.createEventFilter(l_si, ALL_TYPES, added(p_base).getPath(), true, null, null, false) });
    }

    /** The event lines of the subscription until the expected one arrives; then ends it and its session. */
    private static List<String> await(Subscription p_sub, String p_expected) throws Exception
    {
        RepositoryServiceImpl l_rs = RepositoryServiceImpl.getInstance(null);
        List<String> l_seen = new ArrayList<String>();
        // Polls for up to 10 seconds, waiting 500 ms per getEvents call, until the expected line
        // shows up. On timeout it still returns what it saw, so the assertion message lists it.
        for (long l_end = System.currentTimeMillis() + 10000; !l_seen.contains(p_expected) && System.currentTimeMillis() < l_end;)
        {
            for (EventBundle l_eb : l_rs.getEvents(p_sub, 500))
            {
                l_seen.addAll(lines(l_eb.getEvents()));
            }
        }
        l_rs.dispose(p_sub);
        // The session is reached through the WfsEventListener that implements the subscription.
        l_rs.dispose(((WfsEventListener) p_sub).getSessionInfo());
        return l_seen;
    }

    @Test
    public void deliversOnlyTransactionsReleasedByTheirSaveEvent() throws Exception
    {
        Session l_alice = spi("alice");
        Node l_top = folder(l_alice);
        String l_base = l_top.getPath();
        l_top.addNode("locked", "nt:folder");
        // locked exists before subscribing, so its creation is not among the awaited events.
        l_alice.save();
        Subscription l_sub = subscribe(l_base);
        // the batch creates ok, then fails below bob's lock: no save event releases its events
        l_top.addNode("ok", "nt:folder");
        l_top.getNode("locked").addNode("child", "nt:folder");
        ((Node) spi("bob").getItem(l_base + "/locked")).lock(true, true);
        try
        {
            l_alice.save();
            fail("saved below a lock");
        }
        catch (RepositoryException ex)
        {
            // Discarding the failed changes leaves only later for the next save.
            l_alice.refresh(false);
        }
        l_top.addNode("later", "nt:folder");
        l_alice.save();
        // NODE_ADDED is 1, and l_base starts with a slash, so this matches the lines format.
        List<String> l_seen = await(l_sub, NODE_ADDED + " " + l_base + "/later");
        // ok was created inside the failed batch, so its event must never be delivered.
        assertTrue(l_seen.toString(), l_seen.contains(NODE_ADDED + " " + l_base + "/later") && !l_seen.contains(NODE_ADDED + " " + l_base + "/ok"));
    }

}
