package ch.brironex.tv.data.traxis.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recording quota's thresholds: low when less than a fifth of the total is left after a recording, exceeded below nothing. */
public class QuotaTest {

    @Test
    public void lowBelowAFifthExceededBelowNothingUnknownIsBoth() {
        Quota quota = new Quota(100, 30);
        assertFalse(quota.isLow(10));
        assertTrue(quota.isLow(11));
        assertFalse(quota.isExceeded(30));
        assertTrue(quota.isExceeded(31));
        assertTrue(new Quota(0, 0).isLow(0) && new Quota(0, 0).isExceeded(0));
        assertTrue(new Quota(100, -1).isExceeded(0));
    }
}
