/*
 * Converts storage server Property objects into JCR Values. Each property is first turned into a
 * QValue by QValueFactoryImpl.INSTANCE according to its concrete class, then wrapped in a
 * QValueValue bound to the caller's resolver. getInstance handles single-valued properties and
 * getInstances the array types; in both, a class not listed raises ValueFormatException. Boolean,
 * decimal, long, timestamp and string data become BOOLEAN, DOUBLE, LONG, DATE and STRING values.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.spi.PropertyInfoImpl;
import com.bridelin.jcr.spi.QValueFactoryImpl;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;
import org.apache.jackrabbit.spi.commons.value.QValueValue;

/**
 * A factory for the <code>Value</code> class.
 *
 *
 * @see javax.jcr.Value
 */
public final class ValueImpl
{
	static
	{ ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/ValueImpl.java#17 $"); }

	/**
	 * @param p_prop the single-valued property to convert
	 * @param p_resolver the resolver used by the created value
	 * @return the value of the property
	 * @throws ValueFormatException if the property type is not supported
	 */
	public static Value getInstance(Property p_prop, NamePathResolver p_resolver) throws RepositoryException
	{
		QValue l_qv;
		// The checks go by runtime class, so a subclass of a listed property type is converted by
		// the first branch it matches.
		if (p_prop instanceof BooleanProperty)
		{
			// The Boolean is passed as its text, "true" or "false", and parsed back as a BOOLEAN
			// value.
			l_qv =
				QValueFactoryImpl.INSTANCE.create(
					((BooleanProperty) p_prop)
					.getBooleanValue().toString(), PropertyType.BOOLEAN);
		}
		else if (p_prop instanceof BigDecimalProperty)
		{
			// Decimals pass through doubleValue() and are stored as a double, so 2.50 becomes 2.5.
			l_qv =
				QValueFactoryImpl.INSTANCE.create(
					((BigDecimalProperty) p_prop)
					.getBigDecimalValue().doubleValue());
		}
		else if (p_prop instanceof LongProperty)
		{
			l_qv =
				QValueFactoryImpl.INSTANCE.create(
					((LongProperty) p_prop)
					.getLongValue().longValue());
		}
		else if (p_prop instanceof TimestampProperty)
		{
			// The timestamp's millisecond time is turned into a Calendar by PropertyInfoImpl,
			// which the factory stores as a DATE value.
			l_qv =
				QValueFactoryImpl.INSTANCE.create(
					PropertyInfoImpl.getCalendarForTimestamp(
						((TimestampProperty) p_prop)
						.getTimestampValue().getTime()));
		}
		else if (p_prop instanceof StringProperty || p_prop instanceof ShortStringProperty)
		{
			// Both string property kinds are read through the generic getValue() and stored as
			// STRING.
			l_qv =
				QValueFactoryImpl.INSTANCE.create(
					p_prop.getValue(),
					PropertyType.STRING);
		}
		else
		{
			throw new ValueFormatException("Unexpected type: " + p_prop.getClass().getName());
		}
		// The resolver is held by the returned value for name and path conversions when it is
		// read.
		return new QValueValue(l_qv, p_resolver);
	}

	/**
	 * @param p_prop the multi-valued property to convert
	 * @param p_resolver the resolver used by the created values
	 * @return the values of the property
	 * @throws ValueFormatException if the property type is not supported
	 */
	public static Value[] getInstances(Property p_prop, NamePathResolver p_resolver) throws RepositoryException
	{
		QValue[] l_values;
		// Each array branch fills a QValue array of the same length and order as the source; an
		// empty source gives an empty result.
		if (p_prop instanceof BooleanArrayProperty)
		{
			Boolean[] l_tmp = ((BooleanArrayProperty) p_prop).getBooleanValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						l_tmp[i].toString(), PropertyType.BOOLEAN);
			}
		}
		else if (p_prop instanceof BigDecimalArrayProperty)
		{
			BigDecimal[] l_tmp = ((BigDecimalArrayProperty) p_prop).getBigDecimalValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						l_tmp[i].doubleValue());
			}
		}
		else if (p_prop instanceof LongArrayProperty)
		{
			Long[] l_tmp = ((LongArrayProperty) p_prop).getLongValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						l_tmp[i].longValue());
			}
		}
		else if (p_prop instanceof TimestampArrayProperty)
		{
			Timestamp[] l_tmp =
				((TimestampArrayProperty) p_prop).getTimestampValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						PropertyInfoImpl.getCalendarForTimestamp(l_tmp[i].getTime()));
			}
		}
		else if (p_prop instanceof ShortStringArrayProperty)
		{
			String[] l_tmp =
				((ShortStringArrayProperty) p_prop).getStringValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						l_tmp[i], PropertyType.STRING);
			}
		}
		else if (p_prop instanceof StringArrayProperty)
		{
			String[] l_tmp = ((StringArrayProperty) p_prop).getStringValues();
			l_values = new QValue[l_tmp.length];
			for (int i = 0; i < l_tmp.length; i++)
			{
				l_values[i] =
					QValueFactoryImpl.INSTANCE.create(
						l_tmp[i], PropertyType.STRING);
			}
		}
		else
		{
			throw new ValueFormatException("Unexpected type: " + p_prop.getClass().getName());
		}

		// The QValues are wrapped one by one, all sharing the same resolver.
		Value[] l_res = new Value[l_values.length];
		for (int i = 0; i < l_res.length; i++)
		{
			l_res[i] = new QValueValue(l_values[i], p_resolver);
		}
		return l_res;
	}
	
	// ------------------------------------------------------< Constructor >---
	private ValueImpl()
	{
	}
}
