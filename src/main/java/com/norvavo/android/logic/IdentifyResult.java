/*
 * Outcome of identification. isOK counts OFFLINE as success alongside OK. fromString maps the OK
 * and BAD_APPLICATION statuses and sends every other status to OFFLINE.
 */
package com.norvavo.android.logic;

import com.norvavo.android.util.Protocol;

public enum IdentifyResult {

    OK,
    WRONG_APPLICATION,
    WRONG_MODE,
    WRONG_LIBRARY,
    OFFLINE,

    ;

    public boolean isOK() {
        return this == OK || this == OFFLINE;
    }

    public static IdentifyResult fromString(String str) {
        switch (Protocol.SC.StatusType.fromString(str)) {
            case OK:                return OK;
            case BAD_APPLICATION:   return WRONG_APPLICATION;
            default:                return OFFLINE;
        }
    }

}
