/*
 * Exercises the string and list helpers through their mask-taking forms. In these forms each set
 * bit of the int mask makes the argument at that position fall back to its default, and the value
 * passed there is ignored. The tests fix which bit belongs to which argument, what each helper
 * returns on empty input and which bad inputs throw.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The text and list pieces (TextUtilsKt, ListUtilsKt), whose mask arguments pick defaults.
 */
public class TextPiecesTest {

    @Test
    public void joinToStringWithDefaultsLimitAndTransform() {
        List<Integer> numbers = Arrays.asList(1, 2, 3);
        // Mask 63 sets bits 0 to 5, so separator, prefix, postfix, limit, truncation text and
        // transform all take defaults: ", " between items, with no prefix, postfix or limit.
        assertEquals("1, 2, 3", ListUtilsKt.joinToString(numbers, null, null, null, 0, null, null, 63, null));
        assertEquals("<1;2;3>", ListUtilsKt.joinToString(numbers, ";", "<", ">", -1, "", null, 0, null));
        // Mask 1|2|4|16 leaves only the limit bit (8) clear, so the limit of 2 applies and the
        // default truncation text "..." follows the first two items.
        assertEquals("1, 2, ...", ListUtilsKt.joinToString(numbers, null, null, null, 2, null, null, 1 | 2 | 4 | 16, null));
        // An empty list yields only the prefix and the postfix.
        assertEquals("[]", ListUtilsKt.joinToString(Collections.emptyList(), ", ", "[", "]", 0, "...", null, 0, null));
        TransformFunction<Integer> twice = n -> "#" + (n * 2);
        assertEquals("#2 #4 #6", ListUtilsKt.joinToString(numbers, " ", "", "", -1, "", twice, 0, null));
        // Bit 32 is set in 63, so the transform passed here is dropped and the numbers print as
        // they are.
        assertEquals("1, 2, 3", ListUtilsKt.joinToString(numbers, null, null, null, 0, null, twice, 63, null));
    }

    @Test
    public void listHelpers() {
        assertNull(ListUtilsKt.elementOrNull(Collections.emptyList()));
        assertEquals("a", ListUtilsKt.element(Arrays.asList("a", "b")));
        try {
            // element takes the first item and throws NoSuchElementException when there is none,
            // while elementOrNull above returns null instead.
            ListUtilsKt.element(Collections.emptyList());
            fail("first of an empty list");
        } catch (NoSuchElementException expected) {
            // an empty list has no first element
        }
        assertEquals(Arrays.asList("a", "b"), ListUtilsKt.iterableToList(Arrays.asList("a", "b")));
        List<String> copy = ListUtilsKt.collectionToList(Arrays.asList("a"));
        // The add succeeds, so collectionToList returns a list that can grow, unlike the
        // fixed-size list from Arrays.asList that it was given.
        copy.add("b");
        assertEquals(2, copy.size());
        List<String> mutable = ListUtilsKt.arrayToMutableList("x");
        mutable.add("y");
        assertEquals(Arrays.asList("x", "y"), mutable);
    }

    @Test
    public void searchesHonourIgnoreCaseAndTheirMasks() {
        assertEquals(3, TextUtilsKt.indexOfChar("abcabc", 'a', 1, false, 0, null));
        // Mask bit 1 makes the start index default to 0, so the 'a' at 0 is found instead of the
        // one at 3.
        assertEquals(0, TextUtilsKt.indexOfChar("abcabc", 'a', 1, false, 1, null));
        assertEquals(1, TextUtilsKt.indexOfChar("xAbc", 'a', 0, true, 0, null));
        // Bit 2 sets ignoreCase back to its default false, so the upper-case 'A' no longer
        // matches.
        assertEquals(-1, TextUtilsKt.indexOfChar("xAbc", 'a', 0, true, 2, null));
        // A start index equal to the length finds nothing and returns -1.
        assertEquals(-1, TextUtilsKt.indexOfChar("abc", 'a', 3, false, 0, null));

        assertTrue(TextUtilsKt.containsText("Hello World", "WORLD", true, 0, null));
        assertFalse(TextUtilsKt.containsText("Hello World", "WORLD", true, 2, null));
        assertFalse(TextUtilsKt.containsText("Hello World", "WORLD", false, 0, null));
    }

    @Test
    public void trimmingBlanksPrefixesAndNumbers() {
        // Trimming removes Unicode white space such as the no-break and em spaces, not only ASCII
        // blanks.
        assertEquals("a b", TextUtilsKt.trimText("\u00a0\t a b \n\u2003").toString());
        assertEquals("", TextUtilsKt.trimText("  ").toString());
        assertTrue(TextUtilsKt.isBlank(" \t\u00a0"));
        assertTrue(TextUtilsKt.isBlank(""));
        assertFalse(TextUtilsKt.isBlank(" x "));

        assertEquals("World", TextUtilsKt.removePrefixText("HelloWorld", "Hello"));
        assertEquals("HelloWorld", TextUtilsKt.removePrefixText("HelloWorld", "World"));

        assertEquals(Double.valueOf(1000.0), TextUtilsKt.toDoubleOrNull("1e3"));
        assertEquals(Double.valueOf(-0.5), TextUtilsKt.toDoubleOrNull("-.5"));
        // Trailing non-numeric text makes the whole parse fail instead of yielding 12.
        assertNull(TextUtilsKt.toDoubleOrNull("12abc"));
        assertNull(TextUtilsKt.toDoubleOrNull(""));

        assertEquals("ababab", TextUtilsKt.repeatText("ab", 3));
        assertEquals("", TextUtilsKt.repeatText("ab", 0));
        try {
            TextUtilsKt.repeatText("ab", -1);
            fail("negative count accepted");
        } catch (IllegalArgumentException expected) {
            // the count must not be negative
        }
    }
}
