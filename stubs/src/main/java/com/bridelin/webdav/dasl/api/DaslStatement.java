/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.webdav.dasl.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jackrabbit.util.ISO8601;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.RAMDirectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;

/**
 * A DAV:searchrequest (basicsearch: from/scope, where, orderby) run over the in-memory file tree.
 * Only entries the context may read are returned. Property values keep their type: numbers compare
 * numerically, dates as dates (literals {@code yyyy-MM-dd'T'HH:mm:ss'Z'} in GMT, or ISO 8601), booleans
 * and strings as such. A plain operator on a multi-valued property holds when it holds for every
 * value, an {@code xyt:some-*} operator when it holds for one; a property without values is not
 * defined. {@code contains} is a Lucene query over the content of the files in the scope.
 */
public class DaslStatement {
    private static final String NS_DAV = "DAV:";
    private static final String NS_XYT = "http://www.bridelin.com/namespaces/StorageServer";
    /** The JCR namespace of the storage server's default property namespace "". */
    private static final String NS_DEFAULT = "urn:uuid:a176365a-0c19-11db-9154-000cf18776ad";
    private static final String CONTENT = "content";

    private final Context m_ctx;
    private final Document m_request;
    private final DateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** readable entries of the scope, in tree order. */
    private List<FileSystemEntry> m_candidates;
    /** index in m_candidates of the entry being evaluated (= its Lucene document number). */
    private int m_current;
    private RAMDirectory m_index;
    private final Map<Element, BitSet> m_fulltextHits = new HashMap<Element, BitSet>();

