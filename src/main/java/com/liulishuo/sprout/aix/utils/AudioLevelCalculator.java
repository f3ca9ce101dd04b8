package com.liulishuo.sprout.aix.utils;

public class AudioLevelCalculator {

  public static final byte MIN_LEVEL = 0;
  public static final byte MAX_LEVEL = 127;

  /**
   * Returns dB below full scale, clamped to 0..127. An rms of 1.0 gives 0, 0.1 gives 20, and
   * silence gives 127.
   */
  public static byte calculateLevelDb(byte[] buffer, int offset, int len) {
    double sum = 0;
    for (int i = offset; i < offset + len; i+=2) {
      double sample = (double) ArrayIOUtils.readShortLE(buffer, i) / Short.MAX_VALUE; // 16 bit PCM sound, shorts
      sum += sample * sample;
    }
    double rms = len / 2 == 0 ? 0.0 : Math.sqrt(sum / (len / 2)); // average the sum of squres
    double level = MAX_LEVEL; // in case of rms = 0 we couldn't calculate log10(0)
    if (rms > 0) {
      level = - 20 * Math.log10(rms); // calculate logarithmic level of the signal. The more quit chanel - the higher the resulting level will be
      if (level > MAX_LEVEL) {
        level = MAX_LEVEL;
      }
      if (level < MIN_LEVEL) {
        level = MIN_LEVEL;
      }
    }
    // The clamping above keeps this cast inside the byte range.
    return (byte) level;
  }
}
