/*
 * Stand-in for the analytics client's native library "empcomm-combined" (not available), which the
 * player classes load with System.loadLibrary before any use. No Java code declares a native method of
 * it, so the library exports nothing: loading it is all that is asked of it.
 */
