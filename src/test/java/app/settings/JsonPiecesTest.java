/*
 * Unit tests that pin down the JSON writing pieces. Utf8Encoder output is compared byte for byte
 * with the JDK's UTF-8 encoding. SerializedString's cached bytes, bounded copies, equality and
 * Java serialization are checked. JsonContext's status codes and duplicate-name detection are
 * traced step by step. Finally, status codes are fed straight into BaseJsonGenerator.writeValue to
 * record which PrettyPrinter hook each one reaches, and the generator's feature flags and escape
 * tables are checked.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON pieces: UTF-8 encoding, serialized strings, write contexts with duplicate detection and
 * the generator's write dispatch.
 */
public class JsonPiecesTest {

    /**
     * One encoder instance serves every test. Anything carried over from an earlier encode would
     * therefore show up as a mismatch.
     */
    private static final Utf8Encoder ENCODER = Utf8Encoder.getInstance();

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    @Test
    public void utf8EncodingMatchesTheJdkForOneToFourByteCharacters() {
        // These cover the empty string, 1-byte ASCII, 2-byte é and ß, 3-byte € and CJK, and the
        // 4-byte emoji as a surrogate pair, including a string that ends right after the pair.
        for (String text : new String[]{"", "plain ascii", "caf\u00e9 \u00df", "\u20ac 10 \u6f22\u5b57",
                "smile \ud83d\ude00 end", "\ud83d\ude00"}) {
            assertArrayEquals(text, text.getBytes(StandardCharsets.UTF_8), ENCODER.encode(text));
        }
    }

    @Test
    public void utf8EncodingAcrossSegmentBoundaries() {
        // The first buffer holds 200 bytes: multi-byte sequences are cut at byte 200 and again after the
        // next segment, and long ASCII runs fill several segments.
        List<String> texts = new ArrayList<>();
        // Each pad shifts where the 200-byte cut falls. With pad 199 the é fills bytes 199 and 200
        // and is split. With pad 197 the € starts at byte 199, so it is cut after its first byte.
        // With pad 195 the emoji starts exactly at byte 200.
        for (int pad = 195; pad <= 201; pad++) {
            texts.add(repeat("a", pad) + "\u00e9\u20ac\ud83d\ude00" + repeat("b", 1100) + "\ud83d\ude00\u20ac");
        }
        texts.add(repeat("x", 5000));
        // This is 9000 bytes of 3-byte characters. Because 200 = 66 × 3 + 2, the first cut lands
        // after two bytes of the 67th euro sign.
        texts.add(repeat("\u20ac", 3000));
        for (String text : texts) {
            assertArrayEquals(text, text.getBytes(StandardCharsets.UTF_8), ENCODER.encode(text));
        }
    }

