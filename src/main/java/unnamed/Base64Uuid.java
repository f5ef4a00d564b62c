/*
 * Turns a Base64 string into a UUID-style text. The decoded bytes are hex-encoded in upper case,
 * and hex characters 12 to 43 (bytes 6 to 21) are cut into groups of 8, 4, 4, 4 and 12, joined by
 * dashes.
 */
package unnamed;

import android.util.Base64;

public final class Base64Uuid {

   /**
    * The symbols used for the string version of a byte.
    */
   private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

   public static final String uuid(String base64) {
      // Base64.DEFAULT decodes the standard alphabet, and input that is not valid Base64 makes
      // decode throw IllegalArgumentException.
      final byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
      final String hex = toHex(data);
      // At least 22 decoded bytes (44 hex characters) are needed, or substring throws; any bytes
      // after the 22nd are ignored.
      return new StringBuilder().append(hex.substring(12,20))
            .append("-")
            .append(hex.substring(20,24))
            .append("-")
            .append(hex.substring(24,28))
            .append("-")
            .append(hex.substring(28,32))
            .append("-")
            .append(hex.substring(32,44))
            .toString();
   }

   private static final String toHex(byte[] data) {
      final StringBuilder sb = new StringBuilder(data.length * 2);
      for (byte b: data) {
         // The mask undoes sign extension: for 0xA7 (-89), b >> 4 is -6, and & 0x0f turns it into
         // 10, which indexes 'A'; the low nibble 7 gives '7'.
         final byte high = (byte) ((b >> 4) & 0x0f);
         final byte low = (byte) (b & 0x0f);
         sb.append(HEX_DIGITS[high]);
         sb.append(HEX_DIGITS[low]);
      }
      return sb.toString();
   }
}
