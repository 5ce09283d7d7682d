/*
 * Measures elapsed time with System.nanoTime and logs it. Timers are registered by id in a small
 * static cache: start creates and logs one, split logs the elapsed time without stopping, and stop
 * freezes the time and logs it. Instances can also be used directly through elapsed and stop.
 */
package com.misadex.vision.util;

import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.TimeUnit;

/**
 * Helper class to manage elapsed time real-time.
 */
public class Stopwatch {
    private static final String TAG = Stopwatch.class.getSimpleName();
    /**
     * Holds at most 10 timers, evicting the least recently used. A later split or stop for an
     * evicted id only logs a warning.
     */
    private static final LruCache<String, Stopwatch> TIMERS = new LruCache<>(10);
    public static final String PLAY = "PLAY";
    public final String context;
    private final long mStart;
    private long mStoppedAt = -1;

    public Stopwatch(String context) {
        this.mStart = System.nanoTime();
        this.context = context;
    }

    public static void start(String id, String context) {
        Stopwatch timer = new Stopwatch(context);
        // Replaces any running timer with the same id.
        TIMERS.put(id, timer);
        Log.d(TAG, String.format("[%s] >>> %s", id, context));
    }

    public static void split(String id, String label) {
        Stopwatch timer = TIMERS.get(id);
        if (timer != null) {
            long time = timer.elapsed();
            Log.d(TAG, String.format("[%s] --> %s (%s) %.2fms", id, timer.context, label, convert(time)));
        } else {
            Log.w(TAG, String.format("Tried to split unknown timer: %s", id));
        }
    }

    /**
     * The timer stays in the cache, so a second stop logs the same frozen time.
     */
    public static void stop(String id) {
        Stopwatch timer = TIMERS.get(id);
        if (timer != null) {
            long time = timer.stop();
            Log.i(TAG, String.format("[%s] <<< %s %.2fms", id, timer.context, convert(time)));
        } else {
            Log.w(TAG, String.format("Tried to stop unknown / stopped timer: %s", id));
        }
    }

    private static double convert(long time) {
        // Truncates to whole microseconds, then divides by 1000. For example, 1,234,567 ns becomes
        // 1234 µs, which is 1.234 ms.
        return (double) (TimeUnit.MICROSECONDS.convert(time, TimeUnit.NANOSECONDS)) / 1000d;
    }

    public long elapsed() {
        final long time = isStopped() ? mStoppedAt : System.nanoTime();
        return time - mStart;
    }

    public long stop() {
        if (!isStopped()) {
            stopTimer();
        }
        return elapsed();
    }

    public boolean isStopped() {
        // mStoppedAt starts at -1 and holds the stop time once set.
        return mStoppedAt > 0;
    }

    /**
     * Synchronized with a re-check, so concurrent stops record only one stop time.
     */
    private synchronized void stopTimer() {
        if (!isStopped()) {
            mStoppedAt = System.nanoTime();
        }
    }

}
