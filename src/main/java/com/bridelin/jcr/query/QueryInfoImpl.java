package com.bridelin.jcr.query;

import static com.bridelin.jcr.NameConstants.JCR_PATH;
import static com.bridelin.jcr.NameConstants.JCR_SCORE;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.QValueFactoryImpl;
import com.bridelin.jcr.spi.XyNodeInfo;
import com.bridelin.jcr.spi.XyPropertyInfo;
import com.bridelin.jcr.spi.XySessionInfo;
import com.bridelin.webdav.dasl.api.DaslResultSet;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.RangeIterator;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.QueryInfo;
import org.apache.jackrabbit.spi.QueryResultRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPI view of an executed query: one row per node that ParsedQueryStatement.getNodesFor yields for
 * the entries of the DASL result, with the selected properties as columns.
 *
 * <p>
 * The result set is only read by the first getRows(), never by getInstance: QueryResultImpl hands
 * the same result set to this class and iterates it itself.
 */
public final class QueryInfoImpl implements QueryInfo, XyQueryInfo
{

	static
	{
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/query/QueryInfoImpl.java#1 $");
	}

	public static QueryInfo getInstance(XySessionInfo p_sessionInfo, @Nullable DaslResultSet p_result, ParsedQueryStatement p_pqs)
	{
		// the session is the statement's own (p_pqs reads the nodes through it)
		return new QueryInfoImpl(p_result, p_pqs);
	}

	public Name[] getColumnNames()
	{
		return m_pqs.getSelectedProperties();
	}

	/**
	 * The rows are read from the result set on the first call (from its first entry on) and kept,
	 * so every call returns all of them.
	 */
	public RangeIterator getRows()
	{
		if (m_rows == null) {
			m_rows = readRows();
		}
		return new RangeIteratorAdapter(m_rows);
	}

	/**
	 * The statement in the query language named p_language (see ParsedQueryStatement.format).
	 */
	public String format(Name p_language)
	throws RepositoryException
	{
		return m_pqs.format(p_language);
	}

	/*-------------------------------------------------------------------------------------
	 | implementation
	 *------------------------------------------------------------------------------------*/

	private static final Logger LOG = LoggerFactory.getLogger(QueryInfoImpl.class);

	@Nullable
	private final DaslResultSet m_result;
	private final ParsedQueryStatement m_pqs;
	@Nullable
	private List<QueryResultRow> m_rows;

	private QueryInfoImpl(@Nullable DaslResultSet p_result, ParsedQueryStatement p_pqs)
	{
		m_result = p_result;
		m_pqs = p_pqs;
	}

	/** a failure of the result set is logged and ends the rows, as in QueryResultImpl. **/
	private List<QueryResultRow> readRows()
	{
		List<QueryResultRow> l_rows = new ArrayList<QueryResultRow>();
		if (m_result == null) {
			return l_rows;
		}
		Name[] l_columns = getColumnNames();
		try {
			m_result.beforeFirst();
			while (m_result.nextEntry()) {
				for (XyNodeInfo l_node : m_pqs.getNodesFor(m_result.getCurrentEntry())) {
					l_rows.add(new RowImpl(l_node.getId(), SCORE, getValues(l_node, l_columns)));
				}
			}
		} catch (BridelinException ex) {
			LOG.error("reading query result of " + m_pqs.getStatement(), ex);
		}
		return l_rows;
	}

	/** jcr:path, jcr:score and the single-valued properties the node has; null elsewhere. **/
	private QValue[] getValues(XyNodeInfo p_node, Name[] p_columns)
	{
		QValue[] l_values = new QValue[p_columns.length];
		for (int i = 0; i < p_columns.length; i++) {
			try {
				if (JCR_PATH.equals(p_columns[i])) {
					l_values[i] = QValueFactoryImpl.INSTANCE.create(p_node.getPath());
				} else if (JCR_SCORE.equals(p_columns[i])) {
					l_values[i] = QValueFactoryImpl.INSTANCE.create((long) SCORE);
				} else {
					XyPropertyInfo l_prop = p_node.getXyPropertyInfo(p_columns[i]);
					if (l_prop != null && !l_prop.isMultiValued()) {
						l_values[i] = l_prop.getValues()[0];
					}
				}
			} catch (PathNotFoundException ex) {
				// the node has no such property
			} catch (RepositoryException ex) {
				LOG.warn("value of " + p_columns[i] + " on " + p_node.getPath(), ex);
			}
		}
		return l_values;
	}

	/** relevance is not ranked; every row gets this score, as in QueryResultImpl. **/
	private static final double SCORE = 0.0;

	private static final class RowImpl implements QueryResultRow
	{
		private final NodeId m_nodeId;
		private final double m_score;
		private final QValue[] m_values;

		public RowImpl(NodeId p_nodeId, double p_score, QValue[] p_values)
		{
			m_nodeId = p_nodeId;
			m_score = p_score;
			m_values = p_values;
		}

		public NodeId getNodeId()
		{
			return m_nodeId;
		}

		public double getScore()
		{
			return m_score;
		}

		public QValue[] getValues()
		{
			return m_values;
		}
	}
}
