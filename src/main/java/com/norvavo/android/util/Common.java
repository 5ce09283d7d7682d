package com.norvavo.android.util;

import java.util.concurrent.CountDownLatch;

public final class Common {

  private Common() {
  }

  /**
   * Returns the current timestamp (in seconds since the epoch)
   */
  public static long getCurrentTimestamp() {
    // Casting truncates toward zero, so 1999 ms becomes 1.
    return (long) (System.currentTimeMillis() / 1000.0);
  }

  /**
   * Waits on the given latch, ignoring all interruptions.
   */
  public static void waitOnLatch(final CountDownLatch latch) {
    if (latch == null) {
      throw new IllegalArgumentException("Countdown latch must not be null");
    }
    // wait out all exceptions and retry until success
    while (true) {
      try {
        latch.await();
        break;
      } catch (InterruptedException e) {
        /* ignored */
      }
    }
  }
}
