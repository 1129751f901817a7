/*
 * Supplies Cupboard field converters. A generic field type, such as a List of some element type,
 * gets a JSON converter built from its full parameterized type, and any other type gets null.
 */
package com.elvodex.android.provider.cupboard.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

public class GenericFieldConverterFactory implements FieldConverterFactory {

	@SuppressWarnings("unchecked")
	@Override public FieldConverter<?> create(Cupboard cupboard, Type fieldType) {
		if (fieldType instanceof ParameterizedType) {
			ParameterizedType parametrizedType = (ParameterizedType) fieldType;
			return new JsonParametrizedTypeConverter(parametrizedType);
		}
		// Null tells Cupboard this factory does not handle the plain, non-generic type.
		return null;
	}
}
