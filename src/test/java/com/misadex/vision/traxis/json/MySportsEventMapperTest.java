/*
 * Builds event JSON in memory from small helpers and feeds it to
 * MySportsEventMapper.fromJSONEvent, with or without a search selector, asserting whether the
 * result is a match, a plain event or null. property makes one custom property, match makes a
 * sport title with teams, league, round and pictures, and event wraps any title in an event with
 * fixed availability times. The helpers build new objects on each call, so a test can add or
 * remove keys without touching another test's JSON.
 */
package com.misadex.vision.traxis.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.brironex.tv.traxis.model.MySportsEvent;
import ch.brironex.tv.traxis.model.MySportsMatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How MySportsEventMapper reads an event (and its title) into an event or a match. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MySportsEventMapperTest {

    /**
     * Prefix of every custom property's href; the selectors below name properties by what follows
     * it, such as League or Stage.
     */
    private static final String CS = "urn:misadex:mysportsCS:2017:";

    /**
     * One custom property in the shape the mapper reads: the href names it under CS, the Value
     * holds its text.
     */
    private static JSONObject property(String name, String value) throws Exception {
        return new JSONObject().put("href", CS + name).put("Value", value);
    }

    /**
     * Wraps one title in an event available from 18:00 to 20:00 UTC, two hours apart; the
     * 7200-second duration asserted for a match comes from these two times.
     */
    private static JSONObject event(JSONObject title) throws Exception {
        return new JSONObject().put("id", "ev_1").put("TitleId", "t_1")
                .put("AvailabilityStart", "2026-12-17T18:00:00Z").put("AvailabilityEnd", "2026-12-17T20:00:00Z")
                .put("Titles", new JSONObject().put("Title", new JSONArray().put(title)));
    }

    /**
     * A title marked as a sport event by ProgType, with home and visitor teams, a home-team code,
     * league and round; extra properties go after these, as the Stage property in the selector
     * test.
     */
    private static JSONObject match(JSONObject... extra) throws Exception {
        JSONArray props = new JSONArray().put(property("ProgType", "Sport Event"))
                .put(property("HomeTeam", "FC Nord")).put(property("VisitorTeam", "SC Süd"))
                .put(property("HomeTeamCode", "FCN")).put(property("League", "NLA")).put(property("Round", "12"));
        for (JSONObject p : extra) {
            props.put(p);
        }
        // Pictures are told apart by type: hometeam becomes team 1's logo and league the poster
        // background, as the first test asserts; there is no visitor picture.
        JSONArray pictures = new JSONArray()
                .put(new JSONObject().put("type", "hometeam").put("Value", "https://img/fcn.png"))
                .put(new JSONObject().put("type", "league").put("Value", "https://img/nla.png"));
        return new JSONObject().put("Name", "Matchday").put("CustomProperties", new JSONObject().put("CustomProperty", props))
                .put("Pictures", new JSONObject().put("Picture", pictures));
    }

    @Test
    public void sportEventBecomesAMatchOfItsTwoTeams() throws Exception {
        // EventId and IsLive are added next to the required id, so the test shows which id wins
        // and that the live flag is read.
        JSONObject json = event(match()).put("EventId", "ev_real").put("IsLive", true);

        MySportsEvent event = MySportsEventMapper.fromJSONEvent(json);

        assertTrue(event instanceof MySportsMatch);
        MySportsMatch match = (MySportsMatch) event;
        assertTrue(match.isMatchEvent());
        assertTrue(match.isLive());
        // EventId is preferred to id
        assertEquals("ev_real", match.getId());
        // The title comes from the two team names joined by " : ", not from the title's Name,
        // Matchday.
        assertEquals("FC Nord : SC Süd", match.getTitle());
        assertEquals("FCN", match.getTeam1().getCode());
        // a code the title lacks is empty, a picture it lacks stays null
        assertEquals("", match.getTeam2().getCode());
        assertEquals("https://img/fcn.png", match.getTeam1().getLogoUrl());
        assertNull(match.getTeam2().getLogoUrl());
        assertEquals("https://img/nla.png", match.getPosterBackgroundUrl());
        assertEquals("NLA", match.getLeague());
        assertEquals("12", match.getRound());
        // Duration in seconds is end minus start: 20:00 less 18:00 gives 7200.
        assertEquals(7200, match.getDuration());
    }

    @Test
    public void otherProgrammesStayPlainEvents() throws Exception {
        // A title with no custom properties, so no sport-event ProgType, and a synopsis in HTML
        // that is expected back as plain text.
        JSONObject title = new JSONObject().put("id", "t_news").put("Name", "Sport Today")
                .put("LongSynopsis", "<p>Results.</p>");
        JSONObject json = event(title).put("State", "Complete");
        // With no TitleId on the event, the title's own id t_news is what getTitleId returns.
        json.remove("TitleId");

        MySportsEvent event = MySportsEventMapper.fromJSONEvent(json);

        assertFalse(event instanceof MySportsMatch);
        assertFalse(event.isMatchEvent());
        assertFalse(event.isLive());
        assertEquals("Sport Today", event.getTitle());
        assertEquals("t_news", event.getTitleId());
        assertEquals("Results.", event.getSynopsis().trim());
        // a completed recording marks the event recorded
        assertTrue(event.isRecorded());
        // without an id there is no event
        json.remove("id");
        assertNull(MySportsEventMapper.fromJSONEvent(json));
    }

    @Test
    public void searchSelectorKeepsOnlyEventsWhosePropertiesMatch() throws Exception {
        // Clauses are joined by & and compare a property with = or != to a quoted value; all must
        // hold: League is NLA, and Stage, absent here, is not Final.
        assertNotNull(MySportsEventMapper.fromJSONEvent(event(match()), "League=\"NLA\"&Stage!=\"Final\""));
        assertNull(MySportsEventMapper.fromJSONEvent(event(match()), "League!=\"NLA\""));
        // With Stage set to Final the second clause fails, so the event is rejected although
        // League matches.
        assertNull(MySportsEventMapper.fromJSONEvent(event(match(property("Stage", "Final"))), "League=\"NLA\"&Stage!=\"Final\""));
        // a property the title lacks does not stand in the way
        assertNotNull(MySportsEventMapper.fromJSONEvent(event(match()), "Stage=\"Final\""));
        // a title without properties fails any selector
        assertNull(MySportsEventMapper.fromJSONEvent(event(new JSONObject().put("Name", "News")), "League=\"NLA\""));
    }
}
