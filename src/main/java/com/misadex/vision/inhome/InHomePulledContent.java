/*
 * Turns a JSON playback-state message into a flat record of profile id, source id, type, play rate
 * and position, reading only the first entry of the "value.players" array. A playRate of the
 * literal text "null" zeroes both rate and position; otherwise the one-character suffix is cut off
 * the rate and the position is multiplied by 1000.
 */
package com.misadex.vision.inhome;

import org.json.JSONException;
import org.json.JSONObject;

public class InHomePulledContent {

    public static final String STB_EMPTY_VALUE = "null";

    public String profileId;
    public String sourceId;
    public String type;
    public int playRate;
    public long position;

    private InHomePulledContent() {
    }

    public static InHomePulledContent fromStringContent(String jsonString) throws JSONException {
        InHomePulledContent vTvContent = new InHomePulledContent();
        JSONObject root = new JSONObject(jsonString);
        JSONObject value = root.getJSONObject("value");
        vTvContent.profileId = value.getString("profileId");
        JSONObject player = value.optJSONArray("players").getJSONObject(0);
        vTvContent.sourceId = player.getString("sourceId");
        vTvContent.type = player.getString("type");
        String playRate = player.getString("playRate");
        if (playRate.equals(STB_EMPTY_VALUE)) {
            vTvContent.playRate = 0;
            vTvContent.position = 0;
        } else {
            int pRate = Integer.parseInt(playRate.substring(0, playRate.length() - 1)); // 1x becomes 1, 20x -> 20
            vTvContent.playRate = pRate;
            // The factor of 1000 is the inverse of InHomeRequests.pushMedia, which divides the
            // position by 1000 before sending.
            vTvContent.position = player.getLong("position") * 1000;
        }
        return vTvContent;
    }
}
