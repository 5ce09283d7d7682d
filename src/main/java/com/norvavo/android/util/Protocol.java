package com.norvavo.android.util;

/**
 * The words of the SDK's protocol: MC for messages, SC for server statuses.
 */
public final class Protocol {

    private Protocol() {}

    public static final class MC {

        private MC() {}

        public enum MessageType {
            CRASH,
            FEEDBACK,
            DEBUG,
            PROBLEM;

            /**
             * Reads a stored name; an unknown or missing one reads as DEBUG.
             */
            public static MessageType fromString(String value) {
                for (MessageType type : values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
                return DEBUG;
            }
        }

        /**
         * Most severe first: a level is at least another when its ordinal is not greater.
         */
        public enum LogLevel {
            FATAL("fatal"),
            ERROR("error"),
            WARNING("warning"),
            INFO("info"),
            VERBOSE("verbose");

            public final String level;

            LogLevel(String level) {
                this.level = level;
            }

            /**
             * Reads a wire word (or a constant name); an unknown or missing one reads as INFO,
             * the default minimum.
             */
            public static LogLevel fromString(String value) {
                for (LogLevel logLevel : values()) {
                    if (logLevel.level.equalsIgnoreCase(value) || logLevel.name().equalsIgnoreCase(value)) {
                        return logLevel;
                    }
                }
                return INFO;
            }
        }

        public enum MessageGroup {
            ISSUE("issue"),
            LOG("log"),
            CONDITION("condition");

            public final String group;

            MessageGroup(String group) {
                this.group = group;
            }
        }
    }

    public static final class SC {

        private SC() {}

        public enum StatusType {
            OK,
            BAD_SESSION,
            BAD_APPLICATION,
            INTERNAL_ERROR;

            /**
             * An unknown or missing status reads as INTERNAL_ERROR.
             */
            public static StatusType fromString(String value) {
                for (StatusType type : values()) {
                    if (type.name().equalsIgnoreCase(value)) {
                        return type;
                    }
                }
                return INTERNAL_ERROR;
            }
        }
    }
}
