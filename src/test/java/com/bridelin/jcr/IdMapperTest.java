/*
 * Checks IdMapper's string ids, which join a kind prefix (v, fr, fe, r, h) to a storage entry id
 * and, for versioned kinds, a version name; "v-3-42", for example, is version 3 of entry 42. The
 * tests build ids, extract the entry id and the version name, convert between kinds, and check
 * that bad ids raise ItemNotFoundException.
 */
package com.bridelin.jcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jcr.ItemNotFoundException;

import org.junit.Test;

/** The JCR id kinds built over storage entry ids. */
public class IdMapperTest
{
    private final IdMapper m_ids = IdMapper.getInstance();

    @Test
    public void buildsAndTakesApartEachKind() throws Exception
    {
        // forVersion takes the entry id first and the version name second, yet the built id puts
        // the version before the entry id.
        assertEquals("v-3-42", m_ids.forVersion("42", "3"));
        assertEquals("42", m_ids.getFileSystemEntryIdForJcrId("fr-3-42"));
        // An id built by forFrozenContent from entry 42 still yields 42 as its entry id.
        assertEquals("42", m_ids.getFileSystemEntryIdForJcrId(m_ids.forFrozenContent("42", "root")));
        assertEquals("3", m_ids.getVersionNameFromJcrId("fe-3-42"));
        assertEquals("fr-3-42", m_ids.getFrozenResourceNodeId("v-3-42"));
        assertEquals("r-42", m_ids.getResourceNodeId(m_ids.forContent("42")));
        assertEquals("h-42", m_ids.forVersionHistory("42"));
        assertTrue(m_ids.isFrozenNode("fr-1-42"));
        assertFalse(m_ids.isFrozenNode("fe-1-42"));
        assertTrue(m_ids.isVersionHistoryNode(m_ids.forVersionHistory("7")));
    }

    @Test
    public void refusesUnknownAndUnversionedIds()
    {
        // "x-42" has an unknown prefix and "42" has none; both must raise ItemNotFoundException
        // rather than return an id.
        for (String l_bad : new String[] { "x-42", "42" })
        {
            try
            {
                m_ids.getFileSystemEntryIdForJcrId(l_bad);
                fail("accepted " + l_bad);
            }
            catch (ItemNotFoundException ex)
            {
                // expected
            }
        }
        try
        {
            m_ids.getVersionNameFromJcrId("r-42");
            fail("version of a resource id");
        }
        catch (ItemNotFoundException ex)
        {
            // expected
        }
    }
}
