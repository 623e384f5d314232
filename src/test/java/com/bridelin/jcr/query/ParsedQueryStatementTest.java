/*
 * Tests how XPath and SQL statements become DAV:searchrequest bodies, and how queries run against
 * real content. The dasl helper builds a statement with QueryManagerSpiImpl.createQuery and
 * formats it, and assertDasl checks only that a fragment occurs in the result. The run helper
 * executes XPath through RepositoryServiceImpl.executeQuery and reduces each row to a path below
 * the test folder. Both helpers use the static session and folder name that writeContent sets up
 * before any test; dispose ends that session afterwards. Content is written by alice and queried
 * by bob.
 */
package com.bridelin.jcr.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.jcr.Consts;
import com.bridelin.jcr.JcrTestSupport;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.name.NamespaceResolverImpl;
import com.bridelin.jcr.spi.RepositoryServiceImpl;
import com.bridelin.jcr.spi.XySessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.query.InvalidQueryException;

import org.apache.jackrabbit.spi.QueryResultRow;
import org.apache.jackrabbit.spi.SessionInfo;
import org.apache.jackrabbit.spi.commons.conversion.ParsingNameResolver;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** XPath and SQL to DAV:searchrequest: scope, operators, DAV properties, node types, refusals, post-filter. */
public class ParsedQueryStatementTest extends JcrTestSupport
{
    /** The registered namespaces, and the prefixes fn, xs and dc (the document classes). */
    private static final NamespaceMapping NS = new NamespaceMapping(NamespaceResolverImpl.getInstance(NamespaceRegistryImpl.getInstance()));
    private static RepositoryServiceImpl s_rs;
    private static SessionInfo s_si;
    /**
     * Name of the folder created for this run; run scopes each query to it and strips it from the
     * result paths.
     */
    private static String s_base;

    @BeforeClass
    public static void writeContent() throws Exception
    {
        // The extra prefixes go into NS, which serves both the name resolver in dasl and the
        // prefix map passed to executeQuery.
        NS.setMapping("fn", "http://www.w3.org/2005/xpath-functions");
        NS.setMapping("xs", "http://www.w3.org/2001/XMLSchema");
        NS.setMapping("dc", "http://www.bridelin.com/namespaces/DocumentClasses/default");
        // spi and folder are instance methods of JcrTestSupport, so this static setup needs a
        // throwaway instance.
        ParsedQueryStatementTest l_t = new ParsedQueryStatementTest();
        Session l_s = l_t.spi("alice");
        Node l_top = l_t.folder(l_s);
        s_base = l_top.getName();
        // Ranks are apple 3, banana 1 and cherry 2, and plain.txt has none; the post-filter and
        // ordering tests depend on these values. Only apple has a name property, for the jcr:like
        // test.
        file(l_top, "apple.txt", "red").setProperty("rank", 3L);
        l_top.getNode("apple.txt").setProperty("name", "apple");
        file(l_top, "banana.txt", "yellow").setProperty("rank", 1L);
        file(l_top, "plain.txt", "none");
        // cherry.txt sits one level deeper, under the folder deep, so descendant queries must
        // reach it.
        file(l_top.addNode("deep", "nt:folder"), "cherry.txt", "red").setProperty("rank", 2L);
        l_s.save();
        // alice's sessions end before bob's session is obtained below, so every query runs as a
        // different user from the writer.
        l_t.logoutAll();
        s_rs = RepositoryServiceImpl.getInstance(null);
        s_si = s_rs.obtain(new SimpleCredentials("bob", "bob".toCharArray()), null);
    }

    @AfterClass
    public static void dispose() throws Exception
    {
        s_rs.dispose(s_si);
    }

    /** The DAV:searchrequest of the statement. */
    private static String dasl(String p_statement, String p_language) throws Exception
    {
        ParsedQueryStatement l_pqs = QueryManagerSpiImpl.getInstance((XySessionInfo) s_si).createQuery(p_statement, p_language,
            new ParsingNameResolver(Consts.NF, NS));
        // The statement is rendered in the dav-basicsearch grammar of the StorageServer namespace.
        return l_pqs.format(Consts.NF.create("http://www.bridelin.com/namespaces/StorageServer", "dav-basicsearch"));
    }

    private static void assertDasl(String p_expected, String p_xpath) throws Exception
    {
        String l_dasl = dasl(p_xpath, "xpath");
        // The whole DASL is the failure message, so a mismatch shows what was generated.
        assertTrue(l_dasl, l_dasl.contains(p_expected));
    }

