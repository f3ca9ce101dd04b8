/*
 * Audio processor that turns the count of bytes it receives into elapsed milliseconds and reports,
 * through agf, whether that time has reached the threshold. start resets the count, and each A
 * call adds its size to it.
 */
package com.liulishuo.sprout.aix.binding;

import com.liulishuo.engzo.lingorecorder.processor.AudioProcessor;
import com.liulishuo.engzo.lingorecorder.utils.RecorderProperty;

public class TimerProcessor implements AudioProcessor {

  private RecorderProperty recorderProperty;
  private long thresholdMillis;
  private long byteCount = 0;

  public TimerProcessor(RecorderProperty recorderProperty, long thresholdMillis) {
    this.recorderProperty = recorderProperty;
    this.thresholdMillis = thresholdMillis;
  }

  public TimerProcessor(long thresholdMillis) {
    this(new RecorderProperty(), thresholdMillis);
  }

  @Override
  public void start() {
    // Resetting here lets one processor be reused across recordings, with each one counted from
    // zero.
    byteCount = 0;
  }

  @Override
  public void end() {

  }

  @Override
  public void release() {

  }

  @Override
  public void A(byte[] data, int size) {
    byteCount += size;
  }

  @Override
  public boolean agf() {
    return getElapsedMillis() >= thresholdMillis;
  }

  public long getElapsedMillis() {
    // Computes bytes × 8 × 1000 divided in turn by agq, agr and ags in double arithmetic, then
    // truncates the result to long. For example, with values 16000, 16 and 1, 32000 bytes gives
    // 256000000 / 16000 / 16 / 1 = 1000 ms.
    return (long) ((double) (byteCount * 8) * 1000
        / recorderProperty.agq()
        / recorderProperty.agr()
        / recorderProperty.ags());
  }
}
