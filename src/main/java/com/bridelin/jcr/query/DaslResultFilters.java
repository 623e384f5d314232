package com.bridelin.jcr.query;

import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_EQ_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_EQ_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_GE_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_GE_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_GT_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_GT_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_LE_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_LE_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_LIKE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_LT_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_LT_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_NE_GENERAL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_NE_VALUE;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_NOT_NULL;
import static org.apache.jackrabbit.spi.commons.query.QueryConstants.OPERATION_NULL;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.XyNodeInfo;
import com.bridelin.jcr.spi.XyPropertyInfo;
import com.bridelin.jcr.spi.XySessionInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NamespaceException;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.conversion.ParsingPathResolver;
import org.apache.jackrabbit.spi.commons.query.PropertyFunctionQueryNode;
import org.apache.jackrabbit.util.ISO8601;

/**
 * The post-processing filter of a query: clauses built by ParsedQueryStatement from the query tree
 * and tested on every node that the DAV:basicsearch request returns, each node on its own.
 */
public final class DaslResultFilters
{

	static
	{
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/DaslResultFilters.java#1 $");
	}

	/**
	 * A condition on a single node.
	 */
	public interface Clause
	{
		/**
		 * @param p_si the session the node is read in
		 * @param p_node the candidate node
		 * @param p_resolver the query's name resolver, for literals written as JCR names or paths
		 */
		boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver) throws RepositoryException;
	}

	/**
	 * All clauses match; no clause at all matches every node.
	 */
	public static final class AndMatcher implements Clause
	{
		public static Clause getInstance(List<Clause> p_clauses)
		{
			return new AndMatcher(p_clauses);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		throws RepositoryException
		{
			for (Clause l_clause : m_clauses) {
				if (!l_clause.match(p_si, p_node, p_resolver)) {
					return false;
				}
			}
			return true;
		}

		private final List<Clause> m_clauses;

		private AndMatcher(List<Clause> p_clauses)
		{
			m_clauses = new ArrayList<Clause>(p_clauses);
		}
	}

	/**
	 * Any clause matches. An empty list matches every node: its operands were all conditions
	 * (text searches) that only the DAV:basicsearch request evaluates.
	 */
	public static final class OrMatcher implements Clause
	{
		public static Clause getInstance(List<Clause> p_clauses)
		{
			return new OrMatcher(p_clauses);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		throws RepositoryException
		{
			if (m_clauses.isEmpty()) {
				return true;
			}
			for (Clause l_clause : m_clauses) {
				if (l_clause.match(p_si, p_node, p_resolver)) {
					return true;
				}
			}
			return false;
		}

		private final List<Clause> m_clauses;

		private OrMatcher(List<Clause> p_clauses)
		{
			m_clauses = new ArrayList<Clause>(p_clauses);
		}
	}

	public static final class NotMatcher implements Clause
	{
		public static Clause getInstance(Clause p_clause)
		{
			return new NotMatcher(p_clause);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		throws RepositoryException
		{
			return !m_clause.match(p_si, p_node, p_resolver);
		}

		private final Clause m_clause;

		private NotMatcher(Clause p_clause)
		{
			m_clause = p_clause;
		}
	}

	/**
	 * Matches the node's name, or its whole path against a pattern. The pattern sees the path as
	 * "/" followed by the elements "{uri}local" joined by "/" (indexes left out); the root is "/".
	 */
	public static final class NameMatcher implements Clause
	{
		public static Clause getInstance(Name p_name)
		{
			return new NameMatcher(p_name, null);
		}

		public static Clause getInstance(Pattern p_pathPattern)
		{
			return new NameMatcher(null, p_pathPattern);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		{
			if (m_name != null) {
				return m_name.equals(p_node.getName());
			} else {
				return m_pattern.matcher(toPatternString(p_node.getPath())).matches();
			}
		}

		private static String toPatternString(Path p_path)
		{
			StringBuilder l_res = new StringBuilder();
			for (Path.Element l_elem : p_path.getElements()) {
				if (!l_elem.denotesRoot()) {
					Name l_name = l_elem.getName();
					l_res.append("/{").append(l_name.getNamespaceURI() == null ? "" : l_name.getNamespaceURI()).append('}').append(l_name.getLocalName());
				}
			}
			return (l_res.length() == 0) ? "/" : l_res.toString();
		}

		@Nullable
		private final Name m_name;
		@Nullable
		private final Pattern m_pattern;

		private NameMatcher(@Nullable Name p_name, @Nullable Pattern p_pattern)
		{
			m_name = p_name;
			m_pattern = p_pattern;
		}
	}

	/**
	 * The node's primary type or one of its mixins is the node type or a subtype of it.
	 */
	public static final class NodeTypeMatcher implements Clause
	{
		public static Clause getInstance(Name p_nodeType)
		{
			return new NodeTypeMatcher(p_nodeType);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		throws RepositoryException
		{
			return p_si.getQNodeTypeDefinitionFactory().isNodeType(m_nodeType, p_node.getNodetype(), p_node.getMixins());
		}

		private final Name m_nodeType;

		private NodeTypeMatcher(Name p_nodeType)
		{
			m_nodeType = p_nodeType;
		}
	}

	/**
	 * A comparison of a property, given by a path relative to the node (for example
	 * jcr:content/jcr:mimeType), with a literal: a Double (long and double literals), a Date, a
	 * String or null. The literal is compared in the property's type; a value that cannot be
	 * compared does not match. A multi-valued property matches the general comparisons and LIKE
	 * when any of its values does, the value comparisons never. LIKE takes % for any sequence, _ for
	 * one character and \ to escape the next one.
	 */
	public static final class RelationMatcher implements Clause
	{
		/** p_function is the upper-case or lower-case function applied to the value, or null. **/
		public static Clause getInstance(Path p_relPath, int p_operation, @Nullable Object p_value, @Nullable String p_function)
		{
			return new RelationMatcher(p_relPath, p_operation, p_value, p_function);
		}

		public boolean match(XySessionInfo p_si, XyNodeInfo p_node, NameResolver p_resolver)
		throws RepositoryException
		{
			XyPropertyInfo l_prop = resolveProperty(p_si, p_node);

			if (m_operation == OPERATION_NULL) {
				return l_prop == null;
			} else if (m_operation == OPERATION_NOT_NULL) {
				return l_prop != null;
			} else if (l_prop == null) {
				return false;
			}

			boolean l_isValueComparison = (m_operation == OPERATION_EQ_VALUE) || (m_operation == OPERATION_NE_VALUE) || (m_operation == OPERATION_LT_VALUE)
					|| (m_operation == OPERATION_GT_VALUE) || (m_operation == OPERATION_GE_VALUE) || (m_operation == OPERATION_LE_VALUE);
			if (l_isValueComparison && l_prop.isMultiValued()) {
				return false;
			}

			for (QValue l_value : l_prop.getValues()) {
				if (matchValue(l_value, p_resolver)) {
					return true;
				}
			}
			return false;
		}

		/** the property at the relative path, or null if it or a node on the way does not exist. **/
		@CheckForNull
		private XyPropertyInfo resolveProperty(XySessionInfo p_si, XyNodeInfo p_node)
		throws RepositoryException
		{
			Path.Element[] l_elems = m_relPath.getElements();
			XyNodeInfo l_node = p_node;
			try {
				for (int i = 0; i < l_elems.length - 1 && l_node != null; i++) {
					l_node = resolveNode(p_si, l_node, l_elems[i]);
				}
				return (l_node == null) ? null : l_node.getXyPropertyInfo(l_elems[l_elems.length - 1].getName());
			} catch (PathNotFoundException ex) {
				return null;
			} catch (ItemNotFoundException ex) {
				return null;
			}
		}

		@CheckForNull
		private static XyNodeInfo resolveNode(XySessionInfo p_si, XyNodeInfo p_node, Path.Element p_elem)
		throws RepositoryException
		{
			if (p_elem.denotesCurrent()) {
				return p_node;
			} else if (p_elem.denotesParent()) {
				return p_node.getPath().denotesRoot() ? null : p_si.getXyNodeInfoByPath(p_node.getPath().getAncestor(1));
			}

			Name l_name = p_elem.getName();
			int l_index = p_elem.getNormalizedIndex();
			for (ChildInfo l_ci : p_node.internalGetChildInfos()) {
				if (l_name.equals(l_ci.getName()) && l_index == l_ci.getIndex()) {
					if (l_ci.getUniqueID() != null) {
						return p_si.getXyNodeInfoByJcrId(l_ci.getUniqueID());
					} else {
						return p_si.getXyNodeInfoByPath(Consts.PF.create(p_node.getPath(), l_name, l_index, true));
					}
				}
			}
			return null;
		}

		private boolean matchValue(QValue p_value, NameResolver p_resolver)
		throws RepositoryException
		{
			if (m_operation == OPERATION_LIKE) {
				String l_str = (m_likePattern == null) ? null : applyFunction(stringOf(p_value, p_resolver));
				return (l_str != null) && m_likePattern.matcher(l_str).matches();
			}

			Integer l_cmp = compare(p_value, p_resolver);
			if (l_cmp == null) {
				return false;
			}
			int l_c = l_cmp.intValue();
			switch (m_operation) {
				case OPERATION_EQ_GENERAL:
				case OPERATION_EQ_VALUE:
					return l_c == 0;
				case OPERATION_NE_GENERAL:
				case OPERATION_NE_VALUE:
					return l_c != 0;
				case OPERATION_LT_GENERAL:
				case OPERATION_LT_VALUE:
					return l_c < 0;
				case OPERATION_LE_GENERAL:
				case OPERATION_LE_VALUE:
					return l_c <= 0;
				case OPERATION_GT_GENERAL:
				case OPERATION_GT_VALUE:
					return l_c > 0;
				case OPERATION_GE_GENERAL:
				case OPERATION_GE_VALUE:
					return l_c >= 0;
				default:
					return false;
			}
		}

		/** sign of (value - literal) in the property's type, or null if the two cannot be compared. **/
		@CheckForNull
		private Integer compare(QValue p_value, NameResolver p_resolver)
		throws RepositoryException
		{
			int l_type = p_value.getType();

			if (m_value instanceof Double) {
				double l_lit = ((Double) m_value).doubleValue();
				switch (l_type) {
					case PropertyType.LONG:
					case PropertyType.DOUBLE:
						return Integer.valueOf(Double.compare(p_value.getDouble(), l_lit));
					case PropertyType.STRING:
					case PropertyType.NAME:
					case PropertyType.PATH:
					case PropertyType.REFERENCE:
						Double l_d = parseDouble(p_value.getString());
						return (l_d == null) ? null : Integer.valueOf(Double.compare(l_d.doubleValue(), l_lit));
					default:
						return null;
				}
			} else if (m_value instanceof Date) {
				long l_lit = ((Date) m_value).getTime();
				switch (l_type) {
					case PropertyType.DATE:
						return Integer.valueOf(compareLongs(p_value.getCalendar().getTimeInMillis(), l_lit));
					case PropertyType.STRING:
						Calendar l_c = ISO8601.parse(p_value.getString());
						return (l_c == null) ? null : Integer.valueOf(compareLongs(l_c.getTimeInMillis(), l_lit));
					default:
						return null;
				}
			} else if (m_value instanceof String) {
				String l_lit = (String) m_value;
				switch (l_type) {
					case PropertyType.LONG:
					case PropertyType.DOUBLE:
						Double l_d = parseDouble(l_lit);
						return (l_d == null) ? null : Integer.valueOf(Double.compare(p_value.getDouble(), l_d.doubleValue()));
					case PropertyType.DATE:
						Calendar l_c = ISO8601.parse(l_lit);
						return (l_c == null) ? null : Integer.valueOf(compareLongs(p_value.getCalendar().getTimeInMillis(), l_c.getTimeInMillis()));
					case PropertyType.BOOLEAN:
						if (!"true".equalsIgnoreCase(l_lit) && !"false".equalsIgnoreCase(l_lit)) {
							return null;
						}
						boolean l_b = p_value.getBoolean();
						boolean l_bl = Boolean.parseBoolean(l_lit);
						return Integer.valueOf((l_b == l_bl) ? 0 : (l_b ? 1 : -1));
					case PropertyType.BINARY:
						return null;
					default:
						String l_str = applyFunction(stringOf(p_value, p_resolver));
						return (l_str == null) ? null : Integer.valueOf(l_str.compareTo(l_lit));
				}
			}
			return null;
		}

		/** the value as the query writes it: names and paths in JCR form; null for binaries. **/
		@CheckForNull
		private static String stringOf(QValue p_value, NameResolver p_resolver)
		throws RepositoryException
		{
			switch (p_value.getType()) {
				case PropertyType.BINARY:
					return null;
				case PropertyType.NAME:
					try {
						return p_resolver.getJCRName(p_value.getName());
					} catch (NamespaceException ex) {
						return p_value.getName().toString();
					}
				case PropertyType.PATH:
					try {
						return new ParsingPathResolver(Consts.PF, p_resolver).getJCRPath(p_value.getPath());
					} catch (NamespaceException ex) {
						return p_value.getString();
					}
				default:
					return p_value.getString();
			}
		}

		@CheckForNull
		private String applyFunction(@Nullable String p_str)
		{
			if (p_str == null || m_function == null) {
				return p_str;
			}
			return PropertyFunctionQueryNode.UPPER_CASE.equals(m_function) ? p_str.toUpperCase() : p_str.toLowerCase();
		}

		@CheckForNull
		private static Double parseDouble(String p_str)
		{
			try {
				return Double.valueOf(p_str.trim());
			} catch (NumberFormatException ex) {
				return null;
			}
		}

		private static int compareLongs(long p_a, long p_b)
		{
			return (p_a < p_b) ? -1 : ((p_a == p_b) ? 0 : 1);
		}

		/** LIKE literal to regular expression. **/
		private static Pattern likeToPattern(String p_like)
		{
			StringBuilder l_re = new StringBuilder();
			StringBuilder l_lit = new StringBuilder();
			boolean l_escaped = false;
			for (int i = 0; i < p_like.length(); i++) {
				char l_ch = p_like.charAt(i);
				if (l_escaped) {
					l_lit.append(l_ch);
					l_escaped = false;
				} else if (l_ch == '\\') {
					l_escaped = true;
				} else if (l_ch == '%' || l_ch == '_') {
					if (l_lit.length() > 0) {
						l_re.append(Pattern.quote(l_lit.toString()));
						l_lit.setLength(0);
					}
					l_re.append(l_ch == '%' ? ".*" : ".");
				} else {
					l_lit.append(l_ch);
				}
			}
			if (l_escaped) {
				l_lit.append('\\');
			}
			if (l_lit.length() > 0) {
				l_re.append(Pattern.quote(l_lit.toString()));
			}
			return Pattern.compile(l_re.toString(), Pattern.DOTALL);
		}

		private final Path m_relPath;
		private final int m_operation;
		@Nullable
		private final Object m_value;
		@Nullable
		private final String m_function;
		/** for LIKE with a String literal, else null. **/
		@Nullable
		private final Pattern m_likePattern;

		private RelationMatcher(Path p_relPath, int p_operation, @Nullable Object p_value, @Nullable String p_function)
		{
			m_relPath = p_relPath;
			m_operation = p_operation;
			m_value = p_value;
			m_function = p_function;
			m_likePattern = (p_operation == OPERATION_LIKE && p_value instanceof String) ? likeToPattern((String) p_value) : null;
		}
	}

	private DaslResultFilters()
	{
	}
}
