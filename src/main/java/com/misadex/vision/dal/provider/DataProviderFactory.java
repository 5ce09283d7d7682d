/*
 * Static factory that returns a new MySportsDataProvider on every call.
 */
package com.misadex.vision.dal.provider;

public final class DataProviderFactory {

    private DataProviderFactory() {
    }

    public static MySportsDataProvider createMySportsDataProvider() {
        return new MySportsDataProvider();
    }
}
