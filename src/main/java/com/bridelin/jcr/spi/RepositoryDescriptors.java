/*
 * Builds two fixed maps of JCR repository descriptor keys to string values, once at class load. L1
 * serves the direct read-only path and SPI the jcr2spi path. Both start from common(), which fills
 * the descriptors they share; each then adds its own level and option flags and is wrapped
 * unmodifiable. KEYS lists L1's keys in insertion order.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Repository;

/**
 * The repository descriptors of the two ways into the repository. The maps are unmodifiable and
 * shared by all repositories.
 */
public final class RepositoryDescriptors
{
    /**
     * Registers this class's source header with ClassVersionCache when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/RepositoryDescriptors.java#1 $");
    }

    /** the direct, read-only path (com.bridelin.jcr.RepositoryImpl): level 1 with query */
    public static final Map<String, String> L1;

    /** the keys of {@link #L1} */
    public static final String[] KEYS;

    /**
     * the jcr2spi path (RepositoryServiceImpl): level 2 with locking, versioning, observation and
     * query
     */
    public static final Map<String, String> SPI;

    static
    {
        // common() returns a new map on each call, so L1 and SPI never share a backing map.
        Map<String, String> l_l1 = common();
        l_l1.put(Repository.LEVEL_1_SUPPORTED, "true");
        l_l1.put(Repository.LEVEL_2_SUPPORTED, "false");
        l_l1.put(Repository.OPTION_TRANSACTIONS_SUPPORTED, "false");
        l_l1.put(Repository.OPTION_VERSIONING_SUPPORTED, "false");
        l_l1.put(Repository.OPTION_OBSERVATION_SUPPORTED, "false");
        l_l1.put(Repository.OPTION_LOCKING_SUPPORTED, "false");
        l_l1.put(Repository.OPTION_QUERY_SQL_SUPPORTED, "true");
        L1 = Collections.unmodifiableMap(l_l1);
        // Taken from l_l1, a LinkedHashMap, so KEYS follows insertion order. The eight common keys
        // come first, then the seven flags set above, fifteen in all.
        KEYS = l_l1.keySet().toArray(new String[l_l1.size()]);

        // Sets the same seven keys as L1, so its keys match KEYS. It differs in level 2,
        // versioning, observation and locking, which are true here.
        Map<String, String> l_spi = common();
        l_spi.put(Repository.LEVEL_1_SUPPORTED, "true");
        l_spi.put(Repository.LEVEL_2_SUPPORTED, "true");
        l_spi.put(Repository.OPTION_TRANSACTIONS_SUPPORTED, "false");
        l_spi.put(Repository.OPTION_VERSIONING_SUPPORTED, "true");
        l_spi.put(Repository.OPTION_OBSERVATION_SUPPORTED, "true");
        l_spi.put(Repository.OPTION_LOCKING_SUPPORTED, "true");
        l_spi.put(Repository.OPTION_QUERY_SQL_SUPPORTED, "true");
        SPI = Collections.unmodifiableMap(l_spi);
    }

    /** the descriptors that are the same on both paths */
    private static Map<String, String> common()
    {
        // A LinkedHashMap keeps the order in which descriptors are put, which the order of KEYS
        // depends on.
        Map<String, String> l_map = new LinkedHashMap<String, String>();
        l_map.put(Repository.SPEC_NAME_DESC, "Content Repository for Java Technology API");
        l_map.put(Repository.SPEC_VERSION_DESC, "1.0");
        l_map.put(Repository.REP_NAME_DESC, "Bridelin JCR");
        l_map.put(Repository.REP_VENDOR_DESC, "Bridelin");
        l_map.put(Repository.REP_VENDOR_URL_DESC, "http://www.bridelin.com/");
        l_map.put(Repository.REP_VERSION_DESC, "1.0");
        l_map.put(Repository.QUERY_XPATH_POS_INDEX, "false");
        l_map.put(Repository.QUERY_XPATH_DOC_ORDER, "false");
        return l_map;
    }

    /**
     * Private, and not called in the class, so no instances are made; the class only holds static
     * maps.
     */
    private RepositoryDescriptors()
    {
    }
}
