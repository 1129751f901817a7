package com.lantaro.core.base.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Calls hidden methods by name.
 */
public class Reflector {

    /**
     * An argument together with the parameter type it is matched by, so null can be passed.
     */
    public static class TypedObject {
        final Object object;
        final Class<?> type;

        public TypedObject(@Nullable Object object, @NonNull Class<?> type) {
            this.object = object;
            this.type = type;
        }
    }

    /**
     * Invokes the named method of the object's class or a superclass; any failure is logged and
     * gives null.
     */
    @Nullable
    public static Object invokeMethodExceptionSafe(@Nullable Object target, @NonNull String name,
                                                   TypedObject... args) {
        if (target == null) return null;
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].type;
            values[i] = args[i].object;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, values);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                Timber.w(e, "invoke %s failed", name);
                return null;
            }
        }
        return null;
    }
}
