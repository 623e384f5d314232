/*
 * Offers repositories in two ways: programmatic calls build a jcr2spi repository from a
 * RepositoryConfigImpl for a named or default virtual server, and the JNDI object factory rebuilds
 * RepositoryImpl or RepositoryConfigImpl objects from references. Loading the class sets up JNDI.
 * If no initial context exists, it installs Jackrabbit's dummy context factory and binds one
 * repository per virtual server under "jcr." plus the server name. getRepositories supplies those
 * names from VirtualServer.
 */
package com.bridelin.jcr.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.RepositoryImpl;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.jcr2spi.config.RepositoryConfigImpl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implements JSR-283 and JSR-170 hybrid approach to cater for programmatic access as well as Java Naming and Directory
 * Interface (JNDI) access.
 * </p>
 *
 */
public final class RepositoryFactory implements ObjectFactory {

  /**
   * Returns named repository
   *
   * @param p_name name of repository
   *
   * @return named repository
   */
  public static Repository newRepository(@Nullable final String p_name) throws RepositoryException {
    // Each call builds a new RepositoryConfigImpl, and a null name is passed straight through to
    // it, which is how newRepository() asks for the default.
    return org.apache.jackrabbit.jcr2spi.RepositoryImpl.create(RepositoryConfigImpl.getInstance(p_name));
  }

  /**
   * Returns default repository
   *
   * @return default repository
   */
  public static Repository newRepository() throws RepositoryException {
    return newRepository(null);
  }

  /**
   * @return names of the virtual servers, one per repository
   */
  public static Set<String> getRepositories() {
    // A set drops duplicate server names, and its iteration order is not defined.
    final Set<String> l_res = new HashSet<String>();
    for (final VirtualServer l_vs : VirtualServer.findVirtualServers()) {
      l_res.add(l_vs.getName());
    }
    return l_res;
  }

  /**
   * Anything other than a Reference yields null, which JNDI reads as "this factory cannot create
   * the object". A Reference naming any class other than the two handled here raises an exception
   * instead.
   */
  @Override public Object getObjectInstance(final Object p_obj, final Name p_name, final Context p_context, final Hashtable<?, ?> p_environment) throws Exception {
    Object l_res = null;
    if (p_obj instanceof Reference) {
      final Reference l_ref = (Reference)p_obj;
      final String l_classname = l_ref.getClassName();
      if (RepositoryImpl.class.getName().equals(l_classname)) {
        l_res = RepositoryImpl.getInstance(l_ref);
      } else {
        if (RepositoryConfigImpl.class.getName().equals(l_classname)) {
          l_res = RepositoryConfigImpl.getInstance(l_ref);
        }
        else{
          throw new Exception("Unexpected class: " + l_classname);
        }
      }
    }
    return l_res;
  }

  private static final Logger LOG = LoggerFactory.getLogger(RepositoryFactory.class);

  static {
    try {
      //  Initialize JNDI
      Hashtable<String, String> l_env = new Hashtable<String, String>();
      l_env.put(Context.PROVIDER_URL, "localhost");

      Context l_ctx = null;

      try {
        l_ctx = new InitialContext(l_env);
        // The lookup only probes whether an initial context can be created. NameNotFoundException
        // means one exists, and in that case nothing is bound.
        l_ctx.lookup("bridelin");
      }
      catch (final NameNotFoundException ex) {
      } catch (final NoInitialContextException ex) {
        // With no context configured, these system properties point later InitialContext instances
        // at the dummy factory, so the context created below succeeds.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, DummyInitialContextFactory.class.getName());
        System.setProperty(Context.PROVIDER_URL, "localhost");

        l_ctx = new InitialContext(l_env);

        for (final String l_name : getRepositories()) {
          // Binding happens only in this branch. A failure for one server ends the loop and is
          // logged below.
          l_ctx.bind("jcr." + l_name, RepositoryImpl.getInstance(l_name));
        }
      }
    } catch (final NamingException ex) {
      LOG.error("Error registering JNDI object factory", ex);
    } catch (final RepositoryException ex) {
      LOG.error("Error instantiating default repository", ex);
    }

    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/api/RepositoryFactory.java#16 $");
  }

} // final class RepositoryFactory
