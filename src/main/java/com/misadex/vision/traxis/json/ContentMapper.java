/*
 * Maps Traxis content JSON to a Content, using the content's first product and that product's
 * first offer price. The product type, aspect ratio, audio mix, HD and 3D values are also packed
 * into one flags bitmask.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Content;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentMapper {

  public static final String ENTITLED = "Entitled";

  /**
   * Extractor.first never returns null. An empty Contents list instead gives an empty object, and
   * fromJSON's id check turns that into null.
   */
  public static Content firstFromJSON(JSONObject json) throws JSONException {
    JSONObject firstContent = Extractor.first(json, "Contents");
    if (firstContent != null) {
      return fromJSON(firstContent);
    }
    return null;
  }

  public static Content fromJSON(JSONObject json) throws JSONException {
    if (!json.has("id")) {
      return null;
    }

    // Missing products or prices become empty objects, so the optional reads below fall back to
    // their defaults.
    JSONObject products = Extractor.first(json, "Products");
    JSONObject prices = Extractor.first(products, "OfferPrice");

    Content content = new Content(
        json.getString("id"),
        products.optString("id"),
        prices.optString("id"));

    content.trailer = content.id.contains("preview");
    content.product = Extractor.productType(products);
    content.price = (float) products.optDouble("ListPrice", 0.0d);
    content.currency = products.optString("Currency", "CHF");
    // Product-level entitlement takes priority over content-level entitlement. If neither has
    // EntitlementState, both fields keep the defaults from Content.
    if (products.has("EntitlementState")) {
      content.entitled = ENTITLED.equals(products.optString("EntitlementState"));
      content.entitlementEndsAt = Extractor.dateTime(products, "EntitlementEnd");
    } else if (json.has("EntitlementState")) {
      content.entitled = ENTITLED.equals(json.optString("EntitlementState"));
      content.entitlementEndsAt = Extractor.dateTime(json, "EntitlementEnd");
    }

    content.aspectRatio = Extractor.aspectRatio(json);
    content.audioMixType = Extractor.audioMixType(json);
    content.hd = json.optBoolean("IsHD", false);
    content.threeD = json.optBoolean("Is3D", false);

    content.captionLanguages = Extractor.arrayOfStrings(json, "CaptionLanguages");
    content.dubbedLanguages = Extractor.arrayOfStrings(json, "DubbedLanguages");

    // The bit sources do not overlap: product 4194304 or 8388608, aspect 256, 512 or 1024, audio
    // 32 or 64, HD 8, 3D 16. For example, free, 16:9 and HD gives 4194304 | 512 | 8 = 4194824.
    content.flags |= content.product;
    content.flags |= content.aspectRatio;
    content.flags |= content.audioMixType;

    if (content.hd) {
      content.flags |= 8;
    }

    if (content.threeD) {
      content.flags |= 0x10;
    }

    content.lastAvailability = Extractor.dateTime(json, "LastAvailability");
    return content;
  }

}
