package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The JCR version history of a revisionable file, read from the file's numbered versions each
 * time it is asked (nothing is cached, so it follows check-ins and check-outs made through the
 * same file object).
 * <p>
 * The versions of the history are the frozen versions of the file: all of them when the file is
 * checked in, all but the latest (the working copy) when it is checked out. The version recorded
 * in the auto-delete property is the state the file had before it came under version control; it
 * is deleted at the next check-in and is not part of the history. The history is a line: the root
 * version, then the frozen versions in ascending order; the base version is the last of them.
 */
public final class WfsVersionInfo {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/WfsVersionInfo.java#1 $");
    }

    /** version name of the root version in version ids */
    static final String ROOT = "root";

    public static WfsVersionInfo getInstance(FileSystemFile p_fsf) {
        return new WfsVersionInfo(p_fsf);
    }

    /**
     * The property holding the number of the version to delete at the next check-in, or null if
     * there is none.
     */
    @CheckForNull
    public LongProperty getAutoDelProp() throws BridelinException {
        final Context l_ctx = m_fsf.getContext();
        final PropertyDefinition l_pd = PropertyDefinitionManager.findPropertyDefinition(NameConstants.NS_XYT_URI, AUTODEL_NAME, l_ctx);
        if (l_pd == null) {
            return null;
        }
        final Property l_prop = m_fsf.getProperty(l_pd, true, l_ctx);
        return (l_prop instanceof LongProperty) ? (LongProperty)l_prop : null;
    }

    /**
     * Records the version to delete at the next check-in. The property definition is created on
     * first use.
     */
    public void setAutoDelProp(int p_version) throws BridelinException {
        final Context l_ctx = m_fsf.getContext();
        PropertyDefinition l_pd = PropertyDefinitionManager.findPropertyDefinition(NameConstants.NS_XYT_URI, AUTODEL_NAME, l_ctx);
        if (l_pd == null) {
            l_pd = PropertyDefinitionManager.createPropertyDefinition(NameConstants.NS_XYT_URI, AUTODEL_NAME, 3, /*enabled*/
                            true, /*firstclass*/
                            true, /*inUser*/
                            true, /*inGroup*/
                            true, /*inSearch*/
                            false, /*templateName*/
                            null, l_ctx);
        }
        final Property l_prop = m_fsf.getProperty(l_pd, true, l_ctx);
        if (l_prop instanceof LongProperty) {
            ((LongProperty)l_prop).setLongValue(p_version, true, l_ctx);
        } else {
            m_fsf.addLongProperty(l_pd, p_version, true, l_ctx);
        }
    }

    /**
     * The jcr id of the base version: the last frozen version, or the root version if there is
     * none yet.
     */
    public String getBaseVersion() {
        final int[] l_versions = getVersionNumbers();
        return l_versions.length == 0 ? forVersion(ROOT) : forVersion(l_versions[l_versions.length - 1]);
    }

    /**
     * The jcr ids of the predecessors of the versionable node itself: its base version.
     */
    public String[] getPredecessorsOfLatest() {
        return new String[] { getBaseVersion() };
    }

    /**
     * The jcr ids of all versions, the root version first.
     */
    public String[] getAllVersions() throws BridelinException {
        final int[] l_versions = getVersionNumbers();
        final String[] l_res = new String[l_versions.length + 1];
        l_res[0] = forVersion(ROOT);
        for (int i = 0; i < l_versions.length; i++) {
            l_res[i + 1] = forVersion(l_versions[i]);
        }
        return l_res;
    }

    // ---------------- for the version node infos of this package

    /**
     * The numbers of the frozen versions, ascending.
     */
    int[] getVersionNumbers() {
        final int[] l_all = m_fsf.getFileVersionNumbers();
        final boolean l_workingCopy = !m_fsf.isRevisionable() || m_fsf.isCheckedOut();
        final int l_frozen = l_workingCopy ? l_all.length - 1 : l_all.length;

        final LongProperty l_autoDel = getAutoDelProp();
        final int l_skip = l_autoDel == null ? -1 : l_autoDel.getLongValue().intValue();

        final List<Integer> l_res = new ArrayList<Integer>();
        for (int i = 0; i < l_frozen; i++) {
            if (l_all[i] != l_skip) {
                l_res.add(Integer.valueOf(l_all[i]));
            }
        }
        final int[] l_ret = new int[l_res.size()];
        for (int i = 0; i < l_ret.length; i++) {
            l_ret[i] = l_res.get(i).intValue();
        }
        return l_ret;
    }

    /**
     * Whether the version name (as in a version id) names a version of the history: the root
     * version or a frozen version.
     */
    boolean isVersion(String p_version) {
        if (ROOT.equals(p_version)) {
            return true;
        }
        return indexOf(getVersionNumbers(), p_version) >= 0;
    }

    /**
     * The jcr ids of the predecessors of a version of the history.
     */
    String[] getPredecessors(String p_version) {
        if (ROOT.equals(p_version)) {
            return NO_VERSIONS;
        }
        final int[] l_versions = getVersionNumbers();
        final int l_i = indexOf(l_versions, p_version);
        if (l_i < 0) {
            return NO_VERSIONS;
        }
        return new String[] { l_i == 0 ? forVersion(ROOT) : forVersion(l_versions[l_i - 1]) };
    }

    /**
     * The jcr ids of the successors of a version of the history. The working copy of a checked-out
     * file is no version, so the base version has none.
     */
    String[] getSuccessors(String p_version) {
        final int[] l_versions = getVersionNumbers();
        final int l_next;
        if (ROOT.equals(p_version)) {
            l_next = 0;
        } else {
            final int l_i = indexOf(l_versions, p_version);
            if (l_i < 0) {
                return NO_VERSIONS;
            }
            l_next = l_i + 1;
        }
        return l_next < l_versions.length ? new String[] { forVersion(l_versions[l_next]) } : NO_VERSIONS;
    }

    /**
     * When a version was created: for a frozen version the creation time of that version of the
     * file, for the root version that of the oldest version the file has. The file's version
     * target is restored afterwards.
     */
    Date getCreated(String p_version) {
        final int l_version;
        if (ROOT.equals(p_version)) {
            l_version = m_fsf.getFileVersionNumbers()[0];
        } else {
            l_version = Integer.parseInt(p_version);
        }
        final int l_target = m_fsf.getFileVersion();
        if (l_target == l_version) {
            return m_fsf.getCreationTimestamp();
        }
        m_fsf.setFileVersionTarget(l_version);
        try {
            return m_fsf.getCreationTimestamp();
        } finally {
            m_fsf.setFileVersionTarget(l_target);
        }
    }

    String forVersion(String p_version) {
        return IDMAPPER.forVersion(m_fsf, p_version);
    }

    private String forVersion(int p_version) {
        return IDMAPPER.forVersion(m_fsf, String.valueOf(p_version));
    }

    /**
     * Position of a version name in the list, -1 if it is not a number in the list.
     */
    private static int indexOf(int[] p_versions, String p_version) {
        final int l_v;
        try {
            l_v = Integer.parseInt(p_version);
        } catch (NumberFormatException ex) {
            return -1;
        }
        for (int i = 0; i < p_versions.length; i++) {
            if (p_versions[i] == l_v) {
                return i;
            }
        }
        return -1;
    }

    /** name of the auto-delete property, in the xyt namespace */
    private static final String AUTODEL_NAME = "autoDeleteVersion";

    private static final String[] NO_VERSIONS = new String[0];

    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    private final FileSystemFile m_fsf;

    private WfsVersionInfo(FileSystemFile p_fsf) {
        m_fsf = p_fsf;
    }
}
