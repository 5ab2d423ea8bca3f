package app.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ArrayLists {

    private ArrayLists() {
    }

    /**
     * A fixed-size list backed by array; the shared empty list when array is empty.
     */
    @SafeVarargs
    static <T> List<T> arrayToList(T... array) {
        return array.length > 0 ? Arrays.asList(array) : Collections.<T>emptyList();
    }

    /**
     * A new ArrayList holding the elements of array.
     */
    @SafeVarargs
    static <T> List<T> arrayToMutableList(T... array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
