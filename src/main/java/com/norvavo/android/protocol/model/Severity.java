package com.norvavo.android.protocol.model;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import com.norvavo.android.R;

/**
 * How bad a problem is: the steps of the severity bar, least severe first, each with its wire
 * word, label and colour.
 */
public enum Severity {
    LOW("low", R.string.applause_severity_low, Color.rgb(0x2e, 0x7d, 0x32)),
    MEDIUM("medium", R.string.applause_severity_medium, Color.rgb(0xef, 0x6c, 0x00)),
    HIGH("high", R.string.applause_severity_high, Color.rgb(0xc6, 0x28, 0x28)),
    CRITICAL("critical", R.string.applause_severity_critical, Color.rgb(0x6a, 0x1b, 0x9a));

    private final String valueStr;
    private final int labelRes;
    private final int textColor;

    Severity(String valueStr, int labelRes, int textColor) {
        this.valueStr = valueStr;
        this.labelRes = labelRes;
        this.textColor = textColor;
    }

    public static Severity getDefault() {
        return MEDIUM;
    }

    /**
     * The severity at a step of the bar; steps outside the bar give the nearest end.
     */
    public static Severity fromInt(int step) {
        Severity[] values = values();
        return values[Math.max(0, Math.min(values.length - 1, step))];
    }

    /**
     * Reads a wire word; an unknown or missing one gives the default.
     */
    public static Severity fromString(String value) {
        for (Severity severity : values()) {
            if (severity.valueStr.equalsIgnoreCase(value)) {
                return severity;
            }
        }
        return getDefault();
    }

    public int getValue() {
        return ordinal();
    }

    public String getValueStr() {
        return valueStr;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getTextColor() {
        return textColor;
    }

    public Drawable getProgressDrawable() {
        return new ClipDrawable(new ColorDrawable(textColor), Gravity.START, ClipDrawable.HORIZONTAL);
    }

    public Drawable getThumbDrawable() {
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(textColor);
        thumb.setSize(48, 48);
        return thumb;
    }
}
