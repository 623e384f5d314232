package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the live SPI sessions. Sessions are held weakly, so a session nobody closes can
 * still be collected and closed by its finalizer.
 */
public final class SessionInfoTracker {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/SessionInfoTracker.java#1 $");
    }

    /**
     * Registers a session that has been constructed successfully.
     */
    public static void add(SessionInfoImpl p_si) {
        SESSIONS.add(p_si);
        if (LOG.isDebugEnabled()) {
            LOG.debug("session opened, " + SESSIONS.size() + " live");
        }
    }

    /**
     * Forgets a closed session; unknown sessions are ignored.
     */
    public static void remove(SessionInfoImpl p_si) {
        SESSIONS.remove(p_si);
        if (LOG.isDebugEnabled()) {
            LOG.debug("session closed, " + SESSIONS.size() + " live");
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(SessionInfoTracker.class);

    private static final Set<SessionInfoImpl> SESSIONS =
                    Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<SessionInfoImpl, Boolean>()));

    private SessionInfoTracker() {
    }
}
