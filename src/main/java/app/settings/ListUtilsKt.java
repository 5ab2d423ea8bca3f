/*
 * Static list helpers that each forward straight to SingletonLists, ArrayLists or CollectionsImpl,
 * passing their arguments through unchanged.
 */
package app.settings;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ListUtilsKt extends CollectionsImpl {

    @NotNull
    public static <T> List<T> singletonList(T element) {
        return SingletonLists.singletonList(element);
    }

    @NotNull
    public static <T> List<T> arrayToList(@NotNull T... array) {
        return ArrayLists.arrayToList(array);
    }

    @NotNull
    public static <T> List<T> arrayToMutableList(@NotNull T... array) {
        return ArrayLists.arrayToMutableList(array);
    }

    @NotNull
    public static <T> List<T> iterableToList(@NotNull Iterable<? extends T> iterable) {
        return CollectionsImpl.iterableToList(iterable);
    }

    @Nullable
    public static <T> T elementOrNull(@NotNull List<? extends T> list) {
        return CollectionsImpl.elementOrNull(list);
    }

    /**
     * All nine arguments, including mask and marker, go to CollectionsImpl.joinToString as given.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, TransformFunction transform, int mask,
            Object marker) {
        return CollectionsImpl.joinToString(iterable, separator, prefix, postfix, limit, truncated, transform,
                mask, marker);
    }

    public static <T> T element(@NotNull List<? extends T> list) {
        return CollectionsImpl.element(list);
    }

    @NotNull
    public static <T> List<T> collectionToList(@NotNull Collection<? extends T> collection) {
        return CollectionsImpl.collectionToList(collection);
    }
}
