/*
 * Runs a fixed set of XPath and SQL queries over three files written once before the tests, and
 * checks that each query returns exactly the expected names in the expected order. The same
 * assertions run against one session from spi and one from direct for the same user. Row values,
 * column names, iterator skipping and rejection of a malformed statement are also covered. The
 * expected lists depend on the ranks, names and text set in writeContent, so changing that data
 * means changing every expectation.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queries. */
public class QueryTest extends JcrTestSupport
{
    /**
     * Name, not path, of the top folder shared by all queries; XPath statements prefix it with
     * "/jcr:root/" and SQL statements with "/".
     */
    private static String s_base;

    /**
     * Static, so it builds its own instance to reach the instance helpers. It writes apple.txt
     * with rank 3 and text "red fruit", banana.txt with rank 1 and "yellow fruit", and
     * deep/cherry.txt with rank 2, text "red stone" and no t:name. It saves, then logs out the
     * sessions it opened.
     */
    @BeforeClass
    public static void writeContent() throws Exception
    {
        QueryTest l_t = new QueryTest();
        Session l_s = l_t.spi("alice");
        ContentTest.registerTestNamespace(l_s);
        Node l_top = l_t.folder(l_s);
        s_base = l_top.getName();
        Node l_a = file(l_top, "apple.txt", "red fruit");
        l_a.setProperty("t:rank", 3L);
        l_a.setProperty("t:name", "Apple");
        Node l_b = file(l_top, "banana.txt", "yellow fruit");
        l_b.setProperty("t:rank", 1L);
        l_b.setProperty("t:name", "Banana");
        Node l_c = file(l_top.addNode("deep", "nt:folder"), "cherry.txt", "red stone");
        l_c.setProperty("t:rank", 2L);
        l_s.save();
        l_t.logoutAll();
    }

    /**
     * Collects node names in the order the result iterator yields them, so assertEquals on the
     * list also checks ordering.
     */
    private static List<String> names(QueryResult p_result) throws Exception
    {
        List<String> l_res = new ArrayList<String>();
        for (NodeIterator l_it = p_result.getNodes(); l_it.hasNext();)
        {
            l_res.add(l_it.nextNode().getName());
        }
        return l_res;
    }

    @Test
    public void findsExactlyTheMatchesInOrderOnBothPaths() throws Exception
    {
        for (Session l_s : new Session[] { spi("bob"), direct("bob") })
        {
            QueryManager l_qm = l_s.getWorkspace().getQueryManager();
            String l_root = "/jcr:root/" + s_base;
            // The descendant axis reaches all three files; ascending rank gives banana (1), cherry
            // (2), apple (3).
            assertEquals(Arrays.asList("banana.txt", "cherry.txt", "apple.txt"), names(l_qm.createQuery(
                l_root + "//element(*, nt:file) order by @t:rank", Query.XPATH).execute()));
            // A single slash limits the match to direct children, so cherry under deep is
            // excluded. The predicate keeps ranks 3 and 1, and descending order gives apple then
            // banana.
            assertEquals(Arrays.asList("apple.txt", "banana.txt"), names(l_qm.createQuery(
                l_root + "/element(*, nt:file)[@t:rank >= 1 and not(@t:rank = 2)] order by @t:rank descending", Query.XPATH).execute()));
            // Each path variant must find only cherry.txt, the one file below the deep folder.
            for (String l_step : new String[] { "//cherry.txt", "/*/cherry.txt", "//deep/cherry.txt", "/*/*" })
            {
                assertEquals(l_step, Arrays.asList("cherry.txt"), names(l_qm.createQuery(l_root + l_step, Query.XPATH).execute()));
            }
            // The jcr:path prefix keeps the SQL query inside this test's folder, and LOWER turns
            // "Apple" into "apple" before comparing.
            assertEquals(Arrays.asList("apple.txt"), names(l_qm.createQuery("select * from nt:file where jcr:path like '/" + s_base
                + "/%' and LOWER(t:name) = 'apple'", Query.SQL).execute()));
            assertEquals(Arrays.asList("banana.txt"), names(l_qm.createQuery(
                l_root + "//element(*, nt:file)[fn:upper-case(@t:name) = 'BANANA']", Query.XPATH).execute()));
            // Both apple ("red fruit") and cherry ("red stone") contain "red"; descending rank
            // puts apple (3) before cherry (2).
            assertEquals(Arrays.asList("apple.txt", "cherry.txt"), names(l_qm.createQuery(
                l_root + "//element(*, nt:file)[jcr:contains(., 'red')] order by @t:rank descending", Query.XPATH).execute()));
            // No node written here has t:string, so only rank < 3 selects: banana (1) and cherry
            // (2).
            assertEquals(Arrays.asList("banana.txt", "cherry.txt"), names(l_qm.createQuery(
                l_root + "//element(*, nt:file)[jcr:like(@t:string, '%') or @t:rank < 3] order by @t:rank", Query.XPATH).execute()));
            assertEquals(Arrays.asList("banana.txt"), names(l_qm.createQuery(
                l_root + "//element(*, nt:file)[not(jcr:contains(., 'red'))]", Query.XPATH).execute()));
            NodeIterator l_all = l_qm.createQuery(l_root + "//element(*, nt:file)", Query.XPATH).execute().getNodes();
            // Skipping all three matches must leave the iterator empty.
            l_all.skip(3);
            assertTrue(!l_all.hasNext());

            // The query selects cherry (rank 2) and apple (rank 3), in that order. The t:none
            // column is requested although no node has that property.
            Query l_sql = l_qm.createQuery("select t:rank, t:none from nt:file where jcr:path like '/" + s_base
                + "/%' and t:rank > 1 order by t:rank", Query.SQL);
            QueryResult l_result = l_sql.execute();
            // containsAll is used because the result may add further columns; jcr:path and
            // jcr:score must appear even though they are not selected.
            assertTrue(Arrays.asList(l_result.getColumnNames()).containsAll(Arrays.asList("t:rank", "jcr:path", "jcr:score")));
            RowIterator l_rows = l_result.getRows();
            Row l_row = l_rows.nextRow();
            assertEquals(2L, l_row.getValue("t:rank").getLong());
            // A selected column with no property on the node yields null instead of throwing.
            assertEquals(null, l_row.getValue("t:none"));
            assertEquals(l_result.getColumnNames().length, l_row.getValues().length);
            assertEquals("/" + s_base + "/deep/cherry.txt", l_row.getValue("jcr:path").getString());
            assertEquals("/" + s_base + "/apple.txt", l_rows.nextRow().getValue("jcr:path").getString());
            assertTrue(!l_rows.hasNext());
            try
            {
                // The predicate is left open; the resulting InvalidQueryException may come from
                // createQuery or execute, since both are inside the try.
                l_qm.createQuery(l_root + "//element(*, nt:file)[", Query.XPATH).execute();
                fail("malformed statement accepted");
            }
            catch (InvalidQueryException ex)
            {
                // expected
            }
        }
    }
}
