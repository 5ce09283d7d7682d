/*
 * Fluent setup of a Configuration: each with call returns the builder so calls chain, and build
 * produces the result.
 */
package com.norvavo.android.config;

import com.norvavo.android.Applause;

/**
 * Builds a {@link Configuration}; each with* call returns the builder.
 */
public interface IBuilder {

    Configuration build();

    IBuilder withUTestEnabled(boolean withUTest);

    IBuilder withAPIKey(String apiKey);

    /**
     * This overload takes the API key as a string resource id instead of literal text.
     */
    IBuilder withAPIKey(int resId);

    IBuilder withMode(Applause.Mode mode);

    IBuilder withReportOnShakeEnabled(boolean enabled);

    IBuilder withNotificationsEnabled(boolean enabled);

    IBuilder withDefaultUser(String userId);

    IBuilder withServerURL(String serverURL);
}
