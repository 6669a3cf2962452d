package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    @Test
    public void startOpensHomePageWithDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.a3layout));
        assertNotNull(activity.findViewById(R.id.listItems));
        assertEquals(View.GONE, MainActivity.include1.getVisibility());
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getExpandableListAdapter().getGroupCount());
    }
}
