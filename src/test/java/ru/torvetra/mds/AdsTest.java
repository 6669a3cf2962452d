/*
 * Launches the app through Device and checks the banner and the full-screen AdsFull activity. The
 * first test relies on ad starting true, so the banner is up after launch, then turns ad off and
 * calls ads() directly. The second presses Back twice, which finishes MainActivity and starts
 * AdsFull, and checks AdsFull's text and that its down button closes it. The third builds AdsFull
 * directly after Device.boot and closes one by the exit button and one by Back.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.appodeal.ads.Appodeal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The banner and the full-screen native ad. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdsTest {
    @Test
    public void bannerShowsWhileAdIsOnAndHidesWhenOff() throws Exception {
        Device.launch();
        assertTrue(Appodeal.bannerShown);
        MainActivity.ad = false;
        MainActivity.ads();
        assertFalse(Appodeal.bannerShown);
    }

    @Test
    public void leavingShowsTheNativeAdWhichDownCloses() throws Exception {
        MainActivity activity = Device.launch();
        Device.until(() -> Device.top() == activity);
        // The first press only warns; the second finishes and, with ad on, starts AdsFull.
        activity.onBackPressed();
        activity.onBackPressed();
        Device.settle();
        assertTrue(activity.isFinishing());
        AdsFull ad = (AdsFull) Device.top();
        assertEquals("Реклама\nПример рекламного объявления",
                ((TextView) ad.findViewById(R.id.native_ad_view_content_stream)).getText().toString());
        ad.findViewById(R.id.down).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void nativeAdClosesByExitAndByBack() throws Exception {
        Device.boot();
        AdsFull first = Robolectric.buildActivity(AdsFull.class).setup().get();
        first.findViewById(R.id.exit).performClick();
        assertTrue(first.isFinishing());
        AdsFull second = Robolectric.buildActivity(AdsFull.class).setup().get();
        assertFalse(second.isFinishing());
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }
}
