/*
 * Checks that SkuBase.getInstance picks the Logitec SKU for an activity and gives null for a null
 * context. It also checks that payment status and the pair of order ids start as false and two
 * empty strings, and that they read back what was stored, even through a later getInstance call.
 */
package com.priravel.dvdplayer.sku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkuBaseTest {

    /**
     * The activity is built but never created, and serves only as the Context passed to the SKU
     * code.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void logitecSkuIsPickedAndAllowsUsb() {
        SkuBase sku = SkuBase.getInstance(mActivity);
        assertTrue(sku instanceof SkuLogitec);
        assertEquals("Logitec", sku.getSkuCode());
        assertTrue(sku.allowUSBDevice());
        assertNull(SkuBase.getInstance(null));
    }

    @Test
    public void paymentIsTrialUntilPremiumIsStored() {
        SkuBase sku = SkuBase.getInstance(mActivity);
        assertFalse(sku.getPaymentStatus(mActivity));
        // Reading twice shows that a read alone never turns premium on.
        assertFalse(sku.getPaymentStatus(mActivity));

        sku.setPaymentStatus(mActivity, true);
        assertTrue(SkuBase.getInstance(mActivity).getPaymentStatus(mActivity));
        sku.setPaymentStatus(mActivity, false);
        assertFalse(sku.getPaymentStatus(mActivity));
    }

    @Test
    public void orderIdsAreEmptyUntilSet() {
        SkuBase sku = SkuBase.getInstance(mActivity);
        // Before anything is stored, both ids come back as empty strings, not null.
        assertArrayEquals(new String[] {"", ""}, sku.getOrderId(mActivity));

        sku.setOrderId(mActivity, "order-1", "order-2");
        assertArrayEquals(new String[] {"order-1", "order-2"}, SkuBase.getInstance(mActivity).getOrderId(mActivity));
    }
}
