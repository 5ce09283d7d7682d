package com.norvavo.android.log;

/**
 * Takes the host's log lines. NULL_LOGGER, used before the SDK starts, takes none.
 */
public interface LoggerInterface {

    LoggerInterface NULL_LOGGER = new LoggerInterface() {
        @Override
        public boolean isLoggable(String tag, int level) {
            return false;
        }

        @Override
        public void putLog(String level, String tag, String message, Throwable t) {
        }
    };

    boolean isLoggable(String tag, int level);

    void putLog(String level, String tag, String message, Throwable t);
}
