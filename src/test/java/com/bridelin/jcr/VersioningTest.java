/*
 * Makes a file versionable, checks it in, checks that a checked-in node refuses writes, then
 * checks it out, changes it and checks it in again. It verifies the base version, predecessor and
 * successor links, the version count and the frozen content, and that labels are unsupported. The
 * same history is read through a direct session, including UUID lookup and the root version.
 * Removing the first version must leave two versions.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.junit.Test;

/** Versioning. */
public class VersioningTest extends JcrTestSupport
{
    @Test
    public void checksInCheckedOutContentAndReadsItBack() throws Exception
    {
        Session l_s = spi("alice");
        Node l_file = file(folder(l_s), "v.txt", "first");
        l_s.save();
        // The mixin is added only after the file is saved, and saved again before checkin, which
        // needs the versionable state persisted.
        l_file.addMixin("mix:versionable");
        l_s.save();
        Version l_v1 = l_file.checkin();
        assertFalse(l_file.isCheckedOut());
        // A write to checked-in content must fail at setProperty or save. refresh(false) then
        // drops the pending change, so the later save does not carry it.
        try
        {
            l_file.getNode("jcr:content").setProperty("jcr:data", new ByteArrayInputStream("no".getBytes()));
            l_s.save();
            fail("write to a checked-in node accepted");
        }
        catch (RepositoryException ex)
        {
            l_s.refresh(false);
        }
        l_file.checkout();
        assertTrue(l_file.isCheckedOut());
        l_file.getNode("jcr:content").setProperty("jcr:data", new ByteArrayInputStream("second".getBytes()));
        l_s.save();
        Version l_v2 = l_file.checkin();

        assertEquals(l_v2.getName(), l_file.getBaseVersion().getName());
        assertEquals(l_v1.getName(), l_v2.getPredecessors()[0].getName());
        assertEquals(l_v2.getName(), l_file.getVersionHistory().getVersion(l_v1.getName()).getSuccessors()[0].getName());
        VersionHistory l_history = l_file.getVersionHistory();
        // The history holds the root version plus one version per check-in.
        assertEquals(3, count(l_history.getAllVersions())); // root, v1, v2
        // The frozen copy of v1 still holds "first" after the live content was changed to
        // "second".
        assertEquals("first", ContentTest.read(l_history.getVersion(l_v1.getName())
            .getNode("jcr:frozenNode/jcr:content").getProperty("jcr:data").getStream()));

        try
        {
            // Adding a version label must throw UnsupportedRepositoryOperationException.
            l_history.addVersionLabel(l_v1.getName(), "one", false);
            fail("labels are not supported");
        }
        catch (UnsupportedRepositoryOperationException ex)
        {
            // expected
        }

        String l_historyPath = l_history.getPath();
        Session l_direct = direct("alice");
        // A version is reached by its history path plus its name, and must come back as a Version.
        Node l_dv2 = (Node) l_direct.getItem(l_historyPath + "/" + l_v2.getName());
        assertTrue(l_dv2 instanceof Version);
        assertEquals("second", ContentTest.read(l_dv2.getNode("jcr:frozenNode/jcr:content").getProperty("jcr:data").getStream()));
        assertEquals(l_v1.getName(), ((Version) l_dv2).getPredecessors()[0].getName());
        Version l_dv1 = (Version) l_direct.getItem(l_historyPath + "/" + l_v1.getName());
        Node l_frozenContent = l_dv1.getNode("jcr:frozenNode").getNode("jcr:content");
        assertEquals("first", ContentTest.read(l_frozenContent.getProperty("jcr:data").getStream()));
        // Looking up the frozen node's UUID must resolve back to the same path.
        assertEquals(l_frozenContent.getPath(), l_direct.getNodeByUUID(l_frozenContent.getUUID()).getPath());
        assertEquals(l_dv1.getProperty("jcr:created").getDate().getTimeInMillis(), l_dv1.getCreated().getTimeInMillis());
        // The root version has no frozen jcr:content, though the root version and the
        // jcr:versionLabels node exist.
        assertFalse(l_direct.itemExists(l_historyPath + "/jcr:rootVersion/jcr:frozenNode/jcr:content"));
        VersionHistory l_dh = (VersionHistory) l_direct.getItem(l_historyPath);
        assertEquals(3, count(l_dh.getAllVersions()));
        assertTrue(l_direct.itemExists(l_historyPath + "/jcr:rootVersion"));
        assertTrue(l_direct.itemExists(l_historyPath + "/jcr:versionLabels"));

        // Removing v1 must drop the count from three to two.
        l_history.removeVersion(l_v1.getName());
        assertEquals(2, count(l_file.getVersionHistory().getAllVersions()));
    }

    /**
     * Counts by advancing the iterator, so the iterator is used up when this returns.
     */
    static int count(VersionIterator p_it)
    {
        int l_n = 0;
        for (; p_it.hasNext(); p_it.nextVersion())
        {
            l_n++;
        }
        return l_n;
    }
}
