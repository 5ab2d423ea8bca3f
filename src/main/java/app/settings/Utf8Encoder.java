/*
 * Converts a Java string to UTF-8 bytes by hand. ASCII characters are copied as they are,
 * characters up to 0x7FF take two bytes, other BMP characters take three, and a surrogate pair is
 * combined into one code point written as four bytes. Output starts in a 200-byte array; once a
 * non-ASCII character appears or the array fills, a ByteChunk takes over, supplying new segments
 * and joining them in finish. Malformed surrogates throw IllegalArgumentException.
 */
package app.settings;

import java.util.Arrays;

public final class Utf8Encoder {
  private final static Utf8Encoder instance;
  
  static {
	  CharTypes.copyHexChars();
	  CharTypes.copyHexBytes();
	  instance = new Utf8Encoder();
  }

  private static int toCodePoint(int highSurrogate, int lowSurrogate) {
    if (lowSurrogate < Character.MIN_LOW_SURROGATE || lowSurrogate > Character.MAX_LOW_SURROGATE) {
      throw new IllegalArgumentException("Broken surrogate pair: first char 0x" + Integer.toHexString(highSurrogate) + ", second 0x" + Integer.toHexString(lowSurrogate) + "; illegal combination");
    }
    // Subtraction binds tighter than the shift. For 0xD83D, 0xDE00 this gives (0x3D << 10) +
    // 0x10000 + 0x200 = 0x1F600.
    return (highSurrogate - Character.MIN_HIGH_SURROGATE << 10) + 65536 + (lowSurrogate - Character.MIN_LOW_SURROGATE);
  }

  private static void throwInvalidChar(int c) {
	  throw new IllegalArgumentException(ErrorMessages.illegalCharDescription(c));
  }

  public static Utf8Encoder getInstance() {
    return instance;
  }

  public byte[] encode(final String input) {
    byte[] quoted = new byte[200];
    
    int inputIndex = 0;
    int inputLength = input.length();

    ByteChunk chunk = null;
    int chunkIndex = 0;
    int chunkLimit = quoted.length;

    main:
    while (inputIndex < inputLength) {
    	int c = input.charAt(inputIndex++);
    	while (true) {
			int code;
			// Before each byte is written, a full segment is swapped for the next one from the
			// chunk.
			if (c > 0x7F) {
				if (chunk == null) {
					chunk = ByteChunk.wrap(quoted, chunkIndex);
				}
				if (chunkIndex >= chunkLimit) {
					quoted = chunk.nextSegment();
					chunkLimit = quoted.length;
					chunkIndex = 0;
				}

				if (c < 0x800) { // 2 bytes
					// Two-byte form, e.g. 0xE9 gives 0xC3 here and 0xA9 as the last byte.
					quoted[chunkIndex++] = (byte) (0xc0 | (c >> 6));
					code = c;
				} else { // 3 or 4 bytes
					/* Surrogates? */
					if (c < Character.MIN_SURROGATE || c > Character.MAX_SURROGATE) {
						// Three-byte form, e.g. 0x20AC gives 0xE2, 0x82 and finally 0xAC.
						quoted[chunkIndex++] = (byte) (0xe0 | (c >> 12));
						if (chunkIndex >= chunkLimit) {
							quoted = chunk.nextSegment();
							chunkLimit = quoted.length;
							chunkIndex = 0;
						}
						quoted[chunkIndex++] = (byte) (0x80 | ((c >> 6) & 0x3F));
						code = c;
					} else {
						/* yes, surrogate pair */
						if (c > Character.MAX_HIGH_SURROGATE) { // sanity check
							throwInvalidChar(c);
						}
						if (inputIndex >= inputLength) { // dangling high surrogate
							throwInvalidChar(c);
						}

						code = toCodePoint(c, input.charAt(inputIndex++));
						if (code > 0x10FFFF) {
							throwInvalidChar(code);
						}
						// Four-byte UTF-8 char: 2 Java chars. 21 bits -> 3+6+6+6
						quoted[chunkIndex++] = (byte) (0xF0 | (code >> 18));
						if (chunkIndex >= chunkLimit) {
							quoted = chunk.nextSegment();
							chunkLimit = quoted.length;
							chunkIndex = 0;
						}
						quoted[chunkIndex++] = (byte) (0x80 | ((code >> 12) & 0x3F));
						if (chunkIndex >= chunkLimit) {
							quoted = chunk.nextSegment();
							chunkLimit = quoted.length;
							chunkIndex = 0;
						}
						quoted[chunkIndex++] = (byte) (0x80 | ((code >> 6) & 0x3F));
					}
				}
				if (chunkIndex >= chunkLimit) {
					quoted = chunk.nextSegment();
					chunkLimit = quoted.length;
					chunkIndex = 0;
				}
				quoted[chunkIndex++] = (byte) (0x80 | (code & 0x3F)); // last byte, 6 bits
				continue main;
            } else { // fine, single-byte
	            if (chunkIndex >= chunkLimit) {
	              if (chunk == null) {
	                chunk = ByteChunk.wrap(quoted, chunkIndex);
	              }
	              quoted = chunk.nextSegment();
	              chunkLimit = quoted.length;
	              chunkIndex = 0;
	            }
    	        quoted[chunkIndex++] = (byte) c;
	            // The ASCII path reads the next character itself and keeps looping; the multi-byte
	            // path instead returns to the outer loop.
	            if (inputIndex >= inputLength) {
    	          break main;
        	    }
	            c = input.charAt(inputIndex++);
            }
    	}
    }
    // Without a chunk everything fit in the first array, so only the filled prefix is copied; an
    // empty input yields an empty array.
    if (chunk == null) {
    	return Arrays.copyOfRange(quoted, 0, chunkIndex);
    }
    else {
    	return chunk.finish(chunkIndex);
    }
  }
}
