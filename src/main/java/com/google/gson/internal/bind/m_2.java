package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Delegate wrapper for declared adapter
 */
final class m_2 extends TypeAdapter {

    private final Gson a;

    private final TypeAdapter b;
    private final Type c;


    m_2(Gson gson, TypeAdapter delegate, Type type) {
        this.a = gson;
        this.b = delegate;
        this.c = type;
    }

    /**
     * Uses the value's own class only when the value is non-null and the declared type is a plain
     * Class or a TypeVariable. A declared Object holding a String yields String.class;
     * parameterized and array types keep the declared type.
     */
    private static Type e(Type type, Object value) {
        return value != null
                && (type instanceof Class || type instanceof TypeVariable)
                ? value.getClass()
                : type;
    }

    /**
     * Reports whether the delegate chain ends in a reflective adapter. The loop stops when a
     * delegate returns itself, so a self-referencing delegate cannot spin forever.
     */
    private static boolean f(TypeAdapter delegate) {
        // Unwrap nested delegating adapters until one no longer delegates serialization
        while (delegate instanceof SerializationDelegatingTypeAdapter) {
            TypeAdapter successor = ((SerializationDelegatingTypeAdapter) delegate).getSerializationDelegate();
            if (successor == delegate) {
                break;
            }
            delegate = successor;
        }
        return delegate instanceof ReflectiveTypeAdapterFactory.Adapter;
    }


    @Override
    public Object read(JsonReader in) throws IOException {
        return b.read(in);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        TypeAdapter adapter = b;
        Type runtimeType = e(c, value);
        if (runtimeType != c) {
            adapter = a.getAdapter(TypeToken.get(runtimeType));
            // A reflective adapter for the runtime type loses to a declared adapter that is not
            // reflective, so a custom adapter registered for the base type still applies to its
            // subclasses.
            if (adapter instanceof ReflectiveTypeAdapterFactory.Adapter && !f(b)) {
                // The user registered a type adapter for Base class, so we prefer it over the
                // reflective type adapter for the runtime type
                adapter = b;
            }
        }
        adapter.write(out, value);
    }

}
