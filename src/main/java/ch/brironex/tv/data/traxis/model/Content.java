/*
 * Describes one purchasable or playable offer for a media item: its ids, price, entitlement,
 * availability dates and a flags bit field. The ids are fixed at construction; everything else is
 * filled in afterwards through public fields.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;

import org.joda.time.DateTime;

public class Content {
    public final String id;
    public final String productId;
    public String[] captionLanguages;
    public String[] dubbedLanguages;
    
    /**
     * Derived from bit 8 of flags, not from the separate hd field, which this method never reads.
     */
    public boolean isHD() {
      return (flags & 8) == 8;
    }

    public int audioMixType = 0;
    public int aspectRatio = 0;
    public boolean hd = false;
    public boolean threeD = false;

    public final String offerId;
    public int product;
    public float price;
    public String currency;
    public boolean entitled;
    public boolean trailer = false;
    public DateTime lastAvailability;
    public DateTime entitlementEndsAt;
    public int flags;

    public Content(String id, String productId, String offerId) {
        this.id = id;
        this.productId = productId;
        this.offerId = offerId;
    }

    /**
     * Prints only the listed fields through Guava's MoreObjects helper.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
          .add("id", id)
          .add("product", product)
          .add("productId", productId)
          .add("offerId", offerId)
          .add("price", price)
          .add("entitled", entitled)
          .add("lastAvailability", lastAvailability)
          .toString();
    }
}
