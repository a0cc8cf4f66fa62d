// Stand-in for Firebase Realtime Database's value mapping (not served here): app objects to the
// tree and back by the bean rules (get*/set*/is* and public fields).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Mapper {

    /** Any value the app writes to a tree value: Long, Double, String, Boolean or a TreeMap node; null when empty. */
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            }
            return ((Number) v).longValue();
        }
        Map<String, Object> entries = new LinkedHashMap<>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) entries.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) entries.put(String.valueOf(i++), o);
        } else {
            entries = properties(v);
        }
        TreeMap<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) node.put(e.getKey(), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> props = new LinkedHashMap<>();
        try {
            for (Field f : bean.getClass().getFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) props.put(f.getName(), f.get(bean));
            }
            for (Method g : bean.getClass().getMethods()) {
                String name = propertyName(g.getName(), g.getName().startsWith("is") ? "is" : "get");
                if (name != null && g.getParameterTypes().length == 0 && !Modifier.isStatic(g.getModifiers())
                        && g.getReturnType() != void.class && !g.getName().equals("getClass")) {
                    props.put(name, g.invoke(bean));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot write " + bean.getClass().getName(), e);
        }
        return props;
    }

    /** getQ2 -> q2, geti -> i, getls -> ls, getURL -> url: the part after the prefix, its leading capitals lower-cased. */
    static String propertyName(String method, String prefix) {
        if (!method.startsWith(prefix) || method.length() == prefix.length()) return null;
        char[] c = method.substring(prefix.length()).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** A tree value as the app sees it from getValue(): HashMap for nodes, List when the keys are 0..n-1. */
    static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> node = (Map<String, Object>) v;
        boolean list = true;
        int i = 0;
        // Only keys exactly 0..n-1 give a List here; Firebase also gives one, with null gaps, when
        // more than half of the indexes up to the largest key are present.
        for (String k : node.keySet()) list &= k.equals(String.valueOf(i++));
        if (list && node instanceof TreeMap) {
            List<Object> out = new ArrayList<>();
            for (Object o : node.values()) out.add(plain(o));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : node.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    /** A tree value read into a class: numbers converted, beans filled through setters or public fields. */
    static Object fromTree(Object v, Class<?> type) {
        if (v == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) return plain(v);
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            if (type == String.class && !(v instanceof String)) {
                throw new RuntimeException("Failed to convert a value of type " + v.getClass().getName() + " to String");
            }
            return v;
        }
        if (type == Long.class || type == long.class) return ((Number) v).longValue();
        // A number outside the int range wraps here, where Firebase throws.
        if (type == Integer.class || type == int.class) return ((Number) v).intValue();
        if (type == Double.class || type == double.class) return ((Number) v).doubleValue();
        if (type == Float.class || type == float.class) return ((Number) v).floatValue();
        if (!(v instanceof Map)) {
            // An enum type also fails here, where Firebase reads it from the constant's name;
            // conversion failures throw a plain RuntimeException, not Firebase's
            // DatabaseException.
            throw new RuntimeException("Failed to convert a value of type " + v.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            Object bean = c.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                Method setter = null;
                // Annotations such as @Exclude and @PropertyName are not looked at, here or in
                // properties(), unlike Firebase.
                for (Method m : type.getMethods()) {
                    if (m.getParameterTypes().length == 1 && e.getKey().equals(propertyName(m.getName(), "set"))) setter = m;
                }
                if (setter != null) {
                    setter.invoke(bean, fromTree(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = type.getField(e.getKey());
                    f.set(bean, fromTree(e.getValue(), f.getType()));
                } catch (NoSuchFieldException ignored) {
                    // Keys without a property are skipped, as Firebase does (e.g. a coupon's "t").
                }
            }
            return bean;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + type.getName(), e);
        }
    }
}
