/*
 * Exercises MySportsDataProvider while signed in to the main profile. Each test grants MySports
 * products through App.traxis(), calls a provider method and takes its answer from a Reply. The
 * After hook withdraws all three products and cancels queued Traxis requests, so each test starts
 * with nothing granted. The tests check the subscription type, the price and the day-pass window,
 * the OTT-only check together with its count of landing requests, building an event from Media,
 * and the error path of recommendations when no server listens.
 */
package com.misadex.vision.dal.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.UpdateProfileRequest;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.traxis.TraxisServer.Reply;

/**
 * MySportsDataProvider's subscription rules, signed in as the main profile, against the stand-ins: the
 * operator (the test) grants the MySports products; the app buys none.
 */
@RunWith(RobolectricTestRunner.class)
public class MySportsDataProviderTest {

    /**
     * Built in signIn only after the main profile has been signed in, and rebuilt for each test.
     */
    private MySportsDataProvider provider;

    /** One answer of the provider: its listener's value (its error listener's error fails the test). */
    private static <T> T answer(BiConsumer<Response.Listener<T>, Response.ErrorListener> call) {
        Reply<T> reply = new Reply<>();
        // The same Reply goes in twice because it serves as both the Response.Listener and the
        // Response.ErrorListener of the call.
        call.accept(reply, reply);
        return reply.value();
    }

    @Before
    public void signIn() {
        App.signInToMain();
        provider = DataProviderFactory.createMySportsDataProvider();
    }

    @After
    public void takeTheProductsBack() throws Exception {
        // All three products are withdrawn whether or not the test granted them, so a pass granted
        // in one test cannot show up in the next.
        for (String product : new String[]{"p_mysports_month", "p_mysports_day", "p_mysports_ott"}) {
            App.traxis().subscribe(product, false);
        }
        // nothing asked here answers into the next test
        Traxis.getDefaultQueue().cancelAll(request -> true);
    }

    /**
     * Each call sends a fresh request, so the result reflects the products and PurchaseDate set up
     * to that point.
     */
    private MySportsSubscription subscription() {
        return answer(provider::getSubscription);
    }

    /** The day pass's purchase date, as the main profile's Traxis property says. */
    private void boughtDayPassAt(DateTime when) {
        // The suppression covers assigning the profile context to AuthContext<Profile> without a
        // checked cast.
        @SuppressWarnings("unchecked")
        AuthContext<Profile> main = AuthManager.getInstance().getProfileContext();
        Reply<Void> saved = new Reply<>();
        // The date goes out in UTC without milliseconds, which is why callers zero the
        // milliseconds first: only then can the parsed start time equal the DateTime they passed.
        saved.send(UpdateProfileRequest.updateNamedProperty("PurchaseDate",
                when.withZone(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()), main, saved, saved));
    }

    @Test
    public void passComesFromTheMySportsChannelsProducts() throws Exception {
        // none subscribed: no pass
        assertEquals(MySportsSubscription.SUBSCRIPTION_TYPE_NONE, subscription().getType());

        // Granting only the monthly product turns the type into the monthly pass, priced at 29.9.
        App.traxis().subscribe("p_mysports_month", true);
        MySportsSubscription monthly = subscription();
        assertEquals(MySportsSubscription.SUBSCRIPTION_TYPE_MONTHLY_PASS, monthly.getType());
        assertEquals(29.9, monthly.getPrice(), 0.001);
    }

    @Test
    public void dayPassIsValidForTwentyFourHoursFromItsPurchase() throws Exception {
        App.traxis().subscribe("p_mysports_day", true);
        // Bought 23 hours ago lies inside the 24-hour window; zeroing the milliseconds lets the
        // stored string round-trip to the same millis.
        DateTime bought = DateTime.now().minusHours(23).withMillisOfSecond(0);
        boughtDayPassAt(bought);

        MySportsSubscription valid = subscription();
        assertEquals(MySportsSubscription.SUBSCRIPTION_TYPE_DAY_PASS, valid.getType());
        assertEquals(bought.getMillis(), valid.getStartTime().getMillis());
        // The end is the purchase plus 24 hours, so a pass bought 23 hours ago still has one hour
        // left.
        assertEquals(bought.plusHours(24).getMillis(), valid.getEndTime().getMillis());
        assertEquals(4.9, valid.getPrice(), 0.001);

        // bought 25 hours ago: the pass has run out, the channel's own entitlement comes back
        DateTime earlier = DateTime.now().minusHours(25).withMillisOfSecond(0);
        boughtDayPassAt(earlier);
        MySportsSubscription expired = subscription();
        assertEquals(MySportsSubscription.SUBSCRIPTION_TYPE_DAY_PASS, expired.getType());
        // Only inequality is checked: the expired purchase's window must not be reported, whatever
        // takes its place.
        assertNotEquals(earlier.getMillis(), expired.getStartTime().getMillis());
        assertNotEquals(earlier.plusHours(24).getMillis(), expired.getEndTime().getMillis());
    }

    @Test
    public void ottOnlyCustomerGetsTheSmallerChannelGroupsOnTheLanding() throws Exception {
        // Without p_mysports_ott the customer is not OTT-only, and the landing count is taken in
        // that state before the product is granted.
        assertFalse(MySportsDataProviderTest.<Boolean>answer(provider::isOttOnlyCustomer));
        int standard = currentEventRequestsOfTheLanding();

        App.traxis().subscribe("p_mysports_ott", true);
        assertTrue(MySportsDataProviderTest.<Boolean>answer(provider::isOttOnlyCustomer));
        int ottOnly = currentEventRequestsOfTheLanding();

        // one channel asked per group: four groups for a standard customer, three for an OTT-only one
        assertEquals(4, standard);
        assertEquals(3, ottOnly);
    }

    @Test
    public void recommendationsForAnEventAreItsOwnOrTheirFailure() throws Exception {
        Media programme = new Media(1, "ev_derby", "Derby");
        programme.titleId = "t_derby";
        programme.country = "CH";
        programme.category = "Football";
        MySportsEvent event = MySportsEvent.createFromMedia(programme);
        assertEquals("CH", event.getCountry());
        assertEquals("Football", event.getCategory());

        // no Traxis server answers: the caller hears of it
        int closedPort;
        // Binding port 0 gets a free port from the OS; once the socket is closed, nothing listens
        // there, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit() writes synchronously, so the new host is in place before the request is built.
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", "localhost:" + closedPort).commit();
        try {
            Reply<List<MySportsEvent>> reply = new Reply<>();
            provider.getRecommendationsRelatedToEvent(event, 3, reply, reply);
            assertNotNull(reply.error());
        } finally {
            PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", App.traxis().host()).commit();
        }
    }

    /**
     * Counts the get_my_sports_channel_with_current_event calls that the server handled during one
     * landing load, taken as the difference of its counter before and after the load.
     */
    private int currentEventRequestsOfTheLanding() {
        int before = App.traxis().handled("get_my_sports_channel_with_current_event");
        // Each item is forwarded to the listener so the Reply gets an answer; T is Object because
        // only the request count matters here.
        MySportsDataProviderTest.<Object>answer((listener, errorListener) -> provider.getEventsFromCategory(
                "CategoryIdLandingCurrentEventsLandingOnly", DateTime.now(), 3, item -> listener.onResponse(item), errorListener));
        return App.traxis().handled("get_my_sports_channel_with_current_event") - before;
    }
}
