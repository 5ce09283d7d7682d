/*
 * Recording quota figures with helpers that judge, optionally after a planned extra usage, whether
 * the remaining share is low or spent.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.MoreObjects;

public class Quota {

	public static final double LOW_RATIO = 0.2;

	public final int npvrQuota;
	public final int npvrQuotaRemaining;

	public Quota(int quota, int remaining) {
		this.npvrQuota = quota;
		this.npvrQuotaRemaining = remaining;
	}
	
	public int getTotalQuota() {
		return npvrQuota;
	}
	
	public int getUsed() {
		return npvrQuota - npvrQuotaRemaining;
	}
	
	public int getRemaining() {
		return npvrQuotaRemaining;
	}
	
	public boolean isAvailable() {
		return npvrQuota > 0 && npvrQuotaRemaining >= 0;
	}
	
	public boolean isLow() {
		return isLow(0);
	}
	
	/**
	 * Takes remaining minus futureUsage over the total and compares it to LOW_RATIO: with quota
	 * 100, remaining 30 and futureUsage 15, (30 - 15) / 100 = 0.15 < 0.2 gives true; when
	 * isAvailable() is false it returns true.
	 */
	public boolean isLow(double futureUsage) {
		return isAvailable() ? ((double)(npvrQuotaRemaining * 1. - futureUsage) / npvrQuota) < LOW_RATIO : true;
	}

	public boolean isExceeded(double futureUsage) {
		return isAvailable() ? ((double)(npvrQuotaRemaining * 1. - futureUsage) / npvrQuota) < 0. : true;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.addValue(npvrQuotaRemaining + "/" + npvrQuota)
				.toString();
	}
}
