/*
 * Checks the jcr:contains text grammar end to end: the lucene helper parses each string with
 * TextSearchParser, and LuceneQueryBuilder turns the tree into Lucene syntax. Well-formed text
 * must give exactly the expected string, and malformed text must raise TextSearchSyntaxException.
 */
package com.bridelin.jcr.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bridelin.jcr.query.fulltext.LuceneQueryBuilder;
import com.bridelin.jcr.query.fulltext.TextSearchParser;
import com.bridelin.jcr.query.fulltext.TextSearchSyntaxException;

import org.junit.Test;

/** The jcr:contains grammar and its translation to Lucene. */
public class FullTextParserTest
{
    private static String lucene(String p_text) throws TextSearchSyntaxException
    {
        return LuceneQueryBuilder.generateLuceneQuery(TextSearchParser.parse(p_text));
    }

    @Test
    public void translatesTermsPhrasesOrAndExclusion() throws Exception
    {
        assertEquals("+\"fruit\"", lucene("fruit"));
        // Adjacent terms join with AND inside one OR branch, the space inside the phrase comes out
        // escaped, and -d becomes a prohibited clause.
        assertEquals("( ( +\"a\" ) AND ( +\"b\\ c\" ) ) OR ( -\"d\" )", lucene("a \"b c\" OR -d"));
        // A quoted OR is a plain term, not an operator.
        assertEquals("+\"OR\"", lucene("\"OR\""));
        assertEquals("+\"x\\-y\"", lucene("x\\-y"));
    }

    @Test
    public void rejectsMalformedText()
    {
        // Cases: a quote inside a word, an unclosed phrase, a bare operator, a trailing backslash,
        // and empty text.
        for (String l_bad : new String[] { "a\"b", "\"open", "OR", "end\\", "" })
        {
            try
            {
                lucene(l_bad);
                fail("accepted: " + l_bad);
            }
            catch (TextSearchSyntaxException ex)
            {
                // expected
            }
        }
    }
}
