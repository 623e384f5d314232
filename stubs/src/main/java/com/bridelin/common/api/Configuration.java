/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The stand-in's configuration: the file named by system property
 * {@code com.bridelin.storageServer.config}, else the classpath resource
 * {@code com/bridelin/storageserver.properties} (its header describes the keys).
 */
public final class Configuration {
    public static final String SYSTEM_PROPERTY = "com.bridelin.storageServer.config";
    private static final String RESOURCE = "com/bridelin/storageserver.properties";
    private static final Properties PROPS = load();

    private Configuration() {
    }

    private static Properties load() {
        Properties l_p = new Properties();
        String l_file = System.getProperty(SYSTEM_PROPERTY);
        try (InputStream l_in = l_file != null ? new FileInputStream(l_file)
                : Configuration.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (l_in == null) {
                throw new IllegalStateException("storage server configuration " + RESOURCE + " not on the classpath");
            }
            l_p.load(new InputStreamReader(l_in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read storage server configuration", ex);
        }
        return l_p;
    }

    /** The trimmed value of p_key, or p_default. */
    public static String get(String p_key, String p_default) {
        String l_v = PROPS.getProperty(p_key);
        return l_v == null ? p_default : l_v.trim();
    }

    /** The comma-separated list under p_key; empty when unset. */
    public static String[] list(String p_key) {
        String l_v = get(p_key, "");
        return l_v.isEmpty() ? new String[0] : l_v.split("\\s*,\\s*");
    }

    public static boolean flag(String p_key) {
        return Boolean.parseBoolean(get(p_key, "false"));
    }
}
