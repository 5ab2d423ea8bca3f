/*
 * Keeps a three-int key state that yields one key byte at a time. setPassword resets the state to
 * fixed start values and feeds in each password char's low byte. nextKeyByte derives a byte from
 * keys[2] without changing the state; the caller advances the state by passing each processed byte
 * to updateKeys.
 */
package app.settings;

public class ZipKeyStream {
   // CRC-32 lookup table
   private static final int[] crcTable = new int[256];
   private final int[] keys = new int[3];

   static {
      // Built once when the class loads. Each entry is its index run through 8 reflected CRC bit
      // steps.
      for(int index = 0; index < 256; ++index) {
         int crc = index;

         for(int bit = 0; bit < 8; ++bit) {
            if ((crc & 1) == 1) {
               crc = crc >>> 1 ^ -306674912;
            } else {
               crc >>>= 1;
            }
         }

         crcTable[index] = crc;
      }

   }

   private int crcUpdate(int crc, byte value) {
      // The byte is sign-extended in the XOR; the & 255 keeps the table index between 0 and 255.
      return crcTable[(crc ^ value) & 255] ^ crc >>> 8;
   }

   public byte nextKeyByte() {
      int temp = this.keys[2] | 2;
      // The | 2 keeps the product from being zero; the cast keeps only the low 8 bits of the
      // shifted product.
      return (byte)(temp * (temp ^ 1) >>> 8);
   }

   public void setPassword(char[] password) {
      this.keys[0] = 305419896;
      this.keys[1] = 591751049;
      this.keys[2] = 878082192;

      for(int index = 0; index < password.length; ++index) {
         // Chars above 255 lose their high bits here.
         this.updateKeys((byte)(password[index] & 255));
      }

   }

   public void updateKeys(byte value) {
      int[] state = this.keys;
      state[0] = this.crcUpdate(state[0], value);
      state = this.keys;
      state[1] += this.keys[0] & 255;
      state = this.keys;
      // Int multiplication wraps modulo 2^32, so overflow is part of the result.
      state[1] = state[1] * 134775813 + 1;
      state = this.keys;
      // Feeds in the top byte of keys[1]; the cast drops the sign bits the arithmetic shift adds.
      state[2] = this.crcUpdate(state[2], (byte)(this.keys[1] >> 24));
   }
}
