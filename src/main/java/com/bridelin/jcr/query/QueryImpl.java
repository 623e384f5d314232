package com.bridelin.jcr.query;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.XySession;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.ScopeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query of the direct JCR path. The statement is parsed when the query is created, so an invalid
 * statement fails there; every execute() runs it again.
 */
public final class QueryImpl implements XyQuery
{

	static
	{
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/QueryImpl.java#1 $");
	}

	public static XyQuery getInstance(XySession p_session, String p_language, String p_statement, NamePathResolver p_resolver)
	throws RepositoryException
	{
		ParsedQueryStatement l_pqs = QueryManagerSpiImpl.getInstance(p_session.getSessionInfo()).createQuery(p_statement, p_language, p_resolver);
		return new QueryImpl(p_session, l_pqs, p_resolver);
	}

	public QueryResult execute()
	throws RepositoryException
	{
		DaslResultSet l_result;
		try {
			l_result = m_pqs.getDaslStatement().executeDaslQuery(false);
		} catch (ScopeException ex) {
			// the scope can't be searched, so the result is empty.
			LOG.debug("bad scope, building empty result", ex);
			l_result = null;
		} catch (BridelinException ex) {
			LOG.error("on query execute of " + getStatement(), ex);
			throw ExceptionMapper.map(ex);
		}
		return QueryResultImpl.getInstance(m_session, l_result, m_pqs);
	}

	public String getStatement()
	{
		return m_pqs.getStatement();
	}

	public String getLanguage()
	{
		return m_pqs.getLanguage();
	}

	/**
	 * Queries are never stored as nodes.
	 */
	public String getStoredQueryPath()
	throws ItemNotFoundException
	{
		throw new ItemNotFoundException("query is not stored");
	}

	public Node storeAsNode(String p_absPath)
	throws UnsupportedRepositoryOperationException
	{
		throw new UnsupportedRepositoryOperationException("storing queries as nodes is not supported");
	}

	public ParsedQueryStatement getParsedQueryStatement()
	{
		return m_pqs;
	}

	/**
	 * Every "{uri}local" becomes the session's JCR name for it; in a path, each element is replaced
	 * on its own, which gives the JCR path.
	 */
	public String format(String p_statement)
	throws RepositoryException
	{
		Matcher l_m = EXPANDED_NAME.matcher(p_statement);
		StringBuffer l_res = new StringBuffer();
		while (l_m.find()) {
			String l_jcrName = m_resolver.getJCRName(Consts.NF.create(l_m.group(1), l_m.group(2)));
			l_m.appendReplacement(l_res, Matcher.quoteReplacement(l_jcrName));
		}
		l_m.appendTail(l_res);
		return l_res.toString();
	}

	/*-------------------------------------------------------------------------------------
	 | implementation
	 *------------------------------------------------------------------------------------*/

	private static final Logger LOG = LoggerFactory.getLogger(QueryImpl.class);

	/** "{uri}local"; the local name ends at a character that no JCR name or a statement's token may hold. **/
	private static final Pattern EXPANDED_NAME = Pattern.compile("\\{([^{}]*)\\}([^/:\\[\\]*'\"|\\s(),=<>!{}@]+)");

	private final XySession m_session;
	private final ParsedQueryStatement m_pqs;
	private final NamePathResolver m_resolver;

	private QueryImpl(XySession p_session, ParsedQueryStatement p_pqs, NamePathResolver p_resolver)
	{
		m_session = p_session;
		m_pqs = p_pqs;
		m_resolver = p_resolver;
	}
}