    /** The two flags are accepted and have no effect here. */
    public DaslStatement(InputStream p_request, Context p_ctx, boolean p_flag1, boolean p_flag2) {
        m_ctx = p_ctx;
        m_dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
            l_dbf.setNamespaceAware(true);
            m_request = l_dbf.newDocumentBuilder().parse(p_request);
        } catch (Exception ex) {
            throw new BridelinException("unreadable DASL search request: " + ex.getMessage(), ex);
        }
    }

    /** Runs the search; ScopeException when the scope does not exist. The flag has no effect here. */
    public DaslResultSet executeDaslQuery(boolean p_flag) {
        Element l_search = child(m_request.getDocumentElement(), NS_DAV, "basicsearch");
        Element l_scope = child(child(l_search, NS_DAV, "from"), NS_DAV, "scope");
        if (l_scope == null) {
            throw new ScopeException("DASL search request without scope");
        }
        FileSystemEntry l_root = findScope(text(child(l_scope, NS_DAV, "href")).trim());
        String l_depth = text(child(l_scope, NS_DAV, "depth")).trim();

        List<FileSystemEntry> l_all = new ArrayList<FileSystemEntry>();
        if ("0".equals(l_depth)) {
            l_all.add(l_root);
        } else if ("1".equals(l_depth)) {
            if (l_root instanceof FileSystemDirectory) {
                Collections.addAll(l_all, ((FileSystemDirectory) l_root).getReadableDirectoryContents(false));
            }
        } else {
            addSubtree(l_root, l_all);
        }
        m_candidates = new ArrayList<FileSystemEntry>();
        m_index = null;
        m_fulltextHits.clear();
        for (FileSystemEntry l_entry : l_all) {
            if (isReadable(l_entry)) {
                m_candidates.add(l_entry);
            }
        }

        Element l_where = child(l_search, NS_DAV, "where");
        List<FileSystemEntry> l_result = new ArrayList<FileSystemEntry>();
        for (m_current = 0; m_current < m_candidates.size(); m_current++) {
            FileSystemEntry l_entry = m_candidates.get(m_current);
            if (l_where == null || all(l_where, l_entry)) {
                l_result.add(l_entry);
            }
        }

        Element l_orderby = child(l_search, NS_DAV, "orderby");
        if (l_orderby != null) {
            sort(l_result, l_orderby);
        }
        return new DaslResultSet(l_result);
    }

    // ---- scope

    /**
     * The href is {@code scheme://host:port/url-encoded-path}. The path is looked up in the virtual
     * servers whose network address matches host and port first, then in the others.
     */
    private FileSystemEntry findScope(String p_href) {
        String l_path = p_href;
        String l_host = null;
        int l_port = -1;
        int l_schemeEnd = p_href.indexOf("://");
        if (l_schemeEnd >= 0) {
            int l_slash = p_href.indexOf('/', l_schemeEnd + 3);
            String l_authority = (l_slash < 0) ? p_href.substring(l_schemeEnd + 3) : p_href.substring(l_schemeEnd + 3, l_slash);
            l_path = (l_slash < 0) ? "/" : p_href.substring(l_slash);
            int l_colon = l_authority.lastIndexOf(':');
            l_host = (l_colon < 0) ? l_authority : l_authority.substring(0, l_colon);
            if (l_colon >= 0) {
                try {
                    l_port = Integer.parseInt(l_authority.substring(l_colon + 1));
                } catch (NumberFormatException ex) {
                    throw new ScopeException("bad port in scope " + p_href, ex);
                }
            }
        }
        try {
            l_path = URLDecoder.decode(l_path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            throw new ScopeException("bad scope " + p_href, ex);
        }
        if (l_path.length() == 0) {
            l_path = "/";
        } else if (l_path.length() > 1 && l_path.endsWith("/")) {
            l_path = l_path.substring(0, l_path.length() - 1);
        }

        List<VirtualServer> l_servers = new ArrayList<VirtualServer>();
        int l_matching = 0;
        for (VirtualServer l_vs : VirtualServer.findVirtualServers()) {
            boolean l_match = false;
            for (NetworkAddress l_na : l_vs.findAllNetworkAddresses()) {
                l_match |= l_host != null && l_host.equalsIgnoreCase(l_na.getHost()) && l_na.getPort() == l_port;
            }
            l_servers.add(l_match ? l_matching++ : l_servers.size(), l_vs);
        }
        BridelinException l_failure = null;
        for (VirtualServer l_vs : l_servers) {
            try {
                FileSystemEntry l_entry = FileSystem.findEntry(l_vs, l_path, false, m_ctx);
                if (l_entry != null) {
                    return l_entry;
                }
            } catch (BridelinException ex) {
                l_failure = ex;
            }
        }
        throw new ScopeException("scope not found: " + p_href, l_failure);
    }

    private void addSubtree(FileSystemEntry p_entry, List<FileSystemEntry> p_list) {
        p_list.add(p_entry);
        if (p_entry instanceof FileSystemDirectory) {
            for (FileSystemEntry l_child : ((FileSystemDirectory) p_entry).getReadableDirectoryContents(false)) {
                addSubtree(l_child, p_list);
            }
        }
    }

    private boolean isReadable(FileSystemEntry p_entry) {
        try {
            return m_ctx.isEntryReadable(p_entry);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    // ---- where clause

    private boolean all(Element p_parent, FileSystemEntry p_entry) {
        for (Element l_cond : elements(p_parent)) {
            if (!matches(l_cond, p_entry)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Element p_cond, FileSystemEntry p_entry) {
        String l_op = p_cond.getLocalName();
        if ("and".equals(l_op)) {
            return all(p_cond, p_entry);
        } else if ("or".equals(l_op)) {
            for (Element l_cond : elements(p_cond)) {
                if (matches(l_cond, p_entry)) {
                    return true;
                }
            }
            return false;
        } else if ("not".equals(l_op)) {
            return !all(p_cond, p_entry);
        } else if ("is-collection".equals(l_op)) {
            return p_entry instanceof FileSystemDirectory;
        } else if ("contains".equals(l_op)) {
            return fulltextHits(p_cond).get(m_current);
        }

        Element l_prop = child(p_cond, NS_DAV, "prop");
        if (l_prop == null || elements(l_prop).isEmpty()) {
            throw new BridelinException("DASL operator without property: " + l_op);
        }
        Object l_value = value(p_entry, elements(l_prop).get(0));
        if ("is-defined".equals(l_op)) {
            return l_value != null;
        }
        boolean l_some = l_op.startsWith("some-");
        String l_test = l_some ? l_op.substring(5) : l_op;
        if (!l_test.matches("eq|ne|lt|lte|gt|gte|like") || ("ne".equals(l_test) && !l_some)) {
            throw new BridelinException("unsupported DASL operator: " + p_cond.getNodeName());
        }
        if (l_value == null) {
            return false;
        }
        boolean l_caseless = "yes".equals(p_cond.getAttribute("caseless"));
        String l_literal = text(child(p_cond, NS_DAV, "literal"));
        Object[] l_values = (l_value instanceof Object[]) ? (Object[]) l_value : new Object[] { l_value };
        for (Object l_v : l_values) {
            if (test(l_test, l_v, l_literal, l_caseless) == l_some) {
                return l_some;
            }
        }
        return !l_some;
    }

    private boolean test(String p_test, Object p_value, String p_literal, boolean p_caseless) {
        if ("like".equals(p_test)) {
            return likePattern(p_literal, p_caseless).matcher(asString(p_value)).matches();
        }
        int l_c = compare(p_value, p_literal, p_caseless);
        switch (p_test) {
            case "eq": return l_c == 0;
            case "ne": return l_c != 0;
            case "lt": return l_c < 0;
            case "lte": return l_c <= 0;
            case "gt": return l_c > 0;
            default: return l_c >= 0;
        }
    }

    /** Compares a typed value with a literal; a literal that does not parse as the value's type compares as text. */
    private int compare(Object p_value, String p_literal, boolean p_caseless) {
        try {
            if (p_value instanceof BigDecimal) {
                return ((BigDecimal) p_value).compareTo(new BigDecimal(p_literal.trim()));
            } else if (p_value instanceof Boolean) {
                return ((Boolean) p_value).compareTo(Boolean.valueOf(p_literal.trim()));
            } else if (p_value instanceof Date) {
                long l_value = ((Date) p_value).getTime();
                try {
                    // the DAV format has whole seconds: compare the value at that precision
                    long l_literal = m_dateFormat.parse(p_literal.trim()).getTime();
                    return Long.compare(Math.floorDiv(l_value, 1000L), Math.floorDiv(l_literal, 1000L));
                } catch (ParseException ex) {
                    Calendar l_cal = ISO8601.parse(p_literal.trim());
                    if (l_cal != null) {
                        return Long.compare(l_value, l_cal.getTimeInMillis());
                    }
                }
            }
        } catch (RuntimeException ex) {
            // not of the value's type: compared as text below
        }
        return p_caseless ? asString(p_value).compareToIgnoreCase(p_literal) : asString(p_value).compareTo(p_literal);
    }

    /** SQL LIKE: % any sequence, _ any character, backslash escapes the next character. */
    private static Pattern likePattern(String p_like, boolean p_caseless) {
        StringBuilder l_re = new StringBuilder();
        for (int i = 0; i < p_like.length(); i++) {
            char l_c = p_like.charAt(i);
            if (l_c == '%') {
                l_re.append(".*");
            } else if (l_c == '_') {
                l_re.append('.');
            } else {
                if (l_c == '\\' && i + 1 < p_like.length()) {
                    l_c = p_like.charAt(++i);
                }
                l_re.append(Pattern.quote(String.valueOf(l_c)));
            }
        }
        return Pattern.compile(l_re.toString(), Pattern.DOTALL | (p_caseless ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
    }

    private String asString(Object p_value) {
        if (p_value instanceof Date) {
            return m_dateFormat.format((Date) p_value);
        } else if (p_value instanceof BigDecimal) {
            return ((BigDecimal) p_value).toPlainString();
        }
        return p_value.toString();
    }

    // ---- property values

    /**
     * The value of the property named by p_name on the entry: null when it is not defined, an
     * Object[] for a multi-valued property, else a String, BigDecimal, Boolean or Date.
     */
    private Object value(FileSystemEntry p_entry, Element p_name) {
        String l_ns = (p_name.getNamespaceURI() == null) ? "" : p_name.getNamespaceURI();
        String l_local = p_name.getLocalName();
        if (NS_DAV.equals(l_ns)) {
            return davValue(p_entry, l_local);
        } else if (NS_XYT.equals(l_ns) && "documentclass".equals(l_local)) {
            DocumentClass l_dc = p_entry.getDocumentClass();
            return (l_dc == null) ? null : l_dc.getName();
        }
        if (NS_DEFAULT.equals(l_ns)) {
            l_ns = "";
        }
        String l_name = Xml.unescapeStringForXmlElementName(l_local);
        for (Property l_p : p_entry.getProperties(true, m_ctx)) {
            PropertyDefinition l_pd = l_p.getPropertyDefinition();
            String l_pns = (l_pd.getPropertyNamespaceName() == null) ? "" : l_pd.getPropertyNamespaceName();
            if (l_pns.equals(l_ns) && l_name.equals(l_pd.getPropertyName())) {
                return propertyValue(l_p);
            }
        }
        return null;
    }

    private static Object propertyValue(Property p_prop) {
        if (p_prop instanceof LongProperty) {
            Long l_v = ((LongProperty) p_prop).getLongValue();
            return (l_v == null) ? null : BigDecimal.valueOf(l_v.longValue());
        } else if (p_prop instanceof BigDecimalProperty) {
            return ((BigDecimalProperty) p_prop).getBigDecimalValue();
        } else if (p_prop instanceof BooleanProperty) {
            return ((BooleanProperty) p_prop).getBooleanValue();
        } else if (p_prop instanceof TimestampProperty) {
            return ((TimestampProperty) p_prop).getTimestampValue();
        } else if (p_prop instanceof LongArrayProperty) {
            return values(((LongArrayProperty) p_prop).getLongValues());
        } else if (p_prop instanceof BigDecimalArrayProperty) {
            return values(((BigDecimalArrayProperty) p_prop).getBigDecimalValues());
        } else if (p_prop instanceof BooleanArrayProperty) {
            return values(((BooleanArrayProperty) p_prop).getBooleanValues());
        } else if (p_prop instanceof TimestampArrayProperty) {
            return values(((TimestampArrayProperty) p_prop).getTimestampValues());
        } else if (p_prop instanceof StringArrayProperty) {
            return values(((StringArrayProperty) p_prop).getStringValues());
        } else if (p_prop instanceof ShortStringArrayProperty) {
            return values(((ShortStringArrayProperty) p_prop).getStringValues());
        }
        return p_prop.getValue();
    }

    /** The non-null elements (Longs as BigDecimal), or null when there are none. */
    private static Object[] values(Object[] p_values) {
        List<Object> l_res = new ArrayList<Object>();
        for (Object l_v : (p_values == null) ? new Object[0] : p_values) {
            if (l_v != null) {
                l_res.add((l_v instanceof Long) ? BigDecimal.valueOf(((Long) l_v).longValue()) : l_v);
            }
        }
        return l_res.isEmpty() ? null : l_res.toArray();
    }

    private static Object davValue(FileSystemEntry p_entry, String p_name) {
        FileSystemFile l_file = (p_entry instanceof FileSystemFile) ? (FileSystemFile) p_entry : null;
        switch (p_name) {
            case "displayname":
                return p_entry.getName().substring(p_entry.getName().lastIndexOf('/') + 1);
            case "resourcetype":
                return (p_entry instanceof FileSystemDirectory) ? "collection" : "";
            case "creationdate":
                Date l_created = p_entry.getCreationTimestamp();
                return (l_created == null || l_created.getTime() < 2L) ? null : l_created;
            case "getlastmodified":
                return (l_file == null) ? null : l_file.getLastUpdateTimestamp();
            case "getcontenttype":
                if (l_file == null) {
                    return null;
                }
                String l_charset = charset(l_file);
                return (l_charset == null) ? l_file.getFileMimeType() : l_file.getFileMimeType() + "; charset=" + l_charset;
            case "checked-in":
                return (l_file != null && l_file.isRevisionable() && !l_file.isCheckedOut()) ? p_entry.getName() : null;
            case "checked-out":
                return (l_file != null && l_file.isRevisionable() && l_file.isCheckedOut()) ? p_entry.getName() : null;
            default:
                return null;
        }
    }

    /** The bare charset name of the file (unquoted), or null. */
    private static String charset(FileSystemFile p_file) {
        String l_cs = p_file.getFileCharset();
        if (l_cs == null) {
            return null;
        }
        int l_at = l_cs.toLowerCase(Locale.ENGLISH).indexOf("charset=");
        l_cs = ((l_at < 0) ? l_cs : l_cs.substring(l_at + 8)).trim();
        if (l_cs.length() >= 2 && l_cs.startsWith("\"") && l_cs.endsWith("\"")) {
            l_cs = l_cs.substring(1, l_cs.length() - 1);
        }
        return (l_cs.length() == 0) ? null : l_cs;
    }

    // ---- full text

    /** Lucene hits of a contains element, by candidate index; the index of all candidates is built once. */
    private BitSet fulltextHits(Element p_contains) {
        BitSet l_cached = m_fulltextHits.get(p_contains);
        if (l_cached != null) {
            return l_cached;
        }
        final BitSet l_hits = new BitSet();
        SimpleAnalyzer l_analyzer = new SimpleAnalyzer();
        try {
            if (m_index == null) {
                m_index = new RAMDirectory();
                IndexWriter l_writer = new IndexWriter(m_index, l_analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
                for (FileSystemEntry l_entry : m_candidates) {
                    org.apache.lucene.document.Document l_doc = new org.apache.lucene.document.Document();
                    String l_text = (l_entry instanceof FileSystemFile) ? content((FileSystemFile) l_entry) : "";
                    l_doc.add(new Field(CONTENT, l_text, Field.Store.NO, Field.Index.ANALYZED));
                    l_writer.addDocument(l_doc);
                }
                l_writer.close();
            }
            Query l_query = new QueryParser(CONTENT, l_analyzer).parse(text(p_contains));
            if (l_query != null) {
                IndexSearcher l_searcher = new IndexSearcher(m_index);
                l_searcher.search(allowPureNegation(l_query), new HitCollector() {
                    @Override
                    public void collect(int p_doc, float p_score) {
                        l_hits.set(p_doc);
                    }
                });
                l_searcher.close();
            }
        } catch (org.apache.lucene.queryParser.ParseException ex) {
            throw new BridelinException("bad full-text query: " + text(p_contains), ex);
        } catch (IOException ex) {
            throw new BridelinException("full-text search failed", ex);
        }
        m_fulltextHits.put(p_contains, l_hits);
        return l_hits;
    }

    /** A boolean query of only prohibited clauses ("-word") matches the documents without them. */
    private static Query allowPureNegation(Query p_query) {
        if (p_query instanceof BooleanQuery) {
            BooleanClause[] l_clauses = ((BooleanQuery) p_query).getClauses();
            boolean l_onlyProhibited = l_clauses.length > 0;
            for (BooleanClause l_clause : l_clauses) {
                allowPureNegation(l_clause.getQuery());
                l_onlyProhibited &= l_clause.isProhibited();
            }
            if (l_onlyProhibited) {
                ((BooleanQuery) p_query).add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            }
        }
        return p_query;
    }

    /** The file's content as text, decoded with its charset (UTF-8 when it has none). */
    private static String content(FileSystemFile p_file) throws IOException {
        ByteArrayOutputStream l_out = new ByteArrayOutputStream();
        long l_size = p_file.getSizeOfFileVersion();
        if (l_size > 0L) {
            p_file.getFileContent(l_out, 0L, l_size, true, true, true);
        }
        String l_charset = charset(p_file);
        try {
            return new String(l_out.toByteArray(), (l_charset == null) ? "UTF-8" : l_charset);
        } catch (UnsupportedEncodingException ex) {
            return new String(l_out.toByteArray(), "UTF-8");
        }
    }

    // ---- orderby

    /** Stable sort by the order elements in turn; an entry without the property sorts first ascending. */
    private void sort(List<FileSystemEntry> p_entries, Element p_orderby) {
        final List<Element> l_orders = elements(p_orderby);
        final Map<FileSystemEntry, Object[]> l_keys = new IdentityHashMap<FileSystemEntry, Object[]>();
        for (FileSystemEntry l_entry : p_entries) {
            Object[] l_key = new Object[l_orders.size()];
            for (int i = 0; i < l_key.length; i++) {
                List<Element> l_prop = elements(child(l_orders.get(i), NS_DAV, "prop"));
                Object l_v = l_prop.isEmpty() ? null : value(l_entry, l_prop.get(0));
                l_key[i] = (l_v instanceof Object[]) ? ((Object[]) l_v)[0] : l_v;
            }
            l_keys.put(l_entry, l_key);
        }
        Collections.sort(p_entries, new Comparator<FileSystemEntry>() {
            @Override
            public int compare(FileSystemEntry p_a, FileSystemEntry p_b) {
                for (int i = 0; i < l_orders.size(); i++) {
                    int l_c = compareKeys(l_keys.get(p_a)[i], l_keys.get(p_b)[i]);
                    if (l_c != 0) {
                        return (child(l_orders.get(i), NS_DAV, "descending") != null) ? -l_c : l_c;
                    }
                }
                return 0;
            }
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compareKeys(Object p_a, Object p_b) {
        if (p_a == null || p_b == null) {
            return (p_a == null) ? ((p_b == null) ? 0 : -1) : 1;
        } else if (p_a instanceof Date && p_b instanceof Date) {
            return Long.compare(((Date) p_a).getTime(), ((Date) p_b).getTime());
        } else if (p_a.getClass() == p_b.getClass() && p_a instanceof Comparable) {
            return ((Comparable) p_a).compareTo(p_b);
        }
        return asString(p_a).compareTo(asString(p_b));
    }

    // ---- DOM helpers

    private static List<Element> elements(Element p_parent) {
        List<Element> l_res = new ArrayList<Element>();
        for (Node l_n = (p_parent == null) ? null : p_parent.getFirstChild(); l_n != null; l_n = l_n.getNextSibling()) {
            if (l_n instanceof Element) {
                l_res.add((Element) l_n);
            }
        }
        return l_res;
    }

    private static Element child(Element p_parent, String p_ns, String p_local) {
        for (Element l_e : elements(p_parent)) {
            if (p_ns.equals(l_e.getNamespaceURI()) && p_local.equals(l_e.getLocalName())) {
                return l_e;
            }
        }
        return null;
    }

    private static String text(Element p_element) {
        return (p_element == null) ? "" : p_element.getTextContent();
    }
}
