/*
 * Imports a JCR XML stream in either document view or system view below a given parent node,
 * acting as its own SAX handler. importXml parses with namespace awareness and with external
 * entities turned off, and the first element decides which view format applies. The start and end
 * element callbacks fill a pending NodeData, plus a PropertyData and a value buffer in system
 * view. A pending node goes into the batch through createNode when its first child starts, and its
 * id is then pushed onto m_nidStack so children land below it, or else when it ends. Property
 * definitions from the session's node types decide value types and which attributes are skipped;
 * the batch is submitted only from endDocument.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.util.Base64;
import org.apache.jackrabbit.util.ISO9075;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides the functionality for importing XML into a workspace.
 */
public final class XMLImport
    extends DefaultHandler
{

    // ---------------------------------------------- Static Variables and Lifecycle

    /**
     * Constant for the namespace of the xml schema instance namespace.
     */
    private final static String NS_XMLSCHEMA_INSTANCE_URI =
        "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Constant for the namespace of the xml schema namespace.
     */
    private final static String NS_XMLSCHEMA_URI =
        "http://www.w3.org/2001/XMLSchema";

    // ---------------------------------------------------------- Static Methods and Lifecycle

    /**
     * Constructs an instance of <code>XMLImport.java</code>.
     *
     * @param p_sessionInfo the sessionInfo.
     * @param p_pni the parent nodeInfo
     * @param p_uuidBehaviour the uuidBehaviour
     * @throws RepositoryException if an error occurs
     */
    public static XMLImport getInstance(
        XySessionInfo p_sessionInfo,
        XyNodeInfo p_pni,
        int p_uuidBehaviour)
        throws RepositoryException
    {
        // Each instance keeps its parse state in fields that nothing resets, such as m_isDocView,
        // the node id stack and the batch, so one instance serves one import.
        return new XMLImport(p_sessionInfo, p_pni, p_uuidBehaviour);
    }

    // ---------------------------------------------------------- Public Methods

    /**
     * Parses an xml document from the p_xmlStream and
     * imports the contents into the repository.
     *
     * @param p_xmlStream the input stream
     * @throws RepositoryException if an error occurs during import
     */
    public void importXml(InputStream p_xmlStream)
        throws RepositoryException
    {
        try
        {
            SAXParserFactory l_factory =
                SAXParserFactory.newInstance();
            // Namespace awareness is needed because every handler compares namespace URI and local
            // name, for example sv:node is recognised through Name.NS_SV_URI, and because the
            // prefix mapping callbacks fill m_namespaces.
            l_factory.setNamespaceAware(true);
            // do not resolve external entities
            l_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both general and parameter external entities are switched off, so the parser does
            // not read outside content that the document refers to.
            l_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser l_parser = l_factory.newSAXParser();
            // This instance is the handler, so all state changes happen in the callbacks below;
            // endDocument submits the batch only after the parser reaches the end of the document.
            l_parser.parse(p_xmlStream, this);
        }
        catch (SAXException ex)
        {
            // Callbacks wrap RepositoryExceptions in SAXException, for example from createNode or
            // the batch submit. Unwrapping them here means a collision under
            // IMPORT_UUID_COLLISION_THROW reaches the caller as the ItemExistsException itself,
            // not as a wrapped parse error.
            Exception l_embedded = ex.getException();
            if (l_embedded != null &&
                l_embedded instanceof RepositoryException)
            {
                throw (RepositoryException)l_embedded;
            }
            // Any other SAX failure becomes a RepositoryException with the cause attached. This
            // includes parse problems, which error, fatalError and warning all rethrow.
            throw new RepositoryException(ex);
        }
        catch (ParserConfigurationException ex)
        {
            throw new RepositoryException(ex);
        }
        catch (IOException ex)
        {
            throw new RepositoryException(ex);
        }
    }

    // ------------------------------------------------- DefaultHandler

    ///CLOVER:OFF
    // not directly testable (these methods are called during parsing)

    /**
     * Keeps the characters of a sys view xml value node.
     *
     * @see DefaultHandler#characters(char[], int, int)
     */
    public void characters(char[] p_ch, int p_start, int p_length)
        throws SAXException
    {
        // m_characterData is non-null only between the start and end of an sv:value, so text
        // anywhere else may only be whitespace. In document view, for example, any text content
        // between elements fails the import.
        if (m_characterData == null)
        {
            for (int i = p_start; i < p_start + p_length; i++)
            {
                if (!Character.isWhitespace(p_ch[i]))
                {
                    throw new SAXException("no character data expected here: " +
                        new String(p_ch, p_start, p_length));
                }
            }
        }
        else
        {
            // A parser may deliver one run of text in several calls, so each chunk is appended
            // rather than replacing the buffer.
            m_characterData.append(p_ch, p_start, p_length);
        }
    }

    /**
     * Submits the batch to the backend.
     * @throws SAXException if an error occurs
     * @see DefaultHandler#endDocument()
     */
    public void endDocument()
        throws SAXException
    {
        try
        {
            // This is the only submit call. The nodes and properties collected during the whole
            // parse go to the backend through the batch here, after the last element has closed.
            m_batch.submit();
        }
        catch (RepositoryException ex)
        {
            // SAXException keeps the RepositoryException as its embedded exception, which
            // importXml unwraps again.
            throw new SAXException(ex);
        }
    }

    /**
     * @see DefaultHandler#endElement(String, String, String)
     */
    public void endElement(String p_namespaceURI, String p_localName, String p_qName)
        throws SAXException
    {
        // The first startElement always runs before any endElement, so m_isDocView has already
        // been set when it is unboxed here.
        if (m_isDocView)
        {
            endElementDocView(p_namespaceURI, p_localName, p_qName);
        }
        else
        {
            endElementSysView(p_namespaceURI, p_localName, p_qName);
        }
    }

    /**
     * Handles the end of a document view element: creates a pending node, which has no children
     * and was never pushed, or else pops the node id stack.
     */
    private void endElementDocView(String p_namespaceURI, String p_localName, String p_qName)
        throws SAXException
    {
        // A pending m_nodeData means the element had no child element, so its node has not been
        // created yet. Trace for <a><b/></a>: start a makes a pending; start b creates a, pushes
        // its id and makes b pending; end b creates b under a; end a finds nothing pending and
        // pops a's id.
        if (m_nodeData != null)
        {
            try
            {
                createNode(m_nodeData);
                // Clearing the pending node prevents a second creation when the parent element
                // ends.
                m_nodeData = null;
            }
            catch (RepositoryException ex)
            {
                throw new SAXException(ex);
            }
        }
        else
        {
            // The node was already created and pushed when its first child started, so ending it
            // makes its parent the target for following siblings.
            m_nidStack.remove(0);
        }
    }

    /**
     * Handles the end of a system view element (sv:node, sv:property or sv:value).
     */
    private void endElementSysView(String p_namespaceURI, String p_localName, String p_qName)
        throws SAXException
    {
        // The element is identified by namespace URI and local name, so the prefix used in the
        // document does not matter.
        Name l_elementName = Consts.NF.create(p_namespaceURI, p_localName);
        if (NameConstants.SV_NODE.equals(l_elementName))
        {
            if (m_nodeData != null)
            {
                try
                {
                    createNode(m_nodeData);
                    m_nodeData = null;
                }
                catch (RepositoryException ex)
                {
                    throw new SAXException(ex);
                }
            }
            else
            {
                // a node with children was pushed when its first child started
                m_nidStack.remove(0);
            }
        }
        else if (NameConstants.SV_PROPERTY.equals(l_elementName))
        {
            // jcr:primaryType is not stored as a property; it sets the pending node's type, which
            // createNode passes to addNode. Properties are looked up against m_nodeData.m_nodeType
            // as each one ends, so this type only applies to the sv:property elements that follow
            // it.
            if (m_propertyData.m_name.equals(NameConstants.JCR_PRIMARYTYPE))
            {
                if (m_propertyData.m_values.size() != 1)
                {
                    throw new SAXException("single sv:value for jcr:primaryType expected");
                }
                // The single collected value is read as a qualified name through the current
                // prefix mappings.
                m_nodeData.m_nodeType = parseQualifiedName(m_propertyData.m_values.get(0).toString());
            }
            else
            {
                // Only the primary type and its supertypes are searched, because an empty mixin
                // array is passed. A null result means no definition matches; the number of values
                // then decides the cardinality below.
                QPropertyDefinition l_pd = getPropDef(m_nodeData.m_nodeType, new Name[0], m_propertyData.m_name);
                QValue[] l_vals = new QValue[m_propertyData.m_values.size()];
                // Each collected value is a String for plain sv:value text, or a byte[] when the
                // sv:value carried xsi:type base64Binary and was decoded when it ended.
                Iterator<Object> l_it = m_propertyData.m_values.iterator();
                for (int i = 0; i < l_vals.length; i++)
                {
                    Object l_v = l_it.next();
                    // For BINARY properties, plain text is base64 decoded here, while byte[]
                    // values arrive already decoded and are wrapped directly.
                    if (m_propertyData.m_propertyType == PropertyType.BINARY)
                    {
                        try
                        {
                            if (l_v instanceof String)
                            {
                                ByteArrayOutputStream l_os = new ByteArrayOutputStream();
                                Base64.decode((String)l_v, l_os);
                                try
                                {
                                    l_vals[i] = QValueFactoryImpl.INSTANCE.create(l_os.toByteArray());
                                }
                                catch (RepositoryException ex)
                                {
                                    throw new SAXException(ex);
                                }
                            }
                            else if (l_v instanceof byte[])
                            {
                                try
                                {
                                    l_vals[i] = QValueFactoryImpl.INSTANCE.create((byte[])l_v);
                                }
                                catch (RepositoryException ex)
                                {
                                    throw new SAXException(ex);
                                }
                            }
                            else
                            {
                                // The values list only receives String or byte[] at the end of an
                                // sv:value, so any other type fails the import.
                                throw new SAXException("unexpected type: " + l_v.getClass());
                            }
                        }
                        catch (IOException ex)
                        {
                            throw new SAXException(ex);
                        }
                    }
                    else
                    {
                        if (l_v instanceof String)
                        {
                            if (m_propertyData.m_propertyType == PropertyType.NAME)
                            {
                                // For NAME values, the document's prefix is resolved to its
                                // namespace. The string form of the resulting Name is what the
                                // value factory then reads as a NAME value.
                                l_v = parseQualifiedName((String)l_v).toString();
                            }
                            try
                            {
                                l_vals[i] =
                                    QValueFactoryImpl.INSTANCE.create(
                                        (String)l_v,
                                        m_propertyData.m_propertyType);
                            }
                            catch (RepositoryException ex)
                            {
                                throw new SAXException(ex);
                            }
                        }
                        else if (l_v instanceof byte[])
                        {
                            try
                            {
                                // A base64 encoded value of a non-binary property has its decoded
                                // bytes read as UTF-8 text before conversion to the declared
                                // sv:type.
                                String l_s = new String((byte[])l_v, "UTF-8");
                                l_vals[i] =
                                    QValueFactoryImpl.INSTANCE.create(l_s,
                                        m_propertyData.m_propertyType);
                            }
                            catch (UnsupportedEncodingException ex)
                            {
                                throw new SAXException(ex);
                            }
                            catch (RepositoryException ex)
                            {
                                throw new SAXException(ex);
                            }
                        }
                        else
                        {
                            throw new SAXException("unexpected type: " + l_v.getClass());
                        }
                    }
                }
                Object l_val = null;
                // Without a definition the value count decides: exactly one value gives a single
                // QValue, while zero or several give a QValue array. For example, two sv:value
                // elements under an undefined property become a two-element multi-valued property.
                if (l_pd == null)
                {
                    if (l_vals.length == 1)
                    {
                        l_val = l_vals[0];
                    }
                    else
                    {
                        l_val = l_vals;
                    }
                }
                else
                {
                    // A multi-valued definition always gets an array, even for one value. A
                    // single-valued definition needs exactly one value, so two sv:value elements
                    // for it fail the import.
                    if (l_pd.isMultiple())
                    {
                        l_val = l_vals;
                    }
                    else
                    {
                        if (l_vals.length != 1)
                        {
                            throw new SAXException("expect exactly one sv:value element for " + m_propertyData.m_name);
                        }
                        l_val = l_vals[0];
                    }
                }
                // As in the document view, protected properties are managed by the repository and
                // not imported; jcr:uuid is kept for the collision handling in createNode.
                if (l_pd == null || !l_pd.isProtected() || NameConstants.JCR_UUID.equals(m_propertyData.m_name))
                {
                    // The stored object is either a QValue or a QValue[], and createNode picks the
                    // batch overload by that type.
                    m_nodeData.m_properties.put(m_propertyData.m_name, l_val);
                }
            }

            // Clearing the property data marks the end of this property; the next sv:property
            // start creates a fresh one.
            m_propertyData = null;
        }
        else if (NameConstants.SV_VALUE.equals(l_elementName))
        {
            // Only xsi:type base64Binary is accepted on sv:value; any other xsi:type fails the
            // import.
            if (m_valueEncoding != null && !m_valueEncoding.equals(QN_BASE64BINARY))
            {
                throw new SAXException("unexpected data type: " + m_valueEncoding);
            }

            if (QN_BASE64BINARY.equals(m_valueEncoding))
            {
                try
                {
                    ByteArrayOutputStream l_os = new ByteArrayOutputStream();
                    // The decoded bytes are kept as a byte[], and the property's end converts them
                    // according to its sv:type.
                    Base64.decode(m_characterData.toString(), l_os);
                    m_propertyData.m_values.add(l_os.toByteArray());
                }
                catch (IOException ex)
                {
                    throw new SAXException(ex);
                }
            }
            else
            {
                m_propertyData.m_values.add(m_characterData.toString());
            }
            // Resetting the buffer makes characters() reject non-whitespace text again until the
            // next sv:value starts.
            m_characterData = null;
            m_valueEncoding = null;
        }
        else
        {
            // System view allows only sv:node, sv:property and sv:value, so any other element
            // fails.
            throw new SAXException("unexpected end element encountered: " + l_elementName);
        }
    }

    /**
     * Removes the current namespace mapping of the given prefix.
     *
     * @see DefaultHandler#endPrefixMapping(String)
     */
    public void endPrefixMapping(String p_prefix)
        throws SAXException
    {
        // Each prefix keeps a stack of URIs with the innermost one at index 0, and ending a
        // mapping pops it. For example, prefix p mapped to u1 on the root and u2 on a child gives
        // [u2, u1] inside the child and [u1] after it ends.
        List<String> l_uris = m_namespaces.get(p_prefix);
        if (l_uris != null)
        {
            l_uris.remove(0);
        }
    }

    /**
     * @see DefaultHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] p_ch, int p_start, int p_length)
        throws SAXException
    {
        // ignore
    }

    /**
     * @see DefaultHandler#processingInstruction(String, String)
     */
    public void processingInstruction(String p_target, String p_data)
        throws SAXException
    {
        // ignore
    }

    /**
     * Empty implementation, does not need to be tested.
     * @param p_locator the <code>Locator</code>
     */
    public void setDocumentLocator(Locator p_locator)
    {
    }

    /**
     * @see DefaultHandler#skippedEntity(String)
     */
    public void skippedEntity(String p_name)
        throws SAXException
    {
        // ignore
    }

    /**
     * Empty implementation, does not need to be tested.
     * @throws SAXException if an error occurs
     */
    public void startDocument()
        throws SAXException
    {
    }

    /**
     * @see DefaultHandler#startElement(String, String, String, Attributes)
     */
    public void startElement(String p_namespaceURI, String p_localName, String p_qName, Attributes p_atts)
        throws SAXException
    {
        // The root element fixes the format for the rest of the document: the sv namespace means
        // system view, and any other namespace means document view.
        if (m_isDocView == null)
        {
            m_isDocView = p_namespaceURI.equals(Name.NS_SV_URI) ? Boolean.FALSE : Boolean.TRUE;
        }

        if (m_isDocView)
        {
            startElementDocView(p_namespaceURI, p_localName, p_qName, p_atts);
        }
        else
        {
            startElementSysView(p_namespaceURI, p_localName, p_qName, p_atts);
        }
    }

    /**
     * @see DefaultHandler#startElement(String, String, String, Attributes)
     */
    private void startElementDocView(String p_namespaceURI, String p_localName, String p_qName, Attributes p_atts)
        throws SAXException
    {
        // The pending node is about to get a child, so it must exist now. It is created and its id
        // pushed, so the child and its properties are added beneath it.
        if (m_nodeData != null)
        {
            try
            {
                NodeId l_newId = createNode(m_nodeData);
                m_nodeData = null;
                m_nidStack.add(0, l_newId);
            }
            catch (RepositoryException ex)
            {
                throw new SAXException(ex);
            }
        }

        Map<Name, String> l_attrs = new HashMap<Name, String>();
        for (int i = 0; i < p_atts.getLength(); i++)
        {
            Name l_qn = Consts.NF.create(p_atts.getURI(i), p_atts.getLocalName(i));
            l_attrs.put(l_qn, p_atts.getValue(i));
        }

        m_nodeData = new NodeData();
        // Element local names are ISO 9075 decoded, so an escaped name such as _x0020_ in the XML
        // becomes a space in the node name.
        m_nodeData.m_name =
            Consts.NF.create(p_namespaceURI, ISO9075.decode(p_localName));
        // The jcr:primaryType attribute is removed so it is not imported as a property. When it is
        // missing, the node type falls back to NameConstants.NT_FOLDER.
        Name l_nodeType =
            parseQualifiedName(l_attrs.remove(NameConstants.JCR_PRIMARYTYPE));
        m_nodeData.m_nodeType = l_nodeType == null ? NameConstants.NT_FOLDER : l_nodeType;
        for (Map.Entry<Name, String> l_entry : l_attrs.entrySet())
        {
            Name l_qn = l_entry.getKey();
            QPropertyDefinition l_pd =
                getPropDef(m_nodeData.m_nodeType, new Name[0], l_qn);
            // Attributes matching a protected or auto-created definition are skipped, because the
            // repository manages those values, except jcr:uuid, which createNode needs for the
            // collision handling. Attributes with no definition at all are still imported.
            if ((l_pd == null) ||
                (!l_pd.isProtected() && !l_pd.isAutoCreated()) || NameConstants.JCR_UUID.equals(l_qn))
            {
                // With no definition, or with a definition whose required type is UNDEFINED, the
                // attribute is stored as STRING. For example, foo="12" with no definition becomes
                // the string "12".
                int l_pt = l_pd == null ? PropertyType.UNDEFINED : l_pd.getRequiredType();
                if (l_pt == PropertyType.UNDEFINED)
                {
                    l_pt = PropertyType.STRING;
                }
                // Binary attribute values are base64 text and are decoded into bytes before the
                // value is created.
                if (l_pt == PropertyType.BINARY)
                {
                    try
                    {
                        ByteArrayOutputStream l_os = new ByteArrayOutputStream();
                        Base64.decode(l_entry.getValue().toCharArray(), l_os);
                        m_nodeData.m_properties.put(
                            l_qn,
                            QValueFactoryImpl.INSTANCE.create(l_os.toByteArray()));
                    }
                    catch (IOException ex)
                    {
                        throw new SAXException(ex);
                    }
                    catch (RepositoryException ex)
                    {
                        throw new SAXException(ex);
                    }
                }
                else
                {
                    try
                    {
                        m_nodeData.m_properties.put(
                            l_qn,
                            QValueFactoryImpl.INSTANCE.create(l_entry.getValue(), l_pt));
                    }
                    catch (RepositoryException ex)
                    {
                        throw new SAXException(ex);
                    }
                }
            }
        }
    }

    /**
     * @see DefaultHandler#startElement(String, String, String, Attributes)
     */
    private void startElementSysView(String p_namespaceURI, String p_localName, String p_qName, Attributes p_atts)
        throws SAXException
    {
        // A new sv:node start while a node is pending means the pending node is its parent, so the
        // parent is created and its id pushed. sv:property and sv:value starts do not create
        // anything, because they belong to the pending node.
        Name l_elementName = Consts.NF.create(p_namespaceURI, p_localName);
        if (m_nodeData != null && NameConstants.SV_NODE.equals(l_elementName))
        {
            try
            {
                NodeId l_newId = createNode(m_nodeData);
                m_nodeData = null;
                m_nidStack.add(0, l_newId);
            }
            catch (RepositoryException ex)
            {
                throw new SAXException(ex);
            }
        }

        Map<Name, String> l_attrs = new HashMap<Name,String>();
        for (int i = 0; i < p_atts.getLength(); i++)
        {
            Name l_qn = Consts.NF.create(p_atts.getURI(i), p_atts.getLocalName(i));
            l_attrs.put(l_qn, p_atts.getValue(i));
        }

        if (NameConstants.SV_NODE.equals(l_elementName))
        {
            // sv:name is looked up by namespace URI and local name, so any prefix bound to the sv
            // namespace works.
            String l_name = p_atts.getValue(Name.NS_SV_URI, "name");
            if (l_name == null)
            {
                throw new SAXException("required attribute sv:name missing");
            }
            Name l_qname = parseQualifiedName(l_name);

            m_nodeData = new NodeData();
            m_nodeData.m_name = l_qname;
        }
        else if (NameConstants.SV_PROPERTY.equals(l_elementName))
        {
            String l_name = p_atts.getValue(Name.NS_SV_URI, "name");
            if (l_name == null)
            {
                throw new SAXException("required attribute sv:name missing");
            }
            String l_type = p_atts.getValue(Name.NS_SV_URI, "type");
            if (l_type == null)
            {
                throw new SAXException("required attribute sv:type missing for sv:property: " + l_name);
            }

            Name l_qname = parseQualifiedName(l_name);

            m_propertyData = new PropertyData();
            m_propertyData.m_name = l_qname;
            try
            {
                // sv:type holds a property type name, which becomes a PropertyType constant. An
                // unknown name throws IllegalArgumentException, which is rethrown as a SAX error
                // naming the type.
                m_propertyData.m_propertyType = PropertyType.valueFromName(l_type);
            }
            catch (IllegalArgumentException ex)
            {
                throw new SAXException("invalid property type: " + l_type, ex);
            }
        }
        else if (NameConstants.SV_VALUE.equals(l_elementName))
        {
            // A fresh buffer makes characters() collect text for this value, and clearing the
            // encoding means a value without xsi:type is treated as plain text.
            m_characterData = new StringBuffer();
            m_valueEncoding = null;
            String l_xsiType = p_atts.getValue(NS_XMLSCHEMA_INSTANCE_URI, "type");
            if (l_xsiType != null)
            {
                // The xsi:type value is itself a qualified name resolved with the current
                // prefixes, and the end of sv:value compares it with base64Binary in the XML
                // Schema namespace.
                m_valueEncoding = parseQualifiedName(l_xsiType);
            }
        }
        else
        {
            throw new SAXException("unexpected start element encountered: " + l_elementName);
        }
    }

    /**
     * @see DefaultHandler#startPrefixMapping(String, String)
     */
    public void startPrefixMapping(String p_prefix, String p_uri)
        throws SAXException
    {
        List<String> l_uris = m_namespaces.get(p_prefix);
        if (l_uris == null)
        {
            l_uris = new LinkedList<String>();
            m_namespaces.put(p_prefix, l_uris);
        }
        // The newest URI goes to the head, so it shadows outer mappings of the same prefix until
        // endPrefixMapping removes it.
        l_uris.add(0, p_uri);
    }

    /**
     * @see DefaultHandler#error(SAXParseException)
     */
    public void error(SAXParseException p_exception)
        throws SAXException
    {
        // Recoverable parser errors are rethrown, so parsing stops instead of continuing past
        // them.
        throw p_exception;
    }

    /**
     * @see DefaultHandler#fatalError(SAXParseException)
     */
    public void fatalError(SAXParseException p_exception)
        throws SAXException
    {
        throw p_exception;
    }

    /**
     * @see DefaultHandler#warning(SAXParseException)
     */
    public void warning(SAXParseException p_exception)
        throws SAXException
    {
        // Warnings are rethrown as well, so even a parser warning aborts the whole import.
        throw p_exception;
    }

    ///CLOVER:ON

    // ---------------------------------------------------------- Private Methods

    /**
     * Parses a qualified name using the current namespace mappings.
     *
     * @param p_name Qualified Name
     * @return Name
     * @throws SAXException if an erros occurs
     */
    @CheckForNull
    private Name
    parseQualifiedName(@Nullable String p_name)
        throws SAXException
    {
        // A null value passes through as null, which lets the optional jcr:primaryType attribute
        // fall back to a default in the caller.
        if (p_name == null)
        {
            return null;
        }

        // The name is split at the first colon, and a name without one gets the empty namespace.
        // For "p:x", the local name is x and the URI is the innermost mapping of p. Only prefixes
        // declared in the document through startPrefixMapping resolve; anything else fails.
        int l_pos = p_name.indexOf(":");
        if (l_pos < 0)
        {
            return Consts.NF.create("", p_name);
        }
        String l_pref = p_name.substring(0, l_pos);
        String l_loc = p_name.substring(l_pos + 1);
        List<String> l_uris = m_namespaces.get(l_pref);
        if (l_uris == null)
        {
            throw new SAXException("invalid qualified name: " + p_name);
        }
        return Consts.NF.create(l_uris.get(0), l_loc);
    }

    /**
     * Tries to find a property definition which defines the property
     * with the given name and is applicable to the given primary
     * node type and the given set of mixins.
     *
     * @param p_primaryNodeType the primary node type
     * @param p_mixinTypes the mixin types
     * @param p_propname the property name
     * @return the {@link QPropertyDefinition} or <b>null</b> if
     *         there is no applicable property def.
     * @throws SAXException if an error occurs
     */
    @CheckForNull
    private QPropertyDefinition getPropDef(Name p_primaryNodeType,
                                           Name[] p_mixinTypes,
                                           Name p_propname)
        throws SAXException
    {
        // An unknown node type fails the import, and this includes an unknown supertype reached
        // through the recursion.
        QNodeTypeDefinition l_qntd = m_qntdf.get(p_primaryNodeType);
        if (l_qntd == null)
        {
            throw new SAXException(new NoSuchNodeTypeException(
                "Node type " + p_primaryNodeType + " unknown."));
        }
        // The type's own definitions are checked first, then each supertype depth-first in
        // declared order, then the mixins; the first exact name match wins.
        QPropertyDefinition[] l_pda = l_qntd.getPropertyDefs();
        for (QPropertyDefinition l_pd : l_pda)
        {
            if (p_propname.equals(l_pd.getName()))
            {
                return l_pd;
            }
        }
        Name[] l_super = l_qntd.getSupertypes();
        QPropertyDefinition l_propdef = null;
        for (int i = 0; i < l_super.length && (l_propdef == null); i++)
        {
            l_propdef = getPropDef(l_super[i], new Name[0], p_propname);
        }
        for (int i = 0; i < p_mixinTypes.length && (l_propdef == null); i++)
        {
            l_propdef = getPropDef(p_mixinTypes[i], new Name[0], p_propname);
        }
        return l_propdef;
    }

    /**
     * Creates a child node with the given attributes.
     *
     * @param p_data the node's definition
     * @return the {@link NodeId} of the new node
     * @throws RepositoryException if an error occurs
     */
    private NodeId createNode(NodeData p_data)
        throws RepositoryException
    {
        // The parent is the top of the stack: the import's parent node at first, and later the
        // nearest enclosing node that has been created.
        NodeId l_pnid = m_nidStack.get(0);
        NodeId l_newId = null;

        // jcr:uuid is removed so it is never written as an ordinary property; its string form only
        // drives the collision handling below.
        QValue l_val = (QValue)p_data.m_properties.remove(NameConstants.JCR_UUID);
        String l_jcrid = l_val == null ? null : l_val.getString();

        // The switch only decides what happens on an id collision. CREATE_NEW ignores the imported
        // id and always adds a new node.
        switch (m_uuidBehaviour)
        {
            // don't care: create new uuid
            case ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW:
                break;

             // option 2: remove existing node
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING:
                // When a node with the imported id exists, its removal is queued in the batch
                // before the imported node is added as new under the current parent.
                if (l_jcrid != null)
                {
                    FileSystemEntry l_fse = findEntry(l_jcrid);
                    if (l_fse != null)
                    {
                        m_batch.remove(
                            IdFactoryImpl.getInstance().createNodeId(l_jcrid));
                    }
                }
                break;

             // option 3: replace existing node
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING:
                if (l_jcrid != null)
                {
                    FileSystemEntry l_fse = findEntry(l_jcrid);
                    if (l_fse != null)
                    {
                        // On replace, the existing node's id is reused and no node is added, so
                        // the imported properties are written onto the existing node. Its child
                        // nodes other than jcr:content are removed, and imported children then go
                        // under this id once the caller pushes it.
                        l_newId =
                            IdFactoryImpl.getInstance().createNodeId(l_jcrid);

                        // the imported children replace the existing ones
                        for (ChildInfo l_ci : m_sessionInfo.getXyNodeInfoByJcrId(l_jcrid).internalGetChildInfos())
                        {
                            if (!NameConstants.JCR_CONTENT.equals(l_ci.getName()))
                            {
                                m_batch.remove(IdFactoryImpl.getInstance().createNodeId(l_ci.getUniqueID()));
                            }
                        }
                    }
                }
                break;

             // option 4: throw ItemExistsException on collision
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW:
                if (l_jcrid != null)
                {
                    // A missing entry comes back as null from findEntry, so only a real existing
                    // entry raises ItemExistsException.
                    FileSystemEntry l_fse = findEntry(l_jcrid);
                    if (l_fse != null)
                    {
                        throw new ItemExistsException(
                            "Item with JCRID " + l_jcrid + " already exists.");
                    }
                }
                break;

            default:
                throw new UnsupportedRepositoryOperationException(
                    "unexpected value for uuidbehaviour: " + m_uuidBehaviour);
        }

        if (l_newId == null)
        {
            // A missing node type falls back to NameConstants.NT_FOLDER here as well. The new
            // node's id is then built from the parent id plus a path element of the node name with
            // index 0, not taken from addNode.
            m_batch.addNode(
                l_pnid,
                p_data.m_name,
                p_data.m_nodeType == null ? NameConstants.NT_FOLDER : p_data.m_nodeType,
                null);

            // set ID of the new node
            l_newId =
                IdFactoryImpl.getInstance().createNodeId(
                    l_pnid,
                    Consts.PF.create(p_data.m_name, 0));

        }

        // add all explicit properties
        for (Map.Entry<Name, Object> l_entry : p_data.m_properties.entrySet())
        {
            Name l_qname = l_entry.getKey();
            // Properties in the jcr namespace are set through setValue on a PropertyId under the
            // node, while all others go through addProperty. In both cases a QValue or a QValue[]
            // selects the single or multi-valued overload.
            if (l_qname.getNamespaceURI().equals(Name.NS_JCR_URI))
            {
                PropertyId l_pid =
                    IdFactoryImpl.getInstance().createPropertyId(l_newId, l_qname);
                if (l_entry.getValue() instanceof QValue)
                {
                    m_batch.setValue(l_pid, (QValue)l_entry.getValue());
                }
                else
                {
                    m_batch.setValue(l_pid, (QValue[])l_entry.getValue());
                }
            }
            else
            {
                if (l_entry.getValue() instanceof QValue)
                {
                    m_batch.addProperty(
                        l_newId,
                        l_qname,
                        (QValue)l_entry.getValue());
                }
                else
                {
                    m_batch.addProperty(
                        l_newId,
                        l_qname,
                        (QValue[])l_entry.getValue());
                }
            }
        }
        // The callers at child start push this id, so following children are created beneath it.
        return l_newId;
    }

    /**
     * The entry with the given JCR id, or null if there is none.
     */
    @CheckForNull
    private FileSystemEntry findEntry(String p_jcrid)
        throws RepositoryException
    {
        try
        {
            // ItemNotFoundException is turned into null, which lets every collision case test for
            // an existing entry with a plain null check.
            return m_sessionInfo.getFileSystemEntryForJcrId(p_jcrid);
        }
        catch (ItemNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Initializes this <code>XMLImport</code> instance.
     *
     * @param p_sessionInfo the sessionInfo.
     * @param p_pni the parent nodeInfo
     * @param p_uuidBehaviour the uuidBehaviour
     * @throws RepositoryException if an error occurs
     */
    private XMLImport(XySessionInfo p_sessionInfo,
                      XyNodeInfo p_pni,
                      int p_uuidBehaviour)
        throws RepositoryException
    {
        // The node type definition factory is kept for getPropDef, which resolves node types and
        // their supertypes through it.
        m_qntdf = p_sessionInfo.getQNodeTypeDefinitionFactory();

        m_pni = p_pni;
        m_sessionInfo = p_sessionInfo;

        // Only the four ImportUUIDBehavior values are accepted, so any other value fails before
        // anything is parsed.
        switch (p_uuidBehaviour)
        {
            case ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW :
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW :
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING :
            case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING :
                break;
            default:
                throw new UnsupportedRepositoryOperationException(
                    "unsupported uuid behaviour value: " + p_uuidBehaviour);
        }
        m_uuidBehaviour = p_uuidBehaviour;

        m_nidStack = new LinkedList<NodeId>();
        // The stack starts with the parent node's id, so top-level elements are created under it.
        // End events only pop ids that were pushed for created parents, so this entry stays at the
        // bottom.
        m_nidStack.add(m_pni.getId());

        // The batch is bound to the session and the parent's id, and everything it collects is
        // sent only when endDocument calls submit.
        m_batch = BatchImpl.getInstance(p_sessionInfo, p_pni.getId());
    }

    // ---------------------------------------------------------- Inner Classes

    ///CLOVER:OFF
    // simple fish-hook class for the import process
    private static class NodeData
    {

        /** node name */
        @Nullable public Name m_name = null;

        /** primary node type */
        @Nullable public Name m_nodeType = null;

        /** map of child properties with their names as key */
        public Map<Name, Object> m_properties = new HashMap<Name, Object>();
    }

    /**
     * Holds one sv:property from its start to its end: the name and the type constant come from
     * the start element, and each sv:value end adds a String or byte[] value.
     */
    private static class PropertyData
    {
        /** property name */
        @Nullable public Name m_name = null;

        /** property type */
        public int m_propertyType = PropertyType.UNDEFINED;

        /** the values */
        public List<Object> m_values = new ArrayList<Object>();
    }
    ///CLOVER:ON

    // ---------------------------------------------------------- Static Variables

    private static final Name
        QN_BASE64BINARY = Consts.NF.create(NS_XMLSCHEMA_URI, "base64Binary");

    // register the class version
    static
    {
        // Runs once when the class is loaded and registers this class with ClassVersionCache.
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/XMLImport.java#23 $");
    }


    // ---------------------------------------------------------- Private Variables

    /**
     * <code>SessionInfo</code>.
     */
    private final XySessionInfo m_sessionInfo;

    /**
     * uuid behaviour
     */
    private final int m_uuidBehaviour;

    /**
     * The qnodetypedef factory.
     */
    private final QNodeTypeDefinitionFactory m_qntdf;

    /**
     * <code>NodeInfo</code> of the parent node.
     */
    private final XyNodeInfo m_pni;

    /**
     * current stack of node ids; the first element in the list is the last
     * added node id.
     */
    private final List<NodeId> m_nidStack;

    /** the current node being read */
    @Nullable
    private NodeData m_nodeData = null;

    /** the current property being read */
    @Nullable
    private PropertyData m_propertyData = null;

    /** the character data of the value being read */
    @Nullable
    private StringBuffer m_characterData = null;

    /** the encoding of the value being read */
    @Nullable
    private Name m_valueEncoding = null;

    /**
     * the batch for the import process
     */
    private XyBatch m_batch;

    /** the namespace mappings */
    private Map<String, List<String>> m_namespaces = new HashMap<String, List<String>>();

    /** Document View (true) or System View (false) */
    @Nullable
    private Boolean m_isDocView = null;

}
