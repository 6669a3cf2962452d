/*
 * Runs the remove-ads path against StoreBilling with its paid flag off and on, and tests IabHelper
 * directly. launchAndCheck waits for the start-up check to finish, seen as btest turning false and
 * LIST_OSH0 being written. buyFromProfile opens the profile page, presses its ad button and waits
 * until brek clears. In both app tests ad stays true and the in-app setting stays 0. With paid
 * answers the log shows both purchases failing signature verification. The helper test checks that
 * a purchase before setup is refused, that setup succeeds, and which signatures verify.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.vending.billing.StoreBilling;
import com.appodeal.ads.Appodeal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import ru.torvetra.gramotei.IabHelper;
import ru.torvetra.gramotei.IabResult;
import ru.torvetra.gramotei.Purchase;

/** Remove ads: the start's purchase check and BuyLaunch against the store's unpaid stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BillingTest {
    private static SharedPreferences settings() {
        // The preferences file where BuyLaunch stores the store's answer.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    /** The start's check has run when BuyLaunch has written what the store answered. */
    private static MainActivity launchAndCheck() throws Exception {
        MainActivity activity = Device.launch();
        Device.until(() -> !MainActivity.btest && settings().contains("LIST_OSH0") && Device.top() == activity);
        return activity;
    }

    private static void buyFromProfile(MainActivity activity) {
        // Group 3 of the drawer opens PageProfile through selectPage.
        Device.menu(activity, 3, -1);
        activity.findViewById(R.id.buttonRek).performClick();
        // Waits until MainActivity is on top again and brek is false.
        Device.until(() -> Device.top() == activity && !MainActivity.brek);
    }

    @Test
    public void startCheckAndPurchaseFailAgainstTheUnpaidStoreSoAdsStay() throws Exception {
        MainActivity activity = launchAndCheck();
        assertTrue(MainActivity.ad);
        assertTrue(Appodeal.bannerShown);
        buyFromProfile(activity);
        assertTrue(MainActivity.ad);
        assertTrue(Appodeal.bannerShown);
        assertEquals(0, settings().getInt("in-app", 0));
    }

    @Test
    public void paidAnswersDoNotPassTheKeyBuyLaunchGives() throws Exception {
        // paid is static, so the finally turns it off again for the tests that follow.
        StoreBilling.paid = true;
        try {
            MainActivity activity = launchAndCheck();
            // LIST_OSH0 as the start check left it; the failed purchase must not change it.
            String cleared = settings().getString("LIST_OSH0", null);
            assertTrue(MainActivity.ad);
            buyFromProfile(activity);
            assertTrue(MainActivity.ad);
            assertEquals(cleared, settings().getString("LIST_OSH0", null));
            assertEquals(0, settings().getInt("in-app", 0));
            // Both the owned item and the bought one reached the signature check and were refused.
            assertEquals(2, org.robolectric.shadows.ShadowLog.getLogsForTag("IabHelper").stream()
                    .filter(log -> log.msg.startsWith("Purchase verification failed")).count());
        } finally {
            StoreBilling.paid = false;
        }
    }

    @Test
    public void helperRefusesUnsetUpFailedAndWronglySignedPurchases() throws Exception {
        Device.boot();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Given the fresh pair's public key, so only signatures made with store's private key
        // verify.
        IabHelper helper = new IabHelper(activity, Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP));
        List<IabResult> results = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
        IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        };

        // Before startSetup, launchPurchaseFlow throws IllegalStateException instead of reporting
        // to the listener.
        try {
            helper.launchPurchaseFlow(activity, "rekki", 7, listener);
            throw new AssertionError("a purchase before setup must be refused");
        } catch (IllegalStateException expected) {
        }

        // Setup reports into the same results list, taking index 0.
        helper.startSetup(result -> results.add(result));
        Device.until(() -> results.size() == 1);
        assertTrue(results.get(0).toString(), results.get(0).isSuccess());

        // With paid off, the flow ends at once with BILLING_RESPONSE_RESULT_ERROR as results[1].
        helper.launchPurchaseFlow(activity, "rekki", 7, listener);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ERROR, results.get(1).getResponse());

        String data = "{\"productId\":\"rekki\",\"purchaseToken\":\"t\"}";
        // Two rounds, the first signed with store's key and the second with an unrelated one; each
        // adds one result, at indexes 2 and 3.
        for (KeyPair signer : new KeyPair[]{store, KeyPairGenerator.getInstance("RSA").generateKeyPair()}) {
            // paid is on only for the launch; the result then arrives through handleActivityResult
            // under request code 7.
            StoreBilling.paid = true;
            helper.launchPurchaseFlow(activity, "rekki", 7, listener);
            StoreBilling.paid = false;
            // SHA1withRSA over the same data bytes the intent carries.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(data.getBytes());
            assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP))));
        }
        assertTrue(results.get(2).isSuccess());
        assertEquals("rekki", purchases.get(2).getSku());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(3).getResponse());
        // Request code 8 was never launched, so the helper does not handle it.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
        // The successful and the refused result also carry different messages.
        assertNotEquals(results.get(2).getMessage(), results.get(3).getMessage());
    }
}
