/*
 * Exposes one read-only JCR property whose data comes from one of two sources: a storage-server
 * Property, kept in m_wfsProp, or a plain Java object, kept in m_value. The static factories pick
 * the constructor, and each constructor builds the XyPropertyInfo that then answers name, path,
 * type and multi-value questions. getValue and getValues turn the source into javax.jcr.Value
 * objects, either through ValueImpl or by matching the declared type against the object's class
 * and building a QValue. The typed getters all go through getValue. Writes, save, remove and
 * refresh throw UnsupportedOperationException, and depth and ancestry are answered through the
 * parent node.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.nodetype.PropertyDefinitionImpl;
import com.bridelin.jcr.spi.IdFactoryImpl;
import com.bridelin.jcr.spi.JcrTypes;
import com.bridelin.jcr.spi.PropertyInfoImpl;
import com.bridelin.jcr.spi.QValueFactoryImpl;
import com.bridelin.jcr.spi.XyItemInfo;
import com.bridelin.jcr.spi.XyPropertyInfo;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.Property;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.jcr.Item;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.value.QValueValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a repository property.
 *
 */
 
public final class PropertyImpl implements XyProperty {

    
    // XyProperty impl: Static methods
    
    public static XyProperty getWfsProp(XyNode p_parent, QPropertyDefinition p_def, Property p_prop) throws RepositoryException {
        // Wraps a storage-server property. The name, type and multiplicity come from that
        // property's own definition, and a null argument fails with IllegalArgumentException.
        return new PropertyImpl(p_parent, p_def, p_prop);
    }
    
    
    /**
     * Takes the type, multiplicity, qualified name and protected flag from the caller, so they may
     * differ from what p_def declares.
     */
    public static javax.jcr.Property getInstance(XyNode p_parent, QPropertyDefinition p_def, JcrTypes.PropType p_type, boolean p_isMultiple, Name p_qname, boolean p_isProtected, Object p_value) throws RepositoryException {
        return new PropertyImpl(p_parent, p_def, p_type, p_isMultiple, p_qname, p_value, p_isProtected);
    }
    
    
    /**
     * Takes the type, multiplicity, name and protected flag from p_def, so the caller supplies
     * only the value object.
     */
    public static javax.jcr.Property getInstance(XyNode p_parent, QPropertyDefinition p_def, Object p_value) throws RepositoryException {
        return new PropertyImpl(p_parent, p_def, 
        									JcrTypes.PropType.get(p_def), 
        									p_def.isMultiple(), 
        									p_def.getName(), 
        									p_value, 
        									p_def.isProtected());
    }
    
    
    public static javax.jcr.Property getInstance(XyNode p_parent, XyPropertyInfo p_xpi) throws RepositoryException {
        // The info's definition must be a QPropertyDefinition, or this cast throws
        // ClassCastException.
        QPropertyDefinition l_pd = (QPropertyDefinition)p_xpi.getDefinition();

        Object l_typed = p_xpi.getTypedValue();
        // A storage Property as typed value goes to the wrapping constructor. Any other value,
        // including null, goes to the object constructor under the info's name.
        if (l_typed instanceof Property) {
            return new PropertyImpl(p_parent, l_pd, (Property)l_typed);
        } else {
            return new PropertyImpl(p_parent, l_pd, JcrTypes.PropType.get(l_pd), l_pd.isMultiple(), p_xpi.getName(), p_xpi.getTypedValue(), l_pd.isProtected());
        }

    }

    
    // XyProperty impl: Self methods
    
    
    public boolean getBoolean() throws RepositoryException {
        // This getter and the other typed getters delegate to getValue, so on a multi-valued
        // property they throw ValueFormatException.
        return getValue().getBoolean();
    }
    
    
    public Calendar getDate() throws RepositoryException {
        return getValue().getDate();
    }

    
    public PropertyDefinition getDefinition() throws RepositoryException {
        // Looks up the declaring node type by name through the session's node type manager, then
        // wraps the stored definition in that type's context.
        NodeType l_nt = m_session.getNodeTypeManager().getNodeType(m_propertyInfo.getDefinition().getDeclaringNodeType()); 
        return PropertyDefinitionImpl.getInstance(m_session, l_nt, (QPropertyDefinition)m_propertyInfo.getDefinition());
    }
    

