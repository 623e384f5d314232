/*
 * Exercises two housekeeping features that the build turns on through system properties: logging
 * SPI calls to target/spi-calls.log, and a limit on how many dirty contexts are kept. The second
 * test creates a directory in each of several contexts, rolls back all but one, and reads through
 * another user's context to see which directories remain.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.spi.ContextHousekeeping;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.FileSystem;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.jcr.Session;

import org.junit.Test;

/** Logging the SPI calls, keeping dirty contexts few (both set up by system properties in pom.xml). */
public class HousekeepingTest extends JcrTestSupport
{
    @Test
    public void logsEachSpiCall() throws Exception
    {
        Session l_s = spi("alice");
        folder(l_s);
        l_s.logout();
        System.gc();
        // The log must contain both an "obtain" and a "submit" entry; the whole log text serves as
        // the failure message.
        String l_log = new String(Files.readAllBytes(new File("target/spi-calls.log").toPath()), Charset.forName("UTF-8"));
        assertTrue(l_log, l_log.contains("obtain") && l_log.contains("submit"));
    }

    @Test
    public void rollsBackTheOldestDirtyContexts() throws Exception
    {
        VirtualServer l_vs = VirtualServer.getDefaultVirtualServer();
        Session l_s = spi("alice");
        String l_base = folder(l_s).getPath();
        Context[] l_ctx = new Context[3];
        for (int i = 0; i < l_ctx.length; i++)
        {
            // Each pass makes a fresh context for alice, creates directory d0, d1 or d2 in it and
            // registers that context as dirty, so the contexts are registered oldest first.
            l_ctx[i] = ContextFactory.create(PrincipalManager.findUserFromLoginID("alice", null), null);
            FileSystem.createDirectory(new CreateDirectoryData(l_vs, l_base, "d" + i,
                l_ctx[i].getContextUser().getPrincipalID()), l_ctx[i]);
            ContextHousekeeping.addDirtyContext(l_ctx[i]);
        }
        // the limit is 2: the oldest of the three others is rolled back, the newest stays
        ContextHousekeeping.rollbackContextsExcept(l_ctx[2]);
        // Reading as bob from a separate context shows d0, from the oldest rolled-back context,
        // gone, while d2 from the excepted context is still found.
        Context l_reader = ContextFactory.create(PrincipalManager.findUserFromLoginID("bob", null), null);
        assertNull(FileSystem.findEntry(l_vs, l_base + "/d0", false, l_reader));
        assertNotNull(FileSystem.findEntry(l_vs, l_base + "/d2", false, l_reader));
    }
}
