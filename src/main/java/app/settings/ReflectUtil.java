/*
 * Calls static methods by reflection, choosing the target from the arguments' runtime classes.
 * invokeStatic turns the arguments into a class array and a value array, unwrapping each TypedArg
 * into its declared type and value. findMethod then searches the class and its superclasses for a
 * compatible method and makes it accessible. The method is invoked with a null receiver, so a
 * matching instance method makes Method.invoke throw NullPointerException.
 */
package app.settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectUtil {

    // 包装类型映射到原始类型
    private static final Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<Class<?>, Class<?>>();

    static {
        // 建立包装类型与原始类型之间的对应关系
        wrapperToPrimitive.put(Boolean.class, boolean.class);
        wrapperToPrimitive.put(Byte.class, byte.class);
        wrapperToPrimitive.put(Character.class, char.class);
        wrapperToPrimitive.put(Short.class, short.class);
        wrapperToPrimitive.put(Integer.class, int.class);
        wrapperToPrimitive.put(Float.class, float.class);
        wrapperToPrimitive.put(Long.class, long.class);
        wrapperToPrimitive.put(Double.class, double.class);
        // 原始类型映射到自身
        wrapperToPrimitive.put(boolean.class, boolean.class);
        wrapperToPrimitive.put(byte.class, byte.class);
        wrapperToPrimitive.put(char.class, char.class);
        wrapperToPrimitive.put(short.class, short.class);
        wrapperToPrimitive.put(int.class, int.class);
        wrapperToPrimitive.put(float.class, float.class);
        wrapperToPrimitive.put(long.class, long.class);
        wrapperToPrimitive.put(double.class, double.class);
    }

    /**
     * 根据方法名以及参数类型,采用递归方式在目标类及其父类中查询对应方法,并设置为可访问
     */
    private static Method findMethod(Class<?> clz, String name, @SuppressWarnings("rawtypes") Class... paramTypes) throws NoSuchMethodException {
        // getDeclaredMethods lists methods of any access declared by this class only, in no
        // particular order, so when two overloads are compatible either may be chosen.
        Method m = findMatchingMethod(clz.getDeclaredMethods(), name, paramTypes);
        if (m == null) {
            // Only superclasses are walked, up to Object; implemented interfaces are not searched.
            if (clz.getSuperclass() == null) {
                throw new NoSuchMethodException(); // 未找到方法时抛出异常
            } else {
                return findMethod(clz.getSuperclass(), name, paramTypes); // 在父类中递归查找指定名称的方法
            }
        } else {
            m.setAccessible(true); // 设置方法为可访问
            return m;
        }
    }

    /**
     * 判断传入的方法集中是否存在该方法,如果存在则返回Method实例
     */
    private static Method findMatchingMethod(Method[] methods, String name, Class<?>[] paramTypes) {
        if (name == null) {
            throw new NullPointerException("Method name must not be null.");
        }
        for (Method m : methods) {
            if (m.getName().equals(name) && isParamsCompatible(m.getParameterTypes(), paramTypes)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 通过反射调用指定类的静态方法,忽略返回值
     */
    public static void invokeStatic(Class<?> clz, String methodName, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // findMethod在给定的类和其父类中查找符合给定方法名和参数类型的方法
        // 并设置为可访问。然后，toParamTypes(args)将给定的参数转换为参数类型数组
        Method m = findMethod(clz, methodName, toParamTypes(args));
        // 将转换后的参数数组作为参数传递给找到的方法，并执行该方法
        m.invoke(null, toArgValues(args));
    }

    /**
     * Any Exception is dropped, including a missing class or method and one thrown by the target
     * inside InvocationTargetException; Errors still propagate.
     */
    public static void invokeStaticByName(String clazzName, String methodName, Object... args) {
        try {
            invokeStatic(Class.forName(clazzName), methodName, args);
        } catch (Exception ignored) {
        }
    }

    /**
     * 判断传入的参数类型之间是否兼容
     */
    private static boolean isParamsCompatible(@SuppressWarnings("rawtypes") Class[] methodTypes, Class<?>[] candidateTypes) {
        // getParameterTypes returns a zero-length array for no parameters and toParamTypes returns
        // null for no arguments, so a call with no arguments matches only a zero-parameter method.
        boolean isMatch = true;
        if (methodTypes == null) { // 用于处理没有参数的情况
            if (!(candidateTypes == null || candidateTypes.length == 0)) {
                isMatch = false;
            }
        } else if (candidateTypes == null) { // 用于处理没有参数的情况
            if (!(methodTypes == null || methodTypes.length == 0)) {
                isMatch = false;
            }
        } else if (methodTypes.length != candidateTypes.length) {
            isMatch = false;
        } else {
            for (int j = 0; j < methodTypes.length; j++) {
                // A null argument fits any non-primitive parameter; a non-null class must be
                // assignable, so a String fits an Object parameter.
                if (candidateTypes[j] == null ? methodTypes[j].isPrimitive() : !methodTypes[j].isAssignableFrom(candidateTypes[j])) {
                    // Fallback: both sides are mapped to their primitive. Parameter int with an
                    // Integer argument gives int and int, which is accepted. Parameter long with
                    // Integer gives long and int, which is rejected, so there is no widening. A
                    // null argument maps to null and never fits a primitive.
                    if (wrapperToPrimitive.containsKey(methodTypes[j])
                            && wrapperToPrimitive.get(methodTypes[j]).equals(wrapperToPrimitive.get(candidateTypes[j]))) {
                        isMatch = true;
                        continue;
                    } else {
                        isMatch = false;
                        break;
                    }
                }
            }
        }

        return isMatch;
    }

    /**
     * Returns null, not an empty array, when there are no arguments.
     */
    private static Class<?>[] toParamTypes(Object... args) {
        @SuppressWarnings("rawtypes") Class[] classArray = null;
        if (args != null && args.length > 0) {
            classArray = new Class[args.length];
            for (int j = 0; j < args.length; j++) {
                final Object arg = args[j];
                // 处理类型擦除缺陷:TypedArg 携带显式声明的类型
                classArray[j] = (arg != null && arg instanceof TypedArg) ? ((TypedArg) arg).type : ((arg == null) ? null : arg.getClass());
            }
        }
        return classArray;
    }

    /**
     * Method.invoke accepts the null returned for no arguments when the method takes no
     * parameters.
     */
    private static Object[] toArgValues(Object... args) {
        Object[] objArray;
        if (args != null && args.length > 0) {
            objArray = new Object[args.length];
            for (int j = 0; j < args.length; j++) {
                final Object arg = args[j];
                // 处理类型擦除缺陷:从 TypedArg 中取出实际的值
                objArray[j] = (arg != null && arg instanceof TypedArg) ? ((TypedArg) arg).value : arg;
            }
        } else {
            objArray = null;
        }
        return objArray;
    }

    // 处理类型擦除缺陷的辅助类
    public static class TypedArg<T> {
        /**
         * Fields are set directly. For overloads f(Object) and f(String), a String value tagged
         * with type Object.class fails f(String)'s assignability check and so selects f(Object).
         */
        public Class<? extends T> type;
        public T value;
    }

}
