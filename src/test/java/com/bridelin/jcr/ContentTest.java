/*
 * Writes content to the repository and reads it back. One test builds folders and files with typed
 * properties as alice, then reads them as bob through both the spi and the direct sessions. It
 * compares values, property types, paths, UUID lookup and child listings, including names that
 * contain percent escapes. A second test covers workspace and session copy and move, a
 * document-class node type, removal, and the refusal of a file in the root and of nt:unstructured.
 * The static helpers registerTestNamespace and read are also used by BatchTest.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.nodetype.ConstraintViolationException;

import org.junit.Test;

/** Writing and reading content. */
public class ContentTest extends JcrTestSupport
{
    /**
     * Namespace URI for the tests' own properties, registered under the prefix "t".
     */
    static final String NS = "http://bridelin.test/content";

    /**
     * Registers "t" only when the workspace does not already have it, so any test can call this
     * regardless of what ran before.
     */
    static void registerTestNamespace(Session p_session) throws RepositoryException
    {
        if (!java.util.Arrays.asList(p_session.getWorkspace().getNamespaceRegistry().getPrefixes()).contains("t"))
        {
            p_session.getWorkspace().getNamespaceRegistry().registerNamespace("t", NS);
        }
    }

    @Test
    public void writesAndReadsBackATree() throws Exception
    {
        Session l_s = spi("alice");
        registerTestNamespace(l_s);
        Node l_top = folder(l_s);
        Node l_sub = l_top.addNode("sub", "nt:folder");
        Node l_file = file(l_sub, "a.txt", "hello world");
        // Names containing %20 and %3A are used as given and must be found again under the same
        // names.
        l_top.addNode("draft%20notes", "nt:folder");
        file(l_top, "a%3Ab.txt", "colon");
        // A GMT calendar at a fixed millisecond value, so the date comparison does not depend on
        // the local time zone.
        Calendar l_date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        l_date.setTimeInMillis(1000000000000L);
        // One property per value type, plus String and Long multi-value properties.
        l_file.setProperty("t:string", "text");
        l_file.setProperty("t:long", 42L);
        l_file.setProperty("t:double", 2.5d);
        l_file.setProperty("t:boolean", true);
        l_file.setProperty("t:date", l_date);
        l_file.setProperty("t:strings", new String[] { "x", "y" });
        l_file.setProperty("t:longs", new Value[] { l_s.getValueFactory().createValue(1L), l_s.getValueFactory().createValue(2L) });
        l_s.save();
        // A second save changes an existing property, so the read checks the updated value, not
        // the first one.
        l_file.setProperty("t:string", "changed");
        l_s.save();

        String l_path = l_top.getPath() + "/sub/a.txt";
        // The same assertions run against both session kinds.
        for (Session l_reader : new Session[] { spi("bob"), direct("bob") })
        {
            Node l_read = (Node) l_reader.getItem(l_path);
            assertEquals("nt:file", l_read.getPrimaryNodeType().getName());
            assertEquals("changed", l_read.getProperty("t:string").getString());
            assertEquals(42L, l_read.getProperty("t:long").getLong());
            // The property read back must still have type LONG after storage.
            assertEquals(PropertyType.LONG, l_read.getProperty("t:long").getType());
            // A delta of 0 is enough because 2.5 is exactly representable as a double.
            assertEquals(2.5d, l_read.getProperty("t:double").getDouble(), 0d);
            assertTrue(l_read.getProperty("t:boolean").getBoolean());
            assertEquals(l_date.getTimeInMillis(), l_read.getProperty("t:date").getDate().getTimeInMillis());
            Value[] l_strings = l_read.getProperty("t:strings").getValues();
            assertEquals("y", l_strings[1].getString());
            assertEquals(2L, l_read.getProperty("t:longs").getValues()[1].getLong());
            Property l_data = l_read.getProperty("jcr:content/jcr:data");
            // "hello world" is 11 bytes, so the length must match the content written.
            assertEquals(11L, l_data.getLength());
            assertEquals("hello world", read(l_data.getStream()));
            // The mime type and encoding are never set in this test; these are the values the
            // reader must report.
            assertEquals("text/plain", l_read.getNode("jcr:content").getProperty("jcr:mimeType").getString());
            assertEquals("UTF-8", l_read.getNode("jcr:content").getProperty("jcr:encoding").getString());
            assertEquals(l_top.getPath() + "/sub", l_read.getParent().getPath());
            // Depth 3 counts the top folder, sub and a.txt. This relies on the top folder sitting
            // directly under the root, which getAncestor(1) confirms.
            assertEquals(3, l_read.getDepth());
            assertEquals(l_top.getPath(), l_read.getAncestor(1).getPath());
            assertTrue(l_reader.itemExists(l_path + "/jcr:content"));
            assertFalse(l_reader.itemExists(l_path + "/nothing"));
            // The UUID of the node read back must lead to the same path.
            assertEquals(l_path, l_reader.getNodeByUUID(l_read.getUUID()).getPath());
            assertTrue(names(l_reader.getRootNode().getNodes()).contains(l_top.getName()));
            assertTrue(names(l_reader.getRootNode().getNode(l_top.getName()).getNodes()).containsAll(
                java.util.Arrays.asList("sub", "draft%20notes", "a%3Ab.txt")));
            assertTrue(l_reader.itemExists(l_top.getPath() + "/draft%20notes"));
            // Root-relative property path through a file whose name contains %3A.
            assertEquals("colon", read(l_reader.getRootNode().getProperty(l_top.getName() + "/a%3Ab.txt/jcr:content/jcr:data").getStream()));
            assertTrue(l_read.getDefinition().getName() != null);
            try
            {
                // A missing path must throw PathNotFoundException. If the call returns instead,
                // the test fails.
                l_reader.getItem(l_top.getPath() + "/missing");
                fail("missing path found");
            }
            catch (PathNotFoundException ex)
            {
                // expected
            }
        }
    }

