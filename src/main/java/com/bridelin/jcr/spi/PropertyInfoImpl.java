/*
 * Wraps one property value, held either as a plain Java object or as a WFS storage property, and
 * exposes it to the Jackrabbit SPI layer as property info with id, path, type and QValues. The
 * private constructor, reached only through the getInstance factories, rejects a null value and
 * any pairing of PropType, multiplicity and value class outside its allow-list, so later
 * conversion can rely on those pairings. getValues picks internalGetQValue or internalGetQValues
 * by m_isMultiValued. Those hand storage properties to fromWfsProp or fromWfsPropMultivalued and
 * build all other values through QValueFactoryImpl.INSTANCE. Path and permission checks are
 * delegated to the parent node info.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.spi.JcrTypes.PropType;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;

import java.math.BigDecimal;
import java.security.AccessControlException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;

/**
 * Every field is final and assigned once in the constructor, after which the type and value
 * pairing has already been validated.
 */
public final class PropertyInfoImpl implements XyPropertyInfo
    {

    /**
     * Most direct factory: name, type and multiplicity are passed separately from p_def, so they
     * need not agree with it; only the constructor's type and value allow-list is enforced.
     */
    public static PropertyInfoImpl getInstance (Name p_qname, QPropertyDefinition p_def, XyNodeInfo p_parentInfo, PropType p_type, boolean p_isMultiValued, Object p_value)
        {
        return new PropertyInfoImpl (p_qname, p_def, p_parentInfo, p_type, p_isMultiValued, p_value);
        }

    /**
     * this create factory handles the general case of an {@link Object}.
     *
     * @param p_def The {@link QPropertyDefinition} of the property being created
     * @param p_parentInfo The {@link XyNodeInfo} object that will be the parent of this property
     * @param p_value {@link Object} representing the value for the new property. Must not be <code>null</code>.
     * @return a new {@link PropertyInfoImpl} object instance
     *
     * @see PropertyInfoImpl#getInstance(QPropertyDefinition, XyNodeInfo, boolean)
     */
    public static PropertyInfoImpl getInstance (QPropertyDefinition p_def, XyNodeInfo p_parentInfo, Object p_value)
        {
        // Name, PropType and multiplicity all come from p_def, so a multiple STRING definition
        // with a String[] value passes the constructor's check, while the same definition with a
        // single String throws.
        return new PropertyInfoImpl (p_def.getName(), p_def, p_parentInfo, PropType.get (p_def), p_def.isMultiple(), p_value);
        }

    public static PropertyInfoImpl getInstance (QPropertyDefinition p_def, XyNodeInfo p_parentInfo, boolean p_value)
        {
        // The primitive is boxed to the shared Boolean constants; p_def must describe a
        // single-valued BOOLEAN property, because the constructor accepts a Boolean only in that
        // combination.
        return new PropertyInfoImpl (p_def.getName(), p_def, p_parentInfo, PropType.get (p_def), p_def.isMultiple(), (p_value ? Boolean.TRUE : Boolean.FALSE));
        }

    /**
     * Maps a storage property definition to a qualified JCR name: the local part is the property
     * name escaped by Xml.escapeStringForXmlElementName, and the namespace is the definition's own
     * namespace when it has one.
     */
    public static Name getNameForPropertyDefinition (PropertyDefinition p_propertyDefinition)
        {
        String l_ns = p_propertyDefinition.getPropertyNamespaceName();
        String l_name = Xml.escapeStringForXmlElementName (p_propertyDefinition.getPropertyName());

        // Both null and the empty string count as having no namespace.
        if (l_ns != null && !l_ns.equals (""))
            return Consts.NF.create (l_ns, l_name);

        // properties without a namespace go into the default namespace
        return Consts.NF.create (NamespaceRegistryImpl.NS_WFS_URI, l_name);
        }

    @Override
    public PropertyId getId()
        {
        // Built once in the constructor from the parent node's id and this property's name.
        return m_id;
        }

    @Override
    public Path getPath()
        {
        try
            {
            // Recomputed on every call from the parent's current path rather than cached.
            Path l_parent = m_parentInfo.getPath();

            // true: normalize
            return Consts.PF.create (l_parent, m_name, true);
            }
        catch (RepositoryException ex)
            {
            // This method declares no checked exception, so the RepositoryException is rethrown
            // unchecked with the original as its cause.
            throw new RuntimeException (ex);
            }
        }

    @Override
    public int getType()
        {
        // Maps the stored PropType to its javax.jcr.PropertyType integer.
        return m_type.getJcrType();
        }

    @Override
    public QValue[] getValues()
        {
        try
            {
            // Multiplicity decides the shape: a single value comes back as a one-element array, a
            // multivalued property as one QValue per stored element.
            return m_isMultiValued ? internalGetQValues() : internalGetQValue();
            }
        catch (RepositoryException ex)
            {
            throw new RuntimeException (ex);
            }
        }

    @Override
    public boolean isMultiValued()
        {
        return m_isMultiValued;
        }

    @Override
    public boolean denotesNode()
        {
        // Property infos never denote nodes.
        return false;
        }

    @Override
    public Name getName()
        {
        return m_name;
        }

    /**
     * Returns a {@link Calendar} in UTC representing the given moment in time.
     *
     * @param p_ts the moment in time in milliseconds
     * @return the moment in time represented in a <code>Calendar</code>
     */
    public static Calendar getCalendarForTimestamp (long p_ts)
        {
        // UTC is fixed so the same millisecond count always yields the same calendar fields
        // whatever the JVM default time zone is; e.g. 86400000 gives hour 0 of the day after the
        // epoch.
        Calendar l_c = Calendar.getInstance (UTC);
        l_c.setTimeInMillis (p_ts);
        return l_c;
        }

    @Override
    public void checkPermission (boolean p_checkAddNode, boolean p_checkReadAction, boolean p_checkRemoveAction, boolean p_checkSetPropertyAction)
            throws AccessControlException
        {
        // Names of failed checks are collected into one comma-separated list so a single exception
        // reports them all, e.g. both failing gives "missing permissions: read, remove".
        String l_missingPermissions = "";

        if (p_checkReadAction)
            {
            try
                {
                // Read access to a property is decided by the read action on its parent node; only
                // the read flag is passed on.
                m_parentInfo.checkPermission (false, true, false, false);
                }
            catch (AccessControlException ex)
                {
                if (l_missingPermissions.length() != 0)
                    l_missingPermissions += ", ";
                l_missingPermissions += "read";
                }
            }
        if (p_checkRemoveAction)
            {
            try
                {
                // Removal is likewise checked as the remove action on the parent node.
                m_parentInfo.checkPermission (false, false, true, false);
                }
            catch (AccessControlException ex)
                {
                if (l_missingPermissions.length() != 0)
                    l_missingPermissions = l_missingPermissions + ", ";
                l_missingPermissions = l_missingPermissions + "remove";
                }
            }
        // Throws only if the read or the remove check failed; otherwise the method returns
        // normally.
        if (!"".equals (l_missingPermissions))
            throw new AccessControlException ("missing permissions: " + l_missingPermissions);
        }

    @Override
    public QItemDefinition getDefinition()
        {
        return m_def;
        }

    @Override
    public Object getTypedValue()
        {
        // Returns the stored value in its original form, such as a storage property object or a
        // String[], not the converted QValues.
        return m_value;
        }

    /**
     * Zero-offset zone used by getCalendarForTimestamp for every timestamp conversion in this
     * class.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone ("GMT+00:00");

    private final PropertyId m_id;
    private final boolean m_isMultiValued;
    private final Name m_name;
    private final QPropertyDefinition m_def;
    private final XyNodeInfo m_parentInfo;
    /**
     * Drives both the constructor's allow-list and the conversion branch chosen when values are
     * read.
     */
    private final PropType m_type;
    /**
     * Never null; its class, together with m_type and m_isMultiValued, is one of the pairings the
     * constructor accepts.
     */
    private final Object m_value;

    static
        {
        ClassVersionCache.addClass ("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/PropertyInfoImpl.java#41 $");
        } // static

    /**
     * Every instance that gets past this constructor holds a non-null value whose class is allowed
     * for its type and multiplicity.
     */
    private PropertyInfoImpl (Name p_qname, QPropertyDefinition p_def, XyNodeInfo p_parentInfo, PropType p_type, boolean p_isMultiValued, Object p_value)
        {
        // Checked first so the allow-list checks below and the getClass() calls in their error
        // messages never see null.
        if (p_value == null)
            throw new NullPointerException ("property value must not be null");

        // p_parentInfo must be non-null, since its id is read before anything else is stored.
        m_id = IdFactoryImpl.getInstance().createPropertyId (p_parentInfo.getId(), p_qname);

        m_isMultiValued = p_isMultiValued;
        m_name = p_qname;
        m_def = p_def;
        m_parentInfo = p_parentInfo;
        m_type = p_type;
        m_value = p_value;

        // assert consistency of JCR's idea of the type and the property value TYPE for safety
        if (p_isMultiValued)
            {
            // For a QValue[] value only element 0's type is inspected. UNDEFINED is accepted only
            // as a QValue[] whose first element is BOOLEAN, DOUBLE, LONG, NAME or STRING. Each
            // accepted pairing has a matching branch in internalGetQValues or
            // fromWfsPropMultivalued, so adding one here needs a conversion branch there too.
            if (! (PropType.BOOLEAN == p_type && p_value instanceof String[])
                && ! (PropType.BOOLEAN == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.BOOLEAN)
                && ! (PropType.BOOLEAN == p_type && p_value instanceof BooleanArrayProperty)
                && ! (PropType.DATE == p_type && p_value instanceof TimestampArrayProperty)
                && ! (PropType.DOUBLE == p_type && p_value instanceof BigDecimalArrayProperty)
                && ! (PropType.DOUBLE == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.DOUBLE)
                && ! (PropType.LONG == p_type && p_value instanceof LongArrayProperty)
                && ! (PropType.LONG == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.LONG)
                && ! (PropType.NAME == p_type && p_value instanceof Name[])
                && ! (PropType.NAME == p_type && p_value instanceof String[])
                && ! (PropType.NAME == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.NAME)
                && ! (PropType.REFERENCE == p_type && p_value instanceof String[])
                && ! (PropType.STRING == p_type && p_value instanceof String[])
                && ! (PropType.STRING == p_type && p_value instanceof ShortStringArrayProperty)
                && ! (PropType.STRING == p_type && p_value instanceof StringArrayProperty)
                && ! (PropType.STRING == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.STRING)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.BOOLEAN)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.DOUBLE)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.LONG)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.NAME)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof QValue[] && ((QValue[]) p_value)[0].getType() == PropertyType.STRING)
               )
                throw new RuntimeException (p_qname + " - unsupported type " + p_type + ",  multivalued " + p_isMultiValued + ", class " + p_value.getClass());
            }
        else
            {
            // Single-valued DATE accepts four forms (Calendar, Date, String, TimestampProperty),
            // while UNDEFINED is accepted only with a Calendar. Each pairing has a matching branch
            // in internalGetQValue or fromWfsProp.
            if (! (PropType.BINARY == p_type && p_value instanceof FileSystemFile)
                && ! (PropType.BOOLEAN == p_type && p_value instanceof Boolean)
                && ! (PropType.BOOLEAN == p_type && p_value instanceof BooleanProperty)
                && ! (PropType.DATE == p_type && p_value instanceof Calendar)
                && ! (PropType.DATE == p_type && p_value instanceof Date)
                && ! (PropType.DATE == p_type && p_value instanceof String)
                && ! (PropType.DATE == p_type && p_value instanceof TimestampProperty)
                && ! (PropType.DOUBLE == p_type && p_value instanceof BigDecimalProperty)
                && ! (PropType.LONG == p_type && p_value instanceof Long)
                && ! (PropType.LONG == p_type && p_value instanceof LongProperty)
                && ! (PropType.NAME == p_type && p_value instanceof Name)
                && ! (PropType.REFERENCE == p_type && p_value instanceof String)
                && ! (PropType.PATH == p_type && p_value instanceof Path)
                && ! (PropType.STRING == p_type && p_value instanceof String)
                && ! (PropType.STRING == p_type && p_value instanceof ShortStringProperty)
                && ! (PropType.STRING == p_type && p_value instanceof StringProperty)
                && ! (PropType.UNDEFINED == p_type && p_value instanceof Calendar)
               )

                throw new RuntimeException (p_qname + " on " + m_parentInfo.getId() + " - unsupported type " + p_type + ", multivalued " + p_isMultiValued + ", class " + p_value.getClass());
            }
        }

    /**
     * Returns the single value of the property wrapped in a one-element array.
     */
    private QValue[] internalGetQValue() throws RepositoryException
        {
        XyQValueFactory l_fac = QValueFactoryImpl.INSTANCE;
        QValue[] l_res = new QValue[1];
        // Storage properties are tested first because fromWfsProp converts them by their own class
        // and never consults m_type.
        if (m_value instanceof Property)
            {
            // the case where we still have a WFS property
            l_res[0] = fromWfsProp ();
            return l_res;
            }
        else
            {
            if (m_type == PropType.BINARY && m_value instanceof FileSystemFile)
                {
                try
                    {
                    // Any failure while building the binary value, checked or not, is wrapped in a
                    // RuntimeException rather than passed on as a RepositoryException.
                    l_res[0] = l_fac.create ((FileSystemFile) m_value);
                    return l_res;
                    }
                catch (Exception ex)
                    {
                    throw new RuntimeException (ex);
                    }
                }
            else
                {
                if (m_type == PropType.BOOLEAN && m_value instanceof Boolean)
                    {
                    // The Boolean's text form, "true" or "false", is handed to the factory as a
                    // BOOLEAN value.
                    l_res[0] = l_fac.create (m_value.toString(), PropertyType.BOOLEAN);
                    return l_res;
                    }
                else if ((m_type == PropType.DATE || m_type == PropType.UNDEFINED) && m_value instanceof Calendar)
                    {
                    l_res[0] = l_fac.create ( (Calendar) m_value);
                    return l_res;
                    }
                else if (m_type == PropType.DATE && m_value instanceof Date)
                    {
                    // A Date is turned into a UTC Calendar through its millisecond count, e.g. new
                    // Date(0) yields a calendar at the epoch in UTC.
                    l_res[0] = l_fac.create (getCalendarForTimestamp ( ( (Date) m_value).getTime()));
                    return l_res;
                    }
                else if (m_type == PropType.DATE && m_value instanceof String)
                    {
                    // A String date is passed to the factory as text with the DATE type, so
                    // parsing it is left to the factory.
                    l_res[0] = l_fac.create (m_value.toString(), PropertyType.DATE);
                    return l_res;
                    }
                else if (m_type == PropType.LONG && m_value instanceof Long)
                    {
                    l_res[0] = l_fac.create ( ( (Long) m_value).longValue());
                    return l_res;
                    }
                else if (m_type == PropType.NAME && m_value instanceof Name)
                    {
                    l_res[0] = l_fac.create ( (Name) m_value);
                    return l_res;
                    }
                else if (m_type == PropType.PATH && m_value instanceof Path)
                    {
                    l_res[0] = l_fac.create ( (Path) m_value);
                    return l_res;
                    }
                else if (m_type == PropType.REFERENCE && m_value instanceof String)
                    {
                    l_res[0] = l_fac.create ( (String) m_value, PropertyType.REFERENCE);
                    return l_res;
                    }
                else if (m_type == PropType.STRING && m_value instanceof String)
                    {
                    l_res[0] = l_fac.create ( (String) m_value, PropertyType.STRING);
                    return l_res;
                    }
                // Guard that keeps the constructor's allow-list and these branches in step; a
                // pairing accepted there without a branch here fails at read time.
                throw new RuntimeException ("unexpected type: " + m_type + " - " + m_value.getClass());
                }
            }
        }

    private QValue[] internalGetQValues()
                throws RepositoryException
        {
        // Storage array properties are converted by their own class, without consulting m_type.
        if (m_value instanceof Property)
            {
            return fromWfsPropMultivalued();
            }

        // A QValue[] is returned as the stored array itself, so callers share it with this
        // instance and its elements are not converted again.
        if (m_value instanceof QValue[] )
            return (QValue[]) m_value;

        XyQValueFactory l_fac = QValueFactoryImpl.INSTANCE;

        // Each string is given to the factory with the BOOLEAN type in array order, e.g. {"true",
        // "false"} gives two BOOLEAN values in that order.
        if (m_type == PropType.BOOLEAN && m_value instanceof String[])
            {
            String[] l_v = (String[]) m_value;
            QValue[] l_res = new QValue[l_v.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_v[i], PropertyType.BOOLEAN);
            return l_res;
            }
        else if (m_type == PropType.NAME && m_value instanceof Name[])
            {
            Name[] l_v = (Name[]) m_value;
            QValue[] l_res = new QValue[l_v.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_v[i]);
            return l_res;
            }
        else if ( (m_type == PropType.STRING || m_type == PropType.REFERENCE || m_type == PropType.NAME)
                  && m_value instanceof String[])
            {
            // Uses m_type's own JCR type, so REFERENCE and NAME values keep their type and STRING
            // values stay STRING.
            String[] l_v = (String[]) m_value;
            QValue[] l_res = new QValue[l_v.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_v[i], m_type.getJcrType());
            return l_res;
            }
        // Same guard as in internalGetQValue: every multivalued pairing the constructor accepts
        // must be handled above.
        throw new RuntimeException ("unexpected type: " + m_type + ", object: " + m_value.getClass().getName());
        }

    /**
     * Converts a single-valued WFS property into a {@link QValue}.
     */
    private QValue fromWfsProp() throws RepositoryException
        {
        XyQValueFactory l_fac = QValueFactoryImpl.INSTANCE;

        if (m_value instanceof BooleanProperty)
            {
            // The boolean goes through its text form, as for plain Boolean values in
            // internalGetQValue.
            return l_fac.create ( ( (BooleanProperty) m_value).getBooleanValue().toString(), PropertyType.BOOLEAN);
            }
        else if (m_value instanceof BigDecimalProperty)
            {
            // Converted through doubleValue, so a value with more precision than a double holds is
            // rounded to the nearest double.
            double l_d = ( (BigDecimalProperty) m_value).getBigDecimalValue().doubleValue();
            return l_fac.create (l_d);
            }
        else if (m_value instanceof LongProperty)
            {
            return l_fac.create ( ( (LongProperty) m_value).getLongValue().longValue());
            }
        else if (m_value instanceof TimestampProperty)
            {
            // The timestamp's milliseconds become a UTC calendar, the same way plain Date values
            // are handled.
            Calendar l_c = getCalendarForTimestamp ( ( (TimestampProperty) m_value).getTimestampValue().getTime());
            return l_fac.create (l_c);
            }
        else if (m_value instanceof ShortStringProperty)
            {
            // Short and ordinary string properties both become STRING values.
            return l_fac.create ( ((ShortStringProperty) m_value).getValue(), PropertyType.STRING);
            }
        else if (m_value instanceof StringProperty)
            {
            return l_fac.create ( ((StringProperty) m_value).getValue(), PropertyType.STRING);
            }

        throw new RuntimeException ("unexpected WFS property type: " + m_value.getClass());
        }

    /**
     * Converts a multivalued WFS property into an array of {@link QValue}s.
     */
    private QValue[] fromWfsPropMultivalued() throws RepositoryException
        {
        XyQValueFactory l_fac = QValueFactoryImpl.INSTANCE;

        if (m_value instanceof BooleanArrayProperty)
            {
            BooleanArrayProperty l_p = (BooleanArrayProperty) m_value;
            // Array order is kept, and each Boolean goes through its text form as in the
            // single-valued case.
            Boolean[] l_s = l_p.getBooleanValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_s[i].toString(), PropertyType.BOOLEAN);
            return l_res;
            }
        else if (m_value instanceof BigDecimalArrayProperty)
            {
            BigDecimalArrayProperty l_p = (BigDecimalArrayProperty) m_value;
            BigDecimal[] l_s = l_p.getBigDecimalValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                {
                // Each element is narrowed to a double, with the same rounding as in fromWfsProp.
                double l_d = l_s[i].doubleValue();
                l_res[i] = l_fac.create(l_d);
                }
            return l_res;
            }
        else if (m_value instanceof LongArrayProperty)
            {
            LongArrayProperty l_p = (LongArrayProperty) m_value;
            Long[] l_s = l_p.getLongValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_s[i].longValue());
            return l_res;
            }
        else if (m_value instanceof ShortStringArrayProperty)
            {
            ShortStringArrayProperty l_p = (ShortStringArrayProperty) m_value;
            // Both string array classes produce one STRING value per element.
            String[] l_s = l_p.getStringValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_s[i], PropertyType.STRING);
            return l_res;
            }
        else if (m_value instanceof StringArrayProperty)
            {
            StringArrayProperty l_p = (StringArrayProperty) m_value;
            String[] l_s = l_p.getStringValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                l_res[i] = l_fac.create (l_s[i], PropertyType.STRING);
            return l_res;
            }
        else if (m_value instanceof TimestampArrayProperty)
            {
            TimestampArrayProperty l_p = (TimestampArrayProperty) m_value;
            Timestamp[] l_s = l_p.getTimestampValues();
            QValue[] l_res = new QValue[l_s.length];
            for (int i = 0; i < l_res.length; i++)
                {
                // Each Timestamp becomes a UTC calendar through its millisecond count.
                Calendar l_c = getCalendarForTimestamp (l_s[i].getTime());
                l_res[i] = l_fac.create (l_c);
                }
            return l_res;
            }

        // Reached only for a storage property class with no branch above.
        throw new RuntimeException ("unexpected WFS property type: " + m_value.getClass());
        }
    } // class
