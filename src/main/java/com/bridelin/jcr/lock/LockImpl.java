/*
 * Adapts an SPI LockInfo and the node holding the lock to the JCR Lock interface. Owner, token,
 * depth and session scope are read from the LockInfo on each call. Liveness and refresh do not
 * consult it.
 */
package com.bridelin.jcr.lock;

import com.bridelin.common.api.ClassVersionCache;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;

import org.apache.jackrabbit.spi.LockInfo;

public final class LockImpl implements Lock {

  /**
   * Nothing is checked or copied; both arguments are stored as given.
   */
  public static LockImpl getInstance(LockInfo p_li, Node p_holdingNode) {
    return new LockImpl(p_li, p_holdingNode);
  }

  public String getLockOwner() {
    return m_li.getOwner();
  }

  public String getLockToken() {
    return m_li.getLockToken();
  }

  /**
   * Returns the node that holds this lock.
   *
   * @see javax.jcr.lock.Lock#getNode()
   */
  @Override public Node getNode() {
    // Returned exactly as passed to getInstance, not looked up from the LockInfo.
    return m_holdingNode;
  }

  /**
   * @see javax.jcr.lock.Lock#isDeep()
   */
  public boolean isDeep() {
    return m_li.isDeep();
  }

  /**
   * Always returns true.
   *
   * @see javax.jcr.lock.Lock#isLive()
   */
  public boolean isLive() throws RepositoryException {
    return true;
  }

  /**
   * @see javax.jcr.lock.Lock#isSessionScoped()
   */
  public boolean isSessionScoped() {
    return m_li.isSessionScoped();
  }

  /**
   * Always throws a <code>LockException</code>.
   *
   * @see javax.jcr.lock.Lock#refresh()
   */
  public void refresh() throws RepositoryException {
    // The message is fixed, whatever isSessionScoped reports for this lock.
    throw new LockException("not session scoped");
  }

  private LockImpl(final LockInfo p_li, final Node p_holdingNode) {
    m_li = p_li;
    m_holdingNode = p_holdingNode;
  }

  private final LockInfo m_li;
  private final Node m_holdingNode;

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/lock/LockImpl.java#3 $");
  }

} // final class LockImpl
