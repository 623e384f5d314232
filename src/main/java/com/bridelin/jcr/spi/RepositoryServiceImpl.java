/*
 * Adapts the Jackrabbit SPI RepositoryService calls to this package's session, node-info, query
 * and namespace-registry classes. Most session-bound methods wrap their work in init and exit.
 * init rolls back other contexts held by ContextHousekeeping and increments the session's commit
 * counter. exit either rolls back this session's context or hands it to ContextHousekeeping as
 * dirty. Writing methods change an XyNodeInfo or the session, then call finishTransaction and
 * commitContext, and turn BridelinException into RepositoryException through ExceptionMapper.
 * Every SessionInfo argument is cast to XySessionInfo, so a SessionInfo of any other type fails
 * with ClassCastException.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.XyNamespaceRegistry;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.query.ParsedQueryStatement;
import com.bridelin.jcr.query.QueryManagerSpiImpl;
import com.bridelin.jcr.spi.observation.EventFilterImpl;
import com.bridelin.jcr.spi.observation.WfsEventListener;
import com.bridelin.security.api.Context;

import java.io.InputStream;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.spi.Batch;
import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.EventBundle;
import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NameFactory;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.NodeInfo;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PathFactory;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.PropertyInfo;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValueFactory;
import org.apache.jackrabbit.spi.QueryInfo;
import org.apache.jackrabbit.spi.RepositoryService;
import org.apache.jackrabbit.spi.SessionInfo;
import org.apache.jackrabbit.spi.Subscription;
import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of interface org.apache.jackrabbit.spi.RepositoryService
 * 
 */
public final class RepositoryServiceImpl implements RepositoryService
{
  
