/*
 * Checks namespace handling and node type listing. One test registers a namespace in the workspace
 * registry, saves a property under that prefix and reads it from another user's session. It then
 * confirms that a reserved or already-used prefix cannot be remapped, unregisters an unused one,
 * and maps the URI to a session-local prefix on the direct path. The other test queries the node
 * type manager on both paths, including a document class type in its own namespace, then reads
 * node type definitions as nodes under /jcr:system/jcr:nodeTypes on the direct path.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;

import org.junit.Test;

/** Namespaces and node types. */
public class NamespaceNodeTypeTest extends JcrTestSupport
{
    @Test
    public void registersUsesAndUnregistersNamespaces() throws Exception
    {
        Session l_s = spi("alice");
        NamespaceRegistry l_reg = l_s.getWorkspace().getNamespaceRegistry();
        l_reg.registerNamespace("ns8", "http://bridelin.test/ns8");
        assertEquals("http://bridelin.test/ns8", l_reg.getURI("ns8"));
        assertTrue(Arrays.asList(l_reg.getPrefixes()).contains("ns8"));
        Node l_file = file(folder(l_s), "n.txt", "n");
        l_file.setProperty("ns8:color", "red");
        l_s.save();
        // Without its leading slash the path is relative to the root node, so bob's session reads
        // the property alice saved under the registered prefix.
        assertEquals("red", spi("bob").getRootNode().getNode(l_file.getPath().substring(1)).getProperty("ns8:color").getString());
        // "jcr" is a reserved prefix and "ns8" is already in use; registering either with another
        // URI must raise NamespaceException.
        for (String l_prefix : new String[] { "jcr", "ns8" })
        {
            try
            {
                l_reg.registerNamespace(l_prefix, "http://bridelin.test/other");
                fail("reserved or used prefix remapped: " + l_prefix);
            }
            catch (NamespaceException ex)
            {
                // expected
            }
        }
        // ns9 is unregistered before anything uses it, and it then leaves the prefix list.
        l_reg.registerNamespace("ns9", "http://bridelin.test/ns9");
        l_reg.unregisterNamespace("ns9");
        assertFalse(Arrays.asList(l_reg.getPrefixes()).contains("ns9"));

        Session l_direct = direct("alice");
        // setNamespacePrefix changes only this session's mapping: the ns8 URI is reached here as
        // c8, so the property saved as ns8:color reads as c8:color.
        l_direct.setNamespacePrefix("c8", "http://bridelin.test/ns8");
        assertEquals("c8", l_direct.getNamespacePrefix("http://bridelin.test/ns8"));
        assertEquals("http://bridelin.test/ns8", l_direct.getNamespaceURI("c8"));
        assertTrue(Arrays.asList(l_direct.getNamespacePrefixes()).contains("c8"));
        assertEquals("red", ((Node) l_direct.getItem(l_file.getPath())).getProperty("c8:color").getString());
    }

    @Test
    public void listsTypesAndDefinitionsOnBothPaths() throws Exception
    {
        for (Session l_s : new Session[] { spi("alice"), direct("alice") })
        {
            NodeTypeManager l_ntm = l_s.getWorkspace().getNodeTypeManager();
            // The checks demand only more than 20 types in all and at least one mixin and one
            // primary type, not exact counts.
            assertTrue(l_ntm.getAllNodeTypes().getSize() > 20);
            assertTrue(l_ntm.getMixinNodeTypes().getSize() > 0);
            assertTrue(l_ntm.getPrimaryNodeTypes().getSize() > 0);
            NodeType l_file = l_ntm.getNodeType("nt:file");
            assertFalse(l_file.isMixin());
            assertEquals("jcr:content", l_file.getChildNodeDefinitions()[0].getName());
            assertTrue(l_ntm.getNodeType("mix:versionable").isMixin());
            assertTrue(l_ntm.getNodeType("nt:folder").isNodeType("nt:hierarchyNode"));
            // The document class namespace may carry any prefix in this session, so the prefix is
            // looked up from the URI before the type name is built; the Invoice type must derive
            // from nt:file.
            String l_class = l_s.getNamespacePrefix("http://www.bridelin.com/namespaces/DocumentClasses/default") + ":Invoice";
            assertTrue(l_ntm.getNodeType(l_class).isNodeType("nt:file"));
            try
            {
                l_ntm.getNodeType("nt:nosuchtype");
                fail("unknown type found");
            }
            catch (NoSuchNodeTypeException ex)
            {
                // expected
            }
        }
        Session l_direct = direct("alice");
        // Definitions appear as child nodes indexed from 1 in same-name-sibling syntax, so
        // childNodeDefinition[1] of nt:file is its first child node definition, jcr:content.
        Node l_def = (Node) l_direct.getItem("/jcr:system/jcr:nodeTypes/nt:file/jcr:childNodeDefinition[1]");
        assertEquals("jcr:content", l_def.getProperty("jcr:name").getString());
        assertTrue(l_direct.itemExists("/jcr:system/jcr:nodeTypes/nt:resource/jcr:propertyDefinition[1]"));
        assertEquals("nt:file", ((Node) l_direct.getItem("/jcr:system/jcr:nodeTypes/nt:file")).getProperty("jcr:nodeTypeName").getString());
        // The second property definition of mix:versionable is jcr:baseVersion, whose first value
        // constraint names nt:version.
        Node l_baseVersion = (Node) l_direct.getItem("/jcr:system/jcr:nodeTypes/mix:versionable/jcr:propertyDefinition[2]");
        assertEquals("jcr:baseVersion", l_baseVersion.getProperty("jcr:name").getString());
        assertEquals("nt:version", l_baseVersion.getProperty("jcr:valueConstraints").getValues()[0].getString());
    }
}
