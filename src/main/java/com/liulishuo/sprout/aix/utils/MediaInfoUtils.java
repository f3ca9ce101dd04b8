/*
 * Reads a string or big-endian int at fixed absolute offsets of a buffer, returning an empty
 * string or -1 when atomSize is 0.
 */
package com.liulishuo.sprout.aix.utils;

import java.nio.ByteBuffer;

public class MediaInfoUtils {
  public static String readString(ByteBuffer buffer, int atomSize){
    if (atomSize == 0) return "";
    // Skips the first four bytes and ignores the buffer's current position.
    byte[] strData = new byte[atomSize - 4];
    for (int i = 0; i < strData.length; i++) {
      strData[i] = buffer.get(i + 4);
    }
    return new String(strData);
  }

  public static int readInt(ByteBuffer buffer, int atomSize) {
    if (atomSize == 0) return -1;
    return (buffer.get(0) & 0xff) << 24 | (buffer.get(1) & 0xff) << 16 | (buffer.get(2) & 0xff) << 8 | (buffer.get(3) & 0xff);
  }
}
