package com.bridelin.jcr.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

public interface XyQuery extends Query
{
  /**
   * Exposes the parsed statement behind this query, the type that QueryManagerSpiImpl.createQuery
   * and QueryResultImpl work with.
   */
  public abstract ParsedQueryStatement getParsedQueryStatement();

  /**
   * Replaces "{...}" with JCR name/path in the given string and returns the
   * result. Unlike getStatement inherited from Query, this gives a properly
   * formated version of e.g. boolean constraints.
   *
   * Note. this does *not* hold if the implementation messes with the statement,
   * or if the query object is in way blackboxed, such as what happens in Jackrabbit.
   *
   * @param p_statement  statement
   * @return formatted statement
   * @throws RepositoryException on error parsing/formatting.
   */
  public abstract String format(String p_statement) throws RepositoryException;

}
