/*
 * Turns storage-server entry, property, lock and save notifications into JCR SPI event bundles for
 * a single session and hands them out through getEvents. After startListener registers it with
 * StorageServerEventBroker, each handler builds XyEvents from the delivered event. It wraps them
 * in a bundle keyed by the txid "sessionId:txCnt", read from the caller's context, and merges that
 * bundle into m_unfinishedEventBundles. A JcrSaveEvent with the same txid moves the bundle into
 * the bounded m_events queue, so getEvents sees events only after their transaction is saved.
 * getEvents drains the queue and filters the bundles by the session user's context and virtual
 * server, by filter age and by the subscription's filters.
 */
package com.bridelin.jcr.spi.observation;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NameMapper;
import com.bridelin.jcr.spi.SessionInfoImpl;
import com.bridelin.jcr.spi.XySessionInfo;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;

import org.apache.jackrabbit.spi.EventBundle;
import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters and the started flag are guarded by this object's monitor, while the queue and the
 * unfinished-bundle map use their own locks, so the event handlers never take this monitor.
 */
public final class WfsEventListener implements CustomEventListener,
    FileSystemEntryChangedListener, FileSystemEntryCreatedListener, FileSystemEntryDeletedListener, FileSystemEntryMovedListener,
    FileSystemEntryPropertyAddedListener, FileSystemEntryPropertyChangedListener, FileSystemEntryPropertyRemovedListener,
    Subscription
{
    /**
     * The listener is not started; XySessionInfo.createSubscription starts it.
     */
    public static WfsEventListener getInstance(
        XySessionInfo p_sessionInfo, EventFilter[] p_eventFilters) throws RepositoryException
    {
        // Any BridelinException from the constructor is converted by ExceptionMapper, so callers
        // only see RepositoryException.
        try
        {
            return new WfsEventListener(p_sessionInfo, p_eventFilters);
        }
        catch (BridelinException ex)
        {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Returns the stored array itself; getEvents reads it once per attempt, so a setFilters call
     * takes effect on the next poll or retry.
     */
    public synchronized EventFilter[] getFilters()
    {
        return m_eventFilters;
    }

    public synchronized void setFilters(EventFilter[] p_eventFilters)
    {
        m_eventFilters = p_eventFilters;
    }
    
    /**
     * The started flag keeps a second call from registering twice. It subscribes to the two custom
     * event classes plus the seven entry and property event kinds, all with the same LISTENMODE.
     */
    public synchronized void startListener()
    {
        if (!m_isStarted)
        {
            StorageServerEventBroker.addCustomEventListener(this, JcrLockEvent.class, LISTENMODE);
            StorageServerEventBroker.addCustomEventListener(this, JcrSaveEvent.class, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryCreatedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryChangedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryDeletedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryMovedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryPropertyAddedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryPropertyChangedListener(this, LISTENMODE);
            StorageServerEventBroker.addFileSystemEntryPropertyRemovedListener(this, LISTENMODE);
            m_isStarted = true;
        }
    }
    
    /**
     * Unregisters exactly the nine registrations made by startListener; bundles already queued
     * stay in m_events and can still be read by getEvents.
     */
    public synchronized void stopListener()
    {
        if (m_isStarted)
        {
            StorageServerEventBroker.removeCustomEventListener(this, JcrLockEvent.class, LISTENMODE);
            StorageServerEventBroker.removeCustomEventListener(this, JcrSaveEvent.class, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryChangedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryCreatedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryDeletedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryMovedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryPropertyAddedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryPropertyChangedListener(this, LISTENMODE);
            StorageServerEventBroker.removeFileSystemEntryPropertyRemovedListener(this, LISTENMODE);
            m_isStarted = false;
        }
    }
    
    public XySessionInfo getSessionInfo()
    {
        return m_sessionInfo;
    }
    
    /**
     * Blocks up to p_timeout milliseconds for the first bundle, then takes everything else queued
     * and runs it through four steps in order: context filtering, expansion of auto-created child
     * items, dropping bundles older than the oldest filter, and the subscription filters. Bundles
     * removed by any step are consumed and not requeued.
     */
    public EventBundle[] getEvents(long p_timeout) throws InterruptedException
    {
        // The filter array is read once here under the monitor, and both the age cut and the final
        // filter pass use this snapshot.
        EventFilter[] l_filters = getFilters();

        long l_started = System.currentTimeMillis();
        // poll returns null when the wait expires, which is reported as an empty array rather than
        // as an error.
        XyEventBundle l_first = m_events.poll(p_timeout, TimeUnit.MILLISECONDS);
        if (l_first == null)
        {
            // nothing available
            return new EventBundle[0];
        }
        
        List<XyEventBundle> l_bundles = new ArrayList<XyEventBundle>();
        l_bundles.add(l_first);
        // drainTo does not wait, so bundles arriving after this point are left for the next call.
        m_events.drainTo(l_bundles);
        
        ListIterator<XyEventBundle> l_it = l_bundles.listIterator();
        while (l_it.hasNext())
        {
            XyEventBundle l_eb = l_it.next();
            // Runs before the age and filter passes, so those only see bundles the context pass
            // kept.
            boolean l_keep = l_eb.filterEvents(m_ctx, m_vs);
            if (!l_keep)
            {
                l_it.remove();
            }
        }
        
        // special treatment of autocreated child items
        for (XyEventBundle l_eb : l_bundles)
        {
            // Expansion happens after the context pass and before the subscription filters, so
            // added child items are also tested against the filters.
            l_eb.expandAutoGeneratedChildItems();
        }
        
        // drop bundles older than the oldest filter's creation timestamp
        long l_oldestFilterTs = Long.MAX_VALUE;
        // Example: filters created at 1000 and 1500 give a cutoff of 1000, so a bundle stamped 990
        // is dropped and one stamped 1000 is kept. With an empty filter array the cutoff stays
        // Long.MAX_VALUE and the next loop removes every bundle.
        for (EventFilter l_ef : l_filters)
        {
            // Every filter must be an XyEventFilter; any other EventFilter implementation causes a
            // ClassCastException here.
            XyEventFilter l_xef = (XyEventFilter) l_ef;
            if (l_xef.getCreationTimestamp() < l_oldestFilterTs)
            {
                l_oldestFilterTs = l_xef.getCreationTimestamp();
            }
        }

        ListIterator<XyEventBundle> l_it1 = l_bundles.listIterator();
        while (l_it1.hasNext())
        {
            XyEventBundle l_eb = l_it1.next();
            if (l_eb.getTimestamp() < l_oldestFilterTs)
            {
                l_it1.remove();
            }
        }

        ListIterator<XyEventBundle> l_it2 = l_bundles.listIterator();
        while (l_it2.hasNext())
        {
            XyEventBundle l_eb = l_it2.next();
            // A bundle is kept only when filterEvents with the snapshot filters returns true.
            boolean l_keep = l_eb.filterEvents(l_filters);
            if (!l_keep)
            {
                l_it2.remove();
            }
        }
        
        // When every bundle was filtered out, the call waits again for the rest of the original
        // timeout instead of returning empty early. For example, a 5000 ms timeout with 1200 ms
        // spent retries with 3800 ms, and each empty round adds one level of recursion.
        if (l_bundles.size() == 0)
        {
            long l_elapsed = System.currentTimeMillis() - l_started;
            if (l_elapsed >= p_timeout)
            {
                return new EventBundle[0];
            }
            return  getEvents(p_timeout - l_elapsed);
        }
        else
        {
            return l_bundles.toArray(new EventBundle[l_bundles.size()]);
        }
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.events.CustomEventListener#handleCustomEvent(com.bridelin.security.api.Context, com.bridelin.storageServer.api.events.CustomEvent)
     */
    public void handleCustomEvent(Context p_context, CustomEvent p_event) throws BridelinException
    {
        // Only the two custom event classes registered in startListener are expected; anything
        // else is logged at error level and ignored without throwing.
        if (p_event instanceof JcrSaveEvent)
        {
            handleSaveEvent(p_context);
        }
        else if (p_event instanceof JcrLockEvent)
        {
            handleLockEvent(p_context, (JcrLockEvent) p_event);
        }
        else
        {
            LOG.error("Unexpected custom event: " + p_event);
        }
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryChangedListener#fileSystemEntryChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryChangedEvent)
     */
    public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event)
        throws Exception, VetoEventException
    {
        // A content change of an entry is reported as four PROPERTY_CHANGED events under
        // JCR_CONTENT, typed NT_RESOURCE: data, encoding, last-modified and MIME type.
        String l_sessionid = getSessionId(p_context);
        // All four events share this timestamp, taken from the storage event's date, and go into
        // one bundle.
        long l_ts = p_event.getEventDate().getTime();
        List<XyEvent> l_events = new ArrayList<XyEvent>();
        l_events.add(EventImpl.getInstance(
            Event.PROPERTY_CHANGED, l_ts, NameConstants.NT_RESOURCE, p_event.getFileSystemEntryName(), 
            NameConstants.JCR_CONTENT, NameConstants.JCR_DATA, 
            p_event.getEventUserPrincipalID()));
        l_events.add(EventImpl.getInstance(
            Event.PROPERTY_CHANGED, l_ts, NameConstants.NT_RESOURCE, p_event.getFileSystemEntryName(), 
            NameConstants.JCR_CONTENT, NameConstants.JCR_ENCODING, 
            p_event.getEventUserPrincipalID()));
        l_events.add(EventImpl.getInstance(
            Event.PROPERTY_CHANGED, l_ts, NameConstants.NT_RESOURCE, p_event.getFileSystemEntryName(), 
            NameConstants.JCR_CONTENT, NameConstants.JCR_LASTMODIFIED, 
            p_event.getEventUserPrincipalID()));
        l_events.add(EventImpl.getInstance(
            Event.PROPERTY_CHANGED, l_ts, NameConstants.NT_RESOURCE, p_event.getFileSystemEntryName(), 
            NameConstants.JCR_CONTENT, NameConstants.JCR_MIMETYPE, 
            p_event.getEventUserPrincipalID()));
        // The txid is "sessionId:txCnt" from the delivering context; the boolean is true when that
        // session id equals this listener's own, marking the change as made by this session.
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), l_events));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryCreatedListener#fileSystemEntryCreated(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryCreatedEvent)
     */
    public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event) throws Exception
    {
        // A creation becomes one NODE_ADDED event whose node type, nt:file or nt:folder,
        // computeNodetype chooses from the entry class.
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        Name l_nt = computeNodetype(p_event);
        List<XyEvent> l_events = new ArrayList<XyEvent>();
        l_events.add(EventImpl.getInstance(
            Event.NODE_ADDED, l_ts, l_nt, p_event.getFileSystemEntryName(), null, null, 
            p_event.getEventUserPrincipalID()));
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), l_events));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryDeletedListener#fileSystemEntryDeleted(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryDeletedEvent)
     */
    public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event) throws Exception
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        Name l_nt = computeNodetype(p_event);
        // A deletion becomes a single NODE_REMOVED event, wrapped in a one-element list for the
        // bundle.
        XyEvent l_event = EventImpl.getInstance(
            Event.NODE_REMOVED, l_ts, l_nt, p_event.getFileSystemEntryName(), null, null, 
            p_event.getEventUserPrincipalID());
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), Collections.singletonList(l_event)));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryMovedListener#fileSystemEntryMoved(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryMovedEvent)
     */
    public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        Name l_nt = computeNodetype(p_event);
        // Only the destination is reported, as a NODE_ADDED at getToName; no event is built for
        // the source name.
        XyEvent l_event = EventImpl.getInstance(
            Event.NODE_ADDED, l_ts, l_nt, p_event.getToName(), null, null, 
            p_event.getEventUserPrincipalID());
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), Collections.singletonList(l_event)));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener#fileSystemEntryPropertyAdded(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent)
     */
    public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event) throws Exception
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        // The property name is converted from its internal form with NameMapper.internal2jcr and
        // combined with the property namespace into an SPI Name.
        Name l_nt = computeNodetype(p_event);
        // p_event.getPropertyName exposes the internalname :-(
        XyEvent l_event = EventImpl.getInstance(
            Event.PROPERTY_ADDED, l_ts, l_nt, p_event.getFileSystemEntryName(), null, 
            Consts.NF.create(p_event.getPropertyNamespace(), NameMapper.internal2jcr(p_event.getPropertyName())), 
            p_event.getEventUserPrincipalID());
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), Collections.singletonList(l_event)));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener#fileSystemEntryPropertyChanged(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent)
     */
    public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event) throws Exception
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        // Same name conversion as for added properties; only the event type differs.
        Name l_nt = computeNodetype(p_event);
        // p_event.getPropertyName exposes the internalname :-(
        XyEvent l_event = EventImpl.getInstance(
            Event.PROPERTY_CHANGED, l_ts, l_nt, p_event.getFileSystemEntryName(), null, 
            Consts.NF.create(p_event.getPropertyNamespace(), NameMapper.internal2jcr(p_event.getPropertyName())), 
            p_event.getEventUserPrincipalID());
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), Collections.singletonList(l_event)));
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener#fileSystemEntryPropertyRemoved(com.bridelin.security.api.Context, com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent)
     */
    public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event) throws Exception
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        Name l_nt = computeNodetype(p_event);
        // p_event.getPropertyName exposes the internalname :-(
        XyEvent l_event = EventImpl.getInstance(
            Event.PROPERTY_REMOVED, l_ts, l_nt, p_event.getFileSystemEntryName(), null, 
            Consts.NF.create(p_event.getPropertyNamespace(), NameMapper.internal2jcr(p_event.getPropertyName())), 
            p_event.getEventUserPrincipalID());
        // As in every handler, the bundle stays unfinished until a save event with the same txid
        // arrives.
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), Collections.singletonList(l_event)));
    }

    /**
     * Registers this class's header string with ClassVersionCache when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/observation/WfsEventListener.java#27 $");
    }

    /**
     * The logger is named after SessionInfoImpl, so this class's messages appear under that
     * logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SessionInfoImpl.class);
    
    /**
     * Capacity of m_events; handleSaveEvent discards the oldest bundles before this limit is
     * reached.
     */
    private static final int MAX_QUEUE = 1000;
    /**
     * Passed unchanged to every broker add and remove call, so each removal matches its
     * registration.
     */
    private static final int LISTENMODE = 1;

    /**
     * Holds finished events; the capacity is limited to MAX_QUEUE
     */
    private final LinkedBlockingQueue<XyEventBundle> m_events = new LinkedBlockingQueue<XyEventBundle>(MAX_QUEUE);

    /**
     * Events are accumulated per txid and moved into m_events on save event.
     */
    private final Map<String, XyEventBundle> m_unfinishedEventBundles = Collections.synchronizedMap(new HashMap<String, XyEventBundle>());

    /**
     * Read and written only inside startListener and stopListener, under this object's monitor.
     */
    private boolean m_isStarted = false;
    /**
     * This session's id, compared with each delivered context's session id to mark bundles from
     * this session.
     */
    private String m_sessionid;
    private final XySessionInfo m_sessionInfo;
    /**
     * Built once from the session's user with null as the second argument; getEvents passes it
     * with m_vs to the first filter pass.
     */
    private final Context m_ctx;
    private VirtualServer m_vs;
    private EventFilter[] m_eventFilters;    

    private WfsEventListener(XySessionInfo p_sessionInfo, EventFilter[] p_eventFilters)
        throws BridelinException, RepositoryException
    {
        super();
        m_sessionInfo = p_sessionInfo;
        // context with the session's user, used to filter the events
        m_ctx = ContextFactory.create(p_sessionInfo.getContext().getContextUser(), null);
        // Read under CTX_PROPERTY_SESSION_ID, the same key getSessionId reads from each delivered
        // context.
        m_sessionid = p_sessionInfo.getContext().getProperties().getProperty(XySessionInfo.CTX_PROPERTY_SESSION_ID);
        m_vs = p_sessionInfo.getVirtualServer();
        m_eventFilters = p_eventFilters;
    }

    private String getSessionId(Context p_context)
    {
        return p_context.getProperties().getProperty(XySessionInfo.CTX_PROPERTY_SESSION_ID);
    }

    /**
     * Together with getSessionId this forms the txid: for example, session id "s1" and count "3"
     * give "s1:3", and events with equal txids end up in one bundle.
     */
    private String getTxCnt(Context p_context)
    {
        return p_context.getProperties().getProperty(XySessionInfo.CTX_PROPERTY_TX_CNT);
    }
    
    private void handleSaveEvent(Context p_ctx)
    {
        // Built exactly as in the handlers, so it finds the bundle they accumulated for this
        // transaction.
        String l_txid = getSessionId(p_ctx) + ":" + getTxCnt(p_ctx);
        
        // remove the unfinished eventbundle now, so that later events of the same txid
        // start a new eventbundle rather than adding to the one queued in m_events
        XyEventBundle l_eb =  m_unfinishedEventBundles.remove(l_txid);
        // A save with no accumulated events for its txid queues nothing.
        if (l_eb != null)
        {
            // Locking m_events makes the room check and add one step among concurrent save events;
            // getEvents polls without this lock.
            synchronized (m_events)
            {
                // drop the oldest bundles to keep room, so add() cannot fail on a full queue
                while (m_events.remainingCapacity() < 10) m_events.poll(); 
                // The loop stops once 10 slots are free, so with capacity 1000 the queue holds at
                // most 991 bundles after this add, and older bundles are discarded without notice.
                m_events.add(l_eb);
            }
        }
    }
    
    private void handleLockEvent(Context p_context, JcrLockEvent p_event)
    {
        String l_sessionid = getSessionId(p_context);
        long l_ts = p_event.getEventDate().getTime();
        Name l_nt = computeNodetype(p_event);
        List<XyEvent> l_events  =new ArrayList<XyEvent>();
        // A lock is reported as adding jcr:lockIsDeep and jcr:lockOwner, an unlock as removing
        // them, with both events in one bundle.
        int l_type = p_event.isLockEvent() ? Event.PROPERTY_ADDED : Event.PROPERTY_REMOVED;
        l_events.add(EventImpl.getInstance(
            l_type, l_ts, l_nt, p_event.getFileSystemEntryName(), null, 
            NameConstants.JCR_LOCKISDEEP, p_event.getEventUserPrincipalID()));
        l_events.add(EventImpl.getInstance(
            l_type, l_ts, l_nt, p_event.getFileSystemEntryName(), null, 
            NameConstants.JCR_LOCKOWNER, p_event.getEventUserPrincipalID()));
        addEvent(EventBundleImpl.getInstance(
            l_ts, l_sessionid + ":" + getTxCnt(p_context), m_sessionid.equals(l_sessionid), l_events));
    }
    
    /**
     * The first bundle seen for a txid is stored as is; later bundles for it are merged into that
     * one with addAllEvents and are not stored themselves.
     */
    private void addEvent(XyEventBundle p_eb)
    {
        String l_txid = p_eb.getTxid();        
        // Collections.synchronizedMap locks on the map itself, so holding its monitor makes the
        // get-then-put atomic against the remove in handleSaveEvent.
        synchronized (m_unfinishedEventBundles)
        {
            XyEventBundle l_eb =  m_unfinishedEventBundles.get(l_txid);
            if (l_eb == null)
            {
                m_unfinishedEventBundles.put(l_txid, p_eb);
            }
            else
            {
                l_eb.addAllEvents(p_eb);
            }
        }
    }

    /**
     * Files map to nt:file and directories to nt:folder; the file check comes first, and any other
     * class is logged at debug level and treated as nt:file.
     */
    private Name computeNodetype(FileSystemEntryEvent p_event)
    {
        if (FileSystemFile.class.isAssignableFrom(p_event.getFileSystemEntryClass()))
        {
            return NameConstants.NT_FILE;
        }
        if (FileSystemDirectory.class.isAssignableFrom(p_event.getFileSystemEntryClass()))
        {
            return NameConstants.NT_FOLDER;
        }
        LOG.debug("unexpected class " + p_event.getFileSystemEntryClass().getName() + " - assuming nt.file");
        return NameConstants.NT_FILE;
    }
}