    @Test
    public void utf8EncodingRejectsBrokenSurrogates() {
        // The cases are a lone low surrogate, a high surrogate at the end, a high surrogate
        // followed by a plain char, and two high surrogates in a row.
        for (String text : new String[]{"a\udc00b", "a\ud800", "a\ud800b", "\ud83d\ud83d"}) {
            try {
                ENCODER.encode(text);
                fail("no error for " + text);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("surrogate"));
            }
        }
    }

    @Test
    public void serializedStringCopiesItsTextAndBytesOnlyWhereTheyFit() throws Exception {
        // "hé" is 2 chars but 3 UTF-8 bytes: h, 0xC3 and 0xA9.
        SerializedString s = new SerializedString("h\u00e9");
        assertArrayEquals("h\u00e9".getBytes(StandardCharsets.UTF_8), s.getBytes());
        // The same array comes back on each call, so the bytes are cached rather than re-encoded.
        assertSame(s.getBytes(), s.getBytes());

        byte[] bytes = new byte[5];
        // From offset 2, exactly 3 bytes remain, so the copy fits and returns the count written.
        assertEquals(3, s.appendUnquotedUTF8(bytes, 2));
        assertArrayEquals(new byte[]{0, 0, 'h', (byte) 0xc3, (byte) 0xa9}, bytes);
        // From offset 3, only 2 bytes remain, which is less than 3, so -1 signals that the text
        // does not fit.
        assertEquals(-1, s.appendUnquotedUTF8(bytes, 3));

        char[] chars = new char[4];
        assertEquals(2, s.appendUnquoted(chars, 2));
        assertEquals("h\u00e9", new String(chars, 2, 2));
        // From offset 3, only one char slot is left for two chars.
        assertEquals(-1, s.appendUnquoted(chars, 3));

        assertEquals(new SerializedString("h\u00e9"), s);
        assertEquals(s.hashCode(), new SerializedString("h\u00e9").hashCode());
        assertFalse(s.equals(new SerializedString("h") {
        }));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A round trip through Java serialization must give a distinct but equal object that keeps
        // its text.
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(s);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertNotSame(s, back);
        assertEquals(s, back);
        assertEquals("h\u00e9", ((SerializedString) back).getValue());
    }

    @Test
    public void contextStatusesForRootObjectAndArray() throws IOException {
        JsonContext root = JsonContext.forRoot(null);
        // The first root value gets status 0. Every later root value gets 3, which the generator
        // test maps to the root separator.
        assertEquals(0, root.nextState());
        assertEquals(3, root.nextState());
        assertEquals(3, root.nextState());

        JsonContext object = root.startObject();
        assertTrue(object.inObject());
        assertEquals("Object", object.getPathDescription());
        // Status 5 means a value came where a field name is expected.
        assertEquals(5, object.nextState());
        // The first name returns 0. A second name before any value returns 4, meaning a name where
        // a value is expected.
        assertEquals(0, object.setFieldName("a"));
        assertEquals(4, object.setFieldName("b"));
        // A value after a name returns 2, the field/value separator. A later name returns 1, the
        // comma before a further entry.
        assertEquals(2, object.nextState());
        assertEquals(1, object.setFieldName("c"));
        assertEquals("c", object.getName());
        assertEquals(2, object.nextState());

        JsonContext array = object.startArray();
        assertTrue(array.inArray());
        assertSame(object, array.getParent());
        // Arrays take no names, so setFieldName returns 4. Values get 0 first and then 1.
        assertEquals(4, array.setFieldName("a"));
        assertEquals(0, array.nextState());
        assertEquals(1, array.nextState());
    }

    @Test
    public void contextRejectsADuplicateFieldUntilReused() throws IOException {
        JsonGenerator generator = new JsonGenerator() {
        };
        // The detector is built over the generator, so the thrown exception can point back to it.
        JsonContext root = JsonContext.forRoot(DuplicateDetector.of(generator));
        JsonContext object = root.startObject();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            object.setFieldName(name);
            object.nextState();
        }
        for (String name : new String[]{"a", "c"}) {
            try {
                object.setFieldName(name);
                fail("duplicate " + name + " accepted");
            } catch (JsonParseException expected) {
                assertEquals("Duplicate field '" + name + "'", expected.getMessage());
                assertSame(generator, expected.generator);
            }
            object.nextState();
        }
        // The child context is reset when started again, and forgets the names.
        assertSame(object, root.startObject());
        // Returns 0 because the reset context treats "a" as its first field again.
        assertEquals(0, object.setFieldName("a"));
    }

    /**
     * Logs each hook name in call order, so the exact dispatch sequence can be compared.
     */
    private static final class RecordingPrinter implements PrettyPrinter {
        final List<String> calls = new ArrayList<>();

        @Override
        public void beforeArrayValues(JsonGenerator generator) {
            calls.add("beforeArrayValues");
        }

        @Override
        public void beforeObjectEntries(JsonGenerator generator) {
            calls.add("beforeObjectEntries");
        }

        @Override
        public void writeArrayValueSeparator(JsonGenerator generator) {
            calls.add("arraySeparator");
        }

        @Override
        public void writeObjectFieldValueSeparator(JsonGenerator generator) {
            calls.add("fieldValueSeparator");
        }

        @Override
        public void writeRootValueSeparator(JsonGenerator generator) {
            calls.add("rootSeparator");
        }
    }

    @Test
    public void generatorHandsEachWriteStatusToThePrettyPrinter() throws IOException {
        JsonContext root = JsonContext.forRoot(null);
        JsonContext object = root.startObject();
        BaseJsonGenerator generator = new BaseJsonGenerator(null, 0, object) {
        };
        RecordingPrinter printer = new RecordingPrinter();
        generator.prettyPrinter = printer;

        // The status is passed in directly. Statuses 0 to 3 reach the hook for entry start, comma,
        // colon and root separator in turn.
        generator.writeValue("write a number", 0);
        generator.writeValue("write a number", 1);
        generator.writeValue("write a number", 2);
        generator.writeValue("write a number", 3);
        // Under an array context, the same status 0 reaches beforeArrayValues instead of
        // beforeObjectEntries.
        generator.writeContext = object.startArray();
        generator.writeValue("write a number", 0);
        assertEquals(List.of("beforeObjectEntries", "arraySeparator", "fieldValueSeparator", "rootSeparator",
                "beforeArrayValues"), printer.calls);

        generator.writeContext = object;
        try {
            generator.writeValue("write a number", 5);
            fail("a value without a field name was accepted");
        } catch (JsonParseException expected) {
            // The message joins the caller's action text with the context's path description.
            assertEquals("Can not write a number, expecting field name (context: Object)", expected.getMessage());
        }
        try {
            generator.writeValue("write a number", 4);
            fail("an unknown status was accepted");
        } catch (IllegalStateException expected) {
            // status 4 has no branch
        }
    }

    @Test
    public void generatorFeaturesAndEscapeSettings() {
        int escapeNonAscii = 1;
        int quoteFieldNames = 2;
        BaseJsonGenerator quoting = new BaseJsonGenerator(null, escapeNonAscii | quoteFieldNames,
                JsonContext.forRoot(null)) {
        };
        // Escaping non-ASCII caps unescaped chars at 127, and quoting names turns off unquoted
        // names.
        assertEquals(127, quoting._maximumNonEscapedChar);
        assertFalse(quoting._cfgUnqNames);

        BaseJsonGenerator plain = new BaseJsonGenerator(null, 0, JsonContext.forRoot(null)) {
        };
        assertEquals(0, plain._maximumNonEscapedChar);
        assertTrue(plain._cfgUnqNames);
        // Negative limits clamp to 0.
        plain.setHighestNonEscapedChar(-5);
        assertEquals(0, plain._maximumNonEscapedChar);

        // In the default table '"' and '\n' map to short escapes, the control char 0x01 maps to
        // -1, and 'a' maps to 0, meaning no escape.
        assertEquals('"', plain._outputEscapes['"']);
        assertEquals('n', plain._outputEscapes['\n']);
        assertEquals(-1, plain._outputEscapes[0x01]);
        assertEquals(0, plain._outputEscapes['a']);
        final int[] custom = new int[128];
        plain.setCharacterEscapes(new CharacterEscapes() {
            @Override
            public int[] getEscapeCodesForAscii() {
                return custom;
            }
        });
        // A custom table is used as the same instance. Passing null restores the default table.
        assertSame(custom, plain._outputEscapes);
        plain.setCharacterEscapes(null);
        assertEquals('"', plain._outputEscapes['"']);
        // The default root value separator is a single space.
        assertEquals(" ", plain._rootValueSeparator.getValue());
    }
}
