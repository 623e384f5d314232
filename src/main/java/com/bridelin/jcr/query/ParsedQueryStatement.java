/*
 * Turns a JCR query statement into a DAV:basicsearch XML request plus a post-processing result
 * filter, runs the request, and narrows its hits. The constructor has the language's tree builder
 * parse the statement, then buildDaslStatement walks the tree twice: MyDaslVisitor writes the
 * scope, where and orderby elements into one DOM document, and MyFilterVisitor collects Clause
 * matchers over the same tree. The document is serialized once into m_basicsearch, which
 * getDaslStatement and format hand out later. executeAndReturnQueryInfo runs that request, and
 * getNodesFor applies the stored filter to each hit's resource and content nodes. Constructs the
 * visitors cannot translate surface as the two nested runtime exceptions, which the build step
 * maps to JCR exceptions.
 */
package com.bridelin.jcr.query;

import static com.bridelin.jcr.NameConstants.JCR_CONTENT;
import static com.bridelin.jcr.NameConstants.JCR_CREATED;
import static com.bridelin.jcr.NameConstants.JCR_DATA;
import static com.bridelin.jcr.NameConstants.JCR_ENCODING;
import static com.bridelin.jcr.NameConstants.JCR_LASTMODIFIED;
import static com.bridelin.jcr.NameConstants.JCR_MIMETYPE;
import static com.bridelin.jcr.NameConstants.JCR_PATH;
import static com.bridelin.jcr.NameConstants.JCR_SCORE;
import static com.bridelin.jcr.NameConstants.MIX_LOCKABLE;
import static com.bridelin.jcr.NameConstants.MIX_REFERENCEABLE;
import static com.bridelin.jcr.NameConstants.MIX_VERSIONABLE;
import static com.bridelin.jcr.NameConstants.NT_BASE;
import static com.bridelin.jcr.NameConstants.NT_FILE;
import static com.bridelin.jcr.NameConstants.NT_FOLDER;
import static com.bridelin.jcr.NameConstants.NT_HIERARCHYNODE;
import static com.bridelin.jcr.NameConstants.NT_RESOURCE;
import static com.bridelin.jcr.NameConstants.QN_XYT_WFSRESOURCE;
import static com.bridelin.jcr.NameConstants.QN_XYT_WFSROOT;
import static org.apache.jackrabbit.spi.commons.query.LocationStepQueryNode.EMPTY_NAME;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.query.DaslResultFilters.AndMatcher;
import com.bridelin.jcr.query.DaslResultFilters.Clause;
import com.bridelin.jcr.query.DaslResultFilters.NameMatcher;
import com.bridelin.jcr.query.DaslResultFilters.NodeTypeMatcher;
import com.bridelin.jcr.query.DaslResultFilters.NotMatcher;
import com.bridelin.jcr.query.DaslResultFilters.OrMatcher;
import com.bridelin.jcr.query.DaslResultFilters.RelationMatcher;
import com.bridelin.jcr.query.fulltext.LuceneQueryBuilder;
import com.bridelin.jcr.query.fulltext.TextSearchExpression;
import com.bridelin.jcr.query.fulltext.TextSearchParser;
import com.bridelin.jcr.query.fulltext.TextSearchSyntaxException;
import com.bridelin.jcr.spi.XyNodeInfo;
import com.bridelin.jcr.spi.XySessionInfo;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.dasl.api.ScopeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.query.InvalidQueryException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QueryInfo;
import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.query.AndQueryNode;
import org.apache.jackrabbit.spi.commons.query.DefaultQueryNodeFactory;
import org.apache.jackrabbit.spi.commons.query.DerefQueryNode;
import org.apache.jackrabbit.spi.commons.query.ExactQueryNode;
import org.apache.jackrabbit.spi.commons.query.LocationStepQueryNode;
import org.apache.jackrabbit.spi.commons.query.NodeTypeQueryNode;
import org.apache.jackrabbit.spi.commons.query.NotQueryNode;
import org.apache.jackrabbit.spi.commons.query.OrQueryNode;
import org.apache.jackrabbit.spi.commons.query.OrderQueryNode;
import org.apache.jackrabbit.spi.commons.query.PathQueryNode;
import org.apache.jackrabbit.spi.commons.query.PropertyFunctionQueryNode;
import org.apache.jackrabbit.spi.commons.query.QueryConstants;
import org.apache.jackrabbit.spi.commons.query.QueryNode;
import org.apache.jackrabbit.spi.commons.query.QueryNodeFactory;
import org.apache.jackrabbit.spi.commons.query.QueryNodeVisitor;
import org.apache.jackrabbit.spi.commons.query.QueryRootNode;
import org.apache.jackrabbit.spi.commons.query.RelationQueryNode;
import org.apache.jackrabbit.spi.commons.query.TextsearchQueryNode;
import org.apache.jackrabbit.util.ISO8601;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Internal representation of JCR parsed query statement.
 *
 * <p>
 * The SPI query tree is translated into a DAV:basicsearch request; a post-processing 
 * filter built from the same tree is applied to the candidate results.
 *
 * <p>
 * Not supported are exact queries, deref queries, ordering in the filter, and operands 
 * on location steps other than the last one.
 */
public final class ParsedQueryStatement
{

	/*------------------------------------------------------------------------------------*
	 | STATIC FACTORY METHOD
	 *------------------------------------------------------------------------------------*/

	public static ParsedQueryStatement getInstance(XySessionInfo p_sessionInfo, String p_language, String p_statement, NameResolver p_resolver)
	throws RepositoryException
	{
		// The whole translation happens inside the constructor, so an instance returned here
		// already holds its serialized request, selected properties and filter; a statement that
		// cannot be translated fails here with InvalidQueryException or
		// UnsupportedRepositoryOperationException, not at execution time.
		return new ParsedQueryStatement(p_sessionInfo, p_language, p_statement, p_resolver);
	}

