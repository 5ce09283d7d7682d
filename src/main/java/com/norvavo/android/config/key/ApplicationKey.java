package com.norvavo.android.config.key;

import com.norvavo.android.config.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;

/**
 * An application key read from a configuration: it checks itself and applies what it implies
 * (server URL, beta mode) to the configuration.
 */
public abstract class ApplicationKey {

    protected Configuration configuration;

    public ApplicationKey(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Keys in use are all of version 1.
     */
    public static ApplicationKey newInstance(Configuration configuration) {
        return new ApplicationKeyV1(configuration);
    }

    public abstract void apply();

    public abstract boolean isValid();

    /**
     * Adler-32 of the UTF-8 text, in lower-case hex (which never contains the separator "g").
     */
    public String checksumAdler32(String text) {
        Adler32 adler32 = new Adler32();
        adler32.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(adler32.getValue());
    }
}
