/*
 * Static helpers for null-tolerant checks and simple collection work: building, filtering,
 * mapping, comparing, hashing and printing lists and maps. Several checks go through
 * first(Iterable), which returns null for a null or empty iterable.
 */
package net.obretro.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LangUtils {

    private LangUtils() {
    }

    /**
     * Skips null elements. For example, (a, null, b) gives [a, b], and all-null arguments give an
     * empty list.
     */
    @SafeVarargs
    public static <T> List<T> newNonNullList(T... elements) {
        List<T> result = new ArrayList<T>();
        for (T e : elements) {
            if (e == null) {
                continue;
            }
            result.add(e);
        }
        return result;
    }

    /**
     * Works by testing the first element, so an iterable whose first element is null also counts
     * as empty.
     */
    public static <T> boolean isEmpty(Iterable<T> iterable) {
        return first(iterable) == null;
    }

    public static boolean isEmpty(CharSequence candidate) {
        return candidate == null || candidate.length() == 0;
    }

    public static boolean isNotEmpty(String candidate) {
        return candidate != null && candidate.length() > 0;
    }

    public static <T> boolean equals(T e1, T e2) {
        return e1 == null ? e2 == null : e1.equals(e2);
    }

    public static <T> T first(Iterable<T> iterable) {
        Iterator<T> it = iterable != null ? iterable.iterator() : null;
        return it != null && it.hasNext() ? it.next() : null;
    }

    public static <T> boolean isNotEmpty(Iterable<T> iterable) {
        return first(iterable) != null;
    }

    /**
     * The collection must be non-null. The result keeps the iteration order and holds one output
     * per input, nulls included.
     */
    public static <T, R> List<R> map(Iterable<T> collection, Converter<T, R> converter) {
        List<R> result = new ArrayList<R>();
        for (T e : collection) {
            result.add(converter.convert(e));
        }
        return result;
    }

    public static <T> List<T> filter(Iterable<T> collection, Condition<T> condition) {
        List<T> result = new ArrayList<T>();
        for (T e : collection) {
            if (condition.satisfied(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * With no arguments, the loop never runs and the result is true.
     */
    public static boolean isNotNull(Object... candidates) {
        for (Object candidate : candidates) {
            if (candidate == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: a map a→1, b→2 gives a="1", b="2", in the map's iteration order. An empty map gives
     * "".
     */
    public static <K, V> String stringify(Map<K, V> map) {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            result.append(e.getKey());
            result.append('=').append('"');
            result.append(e.getValue());
            result.append('"');
            if (it.hasNext()) {
                result.append(',').append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, and the
     * catch maps all of these to fallback. For example, "42" gives 42, and "4x" gives fallback.
     */
    public static int asInt(String number, int fallback) {
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException ignore) {
        }
        return fallback;
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        ArrayList<T> result = new ArrayList<>();
        Collections.addAll(result, elements);
        return result;
    }

    /**
     * After the sizes match, the lists are compared as sets of distinct elements, so order does
     * not matter. For example, [1, 2] and [2, 1] are equal.
     */
    public static <T> boolean areEquals(List<T> a, List<T> b) {
        if (a.size() != b.size()) {
            return false;
        }

        final Set<T> ta = new HashSet<>();
        ta.addAll(a);
        final Set<T> tb = new HashSet<>();
        tb.addAll(b);

        return ta.equals(tb);
    }

    public static <T> T first(T[] collection) {
        return collection != null && collection.length > 0 ? collection[0] : null;
    }

    /**
     * Returns -1 for a null or empty array.
     */
    public static int first(int[] collection) {
        return collection != null && collection.length > 0 ? collection[0] : -1;
    }

    /**
     * Walks the whole iterable, so the cost is linear even for lists. A null or empty container
     * gives null.
     */
    public static <T> T last(Iterable<T> container) {
        Iterator<T> it = container != null ? container.iterator() : null;
        T result = null;
        if (it != null && it.hasNext()) {
            result = it.next();
            while (it.hasNext()) {
                result = it.next();
            }
        }
        return result;
    }

    /**
     * Adds the element hashes, with null counted as 0, so the result does not depend on order. The
     * int sum can overflow and wrap.
     */
    public static int hashCodeOf(Collection<?> items) {
        int result = 0;
        for (Object item : items) {
            result += item != null ? item.hashCode() : 0;
        }
        return result;
    }

}