	public DaslStatement getDaslStatement() 
	throws RepositoryException
	{
		try {
			// A new DaslStatement is parsed from the stored request text on each call, so repeated
			// executions start from the same UTF-8 bytes. UTF-8 is a charset every Java runtime
			// must support, which is why its exception is rethrown unchecked instead of being
			// declared.
			return new DaslStatement(new ByteArrayInputStream(m_basicsearch.getBytes("UTF-8")), m_sessionInfo.getContext(), true, false);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public String getLanguage()
	{
		return m_language;
	}

	public Name[] getSelectedProperties()
	{
		return m_selectedProperties;
	}

	public String getStatement()
	{
		return m_statement;
	}


	/**
	 * Maps one search hit to up to two JCR nodes: the node for the entry itself and, for files
	 * only, its content node. Each is kept only if the post-processing filter matches it; without
	 * a filter the resource node is kept, and the content node is kept whenever it exists. The
	 * result lists the resource node first and the content node second.
	 */
	public XyNodeInfo[] getNodesFor(FileSystemEntry p_entry)
	{
		try {
			IdMapper l_im = IdMapper.getInstance();
			XyNodeInfo l_resourceNode = m_sessionInfo.getXyNodeInfoByJcrId(l_im.forResource(p_entry));
			XyNodeInfo l_contentNode = (p_entry instanceof FileSystemFile)?m_sessionInfo.getXyNodeInfoByJcrId(l_im.forContent(p_entry)):null;

			// A null filter means the filter visitor produced no clause, so the resource node
			// passes unchecked.
			boolean l_includeResource = (m_postProcessingFilter==null)?true:m_postProcessingFilter.match(m_sessionInfo, l_resourceNode, m_resolver);
			// The null test on the content node comes first in the conjunction, so entries that
			// are not files are not handed to the filter at all.
			boolean l_includeContent = (m_postProcessingFilter==null)?(l_contentNode!=null):((l_contentNode!=null)&&(m_postProcessingFilter.match(m_sessionInfo, l_contentNode, m_resolver)));
			XyNodeInfo[] l_res;

			if (l_includeResource && l_includeContent) {
				l_res = new XyNodeInfo[2];
				l_res[0] = l_resourceNode;
				l_res[1] = l_contentNode;
			} else if (l_includeResource) {
				l_res = new XyNodeInfo[1];
				l_res[0] = l_resourceNode;
			} else if (l_includeContent) {
				l_res = new XyNodeInfo[1];
				l_res[0] = l_contentNode;
			} else {
				l_res = EMPTY_XNI;
			}

			return l_res;
		} catch (RepositoryException ex) {
			// A repository error while resolving either node drops the entry by returning the
			// shared empty array, so the error is not passed on to the caller.
			return EMPTY_XNI;
		}
	}

	/**
	 * Convert this parsed query statement into the requested query language, using the on-demand generated namespace
	 * resolver, and returns the string representation.  The DAV:basicsearch request is returned for the 
	 * dav-basicsearch language.
	 */
	public String format(Name p_language) 
	throws RepositoryException
	{
		// Only the dav-basicsearch local name in the xyt namespace returns the stored request
		// text; any other name is looked up as a query language, and its tree builder renders the
		// parsed tree m_query back to text with this statement's resolver.
		if ("http://www.bridelin.com/namespaces/StorageServer".equals(p_language.getNamespaceURI()) && "dav-basicsearch".equals(p_language.getLocalName())) {
			return m_basicsearch;
		} else {
			return QueryManagerSpiImpl.getQueryTreeBuilder(p_language.getLocalName()).toString(m_query, m_resolver);
		}
	}

	public QueryInfo executeAndReturnQueryInfo()
	throws RepositoryException
	{
		try {
			// The catches run in order: an unsearchable scope becomes an empty result, a
			// storage-layer exception is mapped to its JCR counterpart by ExceptionMapper, and
			// anything else is wrapped in a plain RepositoryException. The last two log the
			// original statement next to the generated request, so a failure can be tied to its
			// translation.
			DaslResultSet l_result = getDaslStatement().executeDaslQuery(false);
			return QueryInfoImpl.getInstance(m_sessionInfo, l_result, this);
		} catch (ScopeException ex) {
			/*
			 * the scope can't be searched, so the result is empty.
			 */
			LOG.debug("bad scope, building empty result", ex);
			// A null result set is handed to QueryInfoImpl to stand for no hits.
			return QueryInfoImpl.getInstance(m_sessionInfo, null, this);
		} catch (BridelinException ex) {
			LOG.error("on query execute of " + getStatement() + " - " + m_basicsearch, ex);
			throw ExceptionMapper.map(ex);
		} catch (Exception ex) {
			LOG.error("on query execute of " + getStatement() + " - " + m_basicsearch, ex);
			throw new RepositoryException(ex);
		}
	}

	/*========================================================================================
	 ==========================================================================================
	 | STATIC AND INSTANCE VARIABLES
	 ==========================================================================================
	 *========================================================================================*/

	//-------------------------------------------------------------------------------------
	//	constants
	//-------------------------------------------------------------------------------------
	
	private static final Logger LOG = LoggerFactory.getLogger(ParsedQueryStatement.class);
	
	//-------------------------------------------------------------------------------------
	// variables
	//-------------------------------------------------------------------------------------

	private final XySessionInfo m_sessionInfo; 
	/**
	 * Resolver supplied with the statement; format uses it to render the tree, and getNodesFor
	 * passes it to the filter's match calls.
	 */
	private final NameResolver m_resolver;
	private final String m_language;
	private final String m_statement;
	/**
	 * Parsed query tree, read by both visitors in buildDaslStatement and again by format.
	 */
	private final QueryRootNode m_query;

	/**
	 * Serialized request, assigned once at the end of buildDaslStatement; if the build throws, the
	 * constructor throws too and no instance is returned.
	 */
	private String m_basicsearch;
	/**
	 * Property list for result rows, built by computeSelectedProperties; it begins with jcr:path
	 * and contains jcr:score.
	 */
	private Name[] m_selectedProperties;
	
	/** executed after the DaslStatement returns results to further filter against the query. **/
	@Nullable
	private Clause m_postProcessingFilter;

	/**
	 * The fields are assigned before buildDaslStatement runs because the build reads m_query and
	 * m_sessionInfo through the instance rather than through its argument. The language string
	 * chooses the tree builder that parses the statement, and a parse error from it propagates
	 * unchanged.
	 */
	private ParsedQueryStatement(XySessionInfo p_sessionInfo, String p_language, String p_statement, NameResolver p_nsResolver)
	throws RepositoryException
	{
		m_sessionInfo = p_sessionInfo;
		m_language = p_language;
		m_statement = p_statement;
		m_resolver = p_nsResolver;
		m_query = QueryManagerSpiImpl.getQueryTreeBuilder(p_language).createQueryTree(p_statement, p_nsResolver, QNF);
		buildDaslStatement(m_query);
	}

	/**
	 * Node factory shared by every statement and passed to each createQueryTree call.
	 */
	private static final QueryNodeFactory QNF = new DefaultQueryNodeFactory(Collections.EMPTY_LIST);

	/**
	 * Zero-length result shared by getNodesFor for hits whose nodes are all filtered out or cannot
	 * be resolved.
	 */
	private static final XyNodeInfo[] EMPTY_XNI = new XyNodeInfo[0];

	private static final String NS_DAV = "DAV:";

	/**
	 * One transformer for the whole class, configured in the static block below; each use must
	 * hold its monitor, as buildDaslStatement does.
	 */
	private static final Transformer TRANSFORMER;

	static
	{
		try {
			// If no transformer can be created, class initialization fails with a
			// RuntimeException, so no statement can be built afterwards.
			TRANSFORMER = TransformerFactory.newInstance().newTransformer();
			TRANSFORMER.setOutputProperty(OutputKeys.METHOD, "xml");
			TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "no");
			TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		} catch (TransformerConfigurationException ex) {
			LOG.error("can't get XSLT transformer", ex);
			throw new RuntimeException("can't get XSLT transformer", ex);
		}
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/ParsedQueryStatement.java#65 $");
	}
	
	/** 
	 * Adds jcr:path and jcr:score to the selected properties and, when none are selected, 
	 * the single-valued properties of the queried node types and their supertypes.
	 **/
	private Name[] computeSelectedProperties(Name[] p_selected, List<Name> p_types) 
	throws RepositoryException
	{
		// The list starts as a copy of the query's selection, so the array passed in is left as it
		// was.
		List<Name> l_result = new ArrayList<Name>();
		l_result.addAll(Arrays.asList(p_selected));

		/* a particular properties list is not required;  
		 * we just return something that might be useful. */
		boolean l_addProps = (l_result.size() == 0);
		// l_addProps is taken before jcr:path and jcr:score are added, because afterwards the list
		// is never empty. Example: an empty selection gives [jcr:path, jcr:score] followed by the
		// single-valued properties of the types; a selection of [title] gives [jcr:path, title,
		// jcr:score] and nothing more.
		if (!l_result.contains(JCR_PATH)) {
			l_result.add(0, JCR_PATH);
		}
		if (!l_result.contains(JCR_SCORE)) {
			l_result.add(JCR_SCORE);
		}

		/* the node types come from the query; without any, nt:base is used. */
		List<Name> l_types = p_types;
		if (l_types.isEmpty()) {
			l_types = Collections.singletonList(NT_BASE);
		}

		// add the supertypes.
		int l_previousSize = 0;
		// Supertypes are added transitively. ListIterator.add inserts before the cursor, so a
		// supertype added in one pass is not visited in that pass, and the loop repeats until a
		// pass adds nothing. Example: types [A] where A extends B and B extends C: pass one gives
		// [A, B], pass two [A, B, C], pass three adds nothing and ends. The contains check keeps
		// each type once, so shared ancestors do not grow the list again.
		do {
			l_previousSize = l_types.size();
			for (ListIterator<Name> l_it = l_types.listIterator(); l_it.hasNext(); ) {
				Name l_type = l_it.next();
				// A type the definition factory does not know returns null; it stays in the list
				// but contributes no supertypes or properties.
				QNodeTypeDefinition l_ntd = m_sessionInfo.getQNodeTypeDefinitionFactory().get(l_type);
				if (l_ntd != null) {
					for (Name l_superType : l_ntd.getSupertypes()) {
						if (!l_types.contains(l_superType)) {
							l_it.add(l_superType);
						}
					}
				}
			}
		} while (l_types.size() != l_previousSize);

		// add the properties.
		if (l_addProps) {
			// Properties are added in type order, then declaration order, skipping names already
			// present, so a property declared on a type and again on its supertype appears once.
			for (Name l_type : l_types) {
				QNodeTypeDefinition l_ntd = m_sessionInfo.getQNodeTypeDefinitionFactory().get(l_type);
				if (l_ntd != null) {
					for (QPropertyDefinition l_propertyDef : l_ntd.getPropertyDefs()) {
						// Multi-valued definitions and definitions with a null name are left out.
						if (!l_propertyDef.isMultiple() && l_propertyDef.getName()!=null) { // we don't *do* multiple properties
							Name l_pn = l_propertyDef.getName();
							if (!l_result.contains(l_pn)) {
								l_result.add(l_pn);
							}
						}
					}
				}
			}
		}

		return l_result.toArray(new Name[l_result.size()]);
	}

	/** builds the DAV:basicsearch request and the post-processing filter. **/
	private void buildDaslStatement(QueryRootNode p_query)
	throws RepositoryException
	{
		try {
			// Namespace awareness is needed because the elements are created with createElementNS
			// and later matched by namespace URI and local name.
			DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
			l_dbf.setNamespaceAware(true);
			Document l_d = l_dbf.newDocumentBuilder().newDocument();

			// <searchrequest xmlns="DAV:" xmlns:xyt="...">
			Element l_searchRequest = l_d.createElementNS(NS_DAV, "searchrequest");
			// DAV: is declared as the default namespace and xyt as a prefix on the root, so the
			// serialized request binds the prefix used by the xyt:some-* operators.
			l_searchRequest.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NS_DAV);
			l_searchRequest.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xyt", "http://www.bridelin.com/namespaces/StorageServer");
			l_d.appendChild(l_searchRequest);

			// <basicsearch>
			Element l_basicSearch = l_d.createElementNS(NS_DAV, "basicsearch");
			l_searchRequest.appendChild(l_basicSearch);

			// select allprop, irrespective of the selected properties
			Element l_select = l_d.createElementNS(NS_DAV, "select");
			// allprop is requested whatever the query selected; the selection itself is only
			// recorded in m_selectedProperties.
			Element l_allprop = l_d.createElementNS(NS_DAV, "allprop");
			l_select.appendChild(l_allprop);
			l_basicSearch.appendChild(l_select);

			try {
				// The request visitor must walk the tree before getFromClause and getWhereClause
				// are called, since the scope path, depth and root flag it records decide both
				// clauses. From is appended before where, and orderby last and only when it has
				// children, giving the element order of a basicsearch body.
				MyDaslVisitor l_daslVis = new MyDaslVisitor(m_sessionInfo, l_d);
				m_query.accept(l_daslVis, null);
				l_basicSearch.appendChild(l_daslVis.getFromClause());
				l_basicSearch.appendChild(l_daslVis.getWhereClause());
				Element l_orderby = l_daslVis.getOrderBy();
				if (l_orderby!=null) {
					l_basicSearch.appendChild(l_orderby);
				}
				// Reads the visitor's selected properties and collected type names directly; both
				// are filled during the accept call above.
				m_selectedProperties = computeSelectedProperties(l_daslVis.m_selectedProperties, l_daslVis.m_types);
				
				// A second, independent walk of the same tree builds the filter; a node kind the
				// filter visitor throws for fails the whole build even though the request was
				// already assembled.
				MyFilterVisitor l_filterVis = new MyFilterVisitor();
				m_query.accept(l_filterVis, null);
				m_postProcessingFilter = l_filterVis.getFilter();
			} catch (DOMException ex) {
				// Visitor exceptions are unchecked so they can leave the QueryNodeVisitor methods;
				// here they become JCR exceptions: DOM errors and illegal queries turn into
				// InvalidQueryException, unsupported constructs into
				// UnsupportedRepositoryOperationException.
				throw new InvalidQueryException(ex);
			} catch (MyIllegalQueryException ex) {
				throw new InvalidQueryException(ex);
			} catch (MyUnsupportedQueryException ex) {
				throw new UnsupportedRepositoryOperationException(ex);
			}

			// Serialization writes to memory and is decoded with the same UTF-8 the transformer
			// was told to use, so the stored string matches the bytes getDaslStatement encodes
			// again.
			ByteArrayOutputStream l_os = new ByteArrayOutputStream();
			StreamResult l_stream = new StreamResult(l_os);

			// The output is serialized without an XML declaration or indentation, encoded as
			// UTF-8, by one statement at a time: the shared Transformer is not thread-safe.
			synchronized (TRANSFORMER) {
				TRANSFORMER.transform(new DOMSource(l_d), l_stream);
			}
			m_basicsearch = new String(l_os.toByteArray(), "UTF-8");

		} catch (UnsupportedEncodingException ex) {
			LOG.error("unexpected encoding exception", ex);
			throw new RepositoryException(ex);
		} catch (ParserConfigurationException ex) {
			LOG.error("unexpected XML exception", ex);
			throw new RepositoryException(ex);
		} catch (TransformerException ex) {
			LOG.debug("unexpected transformer exception", ex);
			throw new RepositoryException(ex);
		}
	}

