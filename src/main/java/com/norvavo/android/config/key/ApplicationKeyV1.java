/*
 * Parses and checks a version 1 API key held in the shared Configuration and, once valid, adjusts
 * that configuration. The key is split on the letter g into exactly five parts: version, app key,
 * server type, profile and checksum. isValid checks them in that order and stores the profile and
 * server type in fields that apply reads, so apply only has an effect after a successful isValid.
 * Each extract method splits the key again and returns its failure value when the part count is
 * not five.
 */
package com.norvavo.android.config.key;

import android.text.TextUtils;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.log.LibLog;

public class ApplicationKeyV1 extends ApplicationKey {

    /**
     * No part may contain this letter: 1gAgBgCgD splits into five parts, an extra g gives six, and
     * String.split drops trailing empty parts, so 1gAgBgCg gives four; any count but five fails.
     */
    final String NEW_KEYS_SEPARATOR = "g";

    ServerType serverType;
    ProfileId  profileId;


    public ApplicationKeyV1(Configuration configuration) {
        super(configuration);

        serverType = ServerType.UNKNOWN;
        profileId  = ProfileId.UNKNOWN;
    }

    @Override
    public void apply() {
        // Only a BETA profile changes anything: it always enables beta, and switches the server
        // URL only when the key targets SAAS.
        if (profileId == ProfileId.BETA) {

            if (serverType == ServerType.SAAS) {
                configuration.serverURL = "https://beta.service.example";
            }

            configuration.betaEnabled = true;
        }
    }

    @Override
    public boolean isValid() {

        if (TextUtils.isEmpty(configuration.apiKey)) {
            return false;
        }

        int version = extractVersion();

        if (version != 1) {
            return false;
        }

        // These assignments stay even when a later check fails, so the fields can hold parsed
        // values for a rejected key.
        profileId = extractProfileId();
        if (profileId == ProfileId.UNKNOWN) {
            return false;
        }

        serverType = extractServerType();
        if (serverType == ServerType.UNKNOWN) {
            return false;
        }

        // An on-premise key needs a custom server URL; with the default one it is logged and
        // rejected.
        if (serverType == ServerType.ON_PREMISE && "https://sdk.service.example".equals(configuration.serverURL)) {
            LibLog.e("APPLAUSE", "ON_PREMISE server type requires server URL different than https://sdk.service.example");
            return false;
        }

        String checksum = extractChecksum();

        return validateChecksum(configuration.apiKey, checksum);
    }

    boolean validateChecksum(String key, String expectedChecksum) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(expectedChecksum)) {
            return false;
        }

        // Every occurrence of the checksum text is removed; for key 1gAgBgCgXYZ with checksum XYZ,
        // the checksum is computed over 1gAgBgCg, trailing separator included.
        key = key.replace(expectedChecksum, "");

        String checksum = checksumAdler32(key);

        return expectedChecksum.equals(checksum);
    }

    /**
     * A null key yields an empty array, which each extract method treats as a wrong part count.
     */
    public String[] split() {
        if (configuration.apiKey == null) {
            return new String[0];
        }

        return configuration.apiKey.split(NEW_KEYS_SEPARATOR);
    }

    int extractVersion() {
        String[] parts = split();

        if (parts.length != 5) {
            return -1;
        }

        int version = -1;
        try {
            // A non-numeric first part leaves -1, which isValid rejects like any version other
            // than 1.
            version = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return version;
        }
        return version;
    }

    String extractAppKey() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }
        return parts[1];
    }

    ServerType extractServerType() {
        String[] parts = split();
        if (parts.length != 5) {
            return ServerType.UNKNOWN;
        }
        return ServerType.fromString(parts[2]);
    }

    ProfileId extractProfileId() {
        String[] parts = split();
        if (parts.length != 5) {
            return ProfileId.UNKNOWN;
        }
        return ProfileId.fromString(parts[3]);
    }

    String extractChecksum() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }
        return parts[4];
    }

}
