/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A virtual server from the configuration; one instance per name. */
public final class VirtualServer {
    private static final Map<String, VirtualServer> ALL = load();

    private final String m_name;
    private final NetworkAddress[] m_addresses;
    private final String[] m_documentStores;

    private VirtualServer(String p_name) {
        m_name = p_name;
        String[] l_address = Configuration.list("vs." + p_name + ".address");
        m_addresses = l_address.length == 3
                ? new NetworkAddress[] {new NetworkAddress(Integer.parseInt(l_address[0]), l_address[1], Integer.parseInt(l_address[2]))}
                : new NetworkAddress[0];
        m_documentStores = Configuration.list("vs." + p_name + ".documentStores");
    }

    private static Map<String, VirtualServer> load() {
        Map<String, VirtualServer> l_map = new LinkedHashMap<>();
        for (String l_name : Configuration.list("virtualServers")) {
            l_map.put(l_name, new VirtualServer(l_name));
        }
        return l_map;
    }

    /** The virtual server of that name, or null. */
    public static VirtualServer find(String p_name) {
        return ALL.get(p_name);
    }

    public static VirtualServer[] findVirtualServers() {
        return ALL.values().toArray(new VirtualServer[0]);
    }

    /** The first configured virtual server, or null. */
    public static VirtualServer getDefaultVirtualServer() {
        return ALL.isEmpty() ? null : ALL.values().iterator().next();
    }

    public String getName() {
        return m_name;
    }

    public NetworkAddress[] findAllNetworkAddresses() {
        return m_addresses.clone();
    }

    /** Names of the virtual server's document stores. */
    public String[] getDocumentStoreNames() {
        return m_documentStores.clone();
    }

    @Override
    public String toString() {
        return "VirtualServer[" + m_name + "]";
    }
}
