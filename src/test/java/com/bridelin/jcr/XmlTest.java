package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** J11 import XML, J12 export XML. */
public class XmlTest extends JcrTestSupport
{
    private static final String SYSVIEW =
        "<sv:node xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\" xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\" sv:name=\"imported\">"
        + "<sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property>"
        + "<sv:node sv:name=\"inner\"><sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property></sv:node>"
        + "</sv:node>";

    private static final String DOCVIEW =
        "<docfolder xmlns:jcr=\"http://www.jcp.org/jcr/1.0\" xmlns:nt=\"http://www.jcp.org/jcr/nt/1.0\" jcr:primaryType=\"nt:folder\">"
        + "<child jcr:primaryType=\"nt:folder\"/></docfolder>";

    @Test
    public void importsSystemAndDocumentView() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        String l_base = l_top.getPath();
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
            l_s.getWorkspace().importXML(l_base, in(DOCVIEW), 99);
            fail("unsupported uuid behaviour accepted");
        }
        catch (RepositoryException ex)
        {
            // expected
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
            l_reader.exportSystemView(l_base, l_out, false, false);
            String l_xml = l_out.toString("UTF-8");
            assertTrue(l_xml, l_xml.contains("sv:name=\"x.txt\""));
            assertTrue(l_xml.contains("sv:name=\"jcr:data\""));

            l_out = new ByteArrayOutputStream();
            l_reader.exportDocumentView(l_base, l_out, true, true);
            l_xml = l_out.toString("UTF-8");
            assertTrue(l_xml, l_xml.contains("nt:folder"));
            assertFalse(l_xml.contains("x.txt"));

            final StringBuilder l_names = new StringBuilder();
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
                l_reader.exportSystemView(l_base + "/sub/jcr:primaryType", new ByteArrayOutputStream(), true, true);
                fail("property path exported");
            }
            catch (PathNotFoundException ex)
            {
                // expected
            }
        }
    }

    private static ByteArrayInputStream in(String p_xml) throws Exception
    {
        return new ByteArrayInputStream(p_xml.getBytes("UTF-8"));
    }
}
