package com.bridelin.jcr.query;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;

/**
 * Bridelin specific query info interface.
 */
public interface XyQueryInfo
{
  /**
   * Turns p_t into its string form; failures surface as RepositoryException.
   */
  public abstract String format(Name p_t) throws RepositoryException;

}
