/*
 * Logs an uncaught throwable with its stack trace and reports it as a crash, then hands it to the
 * default handler that was in place when this object was built.
 */
package com.norvavo.android.exception;

import android.util.Log;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Uncaught exception handler that reports crashes to Applause
 */
public class ApplauseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = ApplauseUncaughtExceptionHandler.class.getSimpleName(); 

	Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Applause intercepted uncaught exception: " + ex.toString() );
		ex.printStackTrace();
		// Before DaggerInjector.start runs, this reports to CaughtExceptionInterface.NULL.
		DaggerInjector.getExceptionInterface().reportCrash(ex);

		// Call previous exception handler
		if(previousExceptionHandler != null) {
			previousExceptionHandler.uncaughtException(thread, ex);
		}
	}
}
