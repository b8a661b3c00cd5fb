package com.telvator.bfglib.bfgutils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Writes the runtime subtype of a polymorphic value with its json and reads it back as that
 * subtype. The work is handed on to gson-extras.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final com.google.gson.typeadapters.RuntimeTypeAdapterFactory<T> mFactory;

    private RuntimeTypeAdapterFactory(Class<T> baseType) {
        mFactory = com.google.gson.typeadapters.RuntimeTypeAdapterFactory.of(baseType);
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        mFactory.registerSubtype(type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        return mFactory.create(gson, type);
    }
}
