/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.classification;

import java.util.LinkedHashMap;
import java.util.Map;

import com.bridelin.common.api.Configuration;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

/** The configured document classes; every virtual server has the same ones. */
public final class ClassificationManager {
    private static final Map<VirtualServer, Map<String, DocumentClass>> CLASSES = new LinkedHashMap<>();

    static {
        for (VirtualServer l_vs : VirtualServer.findVirtualServers()) {
            Map<String, DocumentClass> l_map = new LinkedHashMap<>();
            for (String l_name : Configuration.list("documentClasses")) {
                String l_prefix = "documentClass." + l_name + ".";
                String l_ns = Configuration.get(l_prefix + "propertyNamespace", "");
                String[] l_props = Configuration.list(l_prefix + "properties");
                DocumentClassProperty[] l_dcps = new DocumentClassProperty[l_props.length];
                for (int i = 0; i < l_props.length; i++) {
                    String l_propertyPrefix = l_prefix + "property." + l_props[i] + ".";
                    l_dcps[i] = new DocumentClassProperty(
                            PropertyDefinitionManager.findPropertyDefinition(l_ns, l_props[i], null),
                            Configuration.flag(l_propertyPrefix + "mandatory"));
                }
                l_map.put(l_name, new DocumentClass(l_name, Configuration.get(l_prefix + "description", null), l_vs,
                        l_dcps));
            }
            CLASSES.put(l_vs, l_map);
        }
    }

    private ClassificationManager() {
    }

    /** The class of that name on p_vs, or null. */
    public static DocumentClass findDocumentClass(String p_name, VirtualServer p_vs, Context p_ctx) {
        Map<String, DocumentClass> l_map = CLASSES.get(p_vs);
        return l_map == null ? null : l_map.get(p_name);
    }

    public static DocumentClass[] getAllDocumentClasses(VirtualServer p_vs, Context p_ctx) {
        Map<String, DocumentClass> l_map = CLASSES.get(p_vs);
        return l_map == null ? new DocumentClass[0] : l_map.values().toArray(new DocumentClass[0]);
    }

    /** Namespace of the node types that stand for p_vs's document classes. */
    public static String getDocumentClassPropertyNamespace(VirtualServer p_vs) {
        return Configuration.get("vs." + p_vs.getName() + ".documentClassNamespace", null);
    }

    public static boolean isClassificationEnabled(VirtualServer p_vs) {
        return Configuration.flag("classification.enabled");
    }
}
