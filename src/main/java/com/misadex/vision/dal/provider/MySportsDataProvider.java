/*
 * Gathers MySports content for the app's screens: landing page sections, event lists for a
 * category, the user's club and its matches, subscription state, navigation items and a statistics
 * page URL. The work is done by chaining asynchronous Traxis and SSO requests whose Volley
 * listeners start the next request. Most chains begin either at the MySports soft link and go down
 * through nested category requests, or at the user's MySports channel list, which is then used to
 * filter events. Parallel requests are joined by RequestCounter, whose callback runs when its
 * count reaches zero, so each parallel branch must count down once whether it succeeds or fails.
 * Navigation items are cached in static fields that every instance shares.
 */
package com.misadex.vision.dal.provider;

import android.net.Uri.Builder;
import android.util.Pair;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MySportsCategory;
import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.traxis.model.MySportsNavigationItem;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.data.traxis.model.SoftLink;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsContentItem;
import ch.brironex.tv.traxis.model.MySportsEvent;
import ch.brironex.tv.traxis.model.MySportsMatch;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.QLVision;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.MySportsCategoryRequest;
import com.misadex.vision.traxis.requests.MySportsChannelWithCurrentEventRequest;
import com.misadex.vision.traxis.requests.MySportsChannelsRequest;
import com.misadex.vision.traxis.requests.MySportsEventRequest;
import com.misadex.vision.traxis.requests.MySportsEventsByIdsRequest;
import com.misadex.vision.traxis.requests.MySportsEventsRequest;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.traxis.requests.RecommendationsRequest;
import com.misadex.vision.traxis.requests.RecordingsIndicationRequest;
import com.misadex.vision.traxis.requests.RequestUtils;
import com.misadex.vision.traxis.requests.SoftLinkRequest;
import com.misadex.vision.ui.login.AutoManagementAuthorizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Methods here call getAuthContext(), which this class does not declare, so it comes from
 * DataProvider; most Traxis requests are built with that context.
 */
public class MySportsDataProvider extends DataProvider {
    /**
     * Used as the Volley request tag for the MySports channels request in getMySportsChannels.
     */
    private static final String TAG = "MySportsDataProvider";

    /**
     * Local pseudo category ids. getEventsFromCategory compares categoryId against these strings
     * and builds the section itself, instead of asking the server for a category with that id.
     */
    private static final String CATEGORY_ID_CLUB_HIGHLIGHT_EVENTS = "CategoryIdClubHighlightEvents";
    private static final String CATEGORY_ID_LANDING_CURRENT_EVENTS_LANDING_ONLY = "CategoryIdLandingCurrentEventsLandingOnly";
    private static final String CATEGORY_ID_LANDING_CURRENT_AND_UPCOMING_EVENTS = "CategoryIdLandingCurrentAndUpcomingEvents";
    private static final String CATEGORY_ID_LANDING_CURRENT_EVENTS = "CategoryIdLandingCurrentEvents";
    private static final String CATEGORY_ID_LANDING_UPCOMING_EVENTS = "CategoryIdLandingUpcomingEvents";

    /**
     * Compared case-insensitively with promo link qualifiers. A content banner fills landing card
     * 5 and a promotion banner fills card 6; getPromotionalBannerUrl only looks for the promotion
     * qualifier.
     */
    private static final String PROMOBANNER_QUALIFIER_CONTENT = "promobanner1";
    private static final String PROMOBANNER_QUALIFIER_PROMOTION = "promobanner2";

    /**
     * Length of the club event query window in getMyClubHighlights, counted in days from the
     * current TraxisClock time.
     */
    private static final int MY_CLUB_SECTION_DAYS_AHEAD = 14;

    /**
     * The constructor picks one of these two ids as mMainChannelId, based on the environment
     * QLVision reports.
     */
    private static final String MY_SPORTS_MAIN_CHANNEL_ID_PROD = "2440";
    private static final String MY_SPORTS_MAIN_CHANNEL_ID_STAGE = "2541";

    /**
     * getSubscription reads the subscription from the user's channel with this id.
     */
    private static final String SUBSCRIPTION_CHECK_CHANNEL_ID = MY_SPORTS_MAIN_CHANNEL_ID_STAGE;

    /**
     * Channel groups for the landing-only current events section when the user is OTT-only.
     * getCurrentEventsFromChannelGroups picks one random id from each group, so each group adds at
     * most one current event, and the order of the groups sets the order of the events.
     */
    private static final ArrayList<ArrayList<String>> MY_SPORTS_OTT_ONLY_LANDING_CURRENT_EVENTS_CHANNEL_IDS = new ArrayList<ArrayList<String>>() {{
        add(new ArrayList<String>() {{
            add(MY_SPORTS_MAIN_CHANNEL_ID_PROD);
        }});
        add(new ArrayList<String>() {{
            add(MY_SPORTS_MAIN_CHANNEL_ID_STAGE);
        }});
        add(new ArrayList<String>() {{
            add("2450");
            add("2446");
        }});
    }};

    /**
     * Channel groups used for the same section when the user is not OTT-only. There are four
     * groups here against three in the OTT-only set; the larger third group means only one of its
     * nine channels is asked for a current event on each load.
     */
    private static final ArrayList<ArrayList<String>> MY_SPORTS_STANDARD_LANDING_CURRENT_EVENTS_CHANNEL_IDS = new ArrayList<ArrayList<String>>() {{
        add(new ArrayList<String>() {{
            add(MY_SPORTS_MAIN_CHANNEL_ID_PROD);
        }});
        add(new ArrayList<String>() {{
            add(MY_SPORTS_MAIN_CHANNEL_ID_STAGE);
        }});
        add(new ArrayList<String>() {{
            add("2448");
            add("2451");
            add("2452");
            add("2454");
            add("2455");
            add("2458");
            add("2882");
            add("2888");
            add("2880");
        }});
        add(new ArrayList<String>() {{
            add("2450");
            add("2446");
        }});
    }};

    /**
     * Upcoming events are requested for dateFrom through dateFrom plus this many days. The
     * combined section then keeps events that start before midnight at the start of day now+8.
     * Example: at 15:00 on day D the cutoff is 00:00 on D+8, so an event at 20:00 on D+7 is kept.
     */
    private static final int GAMES_GUIDE_DAYS_AHEAD = 7;

    /**
     * Selectors passed to getMyClubMatch by the three public match getters to choose the last,
     * next or current live match.
     */
    private static final int MY_CLUB_MATCH_TYPE_LAST = 1;
    private static final int MY_CLUB_MATCH_TYPE_NEXT = 2;
    private static final int MY_CLUB_MATCH_TYPE_CURRENT = 3;

    /**
     * Parts of the statistics URL that getStatisticsUrl puts together. The device and page
     * parameter values are chosen at call time from these constants.
     */
    private static final String STATISTICS_PROTOCOL = "https";
    private static final String STATISTICS_HOST = "sports-statistics.example";
    private static final String STATISTICS_PATH = "misadex";
    private static final String STATISTICS_FILE = "mysports-misadex.html";
    private static final String STATISTICS_PARAM_DEVICE = "target";
    private static final String STATISTICS_PARAM_DEVICE_VALUE_PHONE = "phone";
    private static final String STATISTICS_PARAM_DEVICE_VALUE_TABLET = "tablet";
    private static final String STATISTICS_PARAM_PAGE = "targetpage";
    private static final String STATISTICS_PARAM_PAGE_VALUE_LANDING = "landing";
    private static final String STATISTICS_PARAM_PAGE_VALUE_LEAGUE = "league";
    private static final String STATISTICS_PARAM_LEAGUE = "liga";
    private static final String STATISTICS_PARAM_LEAGUE_VALUE_NLA = "nla";
    private static final String STATISTICS_PARAM_LEAGUE_VALUE_NLB = "nlb";

    /**
     * Joins several asynchronous requests. It starts at the number of expected callbacks and runs
     * onZeroReached when countdown brings it to zero or below. Each countdown at or below zero
     * calls the callback again, and a counter that starts at zero never fires until someone calls
     * countdown. Callers must therefore count down exactly as many times as the starting value.
     */
    public class RequestCounter {
        private int mRequestsRemaining;
        private RequestCounterOnZeroReached mOnZeroReached;

        /**
         * Private, so counters are created through createRequestCounter. As an inner class it also
         * needs an enclosing provider instance.
         */
        private RequestCounter(int maxValue, RequestCounterOnZeroReached onZeroReached) {
            mRequestsRemaining = maxValue;
            mOnZeroReached = onZeroReached;
        }

