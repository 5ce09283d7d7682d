/*
 * Holds the SDK settings as public fields with defaults and ties them to an ApplicationKey built
 * from the same object. The full constructor and Builder.build create the key after every field is
 * set, then call apply only when isValid passes, so a valid key may overwrite serverURL and
 * betaEnabled. The no-argument and apiKey constructors create the key but never validate or apply
 * it. Builder fills one Configuration through its with methods and returns that same instance from
 * build.
 */
package com.norvavo.android.config;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.config.key.ApplicationKey;

public class Configuration {

    public boolean           withUTest = false;
    public String            apiKey = "BAD_API_KEY";
    public Applause.Mode     mode = Applause.Mode.QA;
    public boolean           reportOnShakeEnabled = true;
    public boolean           notificationsEnabled = true;
    public String            defaultUser = null;
    /**
     * Created from this object in every constructor and again in Builder.build; the key reads and
     * writes this configuration's fields.
     */
    public ApplicationKey    applicationKey;
    /**
     * ApplicationKeyV1 rejects an ON_PREMISE key while this default is unchanged, and replaces it
     * for a BETA key of SAAS type.
     */
    public String            serverURL = "https://sdk.service.example";
    /**
     * Only ApplicationKeyV1.apply sets this, for a BETA key; neither constructor nor Builder sets
     * it directly.
     */
    public boolean           betaEnabled = false;


    public Configuration() {
        applicationKey = ApplicationKey.newInstance(this);
    }

    public Configuration(String apiKey) {
        this.apiKey = apiKey;

        applicationKey = ApplicationKey.newInstance(this);
    }


    public Configuration(boolean withUTest, String apiKey, Applause.Mode mode, boolean reportOnShakeEnabled, String defaultUser, String serverURL) {
        this.withUTest = withUTest;
        this.apiKey = apiKey;
        this.mode = mode;
        this.reportOnShakeEnabled = reportOnShakeEnabled;
        this.defaultUser = defaultUser;
        this.serverURL = serverURL;
        // The key is created only after every field is assigned, because validation reads apiKey
        // and serverURL.
        this.applicationKey = ApplicationKey.newInstance(this);

        if (applicationKey.isValid()) {
            applicationKey.apply();
        }
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    /**
     * Delegates to the key; for ApplicationKeyV1 this also records the parsed profile and server
     * type on the key.
     */
    public boolean isValid() {
        return applicationKey.isValid();
    }

    public static class Builder implements  IBuilder {

        Configuration conf;
        Context context;

        public Builder(Context context) {
            this.context = context;
            conf = new Configuration();
        }

        @Override
        public Configuration build() {
            // Recreated here so the key sees the values set through the with methods rather than
            // the defaults present when the Builder constructor made conf.
            conf.applicationKey = ApplicationKey.newInstance(conf);
            if (conf.applicationKey.isValid()) {
                conf.applicationKey.apply();
            }

            return conf;
        }

        public IBuilder withUTestEnabled(boolean withUTest) {
            conf.withUTest = withUTest;
            return this;
        }

        public IBuilder withAPIKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }

        public IBuilder withAPIKey(int resId) {
            // Resolves a string resource through the Context given to the Builder; the Context is
            // used only here.
            conf.apiKey = context.getString(resId);
            return this;
        }

        public IBuilder withMode(Applause.Mode mode) {
            conf.mode = mode;
            return this;
        }

        public IBuilder withReportOnShakeEnabled(boolean enabled) {
            conf.reportOnShakeEnabled = enabled;
            return this;
        }

        public IBuilder withNotificationsEnabled(boolean enabled) {
            conf.notificationsEnabled = enabled;
            return this;
        }

        public IBuilder withDefaultUser(String userId) {
            conf.defaultUser = userId;
            return this;
        }

        public IBuilder withServerURL(String serverURL) {
            conf.serverURL = serverURL;
            return this;
        }
    }
}
