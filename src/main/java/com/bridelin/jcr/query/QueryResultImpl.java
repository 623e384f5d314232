/*
 * Wraps the DASL result set of one executed query as a JCR QueryResult. Column names come from a
 * QueryInfo built at construction from the session info, the result set and the parsed statement.
 * getNodes and getRows each build a new MyIterator on the same DaslResultSet. The iterator reads
 * entries forward, maps each entry through the parsed statement to zero or more nodes, and loads
 * each node by UUID. A null result set gives an empty iteration.
 */
package com.bridelin.jcr.query;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.XyNode;
import com.bridelin.jcr.XySession;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.XyNodeInfo;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QueryInfo;
import org.apache.jackrabbit.value.LongValue;
import org.apache.jackrabbit.value.StringValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryResultImpl implements QueryResult
{
  private final static Logger LOG = LoggerFactory.getLogger(QueryResultImpl.class);

  /**
   * Null means the query produced no result set; the iterator then returns nothing.
   */
  @Nullable
  private final DaslResultSet m_result;

  private final XySession m_session;

  private final QueryInfo m_queryInfo;

  private final ParsedQueryStatement m_pqs;

  public static QueryResult getInstance(XySession p_session, @Nullable DaslResultSet p_result, ParsedQueryStatement p_pqs)
  {
    return new QueryResultImpl(p_session, p_result, p_pqs);
  }

    public String[] getColumnNames()
        throws RepositoryException
    {
       Name[] l_selected = m_queryInfo.getColumnNames();
       String[] l_result = new String[l_selected.length];
       for (int i = 0; i < l_result.length; i++)
       {
         // Names are turned into the session's prefixed form, so the order and count match
         // m_queryInfo.getColumnNames().
         l_result[i] = m_session.format(l_selected[i]);
       }
    return l_result;
    }

    public NodeIterator getNodes()
        throws RepositoryException
    {
      return new MyIterator(m_session, m_result, m_queryInfo.getColumnNames(), m_pqs);
    }

    public RowIterator getRows()
        throws RepositoryException
    {
      // MyIterator implements both NodeIterator and RowIterator, so this cast always succeeds.
      return (RowIterator)getNodes();
    }

  /**
   * Reads one node ahead: m_next holds the node that the next call returns, and it is null once
   * nothing is left, so hasNext never touches the result set. m_nextNodes queues the further nodes
   * when one entry maps to several.
   */
  private static class MyIterator implements NodeIterator, RowIterator
  {
    private final XySession m_session;
    private final DaslResultSet m_result;
    private final Name[] m_selected;
    private final ParsedQueryStatement m_pqs;
    /**
     * Counts the nodes returned or skipped so far; getPosition reports it.
     */
    private long m_index;
    @Nullable
    private Node m_next;
    private List<Node> m_nextNodes = new ArrayList<Node>();

    /**
     * Queued nodes are used first; only then are more entries read, passing over entries that map
     * to no node. A repository or Bridelin failure is logged and leaves m_next null, which ends
     * iteration.
     */
    private void makeNext()
    {
      try
      {
        // Cleared first, so that a thrown exception leaves null and iteration stops.
        m_next = null;
        if (!m_nextNodes.isEmpty())
        {
          m_next = m_nextNodes.remove(0);
        }
        else
        {
          // Keeps reading while entries yield no node. For example, if entry A maps to none and
          // entry B maps to two nodes, then A is passed over, B's first node becomes m_next, and
          // its second is queued and returned later without reading another entry.
          while ((m_next == null) && (m_result != null) && (m_result.nextEntry()))
          {
            FileSystemEntry l_entry = m_result.getCurrentEntry();
            XyNodeInfo[] l_nodes = m_pqs.getNodesFor(l_entry);
            for (int i = 0; i < l_nodes.length; i++)
            {
              m_nextNodes.add(m_session.getNodeByUUID(l_nodes[i].getId().getUniqueID()));
            }
            if (!m_nextNodes.isEmpty())
              m_next = m_nextNodes.remove(0);
          }
        }
      }
      catch (RepositoryException ex)
      {
        LOG.error("RE", ex);
      }
      catch (BridelinException ex)
      {
        LOG.error("XE", ex);
      }
    }

    public MyIterator(XySession p_session, DaslResultSet p_result, Name[] p_selected, ParsedQueryStatement p_pqs)
    {
      m_session = p_session;
      m_result = p_result;
      m_selected = p_selected;
      m_pqs = p_pqs;
      m_index = 0L;
      // Primes the lookahead, so building the iterator already reads from the result set.
      makeNext();
    }

    public Node nextNode()
    {
      Node l_result = m_next;
      if (l_result == null)
        throw new NoSuchElementException();
      m_index += 1L;
      makeNext();
      return l_result;
    }

    public Row nextRow()
    {
      Node l_result = m_next;
      if (l_result == null)
        throw new NoSuchElementException();
      m_index += 1L;
      makeNext();
      return new MyRow(l_result, m_selected);
    }

    public long getPosition()
    {
      return m_index;
    }

    public long getSize()
    {
      // Returns -1, which in JCR means the size is unknown; nodes are only found while iterating.
      return -1L;
    }

    /**
     * Each step adds to the position; NoSuchElementException is thrown as soon as no node is left
     * to skip.
     */
    public void skip(long p_skipNum)
    {
      // A zero or negative count does nothing. For skip(3) with two nodes left, the position rises
      // by 2 and the third step throws.
      for (long l_remaining = p_skipNum;l_remaining > 0L;l_remaining--)
      {
        if (m_next == null)
          throw new NoSuchElementException();
        m_index += 1L;
        makeNext();
      }
    }

    public boolean hasNext()
    {
      return m_next != null;
    }

    /**
     * Plain Iterator access yields Node objects, not rows.
     */
    public Object next()
    {
      return nextNode();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private static class MyRow implements Row
    {
      /**
       * The cast in the constructor means rows only work with this implementation's nodes.
       */
      private final XyNode m_node;
      private final Name[] m_selected;

      public MyRow(Node p_node, Name[] p_selected)
      {
        m_node = (XyNode)p_node;
        m_selected = p_selected;
      }

      public Value getValue(String p_name) throws RepositoryException
      {
        // The column name is parsed with the node's own session, so prefixes follow that session's
        // mappings.
        Name l_qn = ((XySession)m_node.getSession()).parseName(p_name);
        return getValue(l_qn);
      }

      private Value getValue(Name p_name) throws RepositoryException
      {
        // jcr:path gives the node's path as a string, and jcr:score always gives 0, whether or not
        // the column was selected.
        if (p_name.equals(NameConstants.JCR_PATH))
          return new StringValue(m_node.getPath());
        if (p_name.equals(NameConstants.JCR_SCORE))
        {
          // TODO figure out how to determine scores
          return new LongValue(0L);
        }
        // Any other column is read as a property of the node; a column the node lacks is null.
        try
        {
          return m_node.getProperty(p_name).getValue();
        }
        catch (PathNotFoundException ex)
        {
          return null;
        }
      }

      public Value[] getValues() throws RepositoryException
      {
        // Values follow the order of the selected columns; a missing property leaves null in its
        // slot.
        Value[] l_result = new Value[m_selected.length];
        for (int i = 0; i < l_result.length; i++)
        {
          l_result[i] = getValue(m_selected[i]);
        }
        return l_result;
      }

    }


  }

 // ------ Constructors ------

    private QueryResultImpl(XySession p_session, @Nullable DaslResultSet p_result, ParsedQueryStatement p_pqs)
    {
        m_session = p_session;
        m_result = p_result;
        // The QueryInfo is built once here, and every call to getColumnNames and getNodes reads
        // the same one.
        m_queryInfo = QueryInfoImpl.getInstance(p_session.getSessionInfo(), p_result, p_pqs);
        m_pqs = p_pqs;
    }


    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/QueryResultImpl.java#25 $");
    }


}
