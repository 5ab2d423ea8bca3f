/*
 * Wraps Arrays.asList to expose an array as a fixed-size, array-backed List.
 */
package app.settings;

import java.util.Arrays;
import java.util.List;

class ArrayUtils {

    static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }
}