        /**
         * Synchronized so that callbacks running at the same time cannot lose a decrement and miss
         * or repeat the zero check.
         */
        public synchronized void countdown() {
            mRequestsRemaining--;
            if (mRequestsRemaining <= 0) {
                mOnZeroReached.onZeroReached();
            }
        }
    }

    /**
     * Callback run by RequestCounter on the countdown that reaches zero. It runs on the thread
     * that made that countdown.
     */
    public interface RequestCounterOnZeroReached {
        void onZeroReached();
    }

    /**
     * Lifetime of the static navigation cache. It is added to the TraxisClock time when navigation
     * items are stored.
     */
    private static final int NAVIGATION_ITEMS_REFRESH_INTERVAL_HOURS = 12;

    /**
     * Static cache shared by all instances. getNavigationItems fills it on a successful fetch and
     * returns it until the refresh time passes.
     */
    private static ArrayList<MySportsNavigationItem> sNavigationItems = null;
    private static DateTime sNavigationItemsNextRefresh = null;

    // Main MySports channel ID for the current environment.
    private final String mMainChannelId;

    /**
     * Package-private constructor. The main channel id is fixed once, here, from the environment
     * flag.
     */
    MySportsDataProvider() {
        mMainChannelId = (QLVision.getInstance().isProductionEnvironment() ? MY_SPORTS_MAIN_CHANNEL_ID_PROD
                : MY_SPORTS_MAIN_CHANNEL_ID_STAGE);
    }

