/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.Configuration;
import com.bridelin.security.api.Context;

/**
 * The property definitions, keyed by namespace and name, shared by all virtual servers. Those of
 * the configured document classes exist from the start.
 */
public final class PropertyDefinitionManager {
    private static final Map<String, PropertyDefinition> DEFS = new LinkedHashMap<>();

    static {
        for (String l_class : Configuration.list("documentClasses")) {
            String l_prefix = "documentClass." + l_class + ".";
            for (String l_prop : Configuration.list(l_prefix + "properties")) {
                createPropertyDefinition(Configuration.get(l_prefix + "propertyNamespace", ""), l_prop,
                        Integer.parseInt(Configuration.get(l_prefix + "property." + l_prop + ".datatype", "1")),
                        true, true, true, true, false, null, null);
            }
        }
    }

    private PropertyDefinitionManager() {
    }

    private static String key(String p_namespace, String p_name) {
        return (p_namespace == null ? "" : p_namespace) + "\n" + p_name;
    }

    /**
     * Creates the definition; when it exists with the same datatype, returns it. The flags
     * (enabled, first class, in user, in group, in search) and the template name are not used.
     */
    public static PropertyDefinition createPropertyDefinition(String p_namespace, String p_name, int p_datatype,
            boolean p_enabled, boolean p_firstClass, boolean p_inUser, boolean p_inGroup, boolean p_inSearch,
            String p_templateName, Context p_ctx) {
        if (p_name == null || p_name.isEmpty() || p_datatype < 0 || p_datatype > 12) {
            throw new PropertyException("invalid property definition " + p_name + "(" + p_datatype + ")");
        }
        synchronized (DEFS) {
            PropertyDefinition l_def = DEFS.get(key(p_namespace, p_name));
            if (l_def == null) {
                l_def = new PropertyDefinition(p_namespace == null ? "" : p_namespace, p_name, p_datatype);
                DEFS.put(key(p_namespace, p_name), l_def);
            } else if (l_def.getDatatype() != p_datatype) {
                throw new BridelinException("property " + l_def + " already defined with another datatype");
            }
            return l_def;
        }
    }

    /** The definition, or null when there is none (null namespace = ""). */
    public static PropertyDefinition findPropertyDefinition(String p_namespace, String p_name, Context p_ctx) {
        synchronized (DEFS) {
            return DEFS.get(key(p_namespace, p_name));
        }
    }

    public static PropertyDefinition[] getAllPropertyDefinitions(Context p_ctx) {
        synchronized (DEFS) {
            return DEFS.values().toArray(new PropertyDefinition[0]);
        }
    }
}
