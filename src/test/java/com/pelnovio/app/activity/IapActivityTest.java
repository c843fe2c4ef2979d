/*
 * Checks the subscription screen against the billing client's test purchases. The three products
 * are listed with the first one selected. A purchase makes the app pro only when a test purchase
 * for that product was added beforehand. tearDown clears added purchases so they do not carry into
 * other tests.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;

import com.android.billingclient.api.BillingClient;
import com.pelnovio.app.application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IapActivityTest {

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    @Test
    public void listsSubscriptionsAndBuysOnlyWhatTheStoreConfirms() {
        application app = (application) RuntimeEnvironment.getApplication();
        IapActivity activity = Robolectric.buildActivity(IapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.skuRadioGroup.getChildCount());
        assertEquals("subscription_item_1", activity.skuRadioGroup.getChildAt(0).getTag());
        assertTrue(((RadioButton) activity.skuRadioGroup.getChildAt(0)).isChecked());
        assertTrue(activity.purchaseButton.isEnabled());

        // No test purchase exists for subscription_item_1, so this attempt must leave the app
        // non-pro.
        activity.purchaseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isPro());

        BillingClient.addTestPurchase("subscription_item_2");
        // Selects the second product, the one whose purchase was just added, before buying again.
        activity.skuRadioGroup.getChildAt(1).performClick();
        activity.purchaseButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPro());
    }
}
