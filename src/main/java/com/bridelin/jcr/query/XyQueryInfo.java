package com.bridelin.jcr.query;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;

/**
 * Bridelin specific query info interface.
 */
public interface XyQueryInfo
{
  /**
   * Returns the statement in the query language named p_language; failures surface as
   * RepositoryException.
   */
  public abstract String format(Name p_language) throws RepositoryException;

}
