package com.lantaro.core.provider.cupboard.convert;

import java.lang.reflect.ParameterizedType;

/**
 * JSON converter for generic field types such as List&lt;String&gt;.
 */
public class JsonParametrizedTypeConverter extends JsonConverter<Object> {

    public JsonParametrizedTypeConverter(ParameterizedType type) {
        super(type);
    }
}
