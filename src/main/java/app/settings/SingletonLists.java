package app.settings;

import java.util.Collections;
import java.util.List;

final class SingletonLists {

    private SingletonLists() {
    }

    /**
     * An immutable list holding only element.
     */
    static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }
}