    /**
     * Builds the landing page sections in parallel and calls listener once, with everything
     * gathered, when mainCounter reaches zero. The current and upcoming sections come from the
     * local pseudo categories. The editorial, generic editorial and promo sections come from the
     * MySports category listing. Most items are appended in the order their responses arrive. A
     * failure in the current or upcoming section is passed to errorListener, but the method still
     * counts down so the other sections are delivered. A failure of the soft link request goes
     * directly to errorListener.
     */
    public void getLandingItems(final int currentEventsCount, final int upcomingEventsCount, final int mySportsEditorialEventsCount, final int genericEditorialEventsCount, final Listener<List<MySportsContentItem>> listener, final ErrorListener errorListener) {
        // Shared by every callback below and handed to listener as the final result. The counter
        // of 5 matches the two event sections plus three countdowns from the category branch:
        // editorial, generic and promo, or three explicit countdowns when categories are
        // unavailable.
        final ArrayList<MySportsContentItem> mySportsContentItems = new ArrayList<>();
        // 2 current and upcoming events categories, 2 editorial categories and 1 promotional category.
        final RequestCounter mainCounter = createRequestCounter(5, new RequestCounterOnZeroReached() {
            @Override
            public void onZeroReached() {
                listener.onResponse(mySportsContentItems);
            }
        });

        // Uses the overload without sorting, so current events stay in channel group order from
        // getCurrentEventsFromChannelGroups.
        getEventsFromCategory(CATEGORY_ID_LANDING_CURRENT_EVENTS_LANDING_ONLY, TraxisClock.getInstance().getDateTime(), currentEventsCount, new Listener<MySportsContentItem>() {
            @Override
            public void onResponse(MySportsContentItem categoryItem) {
                mySportsContentItems.add(categoryItem);
                mainCounter.countdown();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is reported, but the counter still counts down so the landing page is
                // delivered without this section instead of never completing.
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                mainCounter.countdown();
            }
        });
        // Upcoming events are sorted, unlike current events.
        getEventsFromCategory(CATEGORY_ID_LANDING_UPCOMING_EVENTS, TraxisClock.getInstance().getDateTime(), upcomingEventsCount, true, new Listener<MySportsContentItem>() {
            @Override
            public void onResponse(MySportsContentItem categoryItem) {
                // Only this callback inserts at index 0, and every other item is appended, so the
                // upcoming section ends up first in the final list whichever response arrives
                // first.
                if (mySportsContentItems.size() > 0) { // The current events content item has been received.
                    mySportsContentItems.add(0, categoryItem);
                } else { // The current events content item has not been received.
                    mySportsContentItems.add(categoryItem);
                }
                mainCounter.countdown();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                mainCounter.countdown();
            }
        });

        // Soft link, then category listing, then one request per recognised qualifier. Each
        // recognised qualifier branch counts mainCounter down once on success or failure.
        Traxis.add(SoftLinkRequest.mySports(new Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink softLink) {
                if (softLink != null && softLink.id != null) {
                    Traxis.add(new MySportsCategoryRequest(softLink, null, null, new Listener<MySportsCategory>() {
                        @Override
                        public void onResponse(MySportsCategory categories) {
                            // Links whose qualifier matches none of the three names are skipped
                            // without a countdown.
                            for (final SoftLink categoryLink : (MySportsCategory<SoftLink>) categories) {
                                if (categoryLink.qualifier.equalsIgnoreCase("mysportseditorials")) {
                                    getEventsFromCategory(categoryLink.id, TraxisClock.getInstance().getDateTime(), mySportsEditorialEventsCount, true, new Listener<MySportsContentItem>() {
                                        @Override
                                        public void onResponse(MySportsContentItem events) {
                                            // The editorial section is stored under the category
                                            // link id with types 2 and 3. The event list is copied
                                            // into a new ArrayList.
                                            mySportsContentItems.add(new MySportsContentItem(categoryLink.id, 2, 3, new ArrayList<>(events.getList())));
                                            mainCounter.countdown();
                                        }
                                    }, new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On failure an empty section with the same ids is
                                            // still added, so the page keeps its layout.
                                            mySportsContentItems.add(new MySportsContentItem(categoryLink.id, 2, 3, new ArrayList<>()));
                                            mainCounter.countdown();
                                        }
                                    });
                                } else if (categoryLink.qualifier.equalsIgnoreCase("genericeditorials")) {
                                    getEventsFromCategory(categoryLink.id, TraxisClock.getInstance().getDateTime(), genericEditorialEventsCount, true, new Listener<MySportsContentItem>() {
                                        @Override
                                        public void onResponse(MySportsContentItem events) {
                                            // Same as the editorial branch, but with type 4 so the
                                            // generic editorial section renders separately.
                                            mySportsContentItems.add(new MySportsContentItem(categoryLink.id, 2, 4, new ArrayList<>(events.getList())));
                                            mainCounter.countdown();
                                        }
                                    }, new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            mySportsContentItems.add(new MySportsContentItem(categoryLink.id, 2, 4, new ArrayList<>()));
                                            mainCounter.countdown();
                                        }
                                    });
                                } else if (categoryLink.qualifier.equalsIgnoreCase("promobanners")) {
                                    // The promo category holds links rather than events, so its
                                    // children are read directly as promo cards.
                                    Traxis.add(new MySportsCategoryRequest(categoryLink, null, null, new Listener<MySportsCategory>() {
                                        @Override
                                        public void onResponse(MySportsCategory promoLinks) {
                                            // Card ids still without a banner. Each matching promo
                                            // link removes its id, and the remaining ids become
                                            // empty placeholders. Example: only a content banner
                                            // arrives, so [5, 6] becomes [6] and one placeholder
                                            // for card 6 is appended.
                                            final ArrayList<Integer> emptyCards = new ArrayList<Integer>() {{
                                                add(5);
                                                add(6);
                                            }};
                                            // One count per promo link, plus one counted down after
                                            // the loop, so an empty promo list still fires once.
                                            final RequestCounter counter = createRequestCounter(promoLinks.size() + 1, new RequestCounterOnZeroReached() {
                                                @Override
                                                public void onZeroReached() {
                                                    // Placeholders are added before mainCounter counts
                                                    // down, so they are already in the list when the
                                                    // final listener runs.
                                                    for (Integer cardId : emptyCards) {
                                                        mySportsContentItems.add(new MySportsContentItem(null, 3, cardId, null));
                                                    }
                                                    mainCounter.countdown();
                                                }
                                            });
                                            for (SoftLink promoLink : (MySportsCategory<SoftLink>) promoLinks) {
                                                if (promoLink.qualifier.equalsIgnoreCase(PROMOBANNER_QUALIFIER_CONTENT)) {
                                                    mySportsContentItems.add(new MySportsContentItem(promoLink.id, 3, 5, null));
                                                    // Integer.valueOf selects remove(Object). remove(5)
                                                    // would select removal by index, which is out of
                                                    // range on this two-element list.
                                                    emptyCards.remove(Integer.valueOf(5));
                                                } else if (promoLink.qualifier.equalsIgnoreCase(PROMOBANNER_QUALIFIER_PROMOTION)) {
                                                    mySportsContentItems.add(new MySportsContentItem(promoLink.id, 3, 6, null));
                                                    emptyCards.remove(Integer.valueOf(6));
                                                }
                                                counter.countdown();
                                            }
                                            // The extra countdown that makes the counter reach
                                            // zero. It also makes the callback fire when the promo
                                            // list is empty.
                                            counter.countdown();
                                        }
                                    }, new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // When the promo request fails, no promo cards or
                                            // placeholders are added; only the count is released.
                                            mainCounter.countdown();
                                        }
                                    }));
                                }
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Fills the page with empty current and upcoming sections and two
                            // empty promo cards when the category listing cannot be read.
                            addEmptyContentItems(mySportsContentItems);
                            // Three empty categories.
                            mainCounter.countdown();
                            // Releases the three counts the editorial, generic and promo branches
                            // would otherwise have released.
                            mainCounter.countdown();
                            mainCounter.countdown();
                        }
                    }));
                } else {
                    // Same fallback as the error path above, used when the soft link has no id.
                    addEmptyContentItems(mySportsContentItems);
                    // Three empty categories.
                    mainCounter.countdown();
                    mainCounter.countdown();
                    mainCounter.countdown();
                }
            }
        }, errorListener));
    }

    /**
     * Placeholder items only. The two event sections carry the local pseudo ids with empty lists,
     * under types 3 and 4. The promo cards 5 and 6 have no id and no payload.
     */
    private void addEmptyContentItems(List<MySportsContentItem> mySportsContentItems) {
        mySportsContentItems.add(new MySportsContentItem(CATEGORY_ID_LANDING_CURRENT_EVENTS, 2, 3, new ArrayList<MySportsEvent>()));
        mySportsContentItems.add(new MySportsContentItem(CATEGORY_ID_LANDING_UPCOMING_EVENTS, 2, 4, new ArrayList<MySportsEvent>()));
        mySportsContentItems.add(new MySportsContentItem(null, 3, 5, null));
        mySportsContentItems.add(new MySportsContentItem(null, 3, 6, null));
    }

    /**
     * Follows soft link, then categories, then the first "promobanners" category, then the first
     * promotion-qualified link, and returns that link's id. When the category or the link is
     * missing, a bare VolleyError is raised instead.
     */
    public void getPromotionalBannerUrl(final Listener<String> listener, final ErrorListener errorListener) {
        Traxis.add(SoftLinkRequest.mySports(new Listener<SoftLink>() {
            @Override
            public void onResponse(SoftLink softLink) {
                if (softLink != null && softLink.id != null) {
                    Traxis.add(new MySportsCategoryRequest(softLink, null, null, new Listener<MySportsCategory>() {
                        @Override
                        public void onResponse(MySportsCategory categories) {
                            boolean isCategoryFound = false;
                            for (final SoftLink categoryLink : (MySportsCategory<SoftLink>) categories) {
                                if (categoryLink.qualifier.equalsIgnoreCase("promobanners")) {
                                    isCategoryFound = true;
                                    Traxis.add(new MySportsCategoryRequest(categoryLink, null, null, new Listener<MySportsCategory>() {
                                        @Override
                                        public void onResponse(MySportsCategory promoLinks) {
                                            boolean isPromoLinkFound = false;
                                            for (SoftLink promoLink : (MySportsCategory<SoftLink>) promoLinks) {
                                                if (promoLink.qualifier.equalsIgnoreCase(PROMOBANNER_QUALIFIER_PROMOTION)) {
                                                    isPromoLinkFound = true;
                                                    listener.onResponse(promoLink.id);
                                                    break;
                                                }
                                            }
                                            if (!isPromoLinkFound) {
                                                errorListener.onErrorResponse(new VolleyError());
                                            }
                                        }
                                    }, errorListener));
                                    // Only the first promobanners category is requested, so
                                    // listener is called at most once from this loop.
                                    break;
                                }
                            }
                            // Runs right after the loop, before any nested response, so it reports
                            // only that no promobanners category exists.
                            if (!isCategoryFound) {
                                errorListener.onErrorResponse(new VolleyError());
                            }
                        }
                    }, errorListener));
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError());
                }
            }
        }, errorListener));
    }

    /**
     * Trims the events to eventsCount, where -1 means no limit, fills in recording flags, and
     * wraps the result in one content item. Example: 5 events with a count of 3 keeps the first 3,
     * and with -1 keeps all 5. An empty input gives an empty item straight away because no
     * recording request is needed.
     */
    private void returnEpgEventsCategoryFromMySportsEventList(final String categoryId, int eventsCount, int categoryType, int typeFromCategoryType, List<MySportsEvent> events, final Listener<MySportsContentItem> listener) {
        final int epgEventsCount;

        final ArrayList<MySportsEvent> epgEvents = new ArrayList<>();
        if (events.size() > 0) {
            // The count is applied after any sorting the caller has done, so it keeps the first
            // events in that order.
            epgEventsCount = (eventsCount == -1 ? events.size() : eventsCount);
            int minimumList = Math.min(events.size(), epgEventsCount);
            epgEvents.addAll(events.subList(0, minimumList));
        }

        fillRecordingInfoForEvents(epgEvents, new Listener<List<? extends MySportsEvent>>() {
            @Override
            public void onResponse(List<? extends MySportsEvent> eventList) {
                listener.onResponse(new MySportsContentItem(categoryId, categoryType, typeFromCategoryType, (List) eventList));
            }
        }, null);
    }

    /**
     * Marks which events have recordings by sending one recordings indication request per distinct
     * channel. The events are changed in place, and listener receives the same list object.
     * Example: events on channels A, A and B produce two requests, and listener runs after both
     * have answered. A failed request only counts down, so its events stay unmarked. errorListener
     * is never called here.
     */
    private void fillRecordingInfoForEvents(final List<? extends MySportsEvent> events, final Listener<List<? extends MySportsEvent>> listener, final ErrorListener errorListener) {
        final ArrayList<String> channelIdsToCheckForRecordings = new ArrayList<>();

        if (events.size() == 0) {
            listener.onResponse(events);
        } else {
            for (MySportsEvent event : events) {
                String channelId = event.getChannel().id;
                // A linear contains check removes duplicates and keeps first-seen order. The
                // number of distinct channels also sets the counter size.
                if (!channelIdsToCheckForRecordings.contains(channelId)) {
                    channelIdsToCheckForRecordings.add(channelId);
                }
            }

            // One request for each unique channel id found in events list.
            final RequestCounter requestCounter = createRequestCounter(channelIdsToCheckForRecordings.size(), new RequestCounterOnZeroReached() {
                @Override
                public void onZeroReached() {
                    listener.onResponse(events);
                }
            });
            for (String channelId : channelIdsToCheckForRecordings) {
                Traxis.add(RecordingsIndicationRequest.recordingsIndicationsForChannel(TraxisClock.getInstance().getDateTime(),
                        channelId, new Listener<Set<String>>() { // Success
                    @Override
                    public void onResponse(Set<String> eventIdsWithRecordings) {
                        // Each response is checked against all events, not only those on the
                        // requested channel. An event is only ever set to recorded here, never
                        // cleared.
                        for (MySportsEvent event : events) {
                            if (eventIdsWithRecordings.contains(event.getId())) {
                                event.setRecorded(true);
                            }
                        }
                        requestCounter.countdown();
                    }
                }, new ErrorListener() { //Error
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are absorbed so one failing channel cannot keep the listener from
                        // firing.
                        requestCounter.countdown();
                    }
                }));
            }
        }
    }

    // don't sort events
    public void getEventsFromCategory(final String categoryId, final DateTime dateFrom, final int eventCount, final Listener<MySportsContentItem> listener, final ErrorListener errorListener) {
        getEventsFromCategory(categoryId, dateFrom, eventCount, false, listener, errorListener);
    }

    /**
     * Delegates with no channel id filter.
     */
    public void getEventsFromCategory(final String categoryId, final DateTime dateFrom, final int eventCount, boolean sort, final Listener<MySportsContentItem> listener, final ErrorListener errorListener) {
        getEventsFromCategory(categoryId, dateFrom, eventCount, sort, null, listener, errorListener);
    }

    // sort if sortEvents is true
    public void getEventsFromCategory(final String categoryId,
                                      final DateTime dateFrom,
                                      final int eventCount,
                                      final boolean sortEvents,
                                      final String channelIdFilter,
                                      final Listener<MySportsContentItem> listener,
                                      final ErrorListener errorListener) {
        // Chooses how to build the section from categoryId. The four local pseudo ids are built
        // from club, channel or time-window queries. Any other id is treated as a server category
        // whose soft links are event ids. In every branch the result goes to listener as one
        // MySportsContentItem.
        if (categoryId.equals(CATEGORY_ID_CLUB_HIGHLIGHT_EVENTS)) {
            // Club matches from dateFrom, live and non-live alike. Sorting, if requested, happens
            // before the cut to eventCount, so the earliest matches are kept.
            getMyClubHighlights(dateFrom, false, new Listener<List<MySportsMatch>>() {
                @Override
                public void onResponse(List<MySportsMatch> events) {
                    if (sortEvents) {
                        Collections.sort(events);
                    }
                    // Example: 10 matches with eventCount 4 gives subList(0, 4). With -1, or with
                    // 3 matches and a count of 4, the whole list is kept. The sublist is copied so
                    // later changes do not touch the source list.
                    listener.onResponse(new MySportsContentItem(categoryId, 2, 7,
                            new ArrayList<MySportsEvent>(eventCount == -1 || events.size() <= eventCount ? events : events.subList(0, eventCount))));
                }
            }, errorListener);
        } else if (categoryId.equals(CATEGORY_ID_LANDING_CURRENT_AND_UPCOMING_EVENTS)) { // current and upcoming events special category
            final ArrayList<MySportsEvent> currentEvents = new ArrayList<>();
            final ArrayList<MySportsEvent> upcomingEvents = new ArrayList<>();
            final ArrayList<MySportsEvent> currentAndUpcomingEvents = new ArrayList<>();

            // Current events are only requested when TraxisClock does not report dateFrom as after
            // now. For a future start date only upcoming events are fetched.
            boolean queryForCurrentEvents = !TraxisClock.getInstance().isAfterNow(dateFrom);
            // Counter size follows the number of branches started below, 2 or 1, so the join fires
            // after exactly those requests.
            int initialValue = queryForCurrentEvents ? 2 : 1;

            final RequestCounter counter = createRequestCounter(initialValue, new RequestCounterOnZeroReached() {
                @Override
                public void onZeroReached() {
                    // Current events go first and upcoming events follow. After the optional sort,
                    // the shared helper trims to eventCount and adds recording flags.
                    currentAndUpcomingEvents.addAll(currentEvents);
                    currentAndUpcomingEvents.addAll(upcomingEvents);

                    if (sortEvents) {
                        Collections.sort(currentAndUpcomingEvents);
                    }

                    returnEpgEventsCategoryFromMySportsEventList(categoryId, eventCount, 1, 2, currentAndUpcomingEvents, listener);
                }
            });

            if (queryForCurrentEvents) {
                // Recurses into the current events branch with the same count, sort flag and
                // filter, then keeps only events that start inside the games guide range.
                getEventsFromCategory(CATEGORY_ID_LANDING_CURRENT_EVENTS, dateFrom, eventCount, sortEvents, channelIdFilter, new Listener<MySportsContentItem>() {
                    @Override
                    public void onResponse(MySportsContentItem contentItem) {
                        for (MySportsEvent event : contentItem.getList()) {
                            // Keep only events starting before the end of the games guide range.
                            if (event.getStartAt().isBefore(TraxisClock.getInstance().getDateTime().plusDays(GAMES_GUIDE_DAYS_AHEAD + 1).withTimeAtStartOfDay())) {
                                currentEvents.add(event);
                            }
                        }
                        counter.countdown();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        counter.countdown();
                    }
                });
            }

            // Recurses into the upcoming events branch. Both recursive calls count down on
            // failure, so one failing half still delivers the other.
            getEventsFromCategory(CATEGORY_ID_LANDING_UPCOMING_EVENTS, dateFrom, eventCount, sortEvents, channelIdFilter, new Listener<MySportsContentItem>() {
                @Override
                public void onResponse(MySportsContentItem contentItem) {
                    for (MySportsEvent event : contentItem.getList()) {
                        // Keep only events starting before the end of the games guide range.
                        if (event.getStartAt().isBefore(TraxisClock.getInstance().getDateTime().plusDays(GAMES_GUIDE_DAYS_AHEAD + 1).withTimeAtStartOfDay())) {
                            upcomingEvents.add(event);
                        }
                    }

                    counter.countdown();
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    counter.countdown();
                }
            });
        } else if (categoryId.equals(CATEGORY_ID_LANDING_CURRENT_EVENTS) || categoryId.equals(CATEGORY_ID_LANDING_CURRENT_EVENTS_LANDING_ONLY)) { // current events special category (landing page filtered)
            final ArrayList<MySportsEvent> currentEvents = new ArrayList<>();
            // The landing-only variant uses the fixed channel groups, chosen by whether the user
            // is OTT-only. If that check fails, the error is passed on and listener is not called.
            if (categoryId.equals(CATEGORY_ID_LANDING_CURRENT_EVENTS_LANDING_ONLY)) {
                isOttOnlyCustomer(new Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isOttOnlyCustomer) {
                        // currentEvents is created empty above and filled inside
                        // getCurrentEventsFromChannelGroups.
                        getCurrentEventsFromChannelGroups(
                                isOttOnlyCustomer ? MY_SPORTS_OTT_ONLY_LANDING_CURRENT_EVENTS_CHANNEL_IDS : MY_SPORTS_STANDARD_LANDING_CURRENT_EVENTS_CHANNEL_IDS,
                                currentEvents, eventCount, channelIdFilter, listener, errorListener);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                });
            } else {
                // The general variant builds its groups from the user's MySports channels instead
                // of the fixed lists.
                getMySportsChannels(new Listener<List<MySportsChannel>>() { // Success
                    @Override
                    public void onResponse(List<MySportsChannel> channels) {
                        // Each channel becomes a group of one, so the random pick always returns
                        // that channel and the order follows the channel list.
                        ArrayList<ArrayList<String>> currentEventsChannelIds = new ArrayList<>(channels.size());
                        for (MySportsChannel channel : channels) {
                            currentEventsChannelIds.add(new ArrayList<String>() {{
                                add(channel.id);
                            }});
                        }

                        getCurrentEventsFromChannelGroups(currentEventsChannelIds, currentEvents, eventCount, channelIdFilter, listener, errorListener);
                    }
                }, errorListener);
            }
        } else if (categoryId.equals(CATEGORY_ID_LANDING_UPCOMING_EVENTS)) { // upcoming events special category
            // Asks for events between dateFrom and dateFrom plus GAMES_GUIDE_DAYS_AHEAD, limited
            // to eventCount or to 10 when eventCount is -1. The result is then filtered against
            // the user's channels and trimmed again by the shared helper.
            MySportsEventsRequest request = new MySportsEventsRequest(getAuthContext(), dateFrom,
                    dateFrom.plusDays(GAMES_GUIDE_DAYS_AHEAD), (eventCount == -1 ? 10 : eventCount), false, channelIdFilter,
                    new Listener<List<MySportsEvent>>() { // Success
                        @Override
                        public void onResponse(final List<MySportsEvent> mySportsEvents) {
                            final ArrayList<MySportsEvent> upcomingEvents = new ArrayList<>();
                            // The channel list is fetched only after the events arrive, so its
                            // failure goes to errorListener even though the events were read.
                            getMySportsChannels(new Listener<List<MySportsChannel>>() { // Success
                                @Override
                                public void onResponse(List<MySportsChannel> channels) {
                                    for (MySportsEvent event : mySportsEvents) {
                                        // Do not add the event if its channel is not one of the MySports channels.
                                        if (!channels.contains(event.getChannel())) {
                                            continue;
                                        }
                                        // Do not add the event if it has already finished.
                                        if (!TraxisClock.getInstance().isAfterNow(event.getEndsAt())) {
                                            continue;
                                        }

                                        // Of the events that are not yet over, only those running
                                        // now or marked live are kept.
                                        if (event.isNow() || event.isLive()) {
                                            upcomingEvents.add(event);
                                        }
                                    }
                                    if (sortEvents) {
                                        Collections.sort(upcomingEvents);
                                    }

                                    // Category type 2 with type 2, unlike the current events
                                    // section, which uses 1 with 1.
                                    returnEpgEventsCategoryFromMySportsEventList(categoryId, eventCount, 2, 2, upcomingEvents, listener);
                                }
                            }, errorListener);
                        }
                    }, errorListener);

            Traxis.add(request);
        } else { // Standard category
            // The server category lists event ids as soft links. They are resolved in one by-ids
            // request, and missing events are dropped. The list is optionally sorted and then
            // filtered to channels viewable on CPE. When the category response is null, neither
            // listener is called.
            Traxis.add(new MySportsCategoryRequest(categoryId, null, new Listener<MySportsCategory>() { // Success
                @Override
                public void onResponse(final MySportsCategory category) {
                    if (category != null) {
                        final LinkedHashMap<String, MySportsEvent> mySportsEventsWithAllIds = new LinkedHashMap<>();
                        for (SoftLink link : (MySportsCategory<SoftLink>) category) {
                            // Null placeholders keep the category's link order in the
                            // LinkedHashMap, and duplicate ids collapse into one entry.
                            mySportsEventsWithAllIds.put(link.id, null);
                        }

                        MySportsEventsByIdsRequest eventsByIdsRequest = new MySportsEventsByIdsRequest(mySportsEventsWithAllIds.keySet().toArray(new String[mySportsEventsWithAllIds.keySet().size()]),
                                getAuthContext(), new Listener<List<MySportsEvent>>() { // Success
                            @Override
                            public void onResponse(List<MySportsEvent> mySportsEvents) {
                                for (MySportsEvent event : mySportsEvents) {
                                    // Returned events fill their placeholders in place. An id the
                                    // category did not list would be appended after the listed
                                    // ones.
                                    mySportsEventsWithAllIds.put(event.getId(), event);
                                }

                                // Iterator.remove is used because removing through the map while
                                // looping over it would throw ConcurrentModificationException.
                                Iterator<Map.Entry<String, MySportsEvent>> iterator = mySportsEventsWithAllIds.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, MySportsEvent> entry = iterator.next();
                                    if (entry.getValue() == null) { // No event was returned for this ID.
                                        iterator.remove();
                                    }
                                }
                                // Without sorting, the category's own order is kept. With sorting,
                                // the event's natural ordering decides.
                                final ArrayList<MySportsEvent> categoryEvents = new ArrayList<>(mySportsEventsWithAllIds.values());
                                if (sortEvents) {
                                    Collections.sort(categoryEvents);
                                }
                                // The viewable channel map is fetched after the events, and only
                                // its values are compared with each event's channel.
                                Traxis.add(ChannelsRequest.onlyViewableOnCpe(getAuthContext(), true, new Listener<LinkedHashMap<String, Channel>>() { // Success
                                    @Override
                                    public void onResponse(LinkedHashMap<String, Channel> channels) {
                                        // Filters in order: channel available, then the cap, then
                                        // the event must end after dateFrom, so events ending
                                        // exactly at dateFrom are dropped. Example: eventCount 2
                                        // keeps the first two events that pass, and all later ones
                                        // are skipped.
                                        final ArrayList<MySportsEvent> availableEvents = new ArrayList<>();
                                        for (MySportsEvent event : categoryEvents) {
                                            // Do not add the event if its channel is not among the returned channels.
                                            if (!channels.values().contains(event.getChannel())) {
                                                continue;
                                            }
                                            if (eventCount != -1 && availableEvents.size() >= eventCount) { // If events count is set to -1 then no limit.
                                                continue;
                                            }
                                            // Do not add the event if it ends by dateFrom.
                                            if (!event.getEndsAt().isAfter(dateFrom)) {
                                                continue;
                                            }
                                            availableEvents.add(event);
                                        }

                                        // Labelled with the id and type from the server response
                                        // rather than the categoryId that was passed in.
                                        listener.onResponse(new MySportsContentItem(category.id, 2, MySportsContentItem.typeFromCategoryType(category.type), availableEvents));
                                    }
                                }, errorListener));
                            }
                        }, errorListener);

                        Traxis.add(eventsByIdsRequest);
                    }
                }
            }, errorListener)); // Error
        }
    }

    /**
     * Requests one current event per channel group from a randomly chosen channel in that group.
     * The requests run in parallel, and results are joined when all have answered. Null results
     * and failures add nothing. The joined events are ordered by the position of their channel in
     * the request list, then trimmed to eventsCount. The item is always labelled with the
     * landing-only id and types 1 and 1, including when called for the general current events
     * category.
     */
    private void getCurrentEventsFromChannelGroups(final ArrayList<ArrayList<String>> currentEventsChannelIds, final ArrayList<MySportsEvent> currentEvents, final int eventsCount, final String channelIdFilter,
                                                   final Listener<MySportsContentItem> listener, final ErrorListener errorListener) {
        // Pick a random channel Id from each group.
        final ArrayList<String> requestChannelIds = new ArrayList<String>(currentEventsChannelIds.size()) {
        };
        // Groups must not be empty: with an empty group, the random index is 0 and get(0) throws.
        for (ArrayList<String> group : currentEventsChannelIds) {
            // Math.random() is in [0, 1), so the index is between 0 and size - 1. Example: in a
            // two-id group, 0.7 gives 1.4, which truncates to 1 and picks the second id.
            requestChannelIds.add(group.get((int) (Math.random() * group.size())));
        }
        // One count per requested channel. Successes and failures both count down, so the join
        // fires once every channel has answered.
        final RequestCounter requestCounter = createRequestCounter(requestChannelIds.size(), new RequestCounterOnZeroReached() {
            @Override
            public void onZeroReached() { // Sort the events based on the order of the requested channel IDs.
                // Sorted here because responses arrive in any order. The position of the channel
                // id in requestChannelIds restores the group order.
                Collections.sort(currentEvents, new Comparator<MySportsEvent>() {
                    @Override
                    public int compare(MySportsEvent lhsEvent, MySportsEvent rhsEvent) {
                        return requestChannelIds.indexOf(lhsEvent.getChannel().id) < requestChannelIds.indexOf(rhsEvent.getChannel().id) ? -1 : 1;
                    }
                });
                // Filter out events until reach max.
                returnEpgEventsCategoryFromMySportsEventList(CATEGORY_ID_LANDING_CURRENT_EVENTS_LANDING_ONLY, eventsCount, 1, 1, currentEvents, listener);
            }
        });
        // One shared error listener for all channels. A failed channel only releases its count.
        ErrorListener currentEventErrorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestCounter.countdown();
            }
        };
        for (int i = 0; i < requestChannelIds.size(); i++) {
            getCurrentEventFromChannel(requestChannelIds.get(i), channelIdFilter,
                    new Listener<MySportsEvent>() { // Success
                        @Override
                        public void onResponse(MySportsEvent mySportsEvent) {
                            // Responses can arrive on different threads, so additions to the
                            // shared list are serialised on the list itself.
                            synchronized (currentEvents) {
                                if (mySportsEvent != null) {
                                    currentEvents.add(mySportsEvent);
                                }
                            }
                            requestCounter.countdown();
                        }
                    }, currentEventErrorListener);
        }
    }

    /**
     * Fetches the current event for one channel. The channel id filter is passed through to the
     * request unchanged.
     */
    private void getCurrentEventFromChannel(final String channelId, String channelIdFilter, final Listener<MySportsEvent> listener, final ErrorListener errorListener) {
        Traxis.add(new MySportsChannelWithCurrentEventRequest(getAuthContext(), channelId, channelIdFilter, listener, errorListener));
    }

    /**
     * Reads the user's club. Available clubs are fetched first, then the profile, and the first
     * team whose code equals profile.myClub is returned, with case counting. When nothing matches,
     * a MySportsTeam with null fields is returned instead of an error. Without userInfo, a bare
     * VolleyError is raised at once.
     */
    public void getMyClub(final Listener<MySportsTeam> listener, final ErrorListener errorListener) {
        if (getAuthContext().userInfo != null) {
            getAvailableClubs(new Listener<List<MySportsTeam>>() { // Success
                @Override
                public void onResponse(final List<MySportsTeam> teams) {
                    // When the token is null by the time the clubs arrive, the method returns
                    // without calling listener or errorListener.
                    if (getAuthContext().token == null) {
                        return;
                    }

                    Traxis.add(new ProfileRequest(getAuthContext(), new Listener<Profile>() { // Success
                        @Override
                        public void onResponse(Profile misadexProfile) {
                            boolean isMyClubFound = false;
                            for (MySportsTeam team : teams) {
                                // equals is called on the team code, so the comparison is
                                // case-sensitive here, unlike the logo lookup in getMyClubMatch.
                                if (team.getCode().equals(misadexProfile.myClub)) {
                                    listener.onResponse(team);
                                    isMyClubFound = true;
                                    break;
                                }
                            }
                            // Could not find myClub.
                            if (!isMyClubFound) {
                                listener.onResponse(new MySportsTeam(null, null));
                            }
                        }
                    }, errorListener)); // Error
                }
            }, errorListener);
        } else if (errorListener != null) {
            errorListener.onErrorResponse(new VolleyError());
        }
    }

    /**
     * Picks one of the club's live matches by type. CURRENT takes a match running now, and
     * otherwise the earliest upcoming one. NEXT takes the earliest upcoming start. LAST takes the
     * latest end that is already past. Missing team logos are then filled from the available clubs
     * before the match is delivered. Listener receives null when no live match qualifies.
     */
    private void getMyClubMatch(final int myClubMatchType, final Listener<MySportsMatch> listener, final ErrorListener errorListener) {
        getMyClubHighlights(new Listener<List<MySportsMatch>>() {
            @Override
            public void onResponse(final List<MySportsMatch> matches) {
                MySportsMatch selectedMatch = null;
                for (MySportsMatch match : matches) {
                    if (!match.isLive()) {
                        continue; // Only live matches are considered.
                    }
                    // A running match ends the search at once. Otherwise CURRENT falls back to the
                    // same earliest-upcoming rule as NEXT.
                    if (myClubMatchType == MY_CLUB_MATCH_TYPE_CURRENT) {
                        if (match.isNow()) {
                            selectedMatch = match;
                            break;
                        }
                        if (TraxisClock.getInstance().isAfterNow(match.getStartAt()) &&
                                (selectedMatch == null || match.getStartAt().isBefore(selectedMatch.getStartAt()))) {
                            selectedMatch = match;
                        }
                    } else if (myClubMatchType == MY_CLUB_MATCH_TYPE_NEXT) {
                        // Keeps the earliest start among matches that TraxisClock reports as
                        // starting after now. Example: starts at 18:00 and 15:00 both in the
                        // future, so the 15:00 match wins.
                        if (TraxisClock.getInstance().isAfterNow(match.getStartAt()) &&
                                (selectedMatch == null || match.getStartAt().isBefore(selectedMatch.getStartAt()))) {
                            selectedMatch = match;
                        }
                    } else if (myClubMatchType == MY_CLUB_MATCH_TYPE_LAST) {
                        // Keeps the latest end among matches that TraxisClock reports as ended.
                        // Example: ends at 10:00 and 12:00 both past, so the 12:00 match wins.
                        if (TraxisClock.getInstance().isBeforeNow(match.getEndsAt()) &&
                                (selectedMatch == null || match.getEndsAt().isAfter(selectedMatch.getEndsAt()))) {
                            selectedMatch = match;
                        }
                    }
                }
                // Logos are only looked up when at least one is null or empty, which saves the
                // club request otherwise.
                if (selectedMatch != null) {
                    final boolean isTeam1LogoMissing = Strings.isNullOrEmpty(selectedMatch.getTeam1().getLogoUrl());
                    final boolean isTeam2LogoMissing = Strings.isNullOrEmpty(selectedMatch.getTeam2().getLogoUrl());
                    if (isTeam1LogoMissing || isTeam2LogoMissing) {
                        final MySportsMatch finalSelectedMatch = selectedMatch;
                        getAvailableClubs(new Listener<List<MySportsTeam>>() { // Success
                            @Override
                            public void onResponse(List<MySportsTeam> teams) {
                                // Counts the missing logos so the loop can stop once both are
                                // found. Matching is by team code, ignoring case. Because of the
                                // else-if, one club can fill only one side.
                                int logosMissingCount = (isTeam1LogoMissing ? 1 : 0) + (isTeam2LogoMissing ? 1 : 0);
                                for (MySportsTeam team : teams) {
                                    if (isTeam1LogoMissing && team.getCode().equalsIgnoreCase(finalSelectedMatch.getTeam1().getCode())) {
                                        finalSelectedMatch.getTeam1().setLogoUrl(team.getLogoUrl());
                                        logosMissingCount--;
                                    } else if (isTeam2LogoMissing && team.getCode().equalsIgnoreCase(finalSelectedMatch.getTeam2().getCode())) {
                                        finalSelectedMatch.getTeam2().setLogoUrl(team.getLogoUrl());
                                        logosMissingCount--;
                                    }

                                    if (logosMissingCount == 0) {
                                        break;
                                    }
                                }
                                listener.onResponse(finalSelectedMatch);
                            }
                        }, new ErrorListener() { // Error
                            // A failed club lookup still delivers the match, without the missing
                            // logos.
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                listener.onResponse(finalSelectedMatch);
                            }
                        });
                    } else {
                        listener.onResponse(selectedMatch);
                    }
                } else {
                    // No live match fitted the chosen type. This is a normal response, not an
                    // error.
                    listener.onResponse(null);
                }
            }
        }, errorListener);
    }

    /**
     * Thin wrappers that only fix the match type passed to getMyClubMatch.
     */
    public void getMyClubLastMatch(Listener<MySportsMatch> listener, ErrorListener errorListener) {
        getMyClubMatch(MY_CLUB_MATCH_TYPE_LAST, listener, errorListener);
    }

    public void getMyClubNextMatch(Listener<MySportsMatch> listener, ErrorListener errorListener) {
        getMyClubMatch(MY_CLUB_MATCH_TYPE_NEXT, listener, errorListener);
    }

    public void getMyClubCurrentMatch(Listener<MySportsMatch> listener, ErrorListener errorListener) {
        getMyClubMatch(MY_CLUB_MATCH_TYPE_CURRENT, listener, errorListener);
    }

    /**
     * No start date and not live-only: the query starts at the default given by
     * RequestUtils.durationForChannel, and no end filter is applied.
     */
    public void getMyClubHighlights(Listener<List<MySportsMatch>> listener, ErrorListener errorListener) {
        getMyClubHighlights(null, false, listener, errorListener);
    }

    /**
     * Chains getMyClub, then the user's MySports channels, then an events request for that team.
     * The window runs from dateFrom, or the default start, up to MY_CLUB_SECTION_DAYS_AHEAD days
     * from now, with at most 1000 events. Only MySportsMatch events on the user's channels are
     * kept, sorted, and marked with recordings. Any failure along the chain goes to errorListener.
     */
    public void getMyClubHighlights(final DateTime dateFrom, final boolean isLive, final Listener<List<MySportsMatch>> listener, final ErrorListener errorListener) {
        getMyClub(new Listener<MySportsTeam>() {
            @Override
            public void onResponse(final MySportsTeam team) {
                getMySportsChannels(new Listener<List<MySportsChannel>>() {
                    @Override
                    public void onResponse(final List<MySportsChannel> userChannels) {
                        // The request is built inside the channels callback because the result is
                        // filtered against userChannels.
                        MySportsEventsRequest mySportsEventsRequest = new MySportsEventsRequest(getAuthContext(),
                                dateFrom != null ? dateFrom : RequestUtils.durationForChannel(TraxisClock.getInstance().getDateTime()).first,
                                TraxisClock.getInstance().getDateTime().plusDays(MY_CLUB_SECTION_DAYS_AHEAD), team,
                                1000, isLive, new Listener<List<MySportsEvent>>() { // Success
                            @Override
                            public void onResponse(List<MySportsEvent> mySportsEvents) {
                                final ArrayList<MySportsMatch> matches = new ArrayList<>();
                                // Events that are not matches are dropped, as are matches on
                                // channels the user does not have.
                                for (MySportsEvent event : mySportsEvents) {
                                    if (event instanceof MySportsMatch) {
                                        MySportsMatch match = (MySportsMatch) event;
                                        if (userChannels.contains(match.getChannel())) {
                                            // With a dateFrom, a match must end after it. Example:
                                            // a match that ended before dateFrom is dropped even
                                            // if the request window returned it.
                                            if (dateFrom == null || match.getEndsAt().isAfter(dateFrom)) {
                                                matches.add(match);
                                            }
                                        }
                                    }
                                }

                                // Sorting is skipped for zero or one match because the order
                                // cannot change.
                                if (matches.size() > 1) {
                                    Collections.sort(matches);
                                }

                                // Recording flags are set on the match objects themselves, so the
                                // matches list passed to listener already carries them.
                                // errorListener is passed along but the helper never calls it.
                                fillRecordingInfoForEvents(matches, new Listener<List<? extends MySportsEvent>>() {
                                    @Override
                                    public void onResponse(List<? extends MySportsEvent> list) {
                                        listener.onResponse(matches);
                                    }
                                }, errorListener);
                            }
                        }, errorListener);

                        Traxis.add(mySportsEventsRequest);
                    }
                }, errorListener);
            }
        }, errorListener);
    }

    /**
     * Builds the statistics page URL and returns it through listener before this method returns,
     * without any network request. Example: on a normal-size device with page 2 and league 1, the
     * query is target=phone, targetpage=league and liga=nla. League 0 leaves out the liga
     * parameter. An unknown page or league gives an empty value.
     */
    public void getStatisticsUrl(int page, int league, Listener<String> listener, ErrorListener errorListener) {
        Builder builder = new Builder();
        // AuthManager's isNormal check chooses the phone value; any other device gets the tablet
        // value.
        builder.scheme(STATISTICS_PROTOCOL).authority(STATISTICS_HOST).appendPath(STATISTICS_PATH)
                .appendPath(STATISTICS_FILE)
                .appendQueryParameter(STATISTICS_PARAM_DEVICE,
                        (AuthManager.getDevice().isNormal()) ? STATISTICS_PARAM_DEVICE_VALUE_PHONE : STATISTICS_PARAM_DEVICE_VALUE_TABLET);
        builder.appendQueryParameter(STATISTICS_PARAM_PAGE, getStatisticsPageParamValue(page));
        // Only a league of 0 leaves out the parameter. Any other unknown league still adds liga
        // with an empty value.
        if (league != 0) {
            builder.appendQueryParameter(STATISTICS_PARAM_LEAGUE, getStatisticsLeagueParamValue(league));
        }
        listener.onResponse(builder.build().toString());
    }

    /**
     * Maps 1 and 2 to the two league values, and anything else to an empty string.
     */
    private String getStatisticsLeagueParamValue(int league) {
        String value = "";
        switch (league) {
            case 1:
                value = STATISTICS_PARAM_LEAGUE_VALUE_NLA;
                break;
            case 2:
                value = STATISTICS_PARAM_LEAGUE_VALUE_NLB;
                break;
        }
        return value;
    }

    /**
     * Maps 1 to the landing page and 2 to the league page, and anything else to an empty string.
     */
    private String getStatisticsPageParamValue(int page) {
        String value = "";
        switch (page) {
            case 1:
                value = STATISTICS_PARAM_PAGE_VALUE_LANDING;
                break;
            case 2:
                value = STATISTICS_PARAM_PAGE_VALUE_LEAGUE;
                break;
        }
        return value;
    }

    /**
     * Collects every team in the clubs category. Soft link, then categories, then each "clubs"
     * category, then its division links, then one team request per division, all run in parallel.
     * Teams are added in the order responses arrive. Failed divisions add nothing but still count
     * down, so listener gets a partial list instead of an error.
     */
    public void getAvailableClubs(final Listener<List<MySportsTeam>> listener, final ErrorListener errorListener) {
        Traxis.add(SoftLinkRequest.mySports(new Listener<SoftLink>() { // Success
            @Override
            public void onResponse(SoftLink softLink) {
                if (softLink != null && softLink.id != null) {
                    Traxis.add(new MySportsCategoryRequest(softLink, null, null, new Listener<MySportsCategory>() { // Success
                        @Override
                        public void onResponse(MySportsCategory categories) {
                            for (SoftLink categoryLink : (MySportsCategory<SoftLink>) categories) {
                                // No break here, so every category with a clubs qualifier starts
                                // its own division fetch and its own listener call.
                                if (categoryLink.qualifier.equalsIgnoreCase("clubs")) {
                                    Traxis.add(new MySportsCategoryRequest(categoryLink, null, null, new Listener<MySportsCategory>() { // Success
                                        @Override
                                        public void onResponse(MySportsCategory divisionCategory) {
                                            final ArrayList<MySportsTeam> teams = new ArrayList<>();
                                            // One count per division link, including null links,
                                            // which count down at once in the else branch.
                                            final RequestCounter counter = createRequestCounter(divisionCategory.size(), new RequestCounterOnZeroReached() {
                                                @Override
                                                public void onZeroReached() { // All request Listeners have finished.
                                                    listener.onResponse(teams);
                                                }
                                            });
                                            for (SoftLink divisionLink : (MySportsCategory<SoftLink>) divisionCategory) {
                                                // Only links with an id are requested. The
                                                // division's own qualifier and the value 1 are
                                                // passed into the team category request.
                                                if (divisionLink != null && divisionLink.id != null) {
                                                    Traxis.add(new MySportsCategoryRequest(divisionLink, divisionLink.qualifier, 1, null, new Listener<MySportsCategory>() { // Success
                                                        @Override
                                                        public void onResponse(MySportsCategory teamCategory) {
                                                            for (MySportsTeam team : (MySportsCategory<MySportsTeam>) teamCategory) {
                                                                teams.add(team);
                                                            }
                                                            counter.countdown();
                                                        }
                                                    }, new ErrorListener() { // Error
                                                        @Override
                                                        public void onErrorResponse(VolleyError volleyError) {
                                                            counter.countdown();
                                                        }
                                                    }));
                                                } else {
                                                    counter.countdown();
                                                }
                                            }
                                        }
                                    }, errorListener));
                                }
                            }
                        }
                    }, errorListener));
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError());
                }
            }
        }, errorListener));
    }

    /**
     * Saves the club on the user's profile through the SSO update facade, using a token from the
     * auto-management authorisation. An empty or null code is sent as the string "null". On
     * success, listener receives the team that was passed in, not anything read from the response.
     */
    public void setMyClub(final MySportsTeam team, final Listener<MySportsTeam> listener, final ErrorListener errorListener) {
        provideAutoManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
            @Override
            public void onAuthorization(AuthContext<Profile> context) {
                // The auth context comes from provideAutoManagementContext, not getAuthContext,
                // because the update needs the token that authorisation returns.
                new UpdateProfileFacade(context.userInfo, SSO.getDefaultQueue()).updateMyClub(Strings.isNullOrEmpty(team.getCode()) ? "null" : team.getCode(), context.token, new Listener<Profile>() {
                    @Override
                    public void onResponse(Profile profile) {
                        listener.onResponse(team);
                    }
                }, errorListener);
            }
        }, errorListener);
    }

    /**
     * A single Traxis request for one event by id. Both listeners are passed straight to it.
     */
    public void getEventById(String id, Listener<MySportsEvent> listener, ErrorListener errorListener) {
        Traxis.add(new MySportsEventRequest(id, getAuthContext(), listener, errorListener));
    }

    /**
     * True as soon as any of the user's MySports channels has the OTT-only indicator. False when
     * none has it, including an empty channel list.
     */
    public void isOttOnlyCustomer(final Listener<Boolean> listener, final ErrorListener errorListener) {
        getMySportsChannels(new Listener<List<MySportsChannel>>() {
            @Override
            public void onResponse(List<MySportsChannel> channels) {
                boolean isOttOnlyCustomer = false;
                for (MySportsChannel channel : channels) {
                    if (channel.getOttOnlyIndicator()) {
                        listener.onResponse(true);
                        isOttOnlyCustomer = true;
                        break;
                    }
                }
                if (!isOttOnlyCustomer) {
                    listener.onResponse(false);
                }
            }
        }, errorListener);
    }

    /**
     * Reads the subscription from the user's channel with SUBSCRIPTION_CHECK_CHANNEL_ID. A day
     * pass, type 1, is checked against the main profile's purchase date. Other types, and a null
     * subscription, are delivered as they are. Without that channel, listener gets a new empty
     * MySportsSubscription.
     */
    public void getSubscription(final Listener<MySportsSubscription> listener, final ErrorListener errorListener) {
        getMySportsChannels(new Listener<List<MySportsChannel>>() { // success
            @Override
            public void onResponse(List<MySportsChannel> channels) {
                boolean validSubscriptionFound = false;
                for (MySportsChannel channel : channels) {
                    // The id is compared with equals on channel.id, so a channel with a null id
                    // would throw here.
                    if (channel.id.equals(SUBSCRIPTION_CHECK_CHANNEL_ID)) {
                        validSubscriptionFound = true;
                        MySportsSubscription subscription = channel.getSubscription();
                        if (subscription != null && subscription.getType() == 1) {
                            // Day pass subscription. Check if it has expired.
                            processDayPassSubscription(subscription, listener, errorListener);
                        } else {
                            // Not a day pass subscription.
                            listener.onResponse(subscription);
                        }
                        break;
                    }
                }
                // Reached only when no channel matched; a matching channel always breaks out of
                // the loop first.
                if (!validSubscriptionFound) {
                    listener.onResponse(new MySportsSubscription());
                }
            }
        }, errorListener);
    }

    /**
     * Checks whether a day pass is still valid. Profiles are loaded with the subscriber token, and
     * the first main profile is reloaded from Traxis with the profile token. A pass counts as
     * valid for 24 hours after its purchase date. Example: bought at 09:00, checked at 20:00 the
     * same day, it is valid until 09:00 the next day.
     */
    private void processDayPassSubscription(final MySportsSubscription dayPassSubscription, final Listener<MySportsSubscription> listener, final ErrorListener errorListener) {
        SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(), new Listener<List<Profile>>() {
            @Override
            public void onResponse(List<Profile> profiles) {
                // An empty profile list cannot have a main profile, so it is reported as an error.
                if (profiles.isEmpty()) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(new VolleyError());
                    }
                    return;
                }
                for (Profile profile : profiles) {
                    // Only the first main profile is used, and the break stops at it. When no
                    // profile is main, neither listener is called.
                    if (profile.isMainProfile) {
                        // Builds an AuthContext around that profile so the profile request runs as
                        // the main profile.
                        Traxis.add(new ProfileRequest(new AuthContext<>(profile.id,
                                AuthManager.getInstance().getProfileToken(), profile), new Listener<Profile>() {
                            @Override
                            public void onResponse(Profile profile) {
                                // Joda's isBeforeNow compares with the device clock, not
                                // TraxisClock, so this expiry check ignores any TraxisClock
                                // offset.
                                if (profile.dayPassPurchaseDate != null && !profile.dayPassPurchaseDate.plusHours(24).isBeforeNow()) {
                                    // Day pass subscription is valid.
                                    listener.onResponse(new MySportsSubscription(profile.dayPassPurchaseDate, profile.dayPassPurchaseDate.plusHours(24),
                                            dayPassSubscription.getType(), dayPassSubscription.getPrice()));
                                } else {
                                    // Day pass subscription has expired.
                                    listener.onResponse(dayPassSubscription);
                                }
                            }
                        }, errorListener));
                        break;
                    }
                }
            }
        }, errorListener));
    }

    /**
     * Requests up to recommendationsCount media similar to the event's title and converts each to
     * a MySportsEvent in response order. The media's sports-match flag is copied onto the
     * converted event.
     */
    public void getRecommendationsRelatedToEvent(MySportsEvent event, int recommendationsCount, final Listener<List<MySportsEvent>> listener, ErrorListener errorListener) {
        RecommendationsRequest request = RecommendationsRequest.similarToEventTitle(event.getTitleId(), recommendationsCount, getAuthContext(),
                new Listener<List<Media>>() {
                    @Override
                    public void onResponse(List<Media> mediaList) {
                        ArrayList<MySportsEvent> mySportsEvents = new ArrayList<>();
                        for (Media media : mediaList) {
                            MySportsEvent convertedEvent = MySportsEvent.createFromMedia(media);
                            // Mark whether the media is a sports match.
                            convertedEvent.setIsMatchEvent(media.isSportsMatch);
                            mySportsEvents.add(convertedEvent);
                        }
                        listener.onResponse(mySportsEvents);
                    }
                }, errorListener
        );
        Traxis.add(request);
    }

    /**
     * Fetches the user's MySports channels with the current auth context. Most other methods here
     * build on this list.
     */
    public void getMySportsChannels(final Listener<List<MySportsChannel>> listener, ErrorListener errorListener) {
        MySportsChannelsRequest request = new MySportsChannelsRequest(getAuthContext(), new Listener<List<MySportsChannel>>() {
            // Success
            @Override
            public void onResponse(List<MySportsChannel> channels) {
                listener.onResponse(channels);
            }
        }, errorListener);
        // Added with TAG so that these requests carry the provider's tag in the queue.
        Traxis.add(request, TAG);
    }

    /**
     * Returns the navigation bar items. The static cache is used unless TraxisClock reports the
     * stored refresh time as before now. Otherwise it follows soft link, then categories, then the
     * first "navigationbar" category, and stores the result with a new refresh time twelve hours
     * ahead. A missing link, category or item list is reported as a bare VolleyError.
     */
    public void getNavigationItems(final Listener<List<MySportsNavigationItem>> listener, final ErrorListener errorListener) {
        // A cache with no refresh time is never treated as stale. Both static fields are only set
        // together, below.
        if (sNavigationItems != null && (sNavigationItemsNextRefresh == null
                || !TraxisClock.getInstance().isBeforeNow(sNavigationItemsNextRefresh))) {
            listener.onResponse(sNavigationItems);
        } else {
            Traxis.add(SoftLinkRequest.mySports(new Listener<SoftLink>() { // Success
                @Override
                public void onResponse(SoftLink softLink) {
                    if (softLink != null && softLink.id != null) {
                        Traxis.add(new MySportsCategoryRequest(softLink, null, null, new Listener<MySportsCategory>() { // Success
                            @Override
                            public void onResponse(MySportsCategory categories) {
                                boolean hasNavigationbar = false;
                                for (SoftLink categoryLink : (MySportsCategory<SoftLink>) categories) {
                                    if (categoryLink.qualifier.equalsIgnoreCase("navigationbar")) {
                                        Traxis.add(new MySportsCategoryRequest(categoryLink, "navigationbar", null, new Listener<MySportsCategory>() { // Success
                                            @Override
                                            public void onResponse(MySportsCategory navigationItems) {
                                                if (navigationItems != null) {
                                                    // The cache keeps its own copy. The listener
                                                    // receives the response object itself.
                                                    sNavigationItems = new ArrayList<>(navigationItems);
                                                    sNavigationItemsNextRefresh = TraxisClock.getInstance().getDateTime().plusHours(NAVIGATION_ITEMS_REFRESH_INTERVAL_HOURS);
                                                    listener.onResponse(navigationItems);
                                                } else if (errorListener != null) {
                                                    errorListener.onErrorResponse(new VolleyError());
                                                }
                                            }
                                        }, errorListener));
                                        // Only the first navigationbar category is requested.
                                        hasNavigationbar = true;
                                        break;
                                    }
                                }
                                // Runs right after the loop, before any nested response, so it
                                // only covers a missing navigationbar category.
                                if (!hasNavigationbar && errorListener != null) {
                                    errorListener.onErrorResponse(new VolleyError());
                                }
                            }
                        }, errorListener));
                    } else if (errorListener != null) {
                        errorListener.onErrorResponse(new VolleyError());
                    }
                }
            }, errorListener));
        }
    }

    /**
     * Callers pass this id to getEventsFromCategory to get the club highlights branch.
     */
    public static String getClubHighlightsCategoryId() {
        return CATEGORY_ID_CLUB_HIGHLIGHT_EVENTS;
    }

    /**
     * Passing the returned id to getEventsFromCategory selects the upcoming events branch.
     */
    public static String getCurrentAndUpcomingEventsCategoryId() {
        return CATEGORY_ID_LANDING_UPCOMING_EVENTS;
    }

    /**
     * Fixed at construction from the environment flag.
     */
    public String getMainMySportsChannelId() {
        return mMainChannelId;
    }

    /**
     * Public factory, because the RequestCounter constructor is private and the inner class needs
     * an enclosing provider instance.
     */
    public RequestCounter createRequestCounter(final int maxValue, final RequestCounterOnZeroReached onZeroReached) {
        return new RequestCounter(maxValue, onZeroReached);
    }

    /**
     * Gets a fresh auth context for profile updates. It uses the current profile, the subscriber
     * token and the profile PIN and id, and builds the context from the second token of the
     * returned pair. Without a profile, or when authorisation fails, errorListener is called if
     * one was given.
     */
    private void provideAutoManagementContext(final Authorizer.Listener<AuthContext<Profile>> listener,
                                              final ErrorListener errorListener) {
        final Profile profile = getAuthContext().userInfo;
        if (profile != null) {
            AutoManagementAuthorizer autoManagementAuthorizer = new AutoManagementAuthorizer(profile, new Authorizer.Listener<Pair<TokenInfo, TokenInfo>>() {
                @Override
                public void onAuthorization(Pair<TokenInfo, TokenInfo> tokenInfo) {
                    // The second TokenInfo of the pair becomes the token of the new AuthContext;
                    // the first one is not used.
                    listener.onAuthorization(new AuthContext<>(profile.id, tokenInfo.second, profile));
                }
            }, new Authorizer.ErrorListener() {
                @Override
                public void onAuthorizationError(VolleyError volleyError) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(volleyError);
                    }
                }
            });
            // The listeners above run only when this call completes authorisation. Nothing happens
            // before authorize is called.
            autoManagementAuthorizer.authorize(AuthManager.getInstance().getSubscriberToken(),
                    profile.pin, profile.id);
        } else {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError());
            }
        }
    }
}
