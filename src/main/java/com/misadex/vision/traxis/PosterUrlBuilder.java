package com.misadex.vision.traxis;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builder to create URLs for Poster requests.
 */
public class PosterUrlBuilder {

    /**
     * Modes are matched exactly in toUrl, so a combination such as CROP | STRETCH (6) falls back
     * to box.
     */
    public static final int BOX = 1;        // Add a border to keep the ratio of the original image
    public static final int CROP = 2;       // Crops additional data from the longer side to keep the ratio of the requested image
    public static final int STRETCH = 4;    // The image is deformed to match the requested dimensions

    private static final String FORMAT = "jpg";

    private final String mBaseUrl;

    /**
     * A width of 0 is still sent as w=0. A height of 0 omits h.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mMode = BOX;

    /**
     * Instantiate a new PosterUrlBuilder from the specified base URL.
     *
     * @param baseUrl Url to the poster service (without any other query parameters)
     */
    public PosterUrlBuilder(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * Set the width of the returned image.
     *
     * @param width Width of the requested image
     * @return The same PosterUrlBuilder
     */
    public PosterUrlBuilder widthSize(int width) {
        // Leaves any height set by an earlier size call unchanged.
        mWidth = width;
        return this;
    }

    /**
     * Set the size of the requested image.
     *
     * @param width Width of the requested image
     * @param height Height of the requested image
     * @return The same PosterUrlBuilder
     */
    public PosterUrlBuilder size(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /**
     * Set the mode of the returned image.
     *
     * @param mode The sizing mode of the returned image
     * @return The same PosterUrlBuilder
     */
    public PosterUrlBuilder mode(int mode) {
        mMode = mode;
        return this;
    }

    /**
     * Compute the poster URL.
     *
     * @return The Poster URL
     */
    public String toUrl() {
        // Prepare the parameters
        List<NameValuePair> params = new ArrayList<>(3);
        params.add(new BasicNameValuePair("format", FORMAT));
        params.add(new BasicNameValuePair("w", "" + mWidth));
        // Only non-zero heights are sent, so 0 constrains the width alone.
        if (mHeight != 0) {
            params.add(new BasicNameValuePair("h", "" + mHeight));
        }
        switch (mMode) {
            case CROP:
                params.add(new BasicNameValuePair("m", "crop"));
                break;
            case STRETCH:
                params.add(new BasicNameValuePair("m", "stretch"));
                break;
            case BOX:
            default:
                params.add(new BasicNameValuePair("m", "box"));
                break;
        }
        // Link it all together
        return mBaseUrl + "?" + URLEncodedUtils.format(params, "utf-8");
    }

    @Override
    public String toString() {
        return toUrl();
    }
}
