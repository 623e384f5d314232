/*
 * Covers the two ways into the repository for each virtual server name: the SPI path through
 * RepositoryFactory.newRepository and the direct path through RepositoryImpl.getInstance. The
 * tests log in with several kinds of credentials and check that a wrong password, an unknown
 * workspace and an unknown server are refused. They also list the servers, rebuild repositories
 * and configs from JNDI references, read user nodes under /jcr:system/xyt:userStorage, and
 * impersonate while checking which path keeps credential attributes. Sessions opened here pass
 * through keep, so the base class logs them out after each test.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.jcr.api.AdminCredentials;
import com.bridelin.jcr.api.NoPasswordCredentials;
import com.bridelin.jcr.api.RepositoryFactory;
import com.bridelin.jcr.api.UserBaseCredentials;
import com.bridelin.jcr.jcr2spi.config.RepositoryConfigImpl;
import com.bridelin.security.api.PrincipalManager;

import java.util.Arrays;
import java.util.HashSet;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.InitialContext;
import javax.naming.Reference;

import org.junit.Test;

/** Logging in, listing the repositories, JNDI, impersonation and credentials attributes. */
public class LoginTest extends JcrTestSupport
{
    @Test
    public void logsInOnBothPaths() throws Exception
    {
        Session l_spi = spi("alice");
        assertEquals("alice", l_spi.getUserID());
        assertTrue(l_spi.isLive());
        // On an SPI session, logout must make isLive false at once.
        l_spi.logout();
        assertFalse(l_spi.isLive());

        Repository l_direct = RepositoryImpl.getInstance("default");
        // A direct-path login with NoPasswordCredentials needs no password, and its session
        // reports an empty workspace name.
        Session l_bob = keep(l_direct.login(new NoPasswordCredentials("bob")));
        assertEquals("bob", l_bob.getUserID());
        assertEquals("", l_bob.getWorkspace().getName());
        // UserBaseCredentials logs in from a user object looked up by login id; AdminCredentials
        // takes an address string, and its session must be live.
        assertEquals("alice", keep(l_direct.login(new UserBaseCredentials(
            PrincipalManager.findUserFromLoginID("alice", null)))).getUserID());
        assertTrue(keep(l_direct.login(new AdminCredentials("127.0.0.1"))).isLive());
        // Both paths must report "1.0" as the JCR spec version descriptor.
        assertEquals("1.0", l_direct.getDescriptor(Repository.SPEC_VERSION_DESC));
        assertTrue(Arrays.asList(l_direct.getDescriptorKeys()).contains(Repository.REP_NAME_DESC));
        assertEquals("1.0", spiRepository().getDescriptor(Repository.SPEC_VERSION_DESC));
    }

    @Test
    public void refusesWrongPasswordWorkspaceAndServer() throws Exception
    {
        // The same refusals must hold on both paths: a wrong password raises LoginException, and
        // the right password with workspace "other" raises NoSuchWorkspaceException.
        for (Repository l_r : new Repository[] { spiRepository(), RepositoryImpl.getInstance("default") })
        {
            try
            {
                l_r.login(new SimpleCredentials("alice", "wrong".toCharArray()));
                fail("wrong password accepted");
            }
            catch (LoginException ex)
            {
                // expected
            }
            try
            {
                l_r.login(new SimpleCredentials("alice", "alice".toCharArray()), "other");
                fail("unknown workspace accepted");
            }
            catch (NoSuchWorkspaceException ex)
            {
                // expected
            }
        }
        try
        {
            // An unknown virtual server name must fail as soon as the repository is obtained,
            // before any login, on both paths.
            RepositoryFactory.newRepository("nosuchserver");
            fail("unknown virtual server accepted");
        }
        catch (RepositoryException ex)
        {
            // expected
        }
        try
        {
            RepositoryImpl.getInstance("nosuchserver");
            fail("unknown virtual server accepted");
        }
        catch (RepositoryException ex)
        {
            // expected
        }
    }

    @Test
    public void listsTheVirtualServers()
    {
        // The expected set holds exactly two virtual servers, default and second; an extra or a
        // missing one fails the equality.
        assertEquals(new HashSet<String>(Arrays.asList("default", "second")), RepositoryFactory.getRepositories());
    }

    @Test
    public void bindsAndRebuildsThroughJndi() throws Exception
    {
        // The lookup under "jcr.second" follows a getRepositories call and expects a Repository
        // that logs alice in.
        assertNotNull(RepositoryFactory.getRepositories());
        Repository l_bound = (Repository) new InitialContext().lookup("jcr.second");
        assertEquals("alice", keep(l_bound.login(new SimpleCredentials("alice", "alice".toCharArray()))).getUserID());

        RepositoryFactory l_factory = new RepositoryFactory();
        RepositoryImpl l_repository = RepositoryImpl.getInstance("second");
        // getObjectInstance rebuilds objects from a Reference: a repository reference must give
        // back an object equal to the instance, and a config reference a RepositoryConfigImpl.
        assertEquals(l_repository, l_factory.getObjectInstance(l_repository.getReference(), null, null, null));
        Object l_config = l_factory.getObjectInstance(RepositoryConfigImpl.getInstance("second").getReference(), null, null, null);
        assertTrue(l_config instanceof RepositoryConfigImpl);
        try
        {
            // A Reference naming String as its class must be refused with an exception rather than
            // turned into an object.
            l_factory.getObjectInstance(new Reference(String.class.getName()), null, null, null);
            fail("reference of another class accepted");
        }
        catch (Exception ex)
        {
            // expected
        }
    }

    @Test
    public void readsUserNodesUnderTheUserStorage() throws Exception
    {
        // User nodes must read the same on the direct and the SPI path.
        for (Session l_s : new Session[] { direct("bob"), spi("bob") })
        {
            assertTrue(ContentTest.names(((javax.jcr.Node) l_s.getItem("/jcr:system")).getNodes()).contains("xyt:userStorage"));
            javax.jcr.Node l_alice = (javax.jcr.Node) l_s.getItem("/jcr:system/xyt:userStorage/alice");
            assertEquals("xyt:wfsuser", l_alice.getPrimaryNodeType().getName());
            assertEquals("/home/alice", l_alice.getProperty("xyt:homeDirectory").getString());
            // A login id with no user behind it gives no item rather than an error.
            assertFalse(l_s.itemExists("/jcr:system/xyt:userStorage/nobody"));
        }
    }

    @Test
    public void impersonatesAndKeepsAttributes() throws Exception
    {
        SimpleCredentials l_creds = new SimpleCredentials("alice", "alice".toCharArray());
        l_creds.setAttribute("origin", "test");
        // On the direct path the session exposes the credentials' attributes, here exactly the one
        // named "origin".
        Session l_direct = keep(RepositoryImpl.getInstance("default").login(l_creds));
        assertEquals("test", l_direct.getAttribute("origin"));
        assertArrayEquals(new String[] { "origin" }, l_direct.getAttributeNames());
        // jcr2spi keeps no attributes on the SPI path
        for (Session l_s : new Session[] { keep(spiRepository().login(l_creds)), l_direct })
        {
            // impersonate gives a second session for bob while the original session stays live, on
            // both paths.
            Session l_other = keep(l_s.impersonate(new NoPasswordCredentials("bob")));
            assertEquals("bob", l_other.getUserID());
            assertTrue(l_s.isLive() && l_other.isLive());
        }
    }
}
