/*
 * Builds the app's single screen and routes navigation between its pages. On create it caches the
 * fragment manager and the player panel's views in static fields and fills the drawer, whose
 * second group lists Page2.lable. It then starts ads, launches BuyLaunch while btest is set, shows
 * the home page and calls Music.Start. Drawer clicks go through selectPage or selectCatalog, which
 * both end in show. PosInList and PosFrag record which page is up, so onBackPressed can rebuild
 * the list a PageInfo record came from. mConnection sets mService and mBound, and onDestroy
 * unbinds it and clears CanDownload when the activity is finishing.
 */
package ru.torvetra.mds;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Hosts the pages in content_frame, the drawer menu and the player panel (include1). Its static
 * fields are what the pages, the player service and the download service share.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Reassigned on each onCreate, so code reading it uses the manager of the most recently
     * created activity.
     */
    public static FragmentManager FM;
    public static FragmentTransaction ft;
    /**
     * Set to this activity in onCreate; ads() casts it to Activity on every call.
     */
    public static Context context;

    /**
     * Looked up again in each onCreate, so after a recreation these refer to the new activity's
     * views.
     */
    public static View include1;
    public static TextView textview, txtstart, txtend;
    public static SeekBar seekbar;
    public static ImageButton playButton, FFButton, REWButton, PrevButton, NextButton;

    /**
     * PosInList: 20..29 the catalogue entry open (Page2.lable order), over 100 while PageInfo shows
     * a record of that list. PosFrag: 0 home, 1 lists, 2 Page3, 3 about, 4 profile.
     */
    public static int PosInList, PosFrag, SizeAll, StatTime, StatKol, StatComment;
    public static int size, length, bitrate, downloads, comments;
    public static double rating;
    /**
     * The request TrackList is built for; selectCatalog overwrites it and URLParam for entries
     * 22..25 and 29.
     */
    public static String URL = "http://mds.norn.su/api/get_records";
    public static String txt = "", id, lable, desc, streaming_date;
    public static List<NameValuePair> URLParam;
    public static ArrayList<DownCL> DownList = new ArrayList<DownCL>();
    /**
     * back marks a first Back press, and only the exit path resets it. CanDownload is set true in
     * onCreate and false when finishing. firstTime is read by mConnection.
     */
    public static boolean back, ad = true, no_google, brek, btest = true, mBound, CanDownload = true,
            firstTime = true, SortDown = true, SavePosition, favourite, listen;

    public static StreamingMediaPlayer mService;
    /**
     * A track restored by Music.Start (firstTime still true) is moved to its saved position once
     * the service is bound.
     */
    public static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to StreamingMediaPlayer.MediaPlayerBinder, so a service giving
            // another binder type would throw ClassCastException here.
            mService = ((StreamingMediaPlayer.MediaPlayerBinder) service).getService();
            mBound = true;
            if (firstTime) Music.seek();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * The index of each group is the groupPosition that the click handler and selectPage switch
     * on, so the order here and those switches must change together.
     */
    static final String[] menuTitle = {"Главная", "Каталог", "Скачанные записи", "Профиль", "О программе"};
    static final String[] menuSubTitle = {"Новости и советы", "Поиск, жанры, авторы, избранное",
            "Записи на устройстве", "Настройки и статистика", "О приложении"};
    static final int[] menuIcon = {R.drawable.ic_home, R.drawable.ic_catalog, R.drawable.ic_saved,
            R.drawable.ic_profile, R.drawable.ic_about};

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        FM = getSupportFragmentManager();
        CanDownload = true;

        include1 = findViewById(R.id.include1);
        textview = (TextView) findViewById(R.id.textview);
        txtstart = (TextView) findViewById(R.id.txtstart);
        txtend = (TextView) findViewById(R.id.txtend);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        playButton = (ImageButton) findViewById(R.id.playButton);
        FFButton = (ImageButton) findViewById(R.id.FFButton);
        REWButton = (ImageButton) findViewById(R.id.REWButton);
        PrevButton = (ImageButton) findViewById(R.id.PrevButton);
        NextButton = (ImageButton) findViewById(R.id.NextButton);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        // Every group first gets an empty child list. Only the catalogue group, index 1, is then
        // given entries, so the other groups can only be clicked as groups.
        HashMap<String, List<String>> children = new HashMap<String, List<String>>();
        for (String title : menuTitle) children.put(title, new ArrayList<String>());
        children.put(menuTitle[1], Arrays.asList(Page2.lable));
        mDrawerList.setAdapter(new MenuListAdapter(this, menuTitle, menuSubTitle, menuIcon,
                Arrays.asList(menuTitle), children));
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The catalogue group only opens and closes its entries.
                if (groupPosition == 1) return false;
                selectPage(groupPosition);
                return true;
            }
        });
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only group 1 has children, so childPosition indexes Page2.lable directly.
                selectCatalog(childPosition);
                return true;
            }
        });
        // getActionBar returns null when the theme has no action bar; the home button that toggles
        // the drawer is then never set up.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // Initialized for banner and native ads before ads() shows or hides the banner.
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER | Appodeal.NATIVE);
        ads();
        // btest starts true, so the first creation opens BuyLaunch. BillingTest waits for btest to
        // turn false and for the store's answer to be saved after it.
        if (btest) {
            Intent check = new Intent(this, BuyLaunch.class);
            check.putExtra("btest", true);
            startActivity(check);
        }

        // Only on a fresh start; after a recreation the fragment manager restores the page that
        // was shown.
        if (savedInstanceState == null) selectPage(0);
        // Runs on every creation, including recreations.
        Music.Start(this);
    }

    /**
     * Drawer groups other than the catalogue: 0 home, 2 saved records, 3 profile, 4 about.
     */
    void selectPage(int groupPosition) {
        // Group numbers and PosFrag differ for 3 and 4: profile is group 3 but PosFrag 4, and
        // about is group 4 but PosFrag 3. Any other number, including 1, falls to home.
        Fragment page;
        switch (groupPosition) {
            case 2:
                PosFrag = 2;
                page = new Page3();
                break;
            case 3:
                PosFrag = 4;
                page = new PageProfile();
                break;
            case 4:
                PosFrag = 3;
                page = new PageAbout();
                break;
            default:
                PosFrag = 0;
                page = new PageMain();
        }
        show(page);
    }

    /**
     * Catalogue entry i of Page2.lable: PosInList becomes 20 + i, and a list entry sets the request
     * TrackList makes.
     */
    void selectCatalog(int i) {
        // Example: the fourth entry, i = 3, gives PosInList 23.
        PosInList = 20 + i;
        PosFrag = 1;
        Fragment page;
        // Entry 20 opens search, 22..25 and 29 open a TrackList, and any other entry (21, 26..28
        // or beyond) opens Page2.
        switch (PosInList) {
            case 20:
                page = new Page2search();
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 29:
                URL = "http://mds.norn.su/api/get_records";
                // A fresh list each time, so parameters from an earlier entry do not carry over.
                URLParam = new ArrayList<NameValuePair>();
                // 29 asks for favourites. 22..25 pick from the sort array at PosInList - 22: 22
                // gives "rating DESC", and 23 gives index 1, "duration DESC".
                if (PosInList == 29)
                    URLParam.add(new BasicNameValuePair("favourites", "1"));
                else
                    URLParam.add(new BasicNameValuePair("sort",
                            new String[]{"rating", "duration", "downloads", "comments_total"}[PosInList - 22] + " DESC"));
                txt = Page2.lable[i];
                SortDown = true;
                TrackList.lable = null;
                page = new TrackList();
                break;
            default:
                page = new Page2();
        }
        show(page);
    }

    /**
     * Replaces without adding to the back stack, so Back never pops pages; onBackPressed rebuilds
     * them itself. commit throws IllegalStateException if it runs after the activity's state has
     * been saved.
     */
    void show(Fragment page) {
        ft = FM.beginTransaction();
        ft.replace(R.id.content_frame, page);
        ft.commit();
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Shows the banner while ad is on and hides it otherwise.
     */
    public static void ads() {
        // Can be called again after ad changes, as AdsTest does once ad is false.
        if (ad) Appodeal.show((Activity) context, Appodeal.BANNER_BOTTOM);
        else Appodeal.hide((Activity) context, Appodeal.BANNER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button toggles the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) mDrawerLayout.closeDrawer(mDrawerList);
            else mDrawerLayout.openDrawer(mDrawerList);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * From PageInfo, Back returns to the list it was opened from. Elsewhere a first Back only warns
     * and a second one leaves, showing the full-screen ad while ads are on.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }
        // Example: PosInList 123, a record opened from the duration list, becomes 23 and a new
        // TrackList is shown. PosFrag 2 means the record came from Page3, which is rebuilt with
        // SavePosition set.
        if (PosInList > 100) {
            PosInList -= 100;
            if (PosFrag == 2) {
                SavePosition = true;
                show(new Page3());
            } else if (PosInList == 20) show(new Page2search());
            else show(new TrackList());
            return;
        }
        // No timer resets back, so a second Back at any later time still exits.
        if (!back) {
            back = true;
            Toast.makeText(this, "Нажмите «Назад» ещё раз для выхода", Toast.LENGTH_SHORT).show();
            return;
        }
        back = false;
        // AdsFull is started before finish, so it comes up as this activity closes.
        if (ad) startActivity(new Intent(this, AdsFull.class));
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, not only when the activity is finishing.
        Music.Stop(this);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when the connection is not registered with
        // this context. The exception is ignored and mBound is cleared either way.
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
            }
            mBound = false;
        }
        // Only a real finish clears CanDownload; a recreation does not, and onCreate sets it true
        // again.
        if (isFinishing()) CanDownload = false;
        super.onDestroy();
    }
}
