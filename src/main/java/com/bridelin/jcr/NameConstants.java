package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.jackrabbit.spi.Name;

/**
 * Jackrabbit's standard names plus the names of the storage server's own node types and items
 * (prefix xyt, namespace {@link #NS_XYT_URI}).
 */
public class NameConstants extends org.apache.jackrabbit.spi.commons.name.NameConstants {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/NameConstants.java#1 $");
    }

    public static final Name[] EMPTY_ARRAY = Name.EMPTY_ARRAY;

    /** the storage server namespace, bound to the prefix xyt */
    public static final String NS_XYT_URI = "http://www.bridelin.com/namespaces/StorageServer";

    /** xyt:wfsroot, primary type of the root node */
    public static final Name QN_XYT_WFSROOT = Consts.NF.create(NS_XYT_URI, "wfsroot");

    /** xyt:wfsresource, mixin of every node backed by a storage server entry */
    public static final Name QN_XYT_WFSRESOURCE = Consts.NF.create(NS_XYT_URI, "wfsresource");

    /** xyt:wfslockable, supertype of mix:lockable */
    public static final Name QN_XYT_WFSLOCKABLE = Consts.NF.create(NS_XYT_URI, "wfslockable");

    /** xyt:wfssystem, primary type of /jcr:system */
    public static final Name QN_XYT_WFSSYSTEM = Consts.NF.create(NS_XYT_URI, "wfssystem");

    /** xyt:wfsnodetypes, primary type of /jcr:system/jcr:nodetypes */
    public static final Name QN_XYT_WFSNODETYPES = Consts.NF.create(NS_XYT_URI, "wfsnodetypes");

    /** xyt:wfsversionstorage, primary type of /jcr:system/jcr:versionStorage */
    public static final Name QN_XYT_WFSVERSIONSTORAGE = Consts.NF.create(NS_XYT_URI, "wfsversionstorage");

    /** xyt:wfsuserstorage, primary type of the user storage node */
    public static final Name QN_XYT_WFSUSERSTORAGE = Consts.NF.create(NS_XYT_URI, "wfsuserstorage");

    /** xyt:wfsuser, primary type of a user node */
    public static final Name QN_XYT_WFSUSER = Consts.NF.create(NS_XYT_URI, "wfsuser");

    /** xyt:homeDirectory, the PATH property of a user node */
    public static final Name QN_XYT_HOMEDIRECTORY = Consts.NF.create(NS_XYT_URI, "homeDirectory");

    /** xyt:lockRefreshed, the DATE property of xyt:wfslockable */
    public static final Name QN_XYT_LOCKREFRESHED = Consts.NF.create(NS_XYT_URI, "lockRefreshed");

    /** xyt:lockTimeout, the LONG property of xyt:wfslockable */
    public static final Name QN_XYT_LOCKTIMEOUT = Consts.NF.create(NS_XYT_URI, "lockTimeout");

    /** xyt:userStorage, the user storage node below /jcr:system */
    public static final Name XYT_USERSTORAGE = Consts.NF.create(NS_XYT_URI, "userStorage");

    protected NameConstants() {
    }
}
