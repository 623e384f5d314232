/*
 * Keeps the fixed query languages, XPath and SQL, together with the spi-commons tree builders for
 * them. It also turns statements into ParsedQueryStatement objects bound to one session's info.
 * The static members need no instance: getQueryTreeBuilder walks BUILDERS and isSupported checks
 * LANGUAGES. An instance only carries the session info into createQuery.
 */
package com.bridelin.jcr.query;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.spi.XySessionInfo;

import javax.jcr.RepositoryException;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;

import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.query.QueryTreeBuilder;

public final class QueryManagerSpiImpl
{
    /**
     * The query tree builders of spi-commons, named here because its QueryTreeBuilderRegistry looks
     * them up through javax.imageio's ServiceRegistry, which refuses them on Java 9 and later.
     */
    private static final QueryTreeBuilder[] BUILDERS = {
        new org.apache.jackrabbit.spi.commons.query.xpath.QueryBuilder(),
        new org.apache.jackrabbit.spi.commons.query.sql.QueryBuilder() };

    /**
     * The languages of BUILDERS, shared by every instance.
     */
    private static final String[] LANGUAGES = { Query.XPATH, Query.SQL };

    /**
     * Builders are tried in array order, and the first whose canHandle accepts the language is
     * returned, so XPath is checked before SQL. A language that no builder accepts ends in
     * InvalidQueryException with the language in its message.
     */
    public static QueryTreeBuilder getQueryTreeBuilder(String p_language) throws InvalidQueryException
    {
        for (QueryTreeBuilder l_builder : BUILDERS)
        {
            if (l_builder.canHandle(p_language))
            {
                return l_builder;
            }
        }
        throw new InvalidQueryException("Unsupported language: " + p_language);
    }

    public static QueryManagerSpiImpl getInstance(XySessionInfo p_sessionInfo)
    {
        return new QueryManagerSpiImpl(p_sessionInfo);
    }

    public ParsedQueryStatement createQuery(String p_statement, String p_language, NameResolver p_resolver)
        throws RepositoryException
    {
      // ParsedQueryStatement.getInstance takes the language before the statement, the reverse of
      // this method's own parameters.
      return ParsedQueryStatement.getInstance(m_sessionInfo, p_language, p_statement, p_resolver);
    }

    public String[] getSupportedQueryLanguages()
        throws RepositoryException
    {
        // This is the shared static array itself, so a caller that writes into it changes the
        // answer for every instance and for isSupported. Treat it as read-only.
        return LANGUAGES;
    }

    /**
     * Exact, case-sensitive match against LANGUAGES; a null language gives false.
     */
    public static boolean isSupported(String p_language)
    {
      for (int i = 0; i < LANGUAGES.length; i++)
      {
        if (LANGUAGES[i].equals(p_language))
        {
          return true;
        }
      }
      return false;
    }

    /**
     * This session info is passed to every statement parsed through this instance.
     */
    private final XySessionInfo m_sessionInfo;

    private QueryManagerSpiImpl(XySessionInfo p_sessionInfo)
    {
      m_sessionInfo = p_sessionInfo;
    }

    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/QueryManagerSpiImpl.java#6 $");
    }


}
