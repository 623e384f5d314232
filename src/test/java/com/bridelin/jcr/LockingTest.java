/*
 * Follows one lock through its life. Alice deep-locks a folder; bob is blocked from writing under
 * it on the SPI path and sees the lock on the direct path. The lock token then moves from alice's
 * session to bob's, letting bob write, refresh and unlock. Finally a shallow, session-scoped lock
 * disappears when its session logs out.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;

import org.junit.Test;

/** Locking. */
public class LockingTest extends JcrTestSupport
{
    @Test
    public void locksBlocksHandsOverAndUnlocks() throws Exception
    {
        Session l_s = spi("alice");
        Node l_top = folder(l_s);
        Node l_sub = l_top.addNode("sub", "nt:folder");
        l_s.save();
        assertTrue(l_top.isNodeType("mix:lockable"));
        // The arguments are isDeep and isSessionScoped: a deep lock that is not tied to this
        // session, which is why its token can later move to bob.
        Lock l_lock = l_top.lock(true, false);
        assertEquals("alice", l_lock.getLockOwner());
        assertTrue(l_lock.isDeep());
        assertTrue(l_top.holdsLock());
        assertTrue(l_sub.isLocked());
        // sub is locked only through the deep lock on its parent, so it is locked but holds no
        // lock of its own.
        assertFalse(l_sub.holdsLock());
        String l_token = l_lock.getLockToken();

        Session l_other = spi("bob");
        Node l_otherTop = (Node) l_other.getItem(l_top.getPath());
        assertTrue(l_otherTop.isLocked());
        assertEquals("alice", l_otherTop.getLock().getLockOwner());
        try
        {
            l_otherTop.addNode("blocked", "nt:folder");
            l_other.save();
            fail("write under a foreign lock accepted");
        }
        catch (LockException ex)
        {
            // refresh(false) discards the refused addition so it is not carried into bob's later
            // save.
            l_other.refresh(false);
        }

        Session l_direct = direct("bob");
        assertTrue(((Node) l_direct.getItem(l_top.getPath() + "/sub")).isLocked());
        assertEquals("alice", ((Node) l_direct.getItem(l_top.getPath())).getLock().getLockOwner());

        // The token must leave alice's session before bob's session adds it; once holding it,
        // bob's session may write under the lock, refresh it and unlock it.
        l_s.removeLockToken(l_token);
        l_other.addLockToken(l_token);
        l_otherTop.addNode("allowed", "nt:folder");
        l_other.save();
        l_otherTop.getLock().refresh();
        l_otherTop.unlock();
        assertFalse(spi("alice").getRootNode().getNode(l_top.getName()).isLocked());

        Node l_shallow = l_s.getRootNode().getNode(l_top.getName() + "/sub");
        Lock l_sessionLock = l_shallow.lock(false, true);
        assertFalse(l_sessionLock.isDeep());
        assertTrue(l_sessionLock.isSessionScoped());
        String l_subPath = l_shallow.getPath();
        l_s.logout();
        // Only the logout ended the session-scoped lock, so a fresh session for bob sees sub
        // unlocked.
        assertFalse(((Node) spi("bob").getItem(l_subPath)).isLocked());
    }
}
