package app.settings;

import android.util.Pair;

import java.lang.reflect.Method;

/**
 * Calls methods by name on classes that may be absent at build time. Each parameter is a Pair of its
 * declared type and its value.
 */
final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Calls methodName, declared by cls or a superclass with the given parameter types, on target (a
     * static method ignores target). Any failure is thrown.
     */
    @SafeVarargs
    static Object invokeMethod(Class<?> cls, Object target, String methodName, Pair<Class, Object>... params)
            throws Exception {
        Class[] types = new Class[params.length];
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            types[i] = params[i].first;
            values[i] = params[i].second;
        }
        Method method = cls.getMethod(methodName, types);
        return method.invoke(target, values);
    }

    /**
     * As invokeMethod, but a failure is printed and gives null.
     */
    @SafeVarargs
    static Object invokeStatic(Class<?> cls, Object target, String methodName, Pair<Class, Object>... params) {
        try {
            return invokeMethod(cls, target, methodName, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls target's public no-argument method; a failure is printed and gives null.
     */
    static Object invoke(Object target, String methodName) {
        return invokeStatic(target.getClass(), target, methodName);
    }
}
