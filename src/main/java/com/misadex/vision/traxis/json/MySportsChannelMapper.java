/*
 * Maps Traxis channel JSON to MySportsChannel objects, including the entitled subscription pass,
 * the location restriction and an OTT-only indicator. allChannelFromJSON sends each Channels
 * entry, in order, through fromJSON. fromJSON reads plain fields directly and calls three helpers
 * that scan the channel's CustomProperties or Products independently. Pass detection and OTT
 * detection both look at SUBSCRIPTION_PACKAGE_ID aliases of products whose EntitlementState is
 * Entitled, and compare them against the fixed value lists below.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.utils.TraxisClock;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySportsChannelMapper {

	/**
	 * Rolling-buffer durations are ISO-8601 periods; converting them against ZERO, the epoch,
	 * turns them into milliseconds.
	 */
	private static final PeriodFormatter FORMATTER = ISOPeriodFormat
			.standard();

	private static final DateTime ZERO = new DateTime(0L);
	/**
	 * Used when the buffer product has no duration, which gives 0 ms.
	 */
	private static final String EMPTY_DURATION = "PT0H";
	private static final String MYSPORTS_SUBSCRIPTION_ALIAS_TYPE = "SUBSCRIPTION_PACKAGE_ID";
	private static final String MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_AUTHORITY = "eventis";
	private static final String MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_ORGANIZATION = "eventis";
	private static final String MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_VALUE_1 = "826";
	private static final String MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_VALUE_2 = "854";

	/**
	 * Package ids that count as a monthly pass. 826 and 854 also serve as OTT-only values, and the
	 * two checks are independent.
	 */
	private static final ArrayList<String> MYSPORTS_SUBSCRIPTION_ALIAS_MONTHLY_PASS = new ArrayList<String>() {
		{
			add("824");
			add("826");
			add("854");
			add("856");
		}
	};
	/**
	 * Package ids that count as a day pass.
	 */
	private static final ArrayList<String> MYSPORTS_SUBSCRIPTION_ALIAS_DAYPASS = new ArrayList<String>() {
		{
			add("825");
			add("869");
		}
	};
	private final static String HREF_LOCATION_RESTRICTIONS = "urn:eventis:metadata:cs:TagTypeCS:2010:location.blocked";

	public static MySportsChannel[] allChannelFromJSON(JSONObject json)
			throws JSONException {

		JSONArray channels = Extractor.array(json, "Channels");
		final int length = channels.length();
		MySportsChannel[] entries = new MySportsChannel[length];

		for (int i = 0; i < length; ++i) {
			JSONObject jchannel = channels.getJSONObject(i);
			entries[i] = MySportsChannelMapper.fromJSON(jchannel);
		}
		return entries;
	}

	public static MySportsChannel fromJSON(JSONObject json)
			throws JSONException {
		// For example, a RelationDurationIntoPast of PT2H parses to a two-hour period, which
		// becomes 7200000 ms before the int cast.
		JSONObject jrollingBuffer = Extractor.first(json, "RollingBuffers");
		String bufferDuration = Extractor.first(jrollingBuffer, "Products").optString(
				"RelationDurationIntoPast", EMPTY_DURATION);

		return new MySportsChannel(json.getString("id"),
				json.optString("Name", "Unknown"),
				json.optBoolean("Blocked", false),
				Extractor.channelEntitlement(json),
				json.optBoolean("IsViewableOnCpe", true),
				json.optBoolean("IsNetworkRecordingAllowed", true),
				json.optBoolean("IsOnRecordingOptinList", false),
				Extractor.firstPicture(json), jrollingBuffer.optString("id"),
				(int) FORMATTER.parsePeriod(bufferDuration).toDurationFrom(ZERO)
						.getMillis(), json.optBoolean("IsAdult"),
				getLocationRestrictionsFromProps(json),
				json.optInt("LogicalChannelNumber"),
				getMySportsSubscription(json), getOttOnlyIndicator(json));
	}

	/**
	 * A later matching property overrides an earlier one, and an unknown value leaves the code
	 * unchanged. Any JSON error ends the scan and returns the code found so far.
	 */
	private static int getLocationRestrictionsFromProps(JSONObject json) {
		// 0 = none, 1 = in country, 2 = out of country
		int locationRestrictions = 0;
		try {
			JSONArray properties = Extractor.array(json, "CustomProperties");
			for (int i = 0, max = properties.length(); i < max; i++) {
				JSONObject property = properties.getJSONObject(i);
				if (HREF_LOCATION_RESTRICTIONS.equals(property.getString("href"))) {
					try {
						String value = property.getString("Value");
						if (value.equals("InCountry")) {
							locationRestrictions = 1;
						} else if (value.equals("OutOfCountry")) {
							locationRestrictions = 2;
						}
					} catch (JSONException val) {
						// Do nothing
					}
				}
			}
		} catch (JSONException e) {
			// Do nothing
		}
		return locationRestrictions;
	}

	private static MySportsSubscription getMySportsSubscription(JSONObject json)
			throws JSONException {
		// These defaults are returned when no product is entitled: both dates at the current time
		// and a price of 0.
		DateTime entitlementStart = new DateTime();
		DateTime entitlementEnd = new DateTime();
		// 0 = no pass found, 1 = day pass, 2 = monthly pass
		int dayPass = 0;
		double listPrice = 0;

		JSONArray products = Extractor.array(json, "Products");
		// The loop stops once a pass type is found. Every entitled product it visits overwrites
		// the dates and price, so without a pass match the result holds the last entitled
		// product's values.
		for (int i = 0; i < products.length() && dayPass == 0; i++) {
			JSONObject product = products.getJSONObject(i);
			if (product.has("EntitlementState")
					&& product.getString("EntitlementState").equalsIgnoreCase(
							"Entitled")) {
				// Get Entitlement dates
				entitlementStart = Extractor.dateTime(product, "EntitlementStart");
				entitlementEnd = Extractor.dateTime(product, "EntitlementEnd");
				// Cap date built from the TraxisClock time with fixed year, month, day, hour,
				// minute and second; the milliseconds keep the clock's value.
				DateTime maxFutureDate = TraxisClock.getInstance()
						.getDateTime().withYear(2079).withMonthOfYear(1)
						.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0)
						.withSecondOfMinute(0);
				// Both dates missing gives a one-day window ending at the cap. A missing start
				// becomes today's midnight from TraxisClock, and a missing end becomes the cap.
				if (entitlementStart == null && entitlementEnd == null) {
					entitlementEnd = maxFutureDate;
					entitlementStart = maxFutureDate.minusDays(1);
				} else if (entitlementStart == null) {
					entitlementStart = TraxisClock.getInstance().getDateTime()
							.withHourOfDay(0).withMinuteOfHour(0)
							.withSecondOfMinute(0);
				} else if (entitlementEnd == null) {
					entitlementEnd = maxFutureDate;
				}

				// An entitled product must carry ListPrice, or getDouble throws.
				listPrice = product.getDouble("ListPrice");

				// Check for day pass
				if (product.has("Aliases")
						&& product.getJSONObject("Aliases").has("Alias")) {
					JSONArray aliases = product.getJSONObject("Aliases")
							.getJSONArray("Alias");
					if (aliases != null) {
						JSONObject alias = null;
						// The first alias with type SUBSCRIPTION_PACKAGE_ID and a Value ends the
						// alias scan, whether or not its value is in either list. For example, 825
						// gives 1 and 856 gives 2, while 900 leaves 0 so the next product is
						// tried.
						for (int j = 0; j < aliases.length(); j++) {
							alias = aliases.getJSONObject(j);
							if (alias != null
									&& alias.has("type")
									&& alias.getString("type").equals(
											MYSPORTS_SUBSCRIPTION_ALIAS_TYPE)
									&& alias.has("Value")) {
								// Found an alias packageId --> check list of
								// monthly Pass
								if (MYSPORTS_SUBSCRIPTION_ALIAS_MONTHLY_PASS
										.contains(alias.getString("Value"))) {
									dayPass = 2;
								} else if (MYSPORTS_SUBSCRIPTION_ALIAS_DAYPASS
										.contains(alias.getString("Value"))) {
									dayPass = 1;
								}
								break;
							}
						}
					}
				}
			}
		}
		return new MySportsSubscription(entitlementStart, entitlementEnd,
				dayPass, listPrice);
	}

	/**
	 * True when any entitled product has an alias with value 826 or 854 whose type, organization
	 * and authority all match the constants. The scan stops at the first such alias.
	 */
	private static boolean getOttOnlyIndicator(JSONObject json)
			throws JSONException {
		boolean ottOnlyfound = false;

		JSONArray products = Extractor.array(json, "Products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (product.has("EntitlementState")
					&& product.getString("EntitlementState").equalsIgnoreCase(
							"Entitled")
					&& product.has("Aliases")
					&& product.getJSONObject("Aliases").has("Alias")) {

				JSONArray aliases = product.getJSONObject("Aliases")
						.getJSONArray("Alias");
				if (aliases != null) {
					JSONObject alias = null;
					for (int j = 0; j < aliases.length(); j++) {
						alias = aliases.getJSONObject(j);
						if (alias != null
								&& alias.has("Value")
								&& (alias
										.getString("Value")
										.equals(MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_VALUE_1) || alias
										.getString("Value")
										.equals(MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_VALUE_2))
								&& alias.has("type")
								&& alias.getString("type").equals(
										MYSPORTS_SUBSCRIPTION_ALIAS_TYPE)
								&& alias.has("organization")
								&& alias.getString("organization").equals(
										MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_ORGANIZATION)
								&& alias.has("authority")
								&& alias.getString("authority")
										.equals(MYSPORTS_SUBSCRIPTION_ALIAS_OTT_ONLY_AUTHORITY)) {
							ottOnlyfound = true;
							break;
						}
					}
				}
			}
			if (ottOnlyfound) {
				break;
			}
		}
		return ottOnlyfound;
	}
}
