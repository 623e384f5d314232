/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

/** A principal known to the storage server. */
public class Principal {
    private final String m_id;

    Principal(String p_id) {
        m_id = p_id;
    }

    /** The user id shown to clients (the login id). */
    public String getID() {
        return m_id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_id + "]";
    }
}