	//-------------------------------------------------------------------------------------
	//	inner classes
	//-------------------------------------------------------------------------------------

	protected static class MyIllegalQueryException extends RuntimeException
	{
		/**
		 * Thrown for queries that cannot be interpreted, such as unparsable text searches, bad
		 * dates or value comparisons; buildDaslStatement turns it into InvalidQueryException.
		 */
		public MyIllegalQueryException(String p_message)
		{
			super(p_message);
		}
	}

	protected static class MyUnsupportedQueryException extends RuntimeException
	{
		/**
		 * Thrown for JCR constructs the translation does not handle; buildDaslStatement turns it
		 * into UnsupportedRepositoryOperationException.
		 */
		public MyUnsupportedQueryException(String p_message)
		{
			super(p_message);
		}
	}

	/**
	 * For providing filtering of the candidate result set using the WHERE clause. 
	 **/
	private static class MyFilterVisitor implements QueryNodeVisitor
	{
		/**
		 * Top-level clauses. The root visit passes this list down as the data argument, each visit
		 * appends to the list it receives, and getFilter joins the entries with an AND.
		 */
		private List<Clause> m_filters = new ArrayList<Clause>();

		@CheckForNull
		public Clause getFilter()
		{
			// Example: a path alone yields one NameMatcher, returned as is; a path whose last step
			// carries a property constraint yields the name matcher plus an AND of the operand
			// clauses, and the two are joined by a further AND.
			if (m_filters.isEmpty()) {
				return null;
			} else if (m_filters.size() == 1) {
				return m_filters.get(0);
			} else {
				return AndMatcher.getInstance(m_filters);
			}
		}

		// QueryRootNode
		public Object visit(QueryRootNode p_node, Object p_data) throws RepositoryException
		{
			// Only the location path is visited; the order node and the selected properties take
			// no part in filtering.
			p_node.getLocationNode().accept(this, m_filters);
			return p_data;
		}

