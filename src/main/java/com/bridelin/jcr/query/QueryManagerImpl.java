/*
 * Serves as a session's JCR query manager. Statement parsing goes to QueryImpl, and the language
 * list comes from a QueryManagerSpiImpl that the constructor builds from the session's info. Each
 * getInstance call returns a new manager, and getQuery refuses every node.
 */
package com.bridelin.jcr.query;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;

public final class QueryManagerImpl implements XyQueryManager
{
  private final XySession m_session;
  private final QueryManagerSpiImpl m_qm;

  public static XyQueryManager getInstance(XySession p_session)
  {
        return new QueryManagerImpl(p_session);
  }

    public Query createQuery(String p_statement, String p_language)
        throws RepositoryException
    {
      // QueryImpl.getInstance takes the language before the statement, the reverse of this
      // method's parameters, so keep the two swapped when editing the call.
      return QueryImpl.getInstance(m_session, p_language, p_statement, m_session.getNamePathResolver());
    }

    public Query getQuery(Node p_node)
        throws RepositoryException
    {
      throw new InvalidQueryException();
    }

    public String[] getSupportedQueryLanguages()
        throws RepositoryException
    {
      return m_qm.getSupportedQueryLanguages();
    }

    private QueryManagerImpl(XySession p_session)
    {
      m_session = p_session;
      // The SPI manager is built once per manager, and the language list is always answered
      // through it.
      m_qm = QueryManagerSpiImpl.getInstance(p_session.getSessionInfo());
    }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/QueryManagerImpl.java#11 $");
    }


}