    /** The paths below the test folder that the XPath below it finds, sorted unless ordered. */
    private static List<String> run(String p_xpath) throws Exception
    {
        List<String> l_res = new ArrayList<String>();
        // Each XPath is prefixed with /jcr:root/ and the folder name, so it searches only this
        // run's content.
        for (Iterator<?> l_it = s_rs.executeQuery(s_si, "/jcr:root/" + s_base + p_xpath, "xpath", NS.getPrefixToURIMapping()).getRows(); l_it.hasNext();)
        {
            String l_path = ((QueryResultRow) l_it.next()).getValues()[0].getString();
            // Namespace parts in braces are removed and tab separators become slashes, and then
            // the leading slash, folder name and next slash are dropped. For example, with folder
            // T, /T/deep/cherry.txt becomes deep/cherry.txt (substring from 1 + 2 = 3).
            l_res.add(l_path.replaceAll("\\{[^}]*\\}", "").replace('\t', '/').substring(s_base.length() + 2));
        }
        // With order by, the returned order is what is being tested, so it is left as is.
        if (!p_xpath.contains("order by"))
        {
            Collections.sort(l_res);
        }
        return l_res;
    }

    @Test
    public void scopesFollowTheLocationSteps() throws Exception
    {
        String l_href = "<scope><href>http://localhost:8080";
        // One step below /a gives depth 1, and // gives depth infinity.
        assertDasl(l_href + "/a</href><depth>1</depth>", "/jcr:root/a/*");
        assertDasl(l_href + "/a</href><depth>infinity</depth>", "/jcr:root/a//*");
        // A bare //n searches the whole tree and matches on the display name n.
        assertDasl(l_href + "/</href><depth>infinity</depth></scope></from><where><eq><prop><displayname/></prop><literal>n</literal></eq>", "//n");
        // A relative single step names the resource itself, at depth 0.
        assertDasl(l_href + "/b</href><depth>0</depth>", "b");
        // /a yields the root at depth 0 and the always-false condition that
        // nodeTypesBecomeResourceTests calls l_false.
        assertDasl(l_href + "/</href><depth>0</depth></scope></from><where><not><is-defined><prop><resourcetype/>", "/a");
    }

    @Test
    public void comparisonsPairTheDaslOperatorWithItsMultiValueForm() throws Exception
    {
        String l_p = "<prop><p xmlns=\"\"/></prop>";
        for (String[] l_op : new String[][] { { "=", "eq" }, { "<", "lt" }, { "<=", "lte" }, { ">", "gt" }, { ">=", "gte" } })
        {
            // Each comparison becomes an or of the plain DASL operator and its xyt:some-
            // counterpart, for example @p < 1.5 becomes lt or xyt:some-lt.
            assertDasl("<where><or><" + l_op[1] + ">" + l_p + "<literal>1.5</literal></" + l_op[1] + "><xyt:some-" + l_op[1] + ">", "//*[@p " + l_op[0] + " 1.5]");
        }
        // != also requires the property to exist, so a node without p never matches it.
        String l_ne = "<and><is-defined>" + l_p + "</is-defined><or><not><eq>" + l_p + "<literal>v</literal></eq></not><xyt:some-ne>";
        assertDasl("<where>" + l_ne, "//*[@p != 'v']");
        // not(=) negates the whole conjunction, which starts with is-defined.
        assertDasl("<where><not><and><is-defined>" + l_p + "</is-defined><or><eq>", "//*[not(@p = 'v')]");
        assertDasl("<where><or><is-defined>" + l_p + "</is-defined><not><is-defined>" + l_p + "</is-defined></not></or>", "//*[@p or not(@p)]");
        // upper-case on the property with an upper-case literal becomes caseless="yes" on both
        // operator forms.
        assertDasl("<eq caseless=\"yes\">" + l_p + "<literal>V</literal></eq><xyt:some-eq caseless=\"yes\">", "//*[fn:upper-case(@p) = 'V']");
    }

