package com.norvavo.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Build-time properties of the SDK. The variant comes from the host's manifest meta-data
 * "com.norvavo.android.VARIANT" ("MARKET" forces the market client); without it the variant is "QA".
 */
public class SdkProperties {

    static final String VARIANT_KEY = "com.norvavo.android.VARIANT";
    static final String DEFAULT_VARIANT = "QA";

    private final Context context;

    public SdkProperties(Context context) {
        this.context = context;
    }

    public String getVariant() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString(VARIANT_KEY) != null) {
                return metaData.getString(VARIANT_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest entry: default variant
        }
        return DEFAULT_VARIANT;
    }
}
