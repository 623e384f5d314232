/*
 * Imports system-view and document-view XML through Workspace.importXML and Session.importXML,
 * covering the UUID behaviours for fresh UUIDs, collision refusal, removal and in-place
 * replacement. It re-imports a system-view export and exports both views as streams and through a
 * SAX handler. The writes use one session, and results are checked from separate sessions from spi
 * and direct. Imports depend on the tree built by earlier steps in the same test, so their order
 * matters.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Importing and exporting XML. */
public class XmlTest extends JcrTestSupport
{
    /**
     * A system-view tree: folder "imported" with child "inner", each typed by an explicit
     * jcr:primaryType property.
     */
    private static final String SYSVIEW =
        "<sv:node xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\" xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\" sv:name=\"imported\">"
        + "<sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property>"
        + "<sv:node sv:name=\"inner\"><sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property></sv:node>"
        + "</sv:node>";

    /**
     * A document view: element names become node names and attributes become properties, giving
     * docfolder with child.
     */
    private static final String DOCVIEW =
        "<docfolder xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\" jcr:primaryType=\"nt:folder\">"
        + "<child jcr:primaryType=\"nt:folder\"/></docfolder>";

    @Test
    public void importsSystemAndDocumentView() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        String l_base = l_top.getPath();
        // The document-view import has to run before the session import, which targets the
        // docfolder it creates. The session import stays pending until save, while the workspace
        // imports take effect on their own.
        l_s.getWorkspace().importXML(l_base, in(SYSVIEW), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        l_s.getWorkspace().importXML(l_base, in(DOCVIEW), ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        l_s.importXML(l_base + "/docfolder", in(SYSVIEW), ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING);
        l_s.save();
        Session l_reader = spi("bob");
        assertTrue(l_reader.itemExists(l_base + "/imported/inner"));
        assertTrue(l_reader.itemExists(l_base + "/docfolder/child"));
        assertTrue(l_reader.itemExists(l_base + "/docfolder/imported/inner"));
        try
        {
            // 99 is none of the ImportUUIDBehavior constants and has to be refused.
            l_s.getWorkspace().importXML(l_base, in(DOCVIEW), 99);
            fail("unsupported uuid behaviour accepted");
        }
        catch (RepositoryException ex)
        {
            // expected
        }
    }

    @Test
    public void importsTreesUuidsReplacementsAndItsOwnExport() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        String l_base = l_top.getPath();
        String l_sv = "xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\" xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\"";
        String l_folder = "<sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property>";
        // Imports projects with the folders empty and more, and the file a.txt whose nt:resource
        // content holds binary data, a mime type and a last-modified date.
        l_s.getWorkspace().importXML(l_base, in("<sv:node " + l_sv + " sv:name=\"projects\">" + l_folder
            + "<sv:node sv:name=\"empty\">" + l_folder + "</sv:node>"
            + "<sv:node sv:name=\"a.txt\"><sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:file</sv:value></sv:property>"
            + "<sv:node sv:name=\"jcr:content\"><sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:resource</sv:value></sv:property>"
            + "<sv:property sv:name=\"jcr:data\" sv:type=\"Binary\"><sv:value>aGVsbG8=</sv:value></sv:property>"
            + "<sv:property sv:name=\"jcr:mimeType\" sv:type=\"String\"><sv:value>text/plain</sv:value></sv:property>"
            + "<sv:property sv:name=\"jcr:lastModified\" sv:type=\"Date\"><sv:value>2026-01-01T00:00:00.000Z</sv:value></sv:property></sv:node></sv:node>"
            + "<sv:node sv:name=\"more\">" + l_folder + "</sv:node></sv:node>"), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);

        Node l_target = l_top.addNode("target", "nt:folder");
        file(l_target, "keep.txt", "old");
        l_s.save();
        // The UUID is read after save so it belongs to the persisted target.
        String l_uuid = l_target.getUUID();
        String l_dv = "xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\" jcr:primaryType=\"nt:folder\"";
        try
        {
            // clash reuses target's UUID under COLLISION_THROW, so an ItemExistsException is
            // expected and no clash node remains, which is checked below.
            l_s.getWorkspace().importXML(l_base, in("<clash " + l_dv + " jcr:uuid=\"" + l_uuid + "\"/>"), ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            fail("uuid collision accepted");
        }
        catch (ItemExistsException ex)
        {
            // expected
        }
        // A UUID that matches no node imports normally even under COLLISION_THROW.
        l_s.getWorkspace().importXML(l_base, in("<nouuid " + l_dv + " jcr:uuid=\"987654\"/>"), ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        // Under REPLACE_EXISTING the inner element carries target's UUID, so the existing target
        // is replaced where it stands. keep.txt disappears, new appears at /target/new rather than
        // under wrapper, and wrapper and after are created normally.
        l_s.getWorkspace().importXML(l_base, in("<wrapper " + l_dv + "><target jcr:primaryType=\"nt:folder\" jcr:uuid=\"" + l_uuid
            + "\"><new jcr:primaryType=\"nt:folder\"/></target><after jcr:primaryType=\"nt:folder\"/></wrapper>"), ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING);

        ByteArrayOutputStream l_export = new ByteArrayOutputStream();
        // The export from a fresh session includes binaries and the whole subtree. It is
        // re-imported under wrapper with new UUIDs, so the copy does not collide with the
        // originals.
        spi("alice").exportSystemView(l_base + "/projects", l_export, false, false);
        l_s.getWorkspace().importXML(l_base + "/wrapper", new ByteArrayInputStream(l_export.toByteArray()), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);

        for (Session l_reader : new Session[] { spi("bob"), direct("bob") })
        {
            for (String l_path : new String[] { "/projects/empty", "/projects/more", "/nouuid", "/target/new", "/wrapper/after", "/wrapper/projects/more" })
            {
                assertTrue(l_path, l_reader.itemExists(l_base + l_path));
            }
            assertFalse(l_reader.itemExists(l_base + "/target/keep.txt"));
            assertFalse(l_reader.itemExists(l_base + "/clash"));
            for (String l_path : new String[] { "/projects/a.txt", "/wrapper/projects/a.txt" })
            {
                // The binary in both the original and the re-imported copy must read as "hello".
                assertEquals("hello", ContentTest.read(((Property) l_reader.getItem(l_base + l_path + "/jcr:content/jcr:data")).getStream()));
            }
        }
    }

    @Test
    public void exportsDocumentAndSystemView() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        file(l_top.addNode("sub", "nt:folder"), "x.txt", "exported");
        l_s.save();
        String l_base = l_top.getPath();
        for (Session l_reader : new Session[] { direct("bob"), spi("bob") })
        {
            ByteArrayOutputStream l_out = new ByteArrayOutputStream();
            // With skipBinary and noRecurse both false, the output holds the whole subtree,
            // including the file name and the jcr:data property.
            l_reader.exportSystemView(l_base, l_out, false, false);
            String l_xml = l_out.toString("UTF-8");
            assertTrue(l_xml, l_xml.contains("sv:name=\"x.txt\""));
            assertTrue(l_xml.contains("sv:name=\"jcr:data\""));

            l_out = new ByteArrayOutputStream();
            // With noRecurse true only the top node is written, so its nt:folder type appears but
            // the grandchild x.txt does not.
            l_reader.exportDocumentView(l_base, l_out, true, true);
            l_xml = l_out.toString("UTF-8");
            assertTrue(l_xml, l_xml.contains("nt:folder"));
            assertFalse(l_xml.contains("x.txt"));

            final StringBuilder l_names = new StringBuilder();
            // The handler records qualified element names in order. With recursion on, the output
            // must begin with sub, then x.txt, then jcr:content; startsWith allows further
            // elements after them.
            l_reader.exportDocumentView(l_base + "/sub", new DefaultHandler()
            {
                @Override
                public void startElement(String p_uri, String p_local, String p_qname, Attributes p_atts)
                {
                    l_names.append(p_qname).append(' ');
                }
            }, true, false);
            assertTrue(l_names.toString(), l_names.toString().startsWith("sub x.txt jcr:content"));
            try
            {
                // A property path cannot be exported and must raise PathNotFoundException.
                l_reader.exportSystemView(l_base + "/sub/jcr:primaryType", new ByteArrayOutputStream(), true, true);
                fail("property path exported");
            }
            catch (PathNotFoundException ex)
            {
                // expected
            }
        }
    }

    /**
     * Encodes the XML as UTF-8 bytes for importXML.
     */
    private static ByteArrayInputStream in(String p_xml) throws Exception
    {
        return new ByteArrayInputStream(p_xml.getBytes("UTF-8"));
    }
}
