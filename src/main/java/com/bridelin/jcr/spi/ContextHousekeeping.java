package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the number of contexts with pending changes at a modest level, in case a
 * client uses many different sessions. If there are more than CONCURRENTCONTEXTS
 * contexts with changes, the oldest ones are rolled back.
 */
public final class ContextHousekeeping
{
    /**
     * Called to mark a context as having pending changed data (which may be
     * rolled back later).
     */
    public static void addDirtyContext(Context p_ctx)
    {
        if (ENABLED) {
            synchronized(DIRTYCONTEXTS) {
                // Removing first keeps at most one entry per context and moves it to the end, so
                // the list runs from least to most recently dirtied.
                DIRTYCONTEXTS.remove(p_ctx); // reduce it to 1
                DIRTYCONTEXTS.add(p_ctx);
            }
        }
    }

    /**
     * Called to release a context.
     */
    public static void removeContext(Context p_ctx)
    {
        // Call this when a context is released, so it is neither counted nor rolled back later.
        if (ENABLED) {
            synchronized(DIRTYCONTEXTS) {
                DIRTYCONTEXTS.remove(p_ctx);
            }
        }
    }

    /**
     * Ensures the number of dirty contexts is at most CONCURRENTCONTEXTS, rolling back
     * the oldest ones. The Context given in <code>p_ctx</code> is never rolled back.
     */
    public static void rollbackContextsExcept(Context p_ctx)
    {
        if (ENABLED) {
            synchronized(DIRTYCONTEXTS) {
                DIRTYCONTEXTS.remove(p_ctx); // reduces it to 1
                DIRTYCONTEXTS.add(p_ctx);
                // For example, 6 dirty contexts with a limit of 4 roll back the 2 oldest; p_ctx
                // sits at the end and is skipped.
                int l_remove = DIRTYCONTEXTS.size()-CONCURRENTCONTEXTS;
                if (l_remove>0) {
                    LOG.debug("need to rollback "+l_remove+" contexts");
                    ListIterator<Context> l_it = DIRTYCONTEXTS.listIterator();
                    while (l_it.hasNext()) {
                        Context l_ctx = l_it.next();
                        if (l_ctx != p_ctx && l_remove>0) {
                            // The context is removed from the list before rollback, so it leaves
                            // the list even if rollback throws.
                            l_it.remove();
                            l_remove--;
                            try {
                                // Rollbacks run while the list lock is held, so concurrent callers
                                // of this class wait for them.
                                l_ctx.rollbackContext();
                            }
                            catch (BridelinException ex) {
                                LOG.error("Rolling back context", ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For logging
     */
    private final static Logger LOG = LoggerFactory.getLogger(ContextHousekeeping.class );

    /**
     * Whether we're enabled.
     */
    public final static boolean ENABLED = true;

    /**
     * Default number of concurrent dirty contexts we'll allow.
     */
    private final static int DEFAULT = 4;

    /**
     * System property with the number of allowed concurrent contexts.
     */
    private final static String _CONCURRENTCONTEXTS =
        System.getProperty(ContextHousekeeping.class.getName()+".CONCURRENTCONTEXTS",
                           Integer.toString(DEFAULT));

    /**
     * Number of allowed concurrent contexts.
     */
    private static int CONCURRENTCONTEXTS;

    static {
        try {
            // Read from the system property named after this class plus ".CONCURRENTCONTEXTS". A
            // non-integer value, or one below 1, falls back to 4.
            CONCURRENTCONTEXTS = Integer.parseInt(_CONCURRENTCONTEXTS);
        }
        catch (NumberFormatException ex) {
            LOG.error("parsing "+_CONCURRENTCONTEXTS+" as integer, choosing default", ex);
            CONCURRENTCONTEXTS = DEFAULT;
        }
        if (CONCURRENTCONTEXTS < 1) {
            LOG.error("Illegal value "+CONCURRENTCONTEXTS+" for # of concurrent contexts, using default");
            CONCURRENTCONTEXTS = DEFAULT;
        }
    }

    /**
     * The list of currently registered dirty contexts.
     */
    private final static List<Context> DIRTYCONTEXTS = new ArrayList<Context>();

    private ContextHousekeeping()
    {
    }

    /*
     * Housekeeping info
     */
    static
    {
    com.bridelin.common.api.ClassVersionCache.addClass(
        "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/ContextHousekeeping.java#4 $");
    }
}
