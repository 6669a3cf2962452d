/*
 * Robolectric check that a plain start shows the home page with three news rows and the a3 tip
 * view, hides include1, and fills the left drawer with five groups, of which group 1 has ten
 * entries.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    @Test
    public void startOpensHomePageWithDrawerAndNews() throws Exception {
        MainActivity activity = Device.launch();
        // The news adapter is set only after loading, so the count is read once it exists.
        Device.until(() -> PageMain.lv1.getAdapter() != null);
        assertEquals(3, PageMain.lv1.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.a3layout));
        assertEquals(View.GONE, MainActivity.include1.getVisibility());
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals(10, drawer.getExpandableListAdapter().getChildrenCount(1));
    }
}
