/*
 * Describes the client device by id, name, screen size class and pixel density, and converts dp
 * values to pixels with that density.
 */
package ch.brironex.tv.data.authentication.model;

import android.os.Build;

import com.google.common.base.MoreObjects;

public class Device {
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_MEDIUM = 1;
    public static final int SCREEN_LARGE = 2;

    public static final String DEVICE_TYPE = "client";

    public final String id;
    public final String name;
    private final int screen;
    private final float density;

    public Device(String id, String name, int screen, float density) {
        this.id = id;
        this.name = name;
        this.screen = screen;
        this.density = density;
    }

    public boolean isNormal() {
        return screen == SCREEN_NORMAL;
    }

    public boolean isMedium() {
        return screen == SCREEN_MEDIUM;
    }

    /**
     * Counts SCREEN_MEDIUM as large too, so a medium device answers true to both isMedium and
     * isLarge.
     */
    public boolean isLarge() {
        return screen == SCREEN_LARGE || screen == SCREEN_MEDIUM;
    }

    /**
     * Reads the platform's Build.DEVICE rather than this object's fields, so every Device instance
     * gives the same answer.
     */
    public boolean isSimulator() {
        return Build.DEVICE.startsWith("generic");
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at density
     * 1.5 is 4.5, plus 0.5 gives 5.
     */
    public int toScaledValue(float dp) {
        return (int) (dp * density + 0.5f);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("screen", screen)
                .add("density", density)
                .toString();
    }
}
