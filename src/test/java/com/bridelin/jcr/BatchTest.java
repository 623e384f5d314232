/*
 * Tests saves made through JCR sessions, using the spi, folder and file helpers of JcrTestSupport.
 * Most tests write as alice and check the result through a new session for bob, so the assertions
 * see only what the save stored. The cases covered are: new files created in one store event each,
 * content included; a failing operation undoing the whole save; a change to an item another
 * session removed; refusal of namespaced names and caller-chosen UUIDs; and mix:versionable
 * switched on and off for a new file. Event listeners on StorageServerEventBroker record what the
 * store reports while a save runs.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.StorageServerEventBroker;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.junit.Test;

/** BatchImpl, through save(): new files created with their content, all-or-nothing saves, and the refusals. */
public class BatchTest extends JcrTestSupport
{
    @Test
    public void newFilesAreCreatedWithTheirOwnContentInOneStep() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        Calendar l_modified = Calendar.getInstance();
        // A fixed millisecond value, so the read-back jcr:lastModified can be compared exactly.
        l_modified.setTimeInMillis(1000000000000L);
        Node l_sub = l_top.addNode("sub", "nt:folder");
        // Each file gets its own mime type, content and encoding, such as "text/a", "text a" and
        // "enc-a", so any swap between a.txt and b.txt shows in the assertions.
        for (String l_name : new String[] { "a", "b" })
        {
            Node l_content = l_sub.addNode(l_name + ".txt", "nt:file").addNode("jcr:content", "nt:resource");
            l_content.setProperty("jcr:mimeType", "text/" + l_name);
            l_content.setProperty("jcr:data", new ByteArrayInputStream(("text " + l_name).getBytes()));
            l_content.setProperty("jcr:encoding", "enc-" + l_name);
            l_content.setProperty("jcr:lastModified", l_modified);
        }
        // what the store reports while the save runs
        final List<String> l_seen = Collections.synchronizedList(new ArrayList<String>());
        // The listeners append to a synchronized list, so the order of the recorded entries is the
        // order in which the events were delivered.
        FileSystemEntryCreatedListener l_created = (p_ctx, p_e) -> l_seen.add("created " + p_e.getFileSystemEntryName());
        FileSystemEntryChangedListener l_changed = (p_ctx, p_e) -> l_seen.add("changed " + p_e.getFileSystemEntryName());
        // The listeners are registered only around the save. The finally block detaches them even
        // if the save throws, so other tests do not record into this list.
        StorageServerEventBroker.addFileSystemEntryCreatedListener(l_created, 0);
        StorageServerEventBroker.addFileSystemEntryChangedListener(l_changed, 0);
        try
        {
            l_s.save();
        }
        finally
        {
            StorageServerEventBroker.removeFileSystemEntryCreatedListener(l_created, 0);
            StorageServerEventBroker.removeFileSystemEntryChangedListener(l_changed, 0);
        }
        // content, type and encoding travel with each creation: no later write of the content
        String l_sp = l_sub.getPath();
        // Exactly three creations and no "changed" event: the folder first, then the files in the
        // order they were added. A separate content write would have shown up as a "changed"
        // entry.
        assertEquals(Arrays.asList("created " + l_sp, "created " + l_sp + "/a.txt", "created " + l_sp + "/b.txt"), l_seen);
        for (String l_name : new String[] { "a", "b" })
        {
            // The read goes through a new session for bob, so only stored state is seen.
            Node l_read = (Node) spi("bob").getItem(l_sub.getPath() + "/" + l_name + ".txt/jcr:content");
            assertEquals("text " + l_name, ContentTest.read(l_read.getProperty("jcr:data").getStream()));
            assertEquals("text/" + l_name, l_read.getProperty("jcr:mimeType").getString());
            assertEquals("enc-" + l_name, l_read.getProperty("jcr:encoding").getString());
            // what was not folded in is applied after the creation
            assertEquals(l_modified.getTimeInMillis(), l_read.getProperty("jcr:lastModified").getDate().getTimeInMillis());
        }
    }

    /**
     * The test name says the refusal must also undo the creation of "made" that the same save
     * carries.
     */
    @Test
    public void aFailingOperationUndoesTheEarlierOnesOfTheSameSave() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        // a.txt is saved first so its content gives a known state to compare with after the failed
        // save.
        file(l_top, "a.txt", "kept");
        l_s.save();
        l_top.addNode("made", "nt:folder");
        // Removing a file's jcr:content is an operation the save refuses with
        // UnsupportedRepositoryOperationException.
        l_top.getNode("a.txt/jcr:content").remove();
        assertThrows(UnsupportedRepositoryOperationException.class, l_s::save);
        // refresh(false) drops the pending changes of the failed save so the session can be used
        // again.
        l_s.refresh(false);
        Session l_reader = spi("bob");
        // "made" missing and "kept" unchanged show that nothing from the failed save reached the
        // store.
        assertFalse(l_reader.itemExists(l_top.getPath() + "/made"));
        assertEquals("kept", ContentTest.read(((Node) l_reader.getItem(l_top.getPath() + "/a.txt/jcr:content"))
            .getProperty("jcr:data").getStream()));

        // the session saves again, and only what the new save holds
        l_top.addNode("next", "nt:folder");
        // This save holds only "next", because the refresh discarded "made".
        l_s.save();
        assertTrue(spi("bob").itemExists(l_top.getPath() + "/next"));
        assertFalse(spi("bob").itemExists(l_top.getPath() + "/made"));
    }

    @Test
    public void aTargetRemovedMeanwhileIsAnInvalidItemState() throws Exception
    {
        Session l_s = spi("alice");
        ContentTest.registerTestNamespace(l_s);
        Node l_file = file(folder(l_s), "a.txt", "a");
        l_s.save();
        // A second alice session loads the file before it is removed, then changes its stale copy.
        Session l_stale = spi("alice");
        ((Node) l_stale.getItem(l_file.getPath())).setProperty("t:batch", "x");
        l_file.remove();
        l_s.save();
        // The stale save fails as an invalid item state, and its cause shows the target could not
        // be found.
        InvalidItemStateException l_ex = assertThrows(InvalidItemStateException.class, l_stale::save);
        assertTrue(String.valueOf(l_ex.getCause()), l_ex.getCause() instanceof ItemNotFoundException);
    }

    @Test
    public void refusesNamesInANamespaceAndCallerChosenUuids() throws Exception
    {
        Session l_s = spi("alice");
        ContentTest.registerTestNamespace(l_s);
        Node l_top = folder(l_s);
        l_top.addNode("t:named", "nt:folder");
        // assertSame requires exactly RepositoryException, not a subclass such as
        // ConstraintViolationException.
        assertSame(RepositoryException.class, assertThrows(RepositoryException.class, l_s::save).getClass());
        l_s.refresh(false);

        // A system-view node that sets jcr:uuid itself, which the save must refuse.
        String l_xml = "<sv:node xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\" sv:name=\"imported\">"
            + "<sv:property sv:name=\"jcr:primaryType\" sv:type=\"Name\"><sv:value>nt:folder</sv:value></sv:property>"
            + "<sv:property sv:name=\"jcr:uuid\" sv:type=\"String\"><sv:value>1234</sv:value></sv:property></sv:node>";
        l_s.importXML(l_top.getPath(), new ByteArrayInputStream(l_xml.getBytes("UTF-8")),
            ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        assertSame(RepositoryException.class, assertThrows(RepositoryException.class, l_s::save).getClass());
        l_s.refresh(false);
        // After both refusals and refreshes, the top folder has no children, so neither save left
        // anything behind.
        assertFalse(((Node) spi("bob").getItem(l_top.getPath())).hasNodes());
    }

    @Test
    public void mixVersionableTurnsVersionControlOnForANewFileAndOffAgain() throws Exception
    {
        Session l_s = spi("alice");
        Node l_file = file(folder(l_s), "v.txt", "v");
        // The mixin is added to a file that has not been saved yet, so version control starts
        // together with the creation.
        l_file.addMixin("mix:versionable");
        l_s.save();
        assertTrue(((Node) spi("bob").getItem(l_file.getPath())).isNodeType("mix:versionable"));
        // Removing the mixin and saving must turn version control off again, as bob's read checks.
        l_file.removeMixin("mix:versionable");
        l_s.save();
        assertFalse(((Node) spi("bob").getItem(l_file.getPath())).isNodeType("mix:versionable"));
    }
}
