/*
 * Writes a folder holding one text file through a session from the factory, saves and logs out,
 * then opens a second session on the "default" repository instance and prints the folder and each
 * child's path, primary type and content. The write session must save before the read session
 * looks the folder up.
 */
import com.bridelin.jcr.RepositoryImpl;
import com.bridelin.jcr.api.RepositoryFactory;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

/**
 * Uses the library as a caller does: writes a folder and a file through the read-write path, then
 * reads them back through the direct path. Run it as the README says.
 */
public class Example
{
    public static void main(String[] p_args) throws Exception
    {
        Session l_writer = RepositoryFactory.newRepository().login(new SimpleCredentials("alice", "alice".toCharArray()));
        Node l_folder = l_writer.getRootNode().addNode("example", "nt:folder");
        Node l_file = l_folder.addNode("hello.txt", "nt:file");
        // An nt:file keeps its bytes in an nt:resource child named jcr:content, which needs
        // jcr:data, jcr:mimeType and jcr:lastModified.
        Node l_content = l_file.addNode("jcr:content", "nt:resource");
        l_content.setProperty("jcr:data", new ByteArrayInputStream("Hello, repository!".getBytes("UTF-8")));
        l_content.setProperty("jcr:mimeType", "text/plain");
        l_content.setProperty("jcr:lastModified", Calendar.getInstance());
        l_writer.save();
        l_writer.logout();

        Session l_reader = RepositoryImpl.getInstance("default").login(new SimpleCredentials("bob", "bob".toCharArray()));
        Node l_read = (Node) l_reader.getItem("/example");
        System.out.println(l_read.getPath() + " (" + l_read.getPrimaryNodeType().getName() + ")");
        for (NodeIterator l_it = l_read.getNodes(); l_it.hasNext();)
        {
            Node l_child = l_it.nextNode();
            // The relative path jcr:content/jcr:data is read from the child's content node. The
            // "\A" delimiter makes next() return the whole stream as one token, and it throws on
            // empty content.
            System.out.println(l_child.getPath() + " (" + l_child.getPrimaryNodeType().getName() + "): "
                + new java.util.Scanner(l_child.getProperty("jcr:content/jcr:data").getStream(), "UTF-8").useDelimiter("\\A").next());
        }
        l_reader.logout();
    }
}
