/*
 * Checks that a user holds read, add_node, set_property and remove on a folder it created. A
 * read-only user passes read checks but is refused write actions. An unknown action name is
 * rejected, and a real write through the session is denied.
 */
package com.bridelin.jcr;

import static org.junit.Assert.fail;

import java.security.AccessControlException;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.Test;

/** Permissions. */
public class PermissionTest extends JcrTestSupport
{
    @Test
    public void grantsAndDeniesByUser() throws Exception
    {
        Node l_top = folder(spi("alice"));
        String l_base = l_top.getPath();
        // All four actions are given as one comma-separated string, so the check passes only if
        // every listed action is allowed.
        direct("alice").checkPermission(l_base, "read,add_node,set_property,remove");
        Session l_reader = direct("reader");
        l_reader.checkPermission(l_base, "read");
        l_reader.checkPermission(l_base + "/jcr:primaryType", "read");
        // Each pair is a path and an action the read-only user must be refused; if the check
        // returns normally, the loop fails the test.
        for (String[] l_denied : new String[][] { { l_base, "add_node" }, { l_base + "/jcr:primaryType", "set_property" } })
        {
            try
            {
                l_reader.checkPermission(l_denied[0], l_denied[1]);
                fail("read-only user may " + l_denied[1]);
            }
            catch (AccessControlException ex)
            {
                // expected
            }
        }
        try
        {
            // An action name outside the known set has to throw a RepositoryException, not
            // silently pass as a read.
            l_reader.checkPermission(l_base, "fly");
            fail("unknown action accepted");
        }
        catch (RepositoryException ex)
        {
            // expected
        }
        Session l_spiReader = spi("reader");
        l_spiReader.checkPermission(l_base, "read");
        // The denial is tested on an actual write; both addNode and save sit inside the try, so
        // the AccessDeniedException may come from either call.
        try
        {
            ((Node) l_spiReader.getItem(l_base)).addNode("denied", "nt:folder");
            l_spiReader.save();
            fail("read-only user wrote");
        }
        catch (AccessDeniedException ex)
        {
            // expected
        }
    }
}
