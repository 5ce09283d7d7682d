/*
 * Keeps one process-wide clock that follows a server-supplied date. It stores the last accepted
 * date together with the monotonic elapsedRealtime at which it was taken. It then reports that
 * date advanced by the time elapsed since then. All reads and writes of this base pass through
 * synchronized methods.
 */
package ch.brironex.tv.data.utils;

import android.os.SystemClock;

import org.joda.time.DateTime;

public class TraxisClock {
    private long mTraxisDateAcquisitionTime;
    private DateTime mTraxisDate;

    private static TraxisClock instance;
    private boolean mFirstSet;

    private TraxisClock() {
        mTraxisDateAcquisitionTime = SystemClock.elapsedRealtime();
        mTraxisDate = DateTime.now();
    }

    public static synchronized TraxisClock getInstance() {
        if (instance == null) {
            instance = new TraxisClock();
        }
        return instance;
    }

    public synchronized DateTime getDateTime() {
        return mTraxisDate.withDurationAdded(SystemClock.elapsedRealtime() - mTraxisDateAcquisitionTime, 1);
    }

    public synchronized void setDateTime(DateTime traxisDate) {
        // The first call always replaces the device-time seed. Later calls must beat the stored
        // base truncated to whole seconds, not the extrapolated current time.
        if (traxisDate.isAfter(mTraxisDate.withMillisOfSecond(0)) || !mFirstSet) {
            mTraxisDate = traxisDate;
            mTraxisDateAcquisitionTime = SystemClock.elapsedRealtime();
            mFirstSet = true;
        }
    }

    public long getMillis() {
        return getDateTime().getMillis();
    }

    /*
    Please note that now is considered as not before,
     */
    public boolean isBeforeNow(DateTime endOfProgram) {
        return getDateTime().isAfter(endOfProgram);
    }

    public boolean isAfterNow(DateTime startOfProgram) {
        return getDateTime().isBefore(startOfProgram);
    }
}
