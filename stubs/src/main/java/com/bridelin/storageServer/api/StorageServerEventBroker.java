/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Static listener registry. Events are delivered synchronously in the thread that made the change,
 * with the acting Context. A listener's exception is logged to stderr and ignored, except a
 * VetoEventException, which reaches the code that made the change. The mode argument is not used.
 */
public final class StorageServerEventBroker {
    /** File-system listeners by the event class they receive; custom listeners by custom event class. */
    private static final Map<Class<?>, List<Object>> LISTENERS = new ConcurrentHashMap<>();

    private StorageServerEventBroker() {
    }

    private static void add(Class<?> p_key, Object p_listener) {
        List<Object> l_list = LISTENERS.computeIfAbsent(p_key, k -> new CopyOnWriteArrayList<>());
        if (!l_list.contains(p_listener)) {
            l_list.add(p_listener);
        }
    }

    private static void remove(Class<?> p_key, Object p_listener) {
        List<Object> l_list = LISTENERS.get(p_key);
        if (l_list != null) {
            l_list.remove(p_listener);
        }
    }

    public static void addCustomEventListener(CustomEventListener p_l, Class<? extends CustomEvent> p_cls, int p_mode) {
        add(p_cls, p_l);
    }

    public static void removeCustomEventListener(CustomEventListener p_l, Class<? extends CustomEvent> p_cls, int p_mode) {
        remove(p_cls, p_l);
    }

    public static void addFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_l, int p_mode) {
        add(FileSystemEntryCreatedEvent.class, p_l);
    }

    public static void removeFileSystemEntryCreatedListener(FileSystemEntryCreatedListener p_l, int p_mode) {
        remove(FileSystemEntryCreatedEvent.class, p_l);
    }

    public static void addFileSystemEntryChangedListener(FileSystemEntryChangedListener p_l, int p_mode) {
        add(FileSystemEntryChangedEvent.class, p_l);
    }

    public static void removeFileSystemEntryChangedListener(FileSystemEntryChangedListener p_l, int p_mode) {
        remove(FileSystemEntryChangedEvent.class, p_l);
    }

    public static void addFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_l, int p_mode) {
        add(FileSystemEntryDeletedEvent.class, p_l);
    }

    public static void removeFileSystemEntryDeletedListener(FileSystemEntryDeletedListener p_l, int p_mode) {
        remove(FileSystemEntryDeletedEvent.class, p_l);
    }

    public static void addFileSystemEntryMovedListener(FileSystemEntryMovedListener p_l, int p_mode) {
        add(FileSystemEntryMovedEvent.class, p_l);
    }

    public static void removeFileSystemEntryMovedListener(FileSystemEntryMovedListener p_l, int p_mode) {
        remove(FileSystemEntryMovedEvent.class, p_l);
    }

    public static void addFileSystemEntryPropertyAddedListener(FileSystemEntryPropertyAddedListener p_l, int p_mode) {
        add(FileSystemEntryPropertyAddedEvent.class, p_l);
    }

    public static void removeFileSystemEntryPropertyAddedListener(FileSystemEntryPropertyAddedListener p_l, int p_mode) {
        remove(FileSystemEntryPropertyAddedEvent.class, p_l);
    }

    public static void addFileSystemEntryPropertyChangedListener(FileSystemEntryPropertyChangedListener p_l, int p_mode) {
        add(FileSystemEntryPropertyChangedEvent.class, p_l);
    }

    public static void removeFileSystemEntryPropertyChangedListener(FileSystemEntryPropertyChangedListener p_l, int p_mode) {
        remove(FileSystemEntryPropertyChangedEvent.class, p_l);
    }

    public static void addFileSystemEntryPropertyRemovedListener(FileSystemEntryPropertyRemovedListener p_l, int p_mode) {
        add(FileSystemEntryPropertyRemovedEvent.class, p_l);
    }

    public static void removeFileSystemEntryPropertyRemovedListener(FileSystemEntryPropertyRemovedListener p_l, int p_mode) {
        remove(FileSystemEntryPropertyRemovedEvent.class, p_l);
    }

    /**
     * Delivers p_event to the listeners registered for its class (or a superclass) whose type is
     * the event's listener base type, calling handleCustomEvent(p_ctx, p_event).
     */
    public static void dispatchCustomEvent(CustomEvent p_event, Context p_ctx) {
        p_event.setEventUserPrincipalID(p_ctx.getContextUser().getPrincipalID());
        Class<?> l_base = p_event.getListenerBaseType();
        for (Map.Entry<Class<?>, List<Object>> l_e : LISTENERS.entrySet()) {
            if (CustomEvent.class.isAssignableFrom(l_e.getKey()) && l_e.getKey().isInstance(p_event)) {
                for (Object l_listener : l_e.getValue()) {
                    if (l_base == null || l_base.isInstance(l_listener)) {
                        try {
                            ((CustomEventListener) l_listener).handleCustomEvent(p_ctx, p_event);
                        } catch (VetoEventException ex) {
                            throw ex;
                        } catch (RuntimeException ex) {
                            report(p_event, ex);
                        }
                    }
                }
            }
        }
    }

    /** Delivers a file-system event to the listeners of its kind. */
    static void dispatch(AbstractFileSystemEntryEvent p_event, Context p_ctx) {
        List<Object> l_list = LISTENERS.get(p_event.getClass());
        if (l_list == null) {
            return;
        }
        for (Object l_listener : l_list) {
            try {
                p_event.deliver(l_listener, p_ctx);
            } catch (VetoEventException ex) {
                throw ex;
            } catch (Exception ex) {
                report(p_event, ex);
            }
        }
    }

    private static void report(Object p_event, Exception p_ex) {
        System.err.println("StorageServerEventBroker: listener failed on " + p_event.getClass().getName() + ": " + p_ex);
        p_ex.printStackTrace();
    }
}
