package com.bridelin.jcr;

import com.bridelin.jcr.api.RepositoryFactory;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.junit.After;

/**
 * Logs in on both paths against the storage server stand-in, and logs out what a test opened.
 */
public abstract class JcrTestSupport
{
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final java.util.List<Session> m_sessions = new java.util.ArrayList<Session>();

    /** A read-write (SPI path) session of the user, whose password is the login id. */
    protected Session spi(String p_user) throws RepositoryException
    {
        return keep(RepositoryFactory.newRepository().login(new SimpleCredentials(p_user, p_user.toCharArray())));
    }

    /** A direct-path (read-only) session of the user. */
    protected Session direct(String p_user) throws RepositoryException
    {
        return keep(RepositoryImpl.getInstance("default").login(new SimpleCredentials(p_user, p_user.toCharArray())));
    }

    protected Session keep(Session p_session)
    {
        m_sessions.add(p_session);
        return p_session;
    }

    /** A new, saved top-level folder with a name no other test uses. */
    protected Node folder(Session p_session) throws RepositoryException
    {
        Node l_folder = p_session.getRootNode().addNode(getClass().getSimpleName() + COUNTER.incrementAndGet(), "nt:folder");
        p_session.save();
        return l_folder;
    }

    /** Adds an nt:file with text content below the node, unsaved. */
    protected static Node file(Node p_parent, String p_name, String p_text) throws RepositoryException
    {
        Node l_file = p_parent.addNode(p_name, "nt:file");
        Node l_content = l_file.addNode("jcr:content", "nt:resource");
        l_content.setProperty("jcr:data", new java.io.ByteArrayInputStream(p_text.getBytes()));
        l_content.setProperty("jcr:mimeType", "text/plain");
        l_content.setProperty("jcr:encoding", "UTF-8");
        l_content.setProperty("jcr:lastModified", java.util.Calendar.getInstance());
        return l_file;
    }

    @After
    public void logoutAll()
    {
        for (Session l_s : m_sessions)
        {
            if (l_s.isLive())
            {
                l_s.logout();
            }
        }
    }

    protected static Repository spiRepository() throws RepositoryException
    {
        return RepositoryFactory.newRepository();
    }
}
