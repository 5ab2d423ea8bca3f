package app.settings;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextUtilsKt extends StringOps {
    public static final <T> void appendElement(@NotNull Appendable appendable, T obj, @Nullable Transform<? super T, ? extends CharSequence> transform) throws IOException {
        TextAppender.appendElement(appendable, obj, transform);
    }

    @Nullable
    public static final Double toDoubleOrNull(@NotNull String str) {
        return DoubleParser.toDoubleOrNull(str);
    }

    public static final boolean isBlank(@NotNull CharSequence charSequence) {
        return StringSearch.isBlank(charSequence);
    }

    /**
     * The flags and obj arguments are passed through untouched.
     */
    public static boolean containsText(String str, String other, boolean ignoreCase, int flags, Object obj) {
        return StringSearch.containsText(str, other, ignoreCase, flags, obj);
    }

    public static int indexOfChar(CharSequence charSequence, char c, int startIndex, boolean ignoreCase, int flags, Object obj) {
        return CharSequenceUtils.indexOfChar(charSequence, c, startIndex, ignoreCase, flags, obj);
    }

    @NotNull
    public static final String removePrefixText(@NotNull String str, @NotNull CharSequence prefix) {
        return CharSequenceUtils.removePrefixText(str, prefix);
    }

    @NotNull
    public static final CharSequence trimText(@NotNull CharSequence charSequence) {
        return CharSequenceUtils.trimText(charSequence);
    }

    /**
     * Calls the inherited StringOps version by its class name.
     */
    @NotNull
    public static final String repeatText(@NotNull String str, int n) {
        return StringOps.repeatText(str, n);
    }
}
