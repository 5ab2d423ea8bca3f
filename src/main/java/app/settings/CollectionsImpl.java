package app.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List helpers. The arguments flagged in a mask take their defaults, bit by bit in parameter order.
 */
public class CollectionsImpl {

    /**
     * A read-only copy: the shared empty list, a singleton list, or a new list.
     */
    public static <T> List<T> iterableToList(Iterable<? extends T> iterable) {
        List<T> list = new ArrayList<>();
        for (T element : iterable) {
            list.add(element);
        }
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }

    /**
     * The first element, or null for an empty list.
     */
    public static <T> T elementOrNull(List<? extends T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The first element; an empty list throws NoSuchElementException.
     */
    public static <T> T element(List<? extends T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    /**
     * A new ArrayList holding the elements of collection.
     */
    public static <T> List<T> collectionToList(Collection<? extends T> collection) {
        return new ArrayList<>(collection);
    }

    /**
     * prefix, the elements separated by separator, postfix. With limit of 0 or more only that many
     * elements are written, followed by truncated. Mask bits 1, 2, 4, 8, 16 and 32 replace separator,
     * prefix, postfix, limit, truncated and transform by their defaults ", ", "", "", -1, "..." and
     * none. For example [1, 2, 3] with limit 2 and the other defaults gives "1, 2, ...".
     */
    @SuppressWarnings("unchecked")
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, TransformFunction transform, int mask,
            Object marker) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(prefix);
            int count = 0;
            for (Object element : (Iterable<Object>) iterable) {
                if (++count > 1) {
                    builder.append(separator);
                }
                if (limit >= 0 && count > limit) {
                    break;
                }
                TextAppender.appendElement(builder, element, transform);
            }
            if (limit >= 0 && count > limit) {
                builder.append(truncated);
            }
            builder.append(postfix);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return builder.toString();
    }
}