    public double getDouble() throws RepositoryException {
        return getValue().getDouble();
    }


    /**
     * For BINARY this is the size of the file version held in m_value. It is -1 when the size
     * lookup fails (logged) or m_value is not a FileSystemFile, which includes the storage-backed
     * case where m_value is null. Any other type gives the character count of its string form, so
     * the string "abc" gives 3.
     */
    public long getLength() throws RepositoryException {
        // Special handling of binaries. We want the full length...
        if (m_propertyInfo.getType() == PropertyType.BINARY) {
            if (m_value instanceof FileSystemFile) {
                try {
                    return ((FileSystemFile)m_value).getSizeOfFileVersion();
                } catch (BridelinException ex) {
                    LOG.warn("getting file size", ex);
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return getValue().getString().length();
        }
    }

    
    /**
     * Gives each value's string length and puts -1 in a slot whose conversion fails. getValues has
     * already thrown ValueFormatException if the property is single-valued.
     */
    public long[] getLengths() throws RepositoryException {
        Value[] l_values = getValues();
        long[] l_res = new long[l_values.length];
        for (int i = 0; i < l_values.length; i++) {
            try {
                l_res[i] = l_values[i].getString().length();
            } catch (Exception ex) {
                l_res[i] = -1;
            }
        }
        return l_res;
    }

    
    public long getLong() throws RepositoryException {
        return getValue().getLong();
    }

    
    public Node getNode() throws RepositoryException {
        // Only a single-valued REFERENCE resolves; the string form of m_value is used as the UUID
        // to look up. Any other combination gives ValueFormatException.
        if ((!m_propertyInfo.isMultiValued()) && (m_propertyInfo.getType() == PropertyType.REFERENCE)) {
            return m_session.getNodeByUUID(m_value.toString());
        } else {
            throw new ValueFormatException();
        }
    }

    
    public InputStream getStream() throws RepositoryException {
        return getValue().getStream();
    }

    
    public String getString() throws RepositoryException {
        return getValue().getString();
    }

    
    public int getType() throws RepositoryException {
        return m_propertyInfo.getType();
    }

    
    /**
     * Checks run in this order: reject multi-valued, then prefer the storage property, then
     * convert m_value by its declared type and Java class pair. If both sources are null, the
     * method ends at the final throw.
     */
    public Value getValue() throws RepositoryException {
        if (m_propertyInfo.isMultiValued()) { 
            throw new ValueFormatException();
        }
        
        if (m_wfsProp != null) {
            return ValueImpl.getInstance(m_wfsProp, m_session.getNamePathResolver());
        }
 
        if (m_value != null) {
            try {
                QValue l_qv;
                
                // A pair is accepted only when the declared type and the runtime class match. For
                // example, a DATE property holding a Long falls through to the unexpected-type
                // exception.
                if (m_propertyInfo.getType() == PropertyType.BINARY && (m_value instanceof byte[])) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((byte[])m_value);
                } else if ((m_propertyInfo.getType() == PropertyType.BINARY) && (m_value instanceof FileSystemFile)) {
                    // For a FileSystemFile, the stream is read from the first value of the
                    // property info, not from m_value itself.
                    l_qv = QValueFactoryImpl.INSTANCE.create(m_propertyInfo.getValues()[0].getStream());
                } else if ((m_propertyInfo.getType() == PropertyType.BOOLEAN) && (m_value instanceof Boolean)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create(((Boolean)m_value).toString(), PropertyType.BOOLEAN);
                } else if ((m_propertyInfo.getType() == PropertyType.DATE) && (m_value instanceof Date)) {
                    // A Date goes through its millisecond timestamp into a Calendar from
                    // PropertyInfoImpl before becoming a QValue.
                    Calendar l_c = PropertyInfoImpl.getCalendarForTimestamp(((Date)m_value).getTime());
                    l_qv = QValueFactoryImpl.INSTANCE.create(l_c);
                } else if ((m_propertyInfo.getType() == PropertyType.DATE) && (m_value instanceof Calendar)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((Calendar)m_value);
                } else if ((m_propertyInfo.getType() == PropertyType.DATE) && (m_value instanceof String)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((String)m_value, PropertyType.DATE);
                } else if ((m_propertyInfo.getType() == PropertyType.LONG) && (m_value instanceof Long)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create(((Long)m_value).longValue());
                } else if ((m_propertyInfo.getType() == PropertyType.NAME) && (m_value instanceof Name)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((Name)m_value);
                } else if ((m_propertyInfo.getType() == PropertyType.PATH) && (m_value instanceof Path)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((Path)m_value);
                } else if ((m_propertyInfo.getType() == PropertyType.STRING) && (m_value instanceof String)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((String)m_value, PropertyType.STRING);
                } else if ((m_propertyInfo.getType() == PropertyType.REFERENCE) && (m_value instanceof String)) {
                    l_qv = QValueFactoryImpl.INSTANCE.create((String)m_value, PropertyType.REFERENCE);                
                } else if ((m_propertyInfo.getType() == PropertyType.UNDEFINED) && (m_value instanceof Calendar)) {
                    // undefined type holding a date
                    l_qv = QValueFactoryImpl.INSTANCE.create((Calendar)m_value);
                } else if ((m_propertyInfo.getType() == PropertyType.UNDEFINED) && (m_value instanceof QValue) && 
                        (((QValue)m_value).getType() == PropertyType.NAME)) {
                    // undefined type holding a name value
                    l_qv = ((QValue)m_value);
                } else {
                    // The message gives the type name, its numeric code and the value's class, for
                    // example "unexpected type: Long (3), class java.lang.String".
                    throw new RepositoryException("unexpected type: "
                                                      + PropertyType.nameFromValue(m_propertyInfo.getType()) 
                                                      + " (" + m_propertyInfo.getType() + "), "
                                                      + "class " + m_value.getClass().getName());
                }
                return new QValueValue(l_qv, m_session.getNamePathResolver());
            } catch (IOException ex) {
                // An IOException raised while building a binary QValue from a stream is wrapped as
                // a RepositoryException.
                throw new RepositoryException(ex);
            }
        }

        throw new RepositoryException("unexpected type: " + m_propertyInfo.getType());
    }

    
    /**
     * Mirrors getValue for multi-valued properties: reject single-valued, prefer the storage
     * property, then convert the m_value array element by element.
     */
    public Value[] getValues() throws RepositoryException {
        if (!m_propertyInfo.isMultiValued()) { 
            throw new ValueFormatException();
        }

        if (m_wfsProp != null) {
            return ValueImpl.getInstances(m_wfsProp, m_session.getNamePathResolver());
        }
        
        if (m_value != null) {
            QValue[] l_qv;
            // A QValue array is used as it is, whatever type is declared. Every other branch needs
            // both a matching declared type and a matching array class.
            if (m_value instanceof QValue[]) {
                l_qv = (QValue[])m_value;
            } else if ((m_propertyInfo.getType() == PropertyType.STRING && (m_value instanceof String[]))) {
                String[] l_s = (String[])m_value;
                l_qv = new QValue[l_s.length];
                for (int i = 0; i < l_qv.length; i++) {
                    l_qv[i] = QValueFactoryImpl.INSTANCE.create(l_s[i], PropertyType.STRING);
                }
            } else if ((m_propertyInfo.getType() == PropertyType.BOOLEAN) && (m_value instanceof String[])) {
                String[] l_s = (String[])m_value;
                l_qv = new QValue[l_s.length];
                for (int i = 0; i < l_qv.length; i++) {
                    l_qv[i] = QValueFactoryImpl.INSTANCE.create(l_s[i], PropertyType.BOOLEAN);
                }
            } else if ((m_propertyInfo.getType() == PropertyType.REFERENCE) && (m_value instanceof String[])) {
                String[] l_s = (String[])m_value;
                l_qv = new QValue[l_s.length];
                for (int i = 0; i < l_qv.length; i++) {
                    l_qv[i] = QValueFactoryImpl.INSTANCE.create(l_s[i], PropertyType.REFERENCE);
                }
            } else if ((m_propertyInfo.getType() == PropertyType.NAME) && (m_value instanceof Name[])) {
                Name[] l_s = (Name[])m_value;
                l_qv = new QValue[l_s.length];
                for (int i = 0; i < l_qv.length; i++) {
                    l_qv[i] = QValueFactoryImpl.INSTANCE.create(l_s[i]);
                }
            } else if ((m_propertyInfo.getType() == PropertyType.NAME) && (m_value instanceof String[])) {
                String[] l_s = (String[])m_value;
                l_qv = new QValue[l_s.length];
                for (int i = 0; i < l_qv.length; i++) {
                    // Each string is parsed into a Name through the shared name factory, so a
                    // string that cannot be parsed fails the whole call.
                    l_qv[i] = QValueFactoryImpl.INSTANCE.create(Consts.NF.create(l_s[i]));
                }
            } else {
                throw new RepositoryException("unexpected type: " + m_propertyInfo.getType() 
                						+ " (" + PropertyType.nameFromValue(m_propertyInfo.getType()) + ")"
                						+ ", object type is " + m_value.getClass().getName());
            }
            
            // Each QValue is wrapped with the session's name and path resolver, and an empty
            // source array gives an empty result.
            Value[] l_res = new Value[l_qv.length];
            for (int i = 0; i < l_res.length; i++) {
                l_res[i] = new QValueValue(l_qv[i], m_session.getNamePathResolver());
            }
            return l_res;
        } 

        throw new RepositoryException("unexpected type: " 
        		+ m_propertyInfo.getType()
        		+ " (" + PropertyType.nameFromValue(m_propertyInfo.getType()) + ")");
    }

    
    /**
     * This setter and every other setValue overload throw UnsupportedOperationException, because
     * properties here are read-only.
     */
    public void setValue(Value p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(Value[] p_values) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(String p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(String[] p_values) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(InputStream p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(long p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(double p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(Calendar p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }
    

    public void setValue(boolean p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }


    public void setValue(Node p_value) throws RepositoryException {
        throw new UnsupportedOperationException();
    }


    public void accept(ItemVisitor p_visitor) throws RepositoryException {
        p_visitor.visit(this);
    }

    
    /**
     * A property's depth is its parent's depth plus one. Asking for exactly that depth returns the
     * property itself, and any other depth is handed to the parent. For example, with the parent
     * at depth 2, getAncestor(3) returns this and getAncestor(1) is resolved by the parent.
     */
    public Item getAncestor(int p_depth) throws RepositoryException {
        if (p_depth == getDepth()) {
            return this;
        } else {
            return m_parent.getAncestor(p_depth);
        }
    }

    
    public int getDepth() throws RepositoryException {
        return 1 + m_parent.getDepth();
    }

    
    public String getName() throws RepositoryException {

        // Builds a one-element path from the qualified name, so only the name element is formatted
        // through the session's namespace prefixes.
        Path l_path = Consts.PF.create(m_propertyInfo.getName(), Path.INDEX_UNDEFINED);
        return m_session.format(l_path.getNameElement().getName());

    }

    
    public String getPath() throws RepositoryException {
        return m_session.format(m_propertyInfo.getPath());
    }

    
    public Node getParent() throws RepositoryException {
        return m_parent;
    }

    
    public Session getSession() throws RepositoryException {
        return m_session;
    }

    
    /**
     * isModified and isNew are always false, since this class never changes a value.
     */
    public boolean isModified() {
        return false;
    }


    public boolean isNew() {
        return false;
    }


    public boolean isNode() {
        return false;
    }


    public boolean isSame(Item p_otherItem) throws RepositoryException {
        // Two properties are the same when they share a repository, a parent path and a formatted
        // name. Any item that is not a PropertyImpl never matches.
        if (p_otherItem instanceof PropertyImpl) {
            PropertyImpl l_other = (PropertyImpl)p_otherItem;
            return l_other.m_session.getRepository().equals(m_session.getRepository()) 
            		&& m_parent.getPath().equals(l_other.getParent().getPath())
            		&& getName().equals(l_other.getName());
        } else {
            return false;
        }
    }

    
    /**
     * refresh, remove and save throw UnsupportedOperationException, matching the read-only
     * setters.
     */
    public void refresh(boolean p_keepChanges) throws RepositoryException {
        throw new UnsupportedOperationException();
    }

    
    public void remove() throws RepositoryException {
        throw new UnsupportedOperationException();
    }

    
    public void save() throws RepositoryException {
        throw new UnsupportedOperationException();
    }

    
    public Name getQName() {
        return m_propertyInfo.getName();
    }


    public XyItemInfo getXyItemInfo() {
        return m_propertyInfo;
    }


    /**
     * The id is built on each call from the parent's node id and this property's name, so it
     * always follows the parent's current id.
     */
    public PropertyId getPropertyId() {
        // Derives directly from parent and its XyNodeInfo
        // so only one source.
        return IdFactoryImpl.getInstance().createPropertyId(m_parent.getNodeId(), m_propertyInfo.getName());
    }


    public XyPropertyInfo getXyPropertyInfo() {
        return m_propertyInfo;
    }


    public boolean isMultiValued() {
        return m_propertyInfo.isMultiValued();
    }
    
    
    // private methods --------------------------------------------------------
    
    
    private PropertyImpl(XyNode p_parent, QPropertyDefinition p_def,
                         Property p_prop) throws RepositoryException {
        
        // Only this constructor checks its arguments for null. The object constructor accepts a
        // null value.
        if (p_parent == null || p_def == null || p_prop == null) {
            throw new IllegalArgumentException();
        }
        
        // The parent's session must be an XySession, or this cast throws ClassCastException.
        m_session = (XySession)p_parent.getSession();
        m_parent = p_parent;
        m_value = null;
        m_wfsProp = p_prop;
        
        // The name, type and multiplicity are read from the storage property's definition. p_def
        // serves only as the JCR definition recorded in the info.
        m_propertyInfo = PropertyInfoImpl.getInstance(PropertyInfoImpl.getNameForPropertyDefinition(p_prop.getPropertyDefinition()),
                p_def, p_parent.getXyNodeInfo(), 
                PropertyTypeUtils.fromWfs(p_prop.getPropertyDefinition().getDatatype()), 
                PropertyTypeUtils.isMultipleInWfs(p_prop.getPropertyDefinition().getDatatype()),
                p_prop);

        // Registers a prefix for the property's namespace URI at construction, before getName or
        // getPath format the name with the session's prefixes.
        m_session.getNamespaceRegistry().ensurePrefixFor(m_propertyInfo.getName().getNamespaceURI());

    }
    
    
    /**
     * Stores the caller's object as the value source and leaves m_wfsProp null. The info is built
     * from the explicit type, multiplicity and name.
     */
    private PropertyImpl(XyNode p_parent, QPropertyDefinition p_def,
    					 JcrTypes.PropType p_type, boolean p_isMultiple, Name p_qname, 
    					 Object p_value, boolean p_isProtected) throws RepositoryException {

        m_session = (XySession)p_parent.getSession();
        m_parent = p_parent;
        m_value = p_value;
        m_wfsProp = null;
        
        m_propertyInfo = PropertyInfoImpl.getInstance(p_qname,
                p_def, p_parent.getXyNodeInfo(), p_type, p_isMultiple, p_value);

        m_session.getNamespaceRegistry().ensurePrefixFor(m_propertyInfo.getName().getNamespaceURI());

    }
    
    /**
     * Owning node; getDepth, getAncestor, isSame and getPropertyId are answered through it.
     */
    private final XyNode m_parent;
    /**
     * Session taken from the parent and used for formatting, name resolution and node lookups.
     */
    private final XySession m_session;
    /**
     * Set only by the storage constructor; when it is set, m_value is null and the value getters
     * read from it.
     */
    @Nullable
    private final Property m_wfsProp;
    /**
     * Set only by the object constructor; it may be null, in which case the value getters end in
     * their final exception.
     */
    @Nullable
    private final Object m_value;
    /**
     * Holds name, path, type, multiplicity and definition, and is built once in either
     * constructor.
     */
    private final XyPropertyInfo m_propertyInfo;
    private static final Logger LOG 
    	= LoggerFactory.getLogger(PropertyImpl.class);

    static {
        // Registers this class's header string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/PropertyImpl.java#49 $");
    }
}
