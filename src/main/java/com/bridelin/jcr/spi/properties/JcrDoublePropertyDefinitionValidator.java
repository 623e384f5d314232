package com.bridelin.jcr.spi.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidatorBase;
import com.bridelin.storageServer.properties.api.PropertyException;

import java.math.BigDecimal;

/**
 * Validator of the storage property definitions created for JCR DOUBLE properties. The store
 * instantiates it by class name. It accepts BigDecimal values (single or array) that a Java
 * double holds: the double's exact binary value or its shortest decimal form.
 */
public class JcrDoublePropertyDefinitionValidator extends PropertyDefinitionValidatorBase
{
	static
	{ ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/properties/JcrDoublePropertyDefinitionValidator.java#1 $"); }

	public JcrDoublePropertyDefinitionValidator()
	{
	}

	@Override
	public void validate(PropertyDefinition p_def, Object p_value)
	{
		if (p_value instanceof BigDecimal[])
		{
			for (BigDecimal l_v : (BigDecimal[]) p_value)
			{
				validateOne(p_def, l_v);
			}
		}
		else
		{
			validateOne(p_def, p_value);
		}
	}

	private void validateOne(PropertyDefinition p_def, Object p_value)
	{
		if (!(p_value instanceof BigDecimal))
			throw new PropertyException("not a double value: " + p_value);

		BigDecimal l_v = (BigDecimal) p_value;
		double l_d = l_v.doubleValue();
		if (Double.isInfinite(l_d)
			|| (new BigDecimal(l_d).compareTo(l_v) != 0 && BigDecimal.valueOf(l_d).compareTo(l_v) != 0))
			throw new PropertyException("not a double value: " + l_v);

		// value choices, if any are configured
		super.validate(p_def, l_v);
	}
}
