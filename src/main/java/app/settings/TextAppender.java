package app.settings;

import java.io.IOException;

final class TextAppender {

    private TextAppender() {
    }

    /**
     * Appends the transform's result when there is a transform; else a CharSequence or Character as
     * it is, and any other element (null too) as its string.
     */
    static <T> void appendElement(Appendable appendable, T element,
                                  Transform<? super T, ? extends CharSequence> transform) throws IOException {
        if (transform != null) {
            appendable.append(transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append((Character) element);
        } else {
            appendable.append(element.toString());
        }
    }
}
