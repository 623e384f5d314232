/*
 * Supplies fixed jcr2spi settings for one virtual server and makes them JNDI-referenceable. Both
 * factory methods create a new instance whose repository service comes from RepositoryServiceImpl
 * for the server name. That service is wrapped in a RepositoryServiceLogger when the class-level
 * log writer exists. The name is kept so getReference can encode it, and the Reference constructor
 * decodes it back, with RepositoryFactory named as the factory that turns the reference into an
 * instance again.
 */
package com.bridelin.jcr.jcr2spi.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.api.RepositoryFactory;
import com.bridelin.jcr.spi.RepositoryServiceImpl;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.jcr.RepositoryException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.apache.jackrabbit.jcr2spi.config.CacheBehaviour;
import org.apache.jackrabbit.jcr2spi.config.RepositoryConfig;
import org.apache.jackrabbit.spi.RepositoryService;
import org.apache.jackrabbit.spi.logger.RepositoryServiceLogger;

public final class RepositoryConfigImpl implements RepositoryConfig, Referenceable {

  public static RepositoryConfigImpl getInstance(@Nullable String p_virtualServerName) throws RepositoryException {
    return new RepositoryConfigImpl(p_virtualServerName);
  }

  public static RepositoryConfigImpl getInstance(Reference p_reference) throws RepositoryException {
    return new RepositoryConfigImpl(p_reference);
  }

  @Override public CacheBehaviour getCacheBehaviour() {
    return CacheBehaviour.INVALIDATE;
  }

  public String getDefaultWorkspaceName() {
    return "";
  }

  @Override public int getItemCacheSize() {
    return 5000;
  }

  @Override public int getPollTimeout() {
    return 3000;
  }

  @Override public RepositoryService getRepositoryService() throws RepositoryException {
    return m_rs;
  }

  @Override public Reference getReference() throws NamingException {
    if (m_reference == null) {
      // The reference is built once and cached, and a reference passed into the constructor is
      // reused as it is. A null factory location means JNDI loads the factory class from the
      // classpath.
      m_reference = new Reference(CLASSNAME, RepositoryFactory.class.getName(), null);
      m_reference.add(new StringRefAddr("virtualServer", m_virtualServerName));
    }
    return m_reference;
  }

  private static final String CLASSNAME = RepositoryConfigImpl.class.getName();

  @Nullable private Reference m_reference = null;
  @Nullable private final String m_virtualServerName;
  private final RepositoryService m_rs;

  static {
    try {
      // The log file path comes from a system property named after this class plus ".logfile".
      // Without that property, no service calls are logged.
      final String l_logto = System.getProperty(RepositoryConfigImpl.class.getName() + ".logfile");
      if (l_logto == null) {
        LOGWRITER = null;
      } else {
        // The file is opened and truncated once per class load, and every instance shares the
        // writer. Any failure to open it makes class initialization fail.
        LOGWRITER = new PrintWriter(new FileOutputStream(l_logto));
      }
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/jcr2spi/config/RepositoryConfigImpl.java#17 $");
  }

  private static Writer LOGWRITER;

  private RepositoryConfigImpl(@Nullable String p_virtualServerName) throws RepositoryException {
    RepositoryService l_rs = RepositoryServiceImpl.getInstance(p_virtualServerName);
    if (LOGWRITER != null) {
      l_rs = new RepositoryServiceLogger(l_rs, LOGWRITER);
    }
    m_rs = l_rs;
    m_virtualServerName = p_virtualServerName;
  }

  private RepositoryConfigImpl(Reference p_reference) throws RepositoryException {
    String l_vs = null;
    // A null reference, or one naming another class, leaves the server name null, so the service
    // is requested exactly as getInstance(null) would request it.
    if (p_reference != null && CLASSNAME.equals(p_reference.getClassName())) {
      m_reference = p_reference;
      RefAddr l_vsr = p_reference.get("virtualServer");
      // A missing or non-string virtualServer address is rejected before any repository service is
      // created.
      if (l_vsr == null || !(l_vsr instanceof StringRefAddr)) {
        throw new RepositoryException("virtualServer parameter broken in reference: " + p_reference);
      }
      l_vs = (String)l_vsr.getContent();
    }
    m_virtualServerName = l_vs;
    RepositoryService l_rs = RepositoryServiceImpl.getInstance(m_virtualServerName);
    if (LOGWRITER != null) {
      l_rs = new RepositoryServiceLogger(l_rs, LOGWRITER);
    }
    m_rs = l_rs;
  }

  /**
   * The shared writer is only flushed, not closed, so it stays usable by other instances.
   */
  @Override protected void finalize() throws Throwable {
    if (LOGWRITER != null) {
      LOGWRITER.flush();
    }
  }

} // final class RepositoryConfigImpl
