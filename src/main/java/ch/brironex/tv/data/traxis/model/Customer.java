/*
 * Holds a customer's ids, barred status, network recording quota and recording opt-in date. The
 * constructor turns the two quota integers into a Quota object, and toString lists all five
 * fields.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;

import org.joda.time.DateTime;

public class Customer {
    public final String id;
    public final String crmId;
    public final boolean isBarred;
    public final Quota npvrQuota;
    public final DateTime recordingOptInDate;

    /**
     * npvrOptInDate is stored as recordingOptInDate; the totals and used counts go into Quota in
     * that order.
     */
    public Customer(String id, String crmId, boolean isBarred, int npvrQuotaTotal, int npvrQuotaUsed, DateTime npvrOptInDate) {
        this.id = id;
        this.crmId = crmId;
        this.isBarred = isBarred;
        npvrQuota = new Quota(npvrQuotaTotal, npvrQuotaUsed);
        recordingOptInDate = npvrOptInDate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
          .add("id", id)
          .add("crmId", crmId)
          .add("isBarred", isBarred)
          .add("npvrQuota", npvrQuota)
          .add("recordingOptInDate", recordingOptInDate)
          .toString();
    }

}