    @Test
    public void copiesMovesRemovesAndClassifies() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        l_top.addNode("src", "nt:folder");
        l_top.addNode("dst", "nt:folder");
        file(l_top.getNode("src"), "a.txt", "a");
        // The prefix is looked up from the namespace URI, so the test does not depend on which
        // prefix the repository assigned.
        String l_class = l_s.getNamespacePrefix("http://www.bridelin.com/namespaces/DocumentClasses/default") + ":Invoice";
        // Before the save, the document-class node gets a jcr:content child with data, a mime type
        // and a last-modified date.
        Node l_invoice = l_top.addNode("invoice", l_class);
        l_invoice.addNode("jcr:content", "nt:resource").setProperty("jcr:data", new java.io.ByteArrayInputStream(new byte[0]));
        l_invoice.getNode("jcr:content").setProperty("jcr:mimeType", "text/plain");
        l_invoice.getNode("jcr:content").setProperty("jcr:lastModified", Calendar.getInstance());
        l_invoice.setProperty(l_s.getNamespacePrefix("urn:uuid:a176365a-0c19-11db-9154-000cf18776ad") + ":invoiceNumber", "R-1");
        l_s.save();
        String l_base = l_top.getPath();
        // The workspace copy and move take effect at once, while the session move at 812 waits for
        // the save at 813.
        l_s.getWorkspace().copy(l_base + "/src/a.txt", l_base + "/dst/copy%3A.txt");
        l_s.getWorkspace().move(l_base + "/src/a.txt", l_base + "/dst/moved.txt");
        l_s.move(l_base + "/dst/copy%3A.txt", l_base + "/src/back%3A.txt");
        l_s.save();
        Session l_reader = spi("bob");
        // getProperty on the root takes a relative path, so substring(1) drops the leading slash.
        assertEquals("a", read(l_reader.getRootNode().getProperty(l_base.substring(1) + "/dst/moved.txt/jcr:content/jcr:data").getStream()));
        assertTrue(l_reader.itemExists(l_base + "/src/back%3A.txt"));
        assertFalse(l_reader.itemExists(l_base + "/src/a.txt"));
        assertEquals(l_class, l_reader.getRootNode().getNode(l_base.substring(1) + "/invoice").getPrimaryNodeType().getName());

        l_top.getNode("dst").remove();
        l_s.save();
        assertFalse(spi("bob").itemExists(l_base + "/dst"));

        try
        {
            // A file directly under the root must be refused at save with
            // ConstraintViolationException. refresh(false) then drops the refused change.
            file(l_s.getRootNode(), "inroot.txt", "x");
            l_s.save();
            fail("file in the root accepted");
        }
        catch (ConstraintViolationException ex)
        {
            l_s.refresh(false);
        }
        try
        {
            // nt:unstructured is a node type the save must refuse.
            l_top.addNode("bad", "nt:unstructured");
            l_s.save();
            fail("unsupported type accepted");
        }
        catch (ConstraintViolationException ex)
        {
            l_s.refresh(false);
        }
    }

    /**
     * Reads until read returns 0 or -1, closes the stream, and decodes the bytes with the platform
     * default charset.
     */
    static String read(InputStream p_in) throws Exception
    {
        ByteArrayOutputStream l_out = new ByteArrayOutputStream();
        byte[] l_buf = new byte[4096];
        for (int l_n; (l_n = p_in.read(l_buf)) > 0;)
        {
            l_out.write(l_buf, 0, l_n);
        }
        p_in.close();
        return l_out.toString();
    }

    /**
     * Collects the names in iteration order so callers can use contains and containsAll on them.
     */
    static List<String> names(NodeIterator p_it) throws RepositoryException
    {
        List<String> l_res = new ArrayList<String>();
        while (p_it.hasNext())
        {
            l_res.add(p_it.nextNode().getName());
        }
        return l_res;
    }
}
