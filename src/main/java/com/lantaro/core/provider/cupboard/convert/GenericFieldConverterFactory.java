/*
 * Gives Cupboard a JsonParametrizedTypeConverter for any field whose declared type is
 * parameterized, such as a generic list. For plain classes it returns null, which Cupboard reads
 * as this factory not handling the type.
 */
package com.lantaro.core.provider.cupboard.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

public class GenericFieldConverterFactory implements FieldConverterFactory {
	@Override
    public FieldConverter<?> create(Cupboard cupboard, Type type) {
        // Null stays the result for every non-generic type.
        JsonParametrizedTypeConverter converter = null;
        if (type instanceof ParameterizedType) {
        	ParameterizedType parameterizedType = (ParameterizedType) type;

            converter = new JsonParametrizedTypeConverter(parameterizedType);
        }
        return converter;
    }
}
