/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

/** Where a virtual server is reachable. */
public final class NetworkAddress {
    private final int m_protocol;
    private final String m_host;
    private final int m_port;

    NetworkAddress(int p_protocol, String p_host, int p_port) {
        m_protocol = p_protocol;
        m_host = p_host;
        m_port = p_port;
    }

    /** 0 http, 1 https, 2 smb. */
    public int getProtocol() {
        return m_protocol;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }
}
