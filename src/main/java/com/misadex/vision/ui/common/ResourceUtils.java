/*
 * Reads an XML resource made of a map element holding entry elements into an insertion-ordered
 * map. It walks the parser's events: a map start tag creates the map, an entry start tag records
 * the key and an optional string-resource value, inline text replaces that value, and the entry's
 * end tag stores the pair. Any exception makes the method return null, and the parser is closed in
 * all cases.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.LinkedHashMap;

public class ResourceUtils {

    private static final String TAG = "ResourceUtils";
    private static final String MAP_TAG = "map";
    private static final String ENTRY_TAG = "entry";
    private static final String KEY_ATTR = "key";
    @SuppressWarnings("unused")
    private static final String PRESERVE_ORDER_ATTR = "preserveOrder";
    private static final int VALUE_NOT_SET = -1;

    public static LinkedHashMap<String, String> getHashMapResource(int hashMapResId, Context c) {
        // Stays null if the resource has no map element.
        LinkedHashMap<String, String> map = null;
        XmlResourceParser parser = c.getResources().getXml(hashMapResId);
        try {
            String generatedKey = null;
            String generatedValue = null;
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (MAP_TAG.equals(parser.getName())) {
                        map = new LinkedHashMap<>();

                    } else if (ENTRY_TAG.equals(parser.getName())) {
                        generatedKey = parser.getAttributeValue(null, KEY_ATTR);
                        // nextTag moves to the next tag event, and continue handles that event
                        // without the usual next(). Because the key stays null, the skipped
                        // entry's end tag stores nothing.
                        if (null == generatedKey) {
                            Log.w(TAG, "getHashMapResource(): Skipping Tag due to missing key!");
                            eventType = parser.nextTag();
                            continue;
                        }
                        // Accepts only a resource reference in "value"; otherwise the default -1
                        // is returned and the value stays null unless text follows.
                        int valueResId = parser.getAttributeResourceValue(null, "value", VALUE_NOT_SET);
                        if (valueResId != VALUE_NOT_SET) {
                            generatedValue = c.getString(valueResId);
                        }
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    if (parser.getName().equals(ENTRY_TAG) && null != generatedKey) {
                        // A duplicate key replaces the value but keeps the key's first position in
                        // the map. An entry without any value is stored with a null value.
                        map.put(generatedKey, generatedValue);
                        generatedKey = null;
                        generatedValue = null;
                    }
                } else if (eventType == XmlResourceParser.TEXT && null != generatedKey) {
                    // Text inside an entry comes after its start tag, so it overrides a value
                    // taken from the attribute.
                    generatedValue = parser.getText();
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            parser.close();
        }
        return map;
    }
}