  /**
   * factory routine
   * 
   * @param p_virtualServerName
   * if null, obtain default virtual server
   * @return new instance of this class
   * @throws RepositoryException
   */
  public static RepositoryServiceImpl  getInstance(@Nullable String    p_virtualServerName)
    throws RepositoryException
  {
    // Each call builds a new instance, and the constructor resolves the virtual server eagerly, so
    // an unknown server name fails here rather than on first use.
    return(new RepositoryServiceImpl(p_virtualServerName));
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Batch    createBatch(SessionInfo    p_sessionInfo,
  		                      ItemId         p_itemId)
    throws RepositoryException
  {
    // Even building a batch goes through init and exit, so other contexts held by
    // ContextHousekeeping are rolled back before the batch exists; submit later applies it without
    // init or exit.
    try
    {
      init(p_sessionInfo);
      // The cast requires the SessionInfo to be an XySessionInfo; any other type throws
      // ClassCastException before BatchImpl is reached, and exit then runs with the same cast.
      return(BatchImpl.getInstance((XySessionInfo) p_sessionInfo,p_itemId));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	  checkQueryStatement(SessionInfo p_sessionInfo,
                                    	String p_statement,
                                    	String p_language,
                                    	Map p_namespaces)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      // Copies the registry's prefix-to-URI map into a fresh HashMap so that caller mappings can
      // be layered on top without changing the registry itself.
      Map<String,String>      l_ns   = new HashMap<String,String>(m_nsreg.getRegisteredNamespaces());
      if(p_namespaces!=null)
      {
        // Caller mappings win over registry mappings with the same prefix: if the registry maps
        // "ex" to one URI and p_namespaces maps "ex" to another, the statement is parsed with the
        // caller's URI.
        l_ns.putAll(p_namespaces);
      }
      NameResolver            l_res  = new MyNameResolver(l_ns);
      QueryManagerSpiImpl     l_qm   = QueryManagerSpiImpl.getInstance((XySessionInfo) p_sessionInfo);
      // The parsed statement is thrown away; the check is simply that createQuery returns, and
      // whatever it throws for an invalid statement or an unresolvable name reaches the caller.
      l_qm.createQuery(p_statement,p_language,l_res);
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	  copy(SessionInfo  p_sessionInfo,
                     String       p_srcWorkspaceName,
                     NodeId       p_srcNodeId,
                     NodeId	      p_destParentNodeId,
                     Name	        p_destName)
    throws RepositoryException
  {
    try
    {
      // p_srcWorkspaceName is not used below, so the copy runs inside the session's own workspace.
      init(p_sessionInfo);
      
      XySessionInfo   l_si = (XySessionInfo) p_sessionInfo;
      l_si.copy(p_srcNodeId,p_destParentNodeId,p_destName);
      // Each writing method here calls finishTransaction before commitContext; if either throws,
      // the commit is skipped and exit then decides between rollback and the dirty list from the
      // context's aborted flag.
      l_si.finishTransaction();
      
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      // ExceptionMapper.map builds the RepositoryException that is thrown, and the finally block
      // still calls exit afterwards.
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	  dispose(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    ((XySessionInfo) p_sessionInfo).closeContext();
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public QueryInfo   executeQuery(SessionInfo p_sessionInfo,
                                	String p_statement,
                                	String p_language,
                                	Map p_namespaces)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      Map<String,String>      l_ns   = new HashMap<String,String>(m_nsreg.getRegisteredNamespaces());      
      if(p_namespaces!=null)
      {
        l_ns.putAll(p_namespaces);
      }
      NameResolver            l_res  = new MyNameResolver(l_ns);
      QueryManagerSpiImpl     l_qm   = QueryManagerSpiImpl.getInstance((XySessionInfo) p_sessionInfo);
      
      // The same merged resolver that checkQueryStatement builds is used here, so a statement that
      // passed the check is parsed here against the same prefixes, as long as registry and caller
      // maps are unchanged.
      ParsedQueryStatement    l_pqs  = l_qm.createQuery(p_statement,p_language,l_res);
      // The QueryInfo is produced before the finally block runs, so exit only sees the context
      // after execution has finished.
      return(l_pqs.executeAndReturnQueryInfo());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   * 
   * NOTE: not implemented
   */
  public boolean	  exists(SessionInfo	p_sessionInfo,
  		                 ItemId	        p_id)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      throw(new RuntimeException("not implemented"));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Iterator<ChildInfo>	getChildInfos(SessionInfo  p_sessionInfo,
         		                              NodeId       p_parentId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      
      XyNodeInfo    l_pni   = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_parentId);
      // The iterator is taken from the list that internalGetChildInfos returns, and it is created
      // before exit runs on the session's context.
      return(l_pni.internalGetChildInfos().iterator());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public IdFactory	getIdFactory()
  {
    // No session is involved; the id factory comes from IdFactoryImpl.getInstance.
    return(IdFactoryImpl.getInstance());
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Iterator<XyItemInfo>	getItemInfos(SessionInfo p_sessionInfo,
		NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      
      List<XyItemInfo> l_result   = new ArrayList<XyItemInfo>();
      
      XyNodeInfo    l_ni  = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_nodeId);
      // The requested node is always the first element of the result, and addDefaultItemInfos
      // appends any further item infos after it into the same list.
      l_result.add(l_ni);
      
      l_ni.addDefaultItemInfos(l_result);
      
      return(l_result.iterator());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public @CheckForNull LockInfo	getLockInfo(SessionInfo p_sessionInfo,
  		                                  NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      
      XyNodeInfo    l_ni  = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_nodeId);
      // The lock is looked up through the session's lock manager, the same one that lock,
      // refreshLock and unlock use, and the result may be null.
      return(l_ni.getLockInfo(((XySessionInfo) p_sessionInfo).getXySessionLockManager()));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public NameFactory	getNameFactory()
    throws RepositoryException
  {
    // Consts.NF is also the factory MyNameResolver uses, so Names returned to callers and Names
    // built while parsing queries come from one factory.
    return(Consts.NF);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public String	getNamespacePrefix(SessionInfo p_sessionInfo,
                                   String p_uri)
    throws RepositoryException
  {
    // Namespace lookups go straight to the shared registry without init or exit, so they never
    // touch the session's context; the session argument is unused.
    return(m_nsreg.getPrefix(p_uri));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public String	getNamespaceURI(SessionInfo p_sessionInfo,
                               String p_prefix)
    throws RepositoryException
  {
    // Like getNamespacePrefix, this reads the registry directly and ignores the session argument.
    return(m_nsreg.getURI(p_prefix));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public QNodeDefinition	getNodeDefinition(SessionInfo p_sessionInfo,
                                            NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XyNodeInfo   l_xni   = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_nodeId);
      // The node's definition is returned through a cast to QNodeDefinition, found via the same
      // node lookup the other read methods use.
      return((QNodeDefinition) l_xni.getDefinition());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public NodeInfo	getNodeInfo(SessionInfo p_sessionInfo,
                            NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      // The returned NodeInfo is the XyNodeInfo found for the id itself, not a copy made here.
      return(((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_nodeId));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public PathFactory getPathFactory()
    throws RepositoryException
  {
    // Consts.PF is the same path factory getRootId uses to build the root path.
    return(Consts.PF);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Iterator<QNodeTypeDefinition>	getQNodeTypeDefinitions(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      // This overload and the next share one factory call and differ only in passing null instead
      // of the requested names; what null selects is left to the factory.
      return(((XySessionInfo) p_sessionInfo).getQNodeTypeDefinitionFactory().getQNodeTypeDefinitions(null).iterator());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Iterator<QNodeTypeDefinition>	getQNodeTypeDefinitions(SessionInfo p_sessionInfo,
		Name[] p_nodeTypeNames)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      return(((XySessionInfo) p_sessionInfo).getQNodeTypeDefinitionFactory().getQNodeTypeDefinitions(p_nodeTypeNames).iterator());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }
	  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public QPropertyDefinition getPropertyDefinition(SessionInfo p_sessionInfo,
         		                                   PropertyId p_propertyId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      // A property definition is resolved through its parent: the parent node is found from the
      // PropertyId's parent id, then the definition is chosen by the property's name.
      XyNodeInfo        l_pni  = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByNodeId(p_propertyId.getParentId());
      return(l_pni.getQPropertyDefinition(p_propertyId.getName()));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public QValueFactory	getQValueFactory()
  {
    // A shared QValueFactoryImpl instance is returned with no session involved.
    return(QValueFactoryImpl.INSTANCE);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public PropertyInfo	getPropertyInfo(SessionInfo p_sessionInfo,
	                                    PropertyId p_propertyId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      // Property infos come from the session directly, with no parent-node lookup as
      // getPropertyDefinition does.
      return(((XySessionInfo) p_sessionInfo).getXyPropertyInfoByPropertyId(p_propertyId));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Map<String,String>	getRegisteredNamespaces(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    // Whatever map the registry returns is passed on as is; no copy is made here, unlike the query
    // methods, which copy before adding caller mappings.
    return(m_nsreg.getRegisteredNamespaces());
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Map<String,String>	getRepositoryDescriptors()
    throws RepositoryException
  {
    // Descriptors are fixed in RepositoryDescriptors.SPI and need no session.
    return(RepositoryDescriptors.SPI);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public NodeId    getRootId(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      
      // The root is found by path, using the root path from the shared path factory, and only its
      // id is returned.
      XyNodeInfo    l_root = ((XySessionInfo) p_sessionInfo).getXyNodeInfoByPath(Consts.PF.getRootPath());
      return(l_root.getId());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public String[]	getSupportedQueryLanguages(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);

      QueryManagerSpiImpl     l_qm   = QueryManagerSpiImpl.getInstance((XySessionInfo) p_sessionInfo);
      // The supported languages come from the session's query manager, which the query methods
      // also use.
      return(l_qm.getSupportedQueryLanguages());
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public String[]  getWorkspaceNames(SessionInfo p_sessionInfo)
    throws RepositoryException
  {
    // One workspace name is reported whatever the session, and callers receive the public static
    // WORKSPACENAMES array itself.
    return(WORKSPACENAMES);  
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public SessionInfo	impersonate(SessionInfo p_sessionInfo,
  		                          Credentials p_credentials) 
    throws RepositoryException
  {
    // A fresh session is built for the same workspace name with the new credentials; the original
    // session's context is not touched, and there is no init or exit.
    return(SessionInfoImpl.getInstance(m_nsreg,
                                       m_virtualServer,
                                       p_sessionInfo.getWorkspaceName(),
                                       p_credentials));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public boolean isGranted(SessionInfo	p_sessionInfo,
		                       ItemId	      p_itemId,
		                       String[]	    p_actions)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      ((XySessionInfo) p_sessionInfo).checkPermissions(p_itemId, p_actions);
      // Reaching here means checkPermissions threw nothing; a denial shows up as
      // AccessControlException and becomes false below, while any other exception propagates.
      return(true);
    }
    catch(AccessControlException ex)
    {
      // exit still runs through finally on a denial, so the context is handled the same way as on
      // success.
      return(false);
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public LockInfo	lock(SessionInfo p_sessionInfo, NodeId p_nodeId, boolean p_deep, boolean p_sessionScoped,
                       long p_timeoutHint, String p_ownerHint)
    throws RepositoryException
  {
    // The timeout and owner hints are dropped, and the call goes to the four-argument lock.
    return(lock(p_sessionInfo, p_nodeId, p_deep, p_sessionScoped));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public LockInfo	lock(SessionInfo	p_sessionInfo,
  		               NodeId	      p_nodeId,
  		               boolean	    p_deep,
  		               boolean	    p_sessionScoped)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_xni   = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // The lock is taken on the node first, and only then is the LockInfo recorded with the
      // session's lock manager under the node's id.
      LockInfo        l_li    = l_xni.lock(p_deep, p_sessionScoped);
      // Recording the LockInfo under the node's id puts it in the same lock manager that
      // getLockInfo, refreshLock and unlock receive.
      l_si.getXySessionLockManager().attachLockInfo(l_xni.getId(),l_li);
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
      
      // The LockInfo is returned only after commitContext has succeeded; a failed commit throws
      // instead, so no lock info reaches the caller.
      return(l_li);
    }
    catch(BridelinException ex)
    {
      // Only BridelinException is translated here. A RepositoryException raised inside the try block
      // propagates unchanged.
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	move(SessionInfo	p_sessionInfo,
  		             NodeId	        p_srcNodeId,
  		             NodeId	        p_destParentNodeId,
  		             Name	          p_destName)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si = (XySessionInfo) p_sessionInfo;
      // The move is done by the session rather than by a node info, then committed the same way as
      // copy.
      l_si.move(p_srcNodeId,p_destParentNodeId,p_destName);
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public SessionInfo	obtain(Credentials	p_credentials,
                           String	 	  p_workspaceName)
    throws RepositoryException
  {
    // Each call creates a new SessionInfo from the shared registry, the virtual server resolved at
    // construction, the workspace name and the credentials.
    return(SessionInfoImpl.getInstance(m_nsreg,
                                       m_virtualServer,
                                       p_workspaceName,
                                       p_credentials));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public SessionInfo	obtain(SessionInfo p_sessionInfo,
		                         String	 	  p_workspaceName)
    throws RepositoryException
  {
    // The existing session's credentials are reused for a session on the given workspace name, and
    // the old session is left untouched.
    return(SessionInfoImpl.getInstance(m_nsreg,
                                       m_virtualServer,
                                       p_workspaceName,
                                       ((XySessionInfo) p_sessionInfo).getCredentials()));
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	registerNamespace(SessionInfo p_sessionInfo,
  		                          String p_prefix,
                                String p_uri)
    throws RepositoryException
  {
    // A known prefix given a new URI unregisters its old URI first, refused while that is in use.
    // Otherwise, unlike unregisterNamespace, nothing here passes through the session context or
    // commits.
    String l_oldUri = m_nsreg.getRegisteredNamespaces().get(p_prefix);
    if (l_oldUri != null && !l_oldUri.equals(p_uri)) unregisterNamespace(p_sessionInfo, l_oldUri);
    m_nsreg.registerNamespaceSpi(p_prefix,p_uri);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	unregisterNamespace(SessionInfo p_sessionInfo,
		                            String p_uri)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      
      XySessionInfo   l_si = (XySessionInfo) p_sessionInfo;
      // Unregistering goes through the session context and commits like the other writing methods.
      // A BridelinException is mapped to a RepositoryException.
      // jcr2spi hands the prefix here, other callers the URI that the SPI names.
      String          l_prefix = m_nsreg.getPrefixOrNull(p_uri);
      // If the registry knows p_uri as a URI mapped to "ex", "ex" is passed on; if p_uri is
      // already the prefix "ex", getPrefixOrNull gives null and "ex" is passed unchanged.
      m_nsreg.unregisterNamespaceSpi(l_si.getContext(),l_prefix != null ? l_prefix : p_uri);
      
      l_si.finishTransaction();
      // Commit follows finishTransaction, as in the other writing methods, so a failure leaves the
      // context to exit.
      l_si.getContext().commitContext();
      
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }  

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	addVersionLabel(SessionInfo p_sessionInfo,
  		                        NodeId p_versionHistoryId,
  		                        NodeId p_versionId,
  		                        Name p_label,
  		                        boolean p_moveLabel) 
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si   = (XySessionInfo) p_sessionInfo;
      // Version label changes are made on the version-history node, with the target version id
      // passed in as an argument.
      XyNodeInfo      l_ni   = l_si.getXyNodeInfoByNodeId(p_versionHistoryId);
      // p_moveLabel is passed through unchanged; what happens when the label is already on another
      // version is up to XyNodeInfo.
      l_ni.addVersionLabel(p_versionId,p_label,p_moveLabel);
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public NodeId	checkin(SessionInfo p_sessionInfo,
		                  NodeId p_nodeId) 
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si   = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_ni   = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // The id of the new version is kept and returned only after the commit has succeeded.
      NodeId          l_newVersion = l_ni.checkin();
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
      
      return(l_newVersion);
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
    
  }  
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	checkout(SessionInfo p_sessionInfo,
		                 NodeId p_nodeId) 
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si   = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_ni   = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // Checkout is done on the node's info and then committed like the other version operations.
      l_ni.checkout();
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
    
  }  

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	clone(SessionInfo p_sessionInfo,
		            String p_srcWorkspaceName,
                NodeId p_srcNodeId,
                NodeId p_destParentNodeId,
                Name p_destName,
                boolean p_removeExisting) 
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
    
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	importXml(SessionInfo	p_sessionInfo,
		                  NodeId	      p_parentId,
		                  InputStream	p_xmlStream,
		                  int	          p_uuidBehaviour)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si     = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_pni    = l_si.getXyNodeInfoByNodeId(p_parentId);
      // The importer is bound to the session, the parent node info and the uuid behaviour before
      // any XML is read.
      XMLImport       l_xi     = XMLImport.getInstance(l_si,l_pni,p_uuidBehaviour);
      // The stream is read by the importer; nothing here closes it.
      l_xi.importXml(p_xmlStream);
      
      l_si.finishTransaction();      
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Iterator<NodeId>	merge(SessionInfo	p_sessionInfo,
  		                        NodeId	p_nodeId,
  		                        String	p_srcWorkspaceName,
  		                        boolean	p_bestEffort)
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	refreshLock(SessionInfo	p_sessionInfo,
		                    NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si  = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_xni = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // The lock refresh goes through the session's lock manager, the same one lock and unlock
      // use.
      l_xni.refreshLock(l_si.getXySessionLockManager());
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	removeVersion(SessionInfo	p_sessionInfo,
		                      NodeId	p_nodeId,
		                      NodeId	p_versionId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si   = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_ni   = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // The version to remove is identified by p_versionId on the node found for p_nodeId.
      l_ni.removeVersion(p_versionId);
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	removeVersionLabel(SessionInfo	p_sessionInfo,
		                           NodeId p_versionHistoryId,
		                           NodeId p_versionId,
		                           Name p_label) 
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si   = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_ni   = l_si.getXyNodeInfoByNodeId(p_versionHistoryId);
      // Removing a label, like adding one, is done on the version-history node.
      l_ni.removeVersionLabel(p_versionId,p_label);
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }  

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	resolveMergeConflict(SessionInfo	p_sessionInfo,
		                             NodeId p_nodeId,
		                             NodeId[] p_mergeFailedIds,
		                             NodeId[] p_predecessorIds) 
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	restore(SessionInfo	p_sessionInfo,
		              NodeId p_nodeId,
		              NodeId p_versionId,
		              boolean p_removeExisting) 
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
  }  

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	restore(SessionInfo	p_sessionInfo,
		              NodeId[] p_versionIds,
		              boolean p_removeExisting) 
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
  }  
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	submit(Batch p_batch) 
    throws RepositoryException
  {
    ((XyBatch) p_batch).submit();
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	unlock(SessionInfo	p_sessionInfo,
		               NodeId p_nodeId)
    throws RepositoryException
  {
    try
    {
      init(p_sessionInfo);
      XySessionInfo   l_si  = (XySessionInfo) p_sessionInfo;
      XyNodeInfo      l_xni = l_si.getXyNodeInfoByNodeId(p_nodeId);
      // unlock returns the lock token, which is kept until the commit has finished.
      String          l_lockToken = l_xni.unlock(l_si.getXySessionLockManager());
      
      l_si.finishTransaction();
      l_si.getContext().commitContext();
      
      // The token is removed from the session only after commitContext returns, so a failed commit
      // leaves the token on the session.
      p_sessionInfo.removeLockToken(l_lockToken);
    }
    catch(BridelinException ex)
    {
      throw(ExceptionMapper.map(ex));
    }
    finally
    {
      exit(p_sessionInfo);
    }
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	update(SessionInfo	p_sessionInfo,
		             NodeId p_nodeId,
		             String p_srcWorkspaceName) 
    throws RepositoryException
  {
    throw(new UnsupportedRepositoryOperationException());
  }  

  // EVENTS
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public EventFilter	createEventFilter(SessionInfo	p_sessionInfo,
		                                  int p_eventTypes,
		                                  Path p_absPath,
		                                  boolean p_isDeep,
		                                  String[] p_uuid,
		                                  Name[] p_nodeTypeName,
		                                  boolean p_noLocal) 
    throws RepositoryException
  {
    // The filter is built from the arguments alone; the session argument is unused and no context
    // is touched.
    return(EventFilterImpl.getInstance(p_eventTypes, p_absPath, p_isDeep, p_uuid, p_nodeTypeName, p_noLocal));
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public Subscription	createSubscription(SessionInfo	p_sessionInfo,
		                                   EventFilter[] p_filters)
    throws RepositoryException
  {
    // The subscription comes from the session; dispose, getEvents and updateEventFilters later
    // cast it to WfsEventListener, so it must be one.
    return(((XySessionInfo) p_sessionInfo).createSubscription(p_filters));
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	dispose(Subscription p_subscription) 
    throws RepositoryException
  {
    WfsEventListener l_listener = (WfsEventListener) p_subscription;
    // The listener carries its own session, which is asked to delete it, so the caller does not
    // need to pass the session.
    l_listener.getSessionInfo().deleteSubscription(l_listener);
  }

  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public EventBundle[]	getEvents(Subscription	p_subscription,
		                          long p_timeout)
    throws RepositoryException,
           InterruptedException
  {
    // The timeout goes to the listener, and an InterruptedException raised while waiting passes
    // straight to the caller.
    return(((WfsEventListener) p_subscription).getEvents(p_timeout));
  }
  
  /**
   * @see org.apache.jackrabbit.spi.RepositoryService
   */
  public void	updateEventFilters(Subscription	p_subscription,
		                           EventFilter[] p_filters)
    throws RepositoryException
  {
    ((WfsEventListener) p_subscription).setFilters(p_filters);
  }
  
  // INTERNAL SUPPORT
  
  public static final String[]              WORKSPACENAMES        = {""};
  /**
   * Used only by exit, to report failures that it must not throw.
   */
  private static final Logger               LOG                   = LoggerFactory.getLogger(RepositoryServiceImpl.class);
  static{ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/RepositoryServiceImpl.java#110 $");}
  
  /**
   * Resolved once in the constructor and passed to every SessionInfo that obtain and impersonate
   * create.
   */
  private final VirtualServer     m_virtualServer;  
  /**
   * Shared registry used directly by the namespace methods, copied by the query methods, and
   * passed to every new SessionInfo.
   */
  private final XyNamespaceRegistry m_nsreg;  
  
  /**
   * Private, so instances come only from getInstance.
   */
  private RepositoryServiceImpl(@Nullable String  p_virtualServerName)
    throws RepositoryException
  {
    m_virtualServer = getVirtualServerByName(p_virtualServerName);
    m_nsreg         = NamespaceRegistryImpl.getInstance();
  }

  /**
   * Called from each finally block. BridelinException and RepositoryException are logged rather
   * than thrown, so they cannot replace an exception already leaving the try block.
   */
  private void	 exit(SessionInfo	p_si)
  {
    try
    {
      Context   l_ctx   = ((XySessionInfo) p_si).getContext();
      // An aborted context is rolled back now; any other context is registered as dirty with
      // ContextHousekeeping, whose rollbackContextsExcept is called from init.
      if(l_ctx.isTransactionAborted())
      {
        l_ctx.rollbackContext();
      }
      else
      {
        ContextHousekeeping.addDirtyContext(l_ctx);
      }
    }
    catch(BridelinException  ex)
    {
      // Both catches log under the same "rollback" text, even when the failure came from
      // registering the dirty context.
      LOG.error("rollback",ex);
    }
    catch(RepositoryException ex)
    {
      LOG.error("rollback",ex);
    }
  }
  
  /**
   * Must run before any session work. It first rolls back the contexts ContextHousekeeping holds,
   * except this session's own, and then increments this session's commit counter.
   */
  private void  init(SessionInfo	p_si)
    throws RepositoryException
  {
    ContextHousekeeping.rollbackContextsExcept(((XySessionInfo) p_si).getContext());
    ((XySessionInfo) p_si).incrementCommitCounter();
  }
  
  private VirtualServer getVirtualServerByName(@Nullable String  p_virtualServerName)
    throws RepositoryException
  {
    // A null name selects the default virtual server; any other name is looked up with find.
    VirtualServer     l_vs  = p_virtualServerName==null
                              ? VirtualServer.getDefaultVirtualServer()
                              : VirtualServer.find(p_virtualServerName);
    if(l_vs==null)
    {
      // With a null name and no default server the message reads "virtual server 'null'  not
      // found", since string concatenation renders null as "null".
      throw(new RepositoryException("virtual server '" + p_virtualServerName + "'  not found"));
    }
    return(l_vs);                                  
  }
  
  /**
   * Converts between qualified Names and prefixed JCR names for one query, using a fixed map of
   * prefixes to URIs.
   */
  private static class MyNameResolver implements NameResolver
  {
    private final Map<String,String>  m_map;

    public MyNameResolver(Map<String,String>	p_map)
    {
      // Wraps the per-call HashMap built by the query methods in a read-only view; nothing else
      // holds that map.
      m_map = Collections.unmodifiableMap(p_map);
    }

    public String getJCRName(Name	p_name) 
      throws NamespaceException
    {
      // An unmapped URI makes getPrefix throw NamespaceException. For a URI mapped to "ex" and the
      // local name "title", the result is "ex:title".
      String l_prefix = getPrefix(p_name.getNamespaceURI());
      if(l_prefix.equals(""))
      {
        return(p_name.getLocalName());
      }
      else
      {
        return(l_prefix + ':' + p_name.getLocalName());
      }
    }

    public Name getQName(String	p_jcrName) 
      throws NamespaceException
    {
      // The split happens at the first colon only: "ex:a:b" gives prefix "ex" and local name
      // "a:b".
      int l_index = p_jcrName.indexOf(":");
      if(l_index<0)
      {
        // A name without a colon gets an empty namespace URI without consulting the map.
        return(Consts.NF.create("",p_jcrName));
      }
      else
      {
        // An unknown prefix makes getURI throw NamespaceException before any Name is created.
        return(Consts.NF.create(getURI(p_jcrName.substring(0,l_index)),p_jcrName.substring(l_index+1)));
      }
    }

    private String  getPrefix(String  p_uri) 
      throws NamespaceException
    {
      String    l_res = null;
      // If several prefixes map to the same URI, the first in HashMap iteration order wins, and
      // that order is not defined.
      if(m_map.containsValue(p_uri))
      {
        Iterator<Map.Entry<String,String>>    l_it = m_map.entrySet().iterator();
        while(l_it.hasNext() && l_res==null)
        {
          Map.Entry<String,String>    l_entry = l_it.next();
          if(p_uri.equals(l_entry.getValue()))
          {
            l_res = l_entry.getKey();
          }
        }
      }
      if(l_res==null)
      {
        // Reached both when no prefix has the URI and when the matching entry's key is null.
        throw(new NamespaceException("No prefix found for: " + p_uri));
      }
      return(l_res);
    }
    
    private String  getURI(String  p_prefix) 
      throws NamespaceException
    {
      String    l_res = m_map.get(p_prefix);
      // A missing prefix, or one the caller mapped to null, fails with a NamespaceException that
      // has no message.
      if(l_res == null)
      {
        throw(new NamespaceException());
      }
      return(l_res); 
    }    
  }
}
