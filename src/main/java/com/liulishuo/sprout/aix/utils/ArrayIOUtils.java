package com.liulishuo.sprout.aix.utils;

/**
 * Little-endian read and write helpers that work only with java primitive types and byte arrays.
 */
public class ArrayIOUtils {

  // Int is 4 bytes
  public static int readIntLE(byte[] src, int offset) {
    // The top byte is left unmasked because shifting it by 24 puts its sign bit in bit 31.
    return ((src[offset + 3] << 24) | ((src[offset + 2] & 0xff) << 16)
        | ((src[offset + 1] & 0xff) << 8) | ((src[offset] & 0xff) & 0xffffffff));
  }

  // Short is 2 bytes; the high byte keeps its sign
  public static int readUnsignedShortLE(byte[] src, int offset) {
    return ((src[offset + 1] << 8) | (src[offset] & 0xff));
  }

  // Short is signed, 2 bytes
  public static short readShortLE(byte[] src, int offset) {
    return (short) readUnsignedShortLE(src, offset);
  }

  /**
   * Writes val as four bytes, lowest first; 0x01020304 is stored as 04 03 02 01 in
   * dest[startPos..startPos+3].
   */
  public static void writeIntLE(int val, byte[] dest, int startPos) {
    dest[startPos] = (byte) ((val) & 0xff);
    dest[startPos + 1] = (byte) ((val >>> 8) & 0xff);
    dest[startPos + 2] = (byte) ((val >>> 16) & 0xff);
    // Arithmetic shift is enough here because the byte cast keeps only the low eight bits.
    dest[startPos + 3] = (byte) ((val >> 24));
  }

  /**
   * Only the low 16 bits of val are stored, low byte first.
   */
  public static void writeShortLE(int val, byte[] dest, int startPos) {
    dest[startPos] = (byte) ((val) & 0xff);
    dest[startPos + 1] = (byte) (val >> 8);
  }

  public static void writeSignedShortLE(short val, byte[] dest, int startPos) {
    writeShortLE(val, dest, startPos);
  }
}
