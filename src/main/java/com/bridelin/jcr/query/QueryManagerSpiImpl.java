package com.bridelin.jcr.query;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.spi.XySessionInfo;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.query.QueryTreeBuilderRegistry;

public final class QueryManagerSpiImpl
{
    /**
     * Read once when the class loads, from the Jackrabbit builder registry, and shared by every
     * instance.
     */
    private static final String[] LANGUAGES = QueryTreeBuilderRegistry.getSupportedLanguages();

    public static QueryManagerSpiImpl getInstance(XySessionInfo p_sessionInfo)
    {
        return new QueryManagerSpiImpl(p_sessionInfo);
    }

    public ParsedQueryStatement createQuery(String p_statement, String p_language, NameResolver p_resolver)
        throws RepositoryException
    {
      return ParsedQueryStatement.getInstance(m_sessionInfo, p_language, p_statement, p_resolver);
    }

    public String[] getSupportedQueryLanguages()
        throws RepositoryException
    {
        // Returns the shared static array itself, so callers must not modify it.
        return LANGUAGES;
    }

    /**
     * Exact, case-sensitive match against the registry list; a null language gives false.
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
