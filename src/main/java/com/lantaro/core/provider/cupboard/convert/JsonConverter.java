package com.lantaro.core.provider.cupboard.convert;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

/**
 * Stores a field as its JSON text in a TEXT column; a null field is stored as NULL.
 */
public class JsonConverter<T> implements FieldConverter<T> {
    private static final Gson GSON = new Gson();
    private final Type mType;

    public JsonConverter(Class<T> type) {
        this((Type) type);
    }

    protected JsonConverter(Type type) {
        mType = type;
    }

    @Override
    public T fromCursorValue(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : GSON.<T>fromJson(cursor.getString(columnIndex), mType);
    }

    @Override
    public void toContentValue(T value, String key, ContentValues values) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, GSON.toJson(value, mType));
        }
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }
}