		// OrQueryNode
		public Object visit(OrQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(OrQueryNode p_node, List<Clause> p_clauses)
		{
			// Operands are collected in a fresh list so they are grouped under the OR instead of
			// joining the caller's list; an operand that adds no clause, such as a full-text
			// condition, does not appear in the OR.
			List<Clause> l_clauses = new ArrayList<Clause>();
			traverse(p_node.getOperands(), l_clauses);
			p_clauses.add(OrMatcher.getInstance(l_clauses));
			return p_clauses;
		}

		// AndQueryNode
		public Object visit(AndQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(AndQueryNode p_node, List<Clause> p_clauses)
		{
			// As with OR, operands are grouped under their own AND, so the nesting of the query is
			// kept in the matcher tree.
			List<Clause> l_clauses = new ArrayList<Clause>();
			traverse(p_node.getOperands(), l_clauses);
			p_clauses.add(AndMatcher.getInstance(l_clauses));
			return p_clauses;
		}

		// NotQueryNode
		public Object visit(NotQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(NotQueryNode p_node, List<Clause> p_clauses)
		{
			// this would be dumb, but legal
			if (p_node.getNumOperands()==0) {
				// do nothing
			} else {
				List<Clause> l_clauses = new ArrayList<Clause>();
				traverse(p_node.getOperands(), l_clauses);
				// A not wraps only the clause from its first operand. An operand that adds no
				// clause (full text, nt:base) is left to the search request.
				if (!l_clauses.isEmpty()) p_clauses.add(NotMatcher.getInstance(l_clauses.get(0)));
			}
			return p_clauses;
		}

		// ExactQueryNode
		public Object visit(ExactQueryNode p_node, Object p_data)
		{
			// Any exact-value node makes the whole build fail with InvalidQueryException.
			throw new MyIllegalQueryException("exact queries not implemented");
		}

		// NodeTypeQueryNode
		public Object visit(NodeTypeQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(NodeTypeQueryNode p_node, List<Clause> p_clauses)
		{
			Name l_nt = p_node.getValue();
			// nt:base matches every node, so no clause is added for it; any other type name,
			// including those the request visitor ignores or maps to collection checks, becomes a
			// NodeTypeMatcher.
			if (!NT_BASE.equals(l_nt)) {
				p_clauses.add(NodeTypeMatcher.getInstance(l_nt));
			}
			return p_clauses;
		}

		// TextsearchQueryNode
		@CheckForNull
		public Object visit(TextsearchQueryNode p_node, Object p_data)
		{
			/*
			 * text matching is too expensive to test here, so no filter is added;
			 * the text search is left to the DAV:basicsearch request.
			 */
			return p_data;
		}

		// PathQueryNode
		public Object visit(PathQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(PathQueryNode p_node, List<Clause> p_clauses) 
		{
			// Builds one regular expression over the expanded names of all steps, plus a count of
			// the name tests seen. Each step adds '.*' if it is a descendant step, then a '/',
			// then either '[^/]*' for a wildcard or the quoted {namespace}local name; an empty
			// name test, meaning the root, resets the pattern to '/'.
			LocationStepQueryNode[] l_ls = p_node.getPathSteps();

			StringBuffer l_pathPattern = new StringBuffer();
			int l_nameMatches = 0;

			for (int i = 0; i < l_ls.length; i++) {
				// we don't support child nodes, only on last location step.
				if (l_ls[i].getNumOperands() != 0 && (i != l_ls.length - 1)) {
					throw new MyUnsupportedQueryException("unexpected operands on location step query node");
				}

				if (l_ls[i].getIncludeDescendants()) {
					l_pathPattern.append(".*");
				}
				// A slash is added only when the pattern does not already end in one, so the
				// root's '/' is not doubled.
				if (l_pathPattern.length()==0 || (l_pathPattern.charAt(l_pathPattern.length()-1)!='/')) {
					l_pathPattern.append("/");
				}

				Name l_name = l_ls[i].getNameTest();
				if (l_name == null) {
					++l_nameMatches;
					l_pathPattern.append("[^/]*");
				} else if (EMPTY_NAME.equals(l_name)) {
					l_pathPattern.setLength(0);
					l_pathPattern.append("/");
				} else {
					String l_expandedName = "{" + (l_name.getNamespaceURI() == null ? "" : l_name.getNamespaceURI()) + "}" + l_name.getLocalName();
					++l_nameMatches;
					l_pathPattern.append(Pattern.quote(l_expandedName));
				} 
			}

			LocationStepQueryNode l_last = l_ls[l_ls.length - 1];

			Clause l_clause;
			Name l_nametest = l_last.getNameTest();
			// If exactly one name test (a wildcard counts) was seen and it is a concrete name in
			// the last step, the plain name is matched. Otherwise the whole pattern is used.
			if (l_nametest!=null && !EMPTY_NAME.equals(l_nametest) && l_nameMatches==1) {
				l_clause = NameMatcher.getInstance(l_last.getNameTest());
			} else { // handle case where name test has more than one name test in pattern;
				// Example: steps a/b count two name tests, so the clause matches the pattern
				// '/\Q{}a\E/\Q{}b\E' instead of the plain name b.
				l_clause = NameMatcher.getInstance(Pattern.compile(l_pathPattern.toString()));
			}

			p_clauses.add(l_clause);

			List<Clause> l_children = new ArrayList<Clause>();
			// Only the last step's operands are filtered, because earlier steps with operands were
			// rejected in the loop; their clauses are joined by an AND added beside the name
			// clause.
			traverse(l_last.getOperands(), l_children);
			if (!l_children.isEmpty()) {
				p_clauses.add(AndMatcher.getInstance(l_children));
			}

			return p_clauses;
		}

		// LocationStepQueryNode
		public Object visit(LocationStepQueryNode p_node, Object p_data)
		{
			// Location steps are read only through their PathQueryNode; meeting one directly means
			// an unexpected tree shape.
			throw new MyUnsupportedQueryException("unexpected LocationStepQueryNode");
		}

		// RelationQueryNode
		public Object visit(RelationQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (List<Clause>) p_data);
		}
		private List<Clause> internalVisit(RelationQueryNode p_node, List<Clause> p_clauses)
		{
			// cast literal to appropriate type.
			Object l_val = null;
			// Numbers are compared as Double whether the literal was a long or a double, so 5 and
			// 5.0 become the same value; date literals stay as getDateValue returns them, and
			// every other type, string included, uses the string form.
			switch (p_node.getValueType()) {
				case QueryConstants.TYPE_LONG:
					l_val = Double.valueOf(p_node.getLongValue());
					break;
				case QueryConstants.TYPE_DOUBLE:
					l_val = Double.valueOf(p_node.getDoubleValue());
					break;
				case QueryConstants.TYPE_DATE:
					l_val = p_node.getDateValue();
					break;
				default:
					l_val = p_node.getStringValue();
					break;
			}
			// an upper-case or lower-case function applies to the property's value
			String l_function = null;
			// If several function operands are present the last one wins; with none, l_function
			// stays null and the comparison uses the raw value.
			for (QueryNode l_op : p_node.getOperands()) {
				if (l_op instanceof PropertyFunctionQueryNode) {
					l_function = ((PropertyFunctionQueryNode) l_op).getFunctionName();
				}
			}
			p_clauses.add(RelationMatcher.getInstance(p_node.getRelativePath(), p_node.getOperation(), l_val, l_function));
			return p_clauses;
		}

		// OrderQueryNode
		public Object visit(OrderQueryNode p_node, Object p_data)
		{
			// The root visit does not pass its order node to this visitor, so this is reached only
			// if an order node appears elsewhere in the tree.
			throw new MyUnsupportedQueryException("ordering not implemented");
		}

		// DerefQueryNode
		public Object visit(DerefQueryNode p_node, Object p_data)
		{
			throw new MyUnsupportedQueryException("deref not implemented");
		}

		// PropertyFunctionQueryNode
		public Object visit(PropertyFunctionQueryNode p_node, Object p_data)
		{
			throw new MyUnsupportedQueryException("propertyfunctionquery not implemented");
		}

		// ============================================================================================

		private Object traverse(QueryNode[] p_nodes, Object p_data)
		{
			// Each node's result becomes the data for the next, and a checked RepositoryException
			// from accept is rethrown unchecked as an illegal query, so it can leave visitor
			// methods that do not declare it.
			for (QueryNode l_node : p_nodes) {
				try {
					p_data = l_node.accept(this, p_data);
				} catch (RepositoryException ex) {
					throw new MyIllegalQueryException(ex.getMessage());
				}
			}
			return p_data;
		}
	}

	/**
	 * For providing DAV:basicsearch conversion.
	 */
	private static class MyDaslVisitor implements QueryNodeVisitor
	{
		private final XySessionInfo m_sessionInfo;
		/**
		 * Document every element is created in; nodes from another document could not be appended
		 * into this one.
		 */
		private final Document m_doc;
		/**
		 * Root of the where clause; visits append into it during the walk, and getWhereClause
		 * rewrites it afterwards.
		 */
		private final Element m_where;
		private final Element m_orderby;
		/**
		 * Every node type tested in the query, in visit order, including those that add no
		 * condition; the outer class reads it to compute the selected properties.
		 */
		private final List<Name> m_types = new ArrayList<Name>(); 

		public MyDaslVisitor(XySessionInfo p_sessionInfo, Document p_doc)
		{
			m_sessionInfo = p_sessionInfo;
			m_doc = p_doc;
			m_where = p_doc.createElementNS(NS_DAV, "where");
			m_orderby = p_doc.createElementNS(NS_DAV, "orderby");
		}

		/**
		 * Builds DAV:from with a single scope: an absolute URL made from the virtual server's
		 * first network address followed by the scope path, and the depth the path steps produced.
		 * It reads m_path and m_depth, so it must run after the tree walk.
		 */
		public Element getFromClause()
		{
			Element l_from = m_doc.createElementNS(NS_DAV, "from");
			Element l_scope = m_doc.createElementNS(NS_DAV, "scope");
			l_from.appendChild(l_scope);

			Element l_href = m_doc.createElementNS(NS_DAV, "href");

			/* 
			   Currently we simply use the first network address of the virtual server.
			 */
			String l_url = "http://localhost";
			try {
				NetworkAddress[] l_na = m_sessionInfo.getVirtualServer().findAllNetworkAddresses();
				if (l_na.length>0) {
					String l_scheme;
					switch (l_na[0].getProtocol()) {
						case 0: l_scheme = "http"; break;
						case 1: l_scheme = "https"; break;
						case 2: l_scheme = "smb"; break;
						default: l_scheme = "http"; break;
					}
					URI l_uri = new URI(l_scheme, null, l_na[0].getHost(), l_na[0].getPort(), null, null, null);
					l_url = l_uri.toASCIIString();
				}
			} catch (BridelinException ex) {
				// On a lookup failure the error is logged and the scope keeps the default URL
				// assigned above, so the request is still built.
				LOG.error("Unexpected exception getting the network address for virtual server '" + m_sessionInfo.getVirtualServer().getName() + "'; at least one needs to be configured.", ex);
			} catch (URISyntaxException ex) {
				LOG.error("Unexpected exception getting the network address for virtual server '" + m_sessionInfo.getVirtualServer().getName() + "'; at least one needs to be configured.", ex);
			}

			/*
			 * we support node type transformations that have JCR nodes separate from our filesystem paths; for 
			 * individual nodetype resolutions, we only look at the root, so the scope we use has to reflect that.
			 */

			String l_path;
			String l_depth;
			// A path marked with the '~' prefix and a jcr:root type test both scope to the root
			// alone at depth 0; for the marked path getWhereClause also replaces the condition
			// with constant false.
			if (m_path.startsWith(ILLEGALPATH)) {
				l_path = "/";
				l_depth = "0";
			} else if (m_justRoot) {
				l_path = "/";
				l_depth = "0";
			} else { 
				l_path = m_path;
				l_depth = m_depth;
			}

			// convert the path to an http-safe string.
			l_href.appendChild(m_doc.createTextNode(l_url + ServletUtil.string2HttpSafe(l_path)));
			l_scope.appendChild(l_href);

			Element l_elemdepth = m_doc.createElementNS(NS_DAV, "depth");
			l_elemdepth.appendChild(m_doc.createTextNode(l_depth));
			l_scope.appendChild(l_elemdepth);

			return l_from;
		}

		/**
		 * Used wherever the where clause needs a condition that holds; a fresh element is built on
		 * each call because a DOM node can have only one parent.
		 */
		private Element getConstTrue()
		{
			// <is-defined><prop><resourcetype/></prop></is-defined>
			Element l_isdefined = m_doc.createElementNS(NS_DAV, "is-defined");
			Element l_prop = m_doc.createElementNS(NS_DAV, "prop");
			Element l_resourcetype = m_doc.createElementNS(NS_DAV, "resourcetype");
			l_prop.appendChild(l_resourcetype);
			l_isdefined.appendChild(l_prop);
			return l_isdefined;
		}

		/**
		 * Negation of getConstTrue, used where a condition cannot match anything.
		 */
		private Element getConstFalse()
		{
			// <not><is-defined><prop><resourcetype/></prop></is-defined></not>
			Element l_not = m_doc.createElementNS(NS_DAV, "not");
			l_not.appendChild(getConstTrue());
			return l_not;
		}

		/**
		 * Name creation in eliminateSuperfluousNodes needs a non-null namespace, and elements
		 * without one report null.
		 */
		private String nullToEmptyString(@Nullable String p_ns) 
		{
			return (p_ns == null) ? "" : p_ns;
		}

		/** eliminate all untranslated nodes. **/
		private void handleUntranslatedStuff(Element p_start)
		{
			// The live NodeList is fetched again after each change; each round moves the first
			// marker one level up or removes it, so the loop ends once no marker is left. Example:
			// where/not/UNTRANSLATED becomes where/UNTRANSLATED, and the next round removes that
			// marker, moves its processing instruction into where and appends a constant-true
			// check.
			NodeList l_untranslated = p_start.getElementsByTagName("UNTRANSLATED");

			// Template for the constant-true check; a deep clone is appended each time it is used.
			Element l_isdefined = getConstTrue();

			while (l_untranslated.getLength() > 0) {
				Element l_un = (Element) l_untranslated.item(0);
				Element l_parent = (Element) l_un.getParentNode();

				if (l_parent.getLocalName().equals("not")) {
					// bypass the "not" - note this isn't correct.
					l_parent.getParentNode().insertBefore(l_un, l_parent);
					l_parent.getParentNode().removeChild(l_parent);
				} else if (l_parent.getLocalName().equals("or")) {
					// bypass the "or" - this isn't correct either.
					l_parent.getParentNode().insertBefore(l_un, l_parent);
					l_parent.getParentNode().removeChild(l_parent);
				} else if (l_parent.getLocalName().equals("and")) {
					// Inside an AND the marker is dropped, leaving that AND's other conditions in
					// place.
					l_parent.removeChild(l_un);
				} else if (l_parent.getLocalName().equals("where")) {
					l_parent.removeChild(l_un);
					Node l_nc = l_isdefined.cloneNode(true);
					l_parent.appendChild(l_un.getFirstChild());
					l_parent.appendChild(l_nc);
				} else {
					throw new MyUnsupportedQueryException("unexpected case: " + l_parent);
				}

				l_untranslated = p_start.getElementsByTagName("UNTRANSLATED");
			}
		}

		/** collapse nested "and" nodes, drop duplicate is-defined checks and single-child "and"/"or" nodes. **/
		private void eliminateSuperfluousNodes(Element p_start)
		{
			// let the children take care of themselves..

			for (Node l_child = p_start.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
				// Children are simplified first, so this level sees its subtrees already
				// collapsed.
				if (l_child instanceof Element) {
					eliminateSuperfluousNodes((Element) l_child);
				}
			}

			// <where><and>...</and><and>...</and></where> -> <where><and>...</and></where>

			boolean l_allAnd = true;
			int l_cnt = 0;
			for (Node l_child = p_start.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
				// Any child that is not a DAV:and, text nodes included, clears the flag.
				l_allAnd &= (NS_DAV.equals(l_child.getNamespaceURI()) && "and".equals(l_child.getLocalName()));
				++l_cnt;
			}

			// Example: where holding and(a,b) and and(c) becomes where holding one new and(a,b,c),
			// children moved in their original order.
			if (l_allAnd && l_cnt > 1) {
				Element l_container = p_start.getOwnerDocument().createElementNS(NS_DAV, "and");
				for (Node l_child = p_start.getFirstChild(); l_child != null; l_child = p_start.getFirstChild()) {
					// "and"
					Element l_elm = (Element) l_child;

					for (Node l_d = l_elm.getFirstChild(); l_d != null; l_d = l_elm.getFirstChild()) {
						l_container.appendChild(l_d);
					}
					l_child.getParentNode().removeChild(l_child);
				}
			
				// now go back through and eliminate duplicate conditions
				Name l_isDefinedCheck = null;
				// Compares is-defined checks by the qualified name of the property inside them; a
				// later check naming the same property as the first one found is removed from the
				// merged AND.
				for (Node l_child = l_container.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
					if (NS_DAV.equals(l_child.getNamespaceURI()) && "is-defined".equals(l_child.getLocalName())) {
						Element l_prop = (Element) l_child.getFirstChild();
						Name l_name = Consts.NF.create(nullToEmptyString(l_prop.getFirstChild().getNamespaceURI()), l_prop.getFirstChild().getLocalName());
						if (l_isDefinedCheck == null) {
							l_isDefinedCheck = l_name;
						} else if (l_isDefinedCheck.equals(l_name)) {
							Node l_remove = l_child;
							l_child = l_child.getNextSibling();
							l_container.removeChild(l_remove);
						}
					}
				}

				p_start.appendChild(l_container);
			}

			// note that if start only has one child, it really needs to be the top of the where clause.  we
			// also don't care about "not" or other ops.
			if (NS_DAV.equals(p_start.getNamespaceURI()) && ("and".equals(p_start.getLocalName()) || "or".equals(p_start.getLocalName()))) {
				// An empty AND or OR is removed; one with a single child is replaced by that
				// child, which is appended at the end of the parent, so a lone condition ends up
				// directly under its parent.
				if (p_start.getChildNodes().getLength()==0) {
					p_start.getParentNode().removeChild(p_start);
				} else if (p_start.getChildNodes().getLength()==1) {
					p_start.getParentNode().appendChild(p_start.getFirstChild());
					p_start.getParentNode().removeChild(p_start);
				}
			}
		}

		/**
		 * Finishes the where element in a fixed order: markers for untranslated constraints are
		 * resolved first, redundant and/or nodes are collapsed next, a display name test is joined
		 * on, and an empty clause finally gets the constant-true condition. Each step mutates
		 * m_where, so this is meant to run once, after the walk.
		 */
		public Element getWhereClause()
		{
			// A '~' path gets a where clause of constant false, and the conditions collected in
			// m_where are not used.
			if (m_path.startsWith(ILLEGALPATH)) {
				Element l_where = m_doc.createElementNS(NS_DAV, "where");
				l_where.appendChild(getConstFalse());
				return l_where;
			}

			handleUntranslatedStuff(m_where);
			eliminateSuperfluousNodes(m_where);	

			if (m_displaynametest!=null) {
				// <eq><prop><displayname/></prop><literal>value</literal></eq>
				Element l_eq = m_doc.createElementNS(NS_DAV, "eq");
				Element l_prop = m_doc.createElementNS(NS_DAV, "prop");
				l_prop.appendChild(m_doc.createElementNS(NS_DAV, "displayname"));
				Element l_literal = m_doc.createElementNS(NS_DAV, "literal");
				l_literal.appendChild(m_doc.createTextNode(m_displaynametest));
				l_eq.appendChild(l_prop);
				l_eq.appendChild(l_literal);

				// Only the first existing child of where is moved into the new AND beside the
				// display name test; the AND is then appended to where.
				if (m_where.hasChildNodes()) {
					Element l_and = m_doc.createElementNS(NS_DAV, "and");
					l_and.appendChild(l_eq);
					l_and.appendChild(m_where.getFirstChild());
					m_where.appendChild(l_and);
				} else {
					m_where.appendChild(l_eq);
				}
			}

			// a WHERE always needs *something* in it
			if (!m_where.hasChildNodes()) {
				m_where.appendChild(getConstTrue());
			}

			return m_where;
		}

		@CheckForNull
		public Element getOrderBy()
		{
			// Null when no order spec produced an element, such as an order on jcr:score alone, so
			// the caller leaves orderby out.
			if (m_orderby.hasChildNodes()) {
				return m_orderby;
			} else {
				return null;
			}
		}

		/*-------------------------------------------------------------------------------------
		 | VARIABLES
		 *------------------------------------------------------------------------------------*/
	
		private boolean m_onJcrContent = false;

		/**
		 * Scope path built by the path steps: null until a step sets it, then rooted at '/', or
		 * '~' followed by a name for an absolute path whose first step is a plain name.
		 */
		@Nullable
		private String m_path = null;
		/**
		 * Scope depth as DAV depth text, '0', '1' or 'infinity'; a wildcard step raises '0' to '1'
		 * and any other value to 'infinity'.
		 */
		private String m_depth = "0";
		/**
		 * Set when the query tests for the jcr:root type; the scope then shrinks to the root
		 * alone.
		 */
		private boolean m_justRoot = false;
		/**
		 * Plain name of a last descendant step; getWhereClause turns it into a DAV:displayname
		 * equality.
		 */
		@Nullable
		private String m_displaynametest = null;
		/**
		 * Selected properties copied from the root node; the outer class reads them after the
		 * walk.
		 */
		private Name[] m_selectedProperties;

		// QueryRootNode

		@CheckForNull
		public Object visit(QueryRootNode p_node, Object p_data) throws RepositoryException
		{
			// Selected properties are taken before the walk; the location path writes into
			// m_where, and the order node, if present, is visited directly into m_orderby without
			// going through accept.
			m_selectedProperties = p_node.getSelectProperties();
			p_node.getLocationNode().accept(this, m_where);
			OrderQueryNode l_order = p_node.getOrderNode();
			if (l_order != null) {
				visit(l_order, m_orderby);
			}
			return null;
		}

		// OrQueryNode

		public Object visit(OrQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}
		private Element internalVisit(OrQueryNode p_node, Element p_parent)
		{
			// XXX - we're really shoving everything *into* the where clause, which is incorrect.
			Element l_or = p_parent.getOwnerDocument().createElementNS(NS_DAV, "or");
			// The OR is attached before its operands are visited, so each operand's condition
			// lands inside it.
			p_parent.appendChild(l_or);
			traverse(p_node.getOperands(), l_or);
			return p_parent;
		}

		// AndQueryNode

		public Object visit(AndQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}
		private Element internalVisit(AndQueryNode p_node, Element p_parent) 
		{
			// XXX - we're really shoving everything *into* the where clause, which is incorrect.

			Element l_and = p_parent.getOwnerDocument().createElementNS(NS_DAV, "and");
			p_parent.appendChild(l_and);
			traverse(p_node.getOperands(), l_and);

			// An AND holding exactly one condition is replaced by that condition; an empty one
			// stays and is removed later by eliminateSuperfluousNodes.
			Node l_first = l_and.getFirstChild();
			if (l_first!=null && l_first.getNextSibling()==null) {
				p_parent.appendChild(l_first);
				p_parent.removeChild(l_and);
			}

			return p_parent;
		}

		// NotQueryNode

		public Object visit(NotQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}
		private Element internalVisit(NotQueryNode p_node, Element p_parent) 
		{
			// XXX - we're really shoving everything *into* the where clause, which is incorrect.
			if (p_node.getNumOperands()==0) {
				// do nothing
			} else {
				// NOT wraps every condition its operands produce; a NOT with no operands adds
				// nothing.
				Element l_not = p_parent.getOwnerDocument().createElementNS(NS_DAV, "not");
				p_parent.appendChild(l_not);
				traverse(p_node.getOperands(), l_not);
			}
			return p_parent;
		}

		// ExactQueryNode
		public Object visit(ExactQueryNode p_node, Object p_data)
		{
			// Exact-value nodes make the whole query unsupported.
			throw new MyUnsupportedQueryException("unimplemented visitor for: " + p_node.getClass().getName()); 
		}

		// NodeTypeQueryNode
		// FIXME - we allow much more than we should 
		public Object visit(NodeTypeQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}
		private Element internalVisit(NodeTypeQueryNode p_node, Element p_parent)
		{
			// Maps a type test to a DAV condition: types that hold for every resource add nothing,
			// file and resource types mean not a collection, folder means a collection,
			// mix:versionable means checked-in or checked-out is defined, a type in the
			// document-class namespace compares xyt:documentclass with its local name, and any
			// other type becomes constant false.
			Name l_nt = p_node.getValue();

			// jcr:root adds no condition itself; it sets m_justRoot so getFromClause scopes to the
			// root at depth 0.
			if (QN_XYT_WFSROOT.equals(l_nt)) {
				// no need to do anything, this is taken care of by the scope
				m_justRoot = true;
			} else if (QN_XYT_WFSRESOURCE.equals(l_nt)) {
				// ignore it - this is parallel to the jcr:content for all items
			} else if (MIX_REFERENCEABLE.equals(l_nt)) {
				// ignore it - everything is mix:referenceable 
			} else if (NT_HIERARCHYNODE.equals(l_nt)) {
				// ignore it - all nodes are nt:hierarchynode 
			} else if (NT_BASE.equals(l_nt)) {
				// everything is a nt:base
			} else if (MIX_LOCKABLE.equals(l_nt)) {
				// ignore it - everything is mix:lockable
			} else if (NT_FILE.equals(l_nt) || NT_RESOURCE.equals(l_nt)) {
				// files is "NOT the type of a collection"
				Element l_not = m_doc.createElementNS(NS_DAV, "not");
				Element l_isCollection = m_doc.createElementNS(NS_DAV, "is-collection");
				l_not.appendChild(l_isCollection);
				p_parent.appendChild(l_not);
			} else if (NT_FOLDER.equals(l_nt)) {
				// "is the type of a collection"
				Element l_isCollection = m_doc.createElementNS(NS_DAV, "is-collection");
				p_parent.appendChild(l_isCollection);
			} else if (MIX_VERSIONABLE.equals(l_nt)) {
				// if a resource is checked-out or checked-in, then return true
				Element l_or = m_doc.createElementNS(NS_DAV, "or");
				Element l_isDefined1 = m_doc.createElementNS(NS_DAV, "is-defined");
				Element l_isDefined2 = m_doc.createElementNS(NS_DAV, "is-defined");
				Element l_prop1 = m_doc.createElementNS(NS_DAV, "prop");
				Element l_prop2 = m_doc.createElementNS(NS_DAV, "prop");
				Element l_checkedIn = m_doc.createElementNS(NS_DAV, "checked-in");
				Element l_checkedOut = m_doc.createElementNS(NS_DAV, "checked-out");
				l_or.appendChild(l_isDefined1);
				l_or.appendChild(l_isDefined2);
				l_isDefined1.appendChild(l_prop1);
				l_isDefined2.appendChild(l_prop2);
				l_prop1.appendChild(l_checkedIn);
				l_prop2.appendChild(l_checkedOut);
				p_parent.appendChild(l_or);	
			} else if (l_nt.getNamespaceURI().equals(ClassificationManager.getDocumentClassPropertyNamespace(m_sessionInfo.getVirtualServer()))) {
				// documentclass really only equals a single local name of the same node.  
				// <eq><prop><documentclass/></prop><literal>localname</literal></eq>
				Element l_eq = m_doc.createElementNS(NS_DAV, "eq");
				// Example: a type with local name invoice in the document-class namespace yields
				// eq(prop(documentclass), literal 'invoice'); documentclass declares its own
				// namespace as default, so it serializes without a prefix.
				Element l_prop = m_doc.createElementNS(NS_DAV, "prop");
				Element l_documentclass = m_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "documentclass");
				l_documentclass.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.bridelin.com/namespaces/StorageServer");						
				Element l_literal = m_doc.createElementNS(NS_DAV, "literal");
				l_literal.appendChild(m_doc.createTextNode(l_nt.getLocalName()));
				l_eq.appendChild(l_prop);
				l_prop.appendChild(l_documentclass);
				l_eq.appendChild(l_literal);
				p_parent.appendChild(l_eq);
			} else {
				// A type with no mapping gets constant false, so this branch of the request
				// matches nothing.
				p_parent.appendChild(getConstFalse());
			}

			// Each type is recorded, including those that added no condition, because
			// computeSelectedProperties builds on all of them.
			m_types.add(l_nt);

			return p_parent;
		}

		private Element evaluateTextSearchExpression(Document p_doc, TextSearchExpression p_exp) 
		throws TextSearchSyntaxException
		{
			// The parsed expression is rendered in Lucene query syntax and sent as the text of
			// DAV:contains.
			Element l_contains = p_doc.createElementNS(NS_DAV, "contains");
			l_contains.appendChild(p_doc.createTextNode(LuceneQueryBuilder.generateLuceneQuery(p_exp)));
			return l_contains;
		}

		// TextsearchQueryNode
		public Object visit(TextsearchQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}

		/*
		 * text searching is done on the content, but we'll allow it on resources as well.  
		 * for jcr:content/jcr:data we just use the parent object.
		 */
		private static final Path P_JCR_DATA;
		private static final Path P_JCR_CONTENT;
		private static final Path P_JCR_CONTENT_JCR_DATA;
		/**
		 * Prefix that marks m_path as unusable; getFromClause and getWhereClause test for it with
		 * startsWith.
		 */
		private static final String ILLEGALPATH = "~";
		static {
			// Relative paths jcr:data, jcr:content and jcr:content/jcr:data, built once to be
			// compared with a text search's relative path.
			P_JCR_DATA = Consts.PF.create(JCR_DATA, 0);
			P_JCR_CONTENT = Consts.PF.create(JCR_CONTENT, 0);
			try {
				P_JCR_CONTENT_JCR_DATA = Consts.PF.create(P_JCR_CONTENT, JCR_DATA, true);
			} catch (RepositoryException ex) {
				throw new RuntimeException(ex);
			}
		}

		private Element internalVisit(TextsearchQueryNode p_node, Element p_parent)
		{
			// Accepted targets are no path at all, jcr:data once the path has stepped onto
			// jcr:content, and jcr:content or jcr:content/jcr:data otherwise. Example:
			// jcr:contains(jcr:content, 'x') on files is searched, while jcr:contains(@title, 'x')
			// adds constant false.
			Path l_relp = p_node.getRelativePath();

			boolean l_doTextSearch;

			if (l_relp==null) {
				/*
				 * there's always *something* in the scope that we traverse, so this is always true.
				 */
				l_doTextSearch = true;
			} else if (m_onJcrContent && P_JCR_DATA.equals(l_relp)) {
				/*
				 * we're already on jcr:content, so jcr:data is the content itself.
				 */
				l_doTextSearch = true;
			} else if (!m_onJcrContent && (P_JCR_CONTENT.equals(l_relp) || P_JCR_CONTENT_JCR_DATA.equals(l_relp))) {
				/*
				 * Note that jcr:content includes ALL properties of jcr:content, not just 
				 * jcr:data.
				 */
				l_doTextSearch = true;
			} else {
				l_doTextSearch = false;
			}

			if (l_doTextSearch) {
				try {
					// A text query that does not parse makes the whole statement illegal.
					TextSearchExpression l_exp = TextSearchParser.parse(p_node.getQuery());
					Document l_doc = p_parent.getOwnerDocument(); 
					p_parent.appendChild(evaluateTextSearchExpression(l_doc, l_exp));
				} catch (TextSearchSyntaxException ex) {
					throw new MyIllegalQueryException("illegal text query: " + ex.getMessage());
				}
			} else {
				// if we're trying to search outside this node, then nothing can possibly be returned.
				p_parent.appendChild(getConstFalse());
			}

			return p_parent;
		}

		// PathQueryNode

		public Object visit(PathQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}

		/**
		 * Walks the steps left to right, turning them into the scope path m_path, the depth
		 * m_depth, the jcr:content flag and possibly a display name test; only the last step may
		 * carry operands, which become conditions under a new AND.
		 */
		private Element internalVisit(PathQueryNode p_node, Element p_parent)
		{	
			LocationStepQueryNode[] l_ls = p_node.getPathSteps();

			// No steps leaves the scope untouched and adds no condition.
			if (l_ls.length==0) {
				return p_parent;
			}

			for (int i = 0; i < l_ls.length; i++) {
				// we don't support child nodes, only on last location step.
				if (l_ls[i].getNumOperands() != 0 && (i != l_ls.length - 1)) {
					throw new MyUnsupportedQueryException("unexpected operands on location step query node");
				}

				Name l_nameTest = l_ls[i].getNameTest();
				boolean l_descendants = l_ls[i].getIncludeDescendants();

				// only the first child, no index and the last index are accepted.
				int l_index = l_ls[i].getIndex();
				// Only three indexes are accepted: 1, LocationStepQueryNode.NONE (no index given) and
				// LocationStepQueryNode.LAST (last()). Any other index throws.
				if (l_index!=1 && l_index!=LocationStepQueryNode.LAST && l_index!=LocationStepQueryNode.NONE) {
					throw new MyUnsupportedQueryException("unsupported index " + l_index + " on location step");
				}

				if (l_nameTest == null) { 
					// [==null, true] nothing in the scope element
					// [==null, false] just "depth = 1"
					if (m_path==null) {
						// A wildcard step scopes from the root. Below anything but a single node
						// the depth becomes infinity and the post-processing filter's pattern
						// matches the steps exactly.
						m_path = "/";
					}
					m_depth = (l_descendants || !m_depth.equals("0"))?"infinity":"1";
				} else if (EMPTY_NAME.equals(l_nameTest)) {
					// [=={}, false] only the root
					if (l_descendants) {
						// The root name test is accepted only as the first path-setting step and
						// without descendants; anything else is unsupported.
						throw new MyUnsupportedQueryException("unexpected name test: " + l_nameTest);
					} else if (m_path!=null) {
						throw new MyUnsupportedQueryException("unexpected name test: " + l_nameTest);
					} else {
						m_path = "/";
						m_depth = "0";
					}
				} else if (JCR_CONTENT.equals(l_nameTest)) {
					/*
					 * [==jcr:content, true] everything in the scope from the root (scope returned the parent info)
					 * [==jcr:content, false] only the direct properties of this node.
					 */
					m_onJcrContent = true;
					// A jcr:content step does not extend m_path; it sets the flag read by the text
					// search translation and recomputes the depth from its own descendant flag.
					if (m_path==null) {
						m_path = "/";
					}
					m_depth = l_descendants?"infinity":"1";
				} else {
					// Only names without a namespace can become path segments or display names; a
					// name test with a namespace is unsupported.
					String l_ns = l_nameTest.getNamespaceURI();
					if (l_ns == null || l_ns.equals("")) {
						// a simpler cases - we assume the scope applies
						String l_localname = l_nameTest.getLocalName();
						if (!l_descendants) {
							if (m_path==null) {
								// only this element - (<nametest>, <child false>)
								if (p_node.isAbsolute()) {
									// An absolute path whose first step is a plain name gets the
									// '~' marker, which later turns the request into a root-only
									// scope with a false condition.
									m_path = ILLEGALPATH + l_localname;
								} else {
									// A relative first step is taken as a child of the root: foo
									// gives '/foo' at depth 0.
									m_path = "/";
									m_path = m_path + l_localname;
									m_depth = "0";
								}
							} else if (m_depth.equals("0")) {
								// While the depth is still '0', each further name is appended as a
								// path segment: foo/bar gives '/foo/bar'.
								if (!m_path.endsWith("/")) {
									m_path = m_path + "/";
								}
								m_path = m_path + l_localname;
								m_depth = "0";
							} else {
								// after a wildcard or descendant step the name is left to the
								// post-processing filter's pattern
								m_depth = "infinity";
							}
						} else {
							// A descendant name test cannot go into the scope path, so the depth
							// becomes infinity and, for the last step only, the name is matched as
							// DAV:displayname; names of earlier steps are left to the filter's
							// pattern.
							if (i==l_ls.length-1) {
								m_displaynametest = l_localname;
							}
							m_depth = "infinity";
							if (m_path==null) {
								m_path = "/";
							}
						}
					} else {
						throw new MyUnsupportedQueryException("unexpected name test: " + l_nameTest);
					}
				}
			}

			// must exist
			LocationStepQueryNode l_last = l_ls[l_ls.length - 1];

			// Conditions from the last step's operands are collected under a new AND appended to
			// the parent.
			Element l_and = m_doc.createElementNS(NS_DAV, "and");
			p_parent.appendChild(l_and);
			traverse(l_last.getOperands(), l_and);

			if (!l_and.hasChildNodes()) {
				p_parent.removeChild(p_parent.getFirstChild());
			}

			return p_parent;
		}

		// LocationStepQueryNode
		public Object visit(LocationStepQueryNode p_node, Object p_data)
		{
			throw new MyUnsupportedQueryException("unexpected LocationStepQueryNode");
		}

		/**
		 * Checks the element itself and then each ancestor up to the document, stopping at the
		 * first DAV:not.
		 */
		private boolean isBelowNegation(Element p_el)
		{
			boolean l_is = false;
			Node l_check = p_el;
			do {
				l_is |= (NS_DAV.equals(l_check.getNamespaceURI()) && "not".equals(l_check.getLocalName()));
				l_check = l_check.getParentNode();
			} while (l_check!=null && !l_is);
			return l_is;
		}

		// RelationQueryNode
		public Object visit(RelationQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}

		/*
		 * translates a property constraint into DAV:basicsearch operators; upper-case and lower-case
		 * function operands make the comparison caseless.
		 */
		private Element internalVisit(RelationQueryNode p_node, Element p_parent)
		{
			// Builds the single-value operator l_op, where l_opchild is the element that holds
			// prop and literal and differs from l_op only when a DAV:not wraps it, and, for
			// comparisons, an xyt:some-* twin for multi-valued properties. After choosing the
			// property element and the literal, it appends either an UNTRANSLATED marker for
			// properties still in the JCR namespace or the OR of both forms, guarded by is-defined
			// where needed.
			Document l_doc = p_parent.getOwnerDocument();

			// is the operand a function call?  we want to do matches against this case.
			boolean l_isupper = hasFunctionAsChild(p_node.getOperands(), PropertyFunctionQueryNode.UPPER_CASE);
			boolean l_islower = hasFunctionAsChild(p_node.getOperands(), PropertyFunctionQueryNode.LOWER_CASE);

			Element l_opchild;
			Element l_op;
			Element l_opchildMv;
			Element l_opMv;
			boolean l_hasLiteral;
			boolean l_needsIsDefinedCheck;

			/*
			   so, in general, we work against value of the property cast to the type of the operand.
			   we use some-XX where available for multi-value properties.
			 */

			switch (p_node.getOperation()) {
				case QueryConstants.OPERATION_EQ_VALUE:
				case QueryConstants.OPERATION_NE_VALUE:
				case QueryConstants.OPERATION_LT_VALUE:
				case QueryConstants.OPERATION_GT_VALUE:
				case QueryConstants.OPERATION_GE_VALUE:
				case QueryConstants.OPERATION_LE_VALUE: {
					// Value comparisons such as eq or ne are rejected as illegal; only the general
					// comparisons such as = and != are translated.
					throw new MyIllegalQueryException("value comparisons are not supported");
				}
				case QueryConstants.OPERATION_EQ_GENERAL: {
// <eq caseless="yes"><prop><caseprop/></prop><literal>filename.ext</literal></eq>
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "eq"); 
					// Example: fn:lower-case(@title) = 'abc' gives eq and xyt:some-eq, both with
					// caseless='yes' and each over prop title and literal 'abc'.
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-eq"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true;
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_GT_GENERAL: {
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "gt"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-gt"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_GE_GENERAL: {
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "gte"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-gte"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_LIKE: {
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "like"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-like"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_LT_GENERAL: {
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "lt"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-lt"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_LE_GENERAL: {
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "lte"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-lte"); 
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_NE_GENERAL: {
					// Inequality is not(eq) for the single-valued form, while the multi-valued
					// twin is xyt:some-ne on its own.
					l_op = l_doc.createElementNS(NS_DAV, "not");
					l_opchild = l_doc.createElementNS(NS_DAV, "eq"); 
					l_opMv = l_opchildMv = l_doc.createElementNS("http://www.bridelin.com/namespaces/StorageServer", "xyt:some-ne"); 
					l_op.appendChild(l_opchild);
					l_hasLiteral = true;
					l_needsIsDefinedCheck = true; 
					if (l_isupper || l_islower) {
						l_opchild.setAttribute("caseless", "yes");
						l_opchildMv.setAttribute("caseless", "yes");
					}
					break;
				}
				case QueryConstants.OPERATION_NULL: {
					// null means "not defined"
					l_op = l_doc.createElementNS(NS_DAV, "not");
					// Existence tests have no literal and no multi-valued twin: NULL is
					// not(is-defined) and NOT NULL is is-defined.
					l_opchild = l_doc.createElementNS(NS_DAV, "is-defined"); 
					l_opchildMv = null;
					l_opMv = null;
					l_op.appendChild(l_opchild);
					l_hasLiteral = false;
					l_needsIsDefinedCheck = false;
					break;
				}
				case QueryConstants.OPERATION_NOT_NULL: {
					// not null means "defined"
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "is-defined"); 
					l_opchildMv = null;
					l_opMv = null;
					l_hasLiteral = false;
					l_needsIsDefinedCheck = false;
					break;
				}
				default: {
					throw new MyUnsupportedQueryException("unknown operation: " + p_node.getOperation());
				}
			}

			String l_lit = null;
			if (l_hasLiteral) {
				// Only long, double and string literals can be written: 42 gives '42' and 1.5
				// gives '1.5'; a date literal reaches the default and is unsupported, while
				// jcr:created and jcr:lastModified below take ISO 8601 strings.
				switch (p_node.getValueType()) {
					case QueryConstants.TYPE_LONG:
						l_lit = Long.toString(p_node.getLongValue());
						break;
					case QueryConstants.TYPE_DOUBLE:
						l_lit = Double.toString(p_node.getDoubleValue());
						break;
					case QueryConstants.TYPE_STRING:
						l_lit = p_node.getStringValue();
						break;
					default:
						throw new MyUnsupportedQueryException("unknown value type: " + p_node.getValueType());
				}
			}

			// Caseless matching only works if the literal is already in the function's case: an
			// upper-case comparison with 'ABC' passes, while 'Abc' is rejected.
			if (l_isupper && !l_lit.toUpperCase(Locale.ENGLISH).equals(l_lit)) {
				throw new MyUnsupportedQueryException("literal value in upper-case conversion must be all uppercase");
			}
			if (l_islower && !l_lit.toLowerCase(Locale.ENGLISH).equals(l_lit)) {
				throw new MyUnsupportedQueryException("literal value in lower-case conversion must be all lowercase");
			}

			Element l_propElement = l_doc.createElementNS(NS_DAV, "prop");

			Path l_relPath = p_node.getRelativePath(); 
			Name l_property = null;

			// A relation must name a property path; one without a path is unsupported.
			if (l_relPath == null) {
				throw new MyUnsupportedQueryException("path missing on relation query");
			} 

			boolean l_isOnContent = false;
			try {
				// Depth 2 with jcr:content as the first element marks a property of the content
				// node, as in jcr:content/jcr:mimeType; the property name is taken from the last
				// element.
				l_isOnContent = ((l_relPath.getDepth()==2) && (l_relPath.getAncestor(1).getNameElement().getName().equals(JCR_CONTENT)));
				l_property = l_relPath.getNameElement().getName();
			} catch (PathNotFoundException ex) {
				throw new MyUnsupportedQueryException(ex.getMessage());
			}

			// there's no way to resolve arbitrary relative paths, except through jcr:content
			if (l_relPath.getDepth()<=2 && (l_relPath.getDepth()!=2 || l_isOnContent)) {
				Node l_orWith = null;

				Element l_propName;

				if (JCR_MIMETYPE.equals(l_property) && (m_onJcrContent || l_isOnContent)) {
					// On content, jcr:mimeType maps to DAV:getcontenttype and accepts only = and
					// !=. Besides the exact value, a LIKE on the value plus ';%' is added, so
					// 'image/gif' also matches 'image/gif;charset=x'; for != that LIKE gets its
					// own not.
					l_propName = l_doc.createElementNS(NS_DAV, "getcontenttype");
					l_opchildMv = null;
					l_opMv = null;

					if (!l_opchild.getLocalName().equals("eq")) {
						throw new MyUnsupportedQueryException("Unsupported operator on jcr:mimeType");
					}

					// also match content types with parameters:
					// <like><prop><getcontenttype/></prop><literal>image/gif;%</literal></like>
					l_orWith = l_doc.createElementNS(NS_DAV, "like"); 
					Element l_prop = l_doc.createElementNS(NS_DAV, "prop");
					l_prop.appendChild(l_propName.cloneNode(true));
					Element l_likeLiteral = l_doc.createElementNS(NS_DAV, "literal");
					l_likeLiteral.appendChild(l_doc.createTextNode(l_lit+";%"));
					l_orWith.appendChild(l_prop);
					l_orWith.appendChild(l_likeLiteral);

					if (l_op.getLocalName().equals("not")) {
						// we have to invert the operator 
						Node l_not = l_op.cloneNode(false);
						l_not.appendChild(l_orWith);
						l_orWith = l_not;
					}
				} else if (JCR_ENCODING.equals(l_property) && (m_onJcrContent || l_isOnContent)) {
					// jcr:encoding is read from the charset parameter of the content type: the
					// literal 'UTF-8' becomes LIKE '%charset=UTF-8'. Only = is accepted; the
					// negated form is rejected right after the operator is replaced.
					l_propName = l_doc.createElementNS(NS_DAV, "getcontenttype");
					l_opchildMv = null;
					l_opMv = null;

					if (!l_opchild.getLocalName().equals("eq")) {
						throw new MyUnsupportedQueryException("Unsupported operator on jcr:encoding"); 
					}

					boolean l_isNegated = (l_op!=l_opchild);
					l_op = l_opchild = l_doc.createElementNS(NS_DAV, "like"); 

					if (l_isNegated) {
						throw new MyUnsupportedQueryException("Unsupported operator on jcr:encoding"); 
					} else {
						l_lit = "%charset=" + l_lit;
					}
				} else if (JCR_CREATED.equals(l_property)) {
					// Dates use the DAV date properties: the ISO 8601 literal is parsed and
					// rewritten in the session's DAV date format, text that does not parse is
					// illegal, and no multi-valued twin is kept.
					l_propName = l_doc.createElementNS(NS_DAV, "creationdate"); 
					l_opchildMv = null;
					l_opMv = null;
					if (l_lit != null) {
						Calendar l_c = ISO8601.parse(l_lit);
						if (l_c == null) throw new MyIllegalQueryException("not an ISO 8601 date: " + l_lit);
						l_lit = m_sessionInfo.getDavDateFormat().format(l_c.getTime());
					}
				} else if (JCR_LASTMODIFIED.equals(l_property)) {
					l_propName = l_doc.createElementNS(NS_DAV, "getlastmodified"); 
					l_opchildMv = null;
					l_opMv = null;
					if (l_lit != null) {
						Calendar l_c = ISO8601.parse(l_lit);
						if (l_c == null) throw new MyIllegalQueryException("not an ISO 8601 date: " + l_lit);
						l_lit = m_sessionInfo.getDavDateFormat().format(l_c.getTime());
					}
				} else {
					// handle other cases
					l_propName = l_doc.createElementNS(l_property.getNamespaceURI(), l_property.getLocalName());
					l_propName.setAttribute("xmlns", l_property.getNamespaceURI());
				}

				l_propElement.appendChild(l_propName);
				// The prop and literal are cloned into the multi-valued twin because a DOM node
				// can belong to only one parent.
				l_opchild.appendChild(l_propElement);
				if (l_opchildMv!=null) {
					l_opchildMv.appendChild(l_propElement.cloneNode(true));
				}

				if (l_hasLiteral) {
					Element l_literal = l_doc.createElementNS(NS_DAV, "literal");
					l_literal.appendChild(l_doc.createTextNode(l_lit));
					l_opchild.appendChild(l_literal);
					if (l_opchildMv!=null) {
						l_opchildMv.appendChild(l_literal.cloneNode(true));
					}
				}

				// A property still in the JCR namespace has no DAV counterpart, so an UNTRANSLATED
				// marker holding a processing instruction is appended instead of the operator;
				// handleUntranslatedStuff resolves it when the where clause is finished.
				if ("http://www.jcp.org/jcr/1.0".equals(l_propName.getNamespaceURI())) {
					Element l_untranslated = l_doc.createElement("UNTRANSLATED");
					l_untranslated.appendChild(m_doc.createProcessingInstruction("jcrsearch", "property constraint on " + l_propName));
					p_parent.appendChild(l_untranslated);
				} else {
					/*
					 * we need to wrap both the single and multi-value relation so that we match in all
					 * cases.  so, we have an or of the operators.
					 *
					 * the is-defined wrapper is only for cases where we're below "not".
					 */

					Element l_singleValueOp = l_op;

					Element l_wrapper = l_op;

					// Example: @title != 'x' gives or(not(eq title 'x'), xyt:some-ne title 'x'),
					// and because the single-valued form is a not, that OR is then wrapped as
					// and(is-defined(title), or(...)).
					if (l_opMv!=null) {
						Element l_container = l_doc.createElementNS(NS_DAV, "or");
						l_container.appendChild(l_op);
						l_container.appendChild(l_opMv);

						l_wrapper = l_container;
						l_op = l_container; 
					}	

					if (l_orWith!=null) {
						Element l_container = l_doc.createElementNS(NS_DAV, "or");
						l_container.appendChild(l_op);
						l_container.appendChild(l_orWith);

						l_wrapper = l_container;
						l_op = l_container; 
					}

					if (l_needsIsDefinedCheck && (isBelowNegation(p_parent) || "not".equals(l_singleValueOp.getLocalName())) ) {
						l_wrapper = l_doc.createElementNS(NS_DAV, "and");
						Element l_isdefined = l_doc.createElementNS(NS_DAV, "is-defined");
						l_wrapper.appendChild(l_isdefined);
						l_isdefined.appendChild(l_propElement.cloneNode(true));
						l_wrapper.appendChild(l_op);
					}

					p_parent.appendChild(l_wrapper);
				}
			} else {
				throw new MyUnsupportedQueryException("unsupported relative path: " + l_relPath);
			}

			// Operands are visited after the condition is written; upper-case and lower-case
			// function operands return null there and add nothing to the parent.
			traverse(p_node.getOperands(), p_parent);
			return p_parent;
		}

		// OrderQueryNode
		public Object visit(OrderQueryNode p_node, Object p_data)
		{
			return internalVisit(p_node, (Element) p_data);
		}
		private Element internalVisit(OrderQueryNode p_node, Element p_parent)
		{
			// Each order spec becomes DAV:order with one prop, jcr:created and jcr:lastModified
			// renamed to their DAV properties, plus a descending marker when not ascending;
			// jcr:score specs are dropped, so ordering on score alone produces no orderby.
			OrderQueryNode.OrderSpec[] l_specs = p_node.getOrderSpecs();
			if (l_specs!=null) {
				for (OrderQueryNode.OrderSpec l_os : l_specs) {
					Name l_propname = l_os.getProperty();

					if (JCR_SCORE.equals(l_propname)) {
						// ignore it; we don't support ordering by relevance
					} else {
						Element l_order = m_doc.createElementNS(NS_DAV, "order");
						Element l_propElem = m_doc.createElementNS(NS_DAV, "prop");

						if (JCR_CREATED.equals(l_propname)) {
							l_propname = Consts.NF.create("DAV:", "creationdate");
						} else if (JCR_LASTMODIFIED.equals(l_propname)) {
							l_propname = Consts.NF.create("DAV:", "getlastmodified");
						}

						Element l_prop = m_doc.createElementNS(l_propname.getNamespaceURI(), l_propname.getLocalName());
						l_prop.setAttribute("xmlns", l_propname.getNamespaceURI());
						l_propElem.appendChild(l_prop);
						l_order.appendChild(l_propElem);

						if (!l_os.isAscending()) {
							l_order.appendChild(m_doc.createElementNS(NS_DAV, "descending"));
						}

						p_parent.appendChild(l_order);
					}
				}
			}
			return p_parent;
		}

		// DerefQueryNode
		public Object visit(DerefQueryNode p_node, Object p_data)
		{
			throw new MyUnsupportedQueryException("unimplemented visitor for: " + p_node.getClass().getName()); 
		}

		// ============================================================================================

		private Object traverse(QueryNode[] p_nodes, Object p_data)
		{
			// Threads each node's result into the next call and turns a checked
			// RepositoryException into an illegal query, as the filter visitor does.
			for (QueryNode l_node : p_nodes) {
				try {
					p_data = l_node.accept(this, p_data);
				} catch (RepositoryException ex) {
					throw new MyIllegalQueryException(ex.getMessage());
				}
			}
			return p_data;
		}

		private boolean hasFunctionAsChild(QueryNode[] p_nodes, String p_name)
		{
			// Looks only at direct operands and compares their function names exactly.
			for (QueryNode l_node : p_nodes) {
				if (l_node instanceof PropertyFunctionQueryNode) {
					if (((PropertyFunctionQueryNode)l_node).getFunctionName().equals(p_name)) {
						return true;
					}
				}
			}
			return false;
		}

		// PropertyFunctionQueryNode
		@CheckForNull
		public Object visit(PropertyFunctionQueryNode p_node, Object p_data)
		{
			/*
			 * we ignore this - it is handled on the parent relation 
			 */
			if (p_node.getParent() instanceof RelationQueryNode && p_node.getFunctionName().equals(PropertyFunctionQueryNode.UPPER_CASE)) {
				// Upper-case and lower-case functions directly under a relation add nothing here,
				// because the relation translation already set caseless; any other function or
				// placement is unsupported.
				return null;
			} else if (p_node.getParent() instanceof RelationQueryNode && p_node.getFunctionName().equals(PropertyFunctionQueryNode.LOWER_CASE)) { 
				return null;
			}

			throw new MyUnsupportedQueryException("propertyfunction not implemented");
		}

	} // end private class MyDaslVisitor
	
}