    @Test
    public void contentDatesAndOrderMapToDavProperties() throws Exception
    {
        String l_type = "<prop><getcontenttype/></prop>";
        // jcr:mimeType maps to getcontenttype, which matches either exactly or with parameters
        // after a semicolon.
        assertDasl("<where><or><eq>" + l_type + "<literal>text/plain</literal></eq><like>" + l_type + "<literal>text/plain;%</literal></like></or>",
            "//jcr:content[@jcr:mimeType = 'text/plain']");
        // jcr:encoding has no property of its own; it becomes a suffix match on the charset
        // parameter of the content type.
        assertDasl("<where><like>" + l_type + "<literal>%charset=UTF-8</literal></like></where>", "//*[jcr:content/@jcr:encoding = 'UTF-8']");
        // jcr:created maps to creationdate, with the milliseconds dropped. Ordering by @jcr:score
        // produces no order entry, and jcr:lastModified maps to getlastmodified.
        assertDasl("<where><gt><prop><creationdate/></prop><literal>2000-01-01T00:00:00Z</literal></gt></where><orderby><order><prop>"
            + "<getlastmodified/></prop><descending/></order></orderby>", "//*[@jcr:created > '2000-01-01T00:00:00.000Z'] order by @jcr:score, @jcr:lastModified descending");
    }

    @Test
    public void nodeTypesBecomeResourceTests() throws Exception
    {
        // In SQL, nt:folder becomes is-collection over the whole tree.
        assertTrue(dasl("select * from nt:folder", "sql").contains("<depth>infinity</depth></scope></from><where><is-collection/></where>"));
        assertDasl("<where><not><is-collection/></not></where>", "//element(*, nt:file)");
        // A dc: node type becomes a match on the documentclass property, using its local name.
        assertDasl("<where><eq><prop><documentclass xmlns=\"http://www.bridelin.com/namespaces/StorageServer\"/></prop><literal>Invoice</literal></eq>",
            "//element(*, dc:Invoice)");
        // mix:versionable holds when the resource has either checked-in or checked-out.
        assertDasl("<where><or><is-defined><prop><checked-in/></prop></is-defined><is-defined><prop><checked-out/>", "//element(*, mix:versionable)");
        // what can never match: an unknown type, a text search outside the node
        String l_false = "<where><not><is-defined><prop><resourcetype/></prop></is-defined></not></where>";
        assertDasl(l_false, "//element(*, nt:unstructured)");
        assertDasl(l_false, "//*[jcr:contains(@p, 'x')]");
    }

    @Test
    public void refusesWhatItCannotTranslate() throws Exception
    {
        Class<?> l_unsupported = UnsupportedRepositoryOperationException.class;
        // Cases: a predicate on an inner step, a position index, a dc: name as a path step,
        // upper-case compared with a lower-case literal, the value comparison eq, and an
        // unbalanced quote in the search text.
        Object[][] l_cases = { { "/jcr:root/a[@p]/b", l_unsupported }, { "/jcr:root/a/b[2]", l_unsupported }, { "/jcr:root/dc:x", l_unsupported },
            { "//*[fn:upper-case(@p) = 'v']", l_unsupported }, { "//*[@p eq 'v']", InvalidQueryException.class },
            { "//*[jcr:contains(., '\"v')]", InvalidQueryException.class } };
        for (Object[] l_case : l_cases)
        {
            try
            {
                dasl((String) l_case[0], "xpath");
                fail("accepted: " + l_case[0]);
            }
            catch (javax.jcr.RepositoryException ex)
            {
                // The exact class is compared, so a subclass of the expected exception fails the
                // test.
                assertEquals((String) l_case[0], l_case[1], ex.getClass());
            }
        }
    }

    @Test
    public void resultsPassThePostFilterNodeByNode() throws Exception
    {
        // plain.txt has no rank and cherry has rank 2, so only ranks 3 and 1 remain.
        assertEquals(Arrays.asList("apple.txt", "banana.txt"), run("//*[@rank != 2]"));
        // Ranks 2 and 1 match, and they are listed in descending order without sorting.
        assertEquals(Arrays.asList("deep/cherry.txt", "banana.txt"), run("//*[@rank <= 2] order by @rank descending"));
        assertEquals(Arrays.asList("deep"), run("//element(*, nt:folder)"));
        // Among files, only plain.txt lacks a rank.
        assertEquals(Arrays.asList("plain.txt"), run("//element(*, nt:file)[not(@rank)]"));
        // After the namespace part is stripped, jcr:content shows as content.
        assertEquals(Arrays.asList("apple.txt/content", "banana.txt/content", "deep/cherry.txt/content", "plain.txt/content"),
            run("//jcr:content[@jcr:mimeType = 'text/plain']"));
    }

    @Test
    public void likeMatchesByPattern() throws Exception
    {
        assertEquals(Arrays.asList("apple.txt"), run("//*[jcr:like(@name, 'app%')]"));
    }

}
