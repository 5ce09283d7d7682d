package com.norvavo.android.protocol.model;

/**
 * A version of the host application: its version name and code.
 */
public class Version {

    public final String name;
    public final int code;

    public Version(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
