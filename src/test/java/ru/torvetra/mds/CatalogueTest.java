/*
 * Drives the catalogue screens under Robolectric with a paused main looper. Each test launches
 * MainActivity through Device.launch, then taps drawer entries, grid cells, list rows or
 * long-press menu entries. It then waits with Device.until for the app's static result fields
 * (TrackList.lable, Page2.tags, Page2.author, Page2search.lable, PageInfo.Tagtext) to fill from
 * the network. Results live in statics rather than views, so a finished load is detected by a
 * field turning non-null or by a new array reference. Toasts, dialogs and intents sent to other
 * apps are read back through Robolectric shadows and Device.outside.
 */
package ru.torvetra.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The catalogue's jobs, reached through the drawer, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CatalogueTest {
    /**
     * Each test gets a fresh activity: Device.launch boots again, and boot resets the statics an
     * earlier test left behind.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Device.launch();
    }

    /**
     * Taps an entry of drawer group 1 and waits for titles. Device.launch sets TrackList.lable to
     * null, so on a test's first list a non-null value means the load answered.
     */
    private void openList(int entry) {
        Device.menu(activity, 1, entry);
        Device.until(() -> TrackList.lable != null);
    }

    /**
     * The position doubles as the row id, and settling runs the posted work and service starts
     * before the caller waits.
     */
    private void choose(int viewId, int position) {
        ((android.widget.AdapterView<?>) activity.findViewById(viewId)).performItemClick(null, position, position);
        Device.settle();
    }

    /**
     * Only the newest toast is compared, so a toast with the same text that is already showing
     * satisfies the wait at once.
     */
    private void waitToast(String text) {
        Device.until(() -> text.equals(Device.toast()));
    }

    @Test
    public void sortByDownloadsThenArrowFlipsTheOrder() {
        // The first load must already be ordered by downloads, largest first.
        openList(4);
        for (int i = 1; i < TrackList.downloads.length; i++) assertTrue(TrackList.downloads[i - 1] >= TrackList.downloads[i]);
        String[] before = TrackList.lable;
        // The arrow flips the sort. The reload is seen by reference, because the list replaces
        // TrackList.lable rather than editing it.
        activity.findViewById(R.id.ico).performClick();
        Device.until(() -> TrackList.lable != before);
        assertEquals("downloads ASC", MainActivity.URLParam.get(0).getValue());
        for (int i = 1; i < TrackList.downloads.length; i++) assertTrue(TrackList.downloads[i - 1] <= TrackList.downloads[i]);
        // A record without a date is listed too.
        assertTrue(Arrays.asList(TrackList.lable).contains("Путь на Амальтею"));

        // A load that fails once does not stop the next one.
        String url = MainActivity.URL;
        // Pointing the base URL at a path that does not exist makes this load fail and show the
        // internet toast. The URL is put back before the third click, so that click must load
        // again.
        MainActivity.URL = url.replace("get_records", "get_nothing");
        activity.findViewById(R.id.ico).performClick();
        waitToast(activity.getString(R.string.internet));
        MainActivity.URL = url;
        String[] shown = TrackList.lable;
        activity.findViewById(R.id.ico).performClick();
        Device.until(() -> TrackList.lable != shown);
    }

    @Test
    public void aRecycledRowOrCellShowsOnlyItsOwnData() {
        // Row 0 has every field filled, while row 1 has zeros, a null date and a negative rating.
        // Recycling row 0's view for row 1 must therefore clear every text and the icon.
        MySimpleArrayAdapterMDS adapter = new MySimpleArrayAdapterMDS(activity, new int[]{1, 0}, new String[]{"А", "Б"},
                new String[]{"а", "б"}, new int[]{125, 0}, new int[]{5120, 0}, new double[]{4.5, -1}, new int[]{3, 0},
                new int[]{128, 0}, new int[]{10, 0}, new String[]{"04-04-18", null}, null, new boolean[2], new boolean[2]);
        ListView parent = new ListView(activity);
        View row = adapter.getView(0, null, parent);
        // getView must hand back the convertView it was given, or the checks below would inspect a
        // view row 1 never used.
        assertEquals(row, adapter.getView(1, row, parent));
        for (int id : new int[]{R.id.length, R.id.size, R.id.rating, R.id.comments, R.id.downloads, R.id.bitrate, R.id.date})
            assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
        assertNull(((android.widget.ImageView) row.findViewById(R.id.ico)).getDrawable());

        // The years adapter only has to build without failing; the letters adapter is also checked
        // for count and first item.
        MySimpleGridAdapter letters = new MySimpleGridAdapter(activity, Page2.alpha);
        new MySimpleGridAdapter(activity, Page2.years);
        assertEquals(Page2.alpha.length, letters.getCount());
        assertEquals("А", letters.getItem(0));
    }

    @Test
    public void genreListsItsRecords() {
        // indexOf gives -1 if the genre is missing, which would click an invalid position instead
        // of failing clearly.
        Device.menu(activity, 1, 1);
        Device.until(() -> Page2.tags != null);
        choose(R.id.listItems, Arrays.asList(Page2.tags).indexOf("юмор"));
        Device.until(() -> TrackList.lable != null);
        // Compared as sets because the server's order is not part of what is checked.
        assertEquals(new HashSet<>(Arrays.asList("Гусляр и пришельцы", "Запах мысли")), new HashSet<>(Arrays.asList(TrackList.lable)));
    }

    @Test
    public void letterListsAuthorsAndAnAuthorListsRecords() {
        // The letter grid is shown directly, so a cell is chosen without waiting; Page2.author
        // fills once that letter's authors load.
        Device.menu(activity, 1, 6);
        choose(R.id.gridview, Arrays.asList(Page2.alpha).indexOf("Л"));
        Device.until(() -> Page2.author != null);
        assertEquals(Arrays.asList("Лем Станислав"), Arrays.asList(Page2.author));
        choose(R.id.listItems, 0);
        Device.until(() -> TrackList.lable != null);
        assertEquals(2, TrackList.lable.length);
        for (String author : TrackList.desc) assertEquals("Лем Станислав", author);
    }

    @Test
    public void titleLetterAndYearListTheirRecords() {
        Device.menu(activity, 1, 7);
        choose(R.id.gridview, Arrays.asList(Page2.alpha).indexOf("Б"));
        Device.until(() -> TrackList.lable != null);
        assertEquals(new HashSet<>(Arrays.asList("Будильник", "Бедные злые люди")), new HashSet<>(Arrays.asList(TrackList.lable)));

        Device.menu(activity, 1, 8);
        choose(R.id.gridview, Arrays.asList(Page2.years).indexOf("2004"));
        Device.until(() -> TrackList.lable != null);
        // Unlike the genre and title-letter cases, the order here is asserted.
        assertEquals(Arrays.asList("Ветер", "Терминус"), Arrays.asList(TrackList.lable));
        for (String date : TrackList.streaming_date) assertTrue(date.startsWith("04-"));
    }

    @Test
    public void favouriteIsAddedListedWithItsStarAndRemoved() {
        openList(2);
        int row = Arrays.asList(TrackList.lable).indexOf("Терминус");
        Device.longPress(TrackList.lv1, row, "Добавить в избранное");
        waitToast("Выполнено");
        // The star is read from a newly built row, so it reflects the adapter's data after the add
        // rather than a view drawn before it.
        assertEquals(View.VISIBLE, TrackList.lv1.getAdapter().getView(row, null, TrackList.lv1).findViewById(R.id.favour).getVisibility());

        openList(9);
        assertEquals(Arrays.asList("Терминус"), Arrays.asList(TrackList.lable));
        // A rising toast count proves the removal answered. The add already left "Выполнено" as
        // the newest toast, so waiting on the text would return at once.
        int shown = ShadowToast.shownToastCount();
        Device.longPress(TrackList.lv1, 0, "Удалить из избранного");
        Device.until(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("Выполнено", Device.toast());

        // Reopening favourites with nothing left fills the header and leaves TrackList.lable null,
        // so an empty list builds no titles.
        Device.menu(activity, 1, 9);
        TextView header = activity.findViewById(R.id.textView1);
        Device.until(() -> header.getText().toString().startsWith("Композиций"));
        assertNull(TrackList.lable);
    }

    @Test
    public void emptyQueryOnlyTurnsTheHintRedAndPastQueriesComeBack() {
        Device.menu(activity, 1, 0);
        AutoCompleteTextView field = activity.findViewById(R.id.search);
        // An empty query must only recolour the hint, with no dialog shown.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.settle();
        assertEquals(Color.RED, field.getCurrentHintTextColor());
        assertNull(ShadowAlertDialog.getLatestDialog());

        field.setText("Лем");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.until(() -> Page2search.lable != null);
        assertEquals(new HashSet<>(Arrays.asList("Дознание пилота Пиркса", "Терминус")), new HashSet<>(Arrays.asList(Page2search.lable)));

        // The search page is rebuilt. Its new field's suggestions begin with the previous query,
        // in lowercase.
        Device.menu(activity, 1, 0);
        AutoCompleteTextView again = activity.findViewById(R.id.search);
        assertEquals("лем", again.getAdapter().getItem(0));
        // A record without a date is found too.
        again.setText("Амальтею");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.until(() -> Page2search.lable != null && Arrays.asList(Page2search.lable).contains("Путь на Амальтею"));
    }

    @Test
    public void infoShowsDescriptionTagsCommentsAndTakesRatingAndReview() {
        openList(5);
        // The long press below targets row 0, so this record must come first in entry 5.
        assertEquals("Дознание пилота Пиркса", TrackList.lable[0]);
        Device.longPress(TrackList.lv1, 0, "Информация");
        // The wait is on non-empty tag text. Tags show numbered from 0, one per line.
        Device.until(() -> PageInfo.Tagtext != null && PageInfo.Tagtext.getText().length() > 0);
        assertEquals("0) фантастика\n1) детектив\n", PageInfo.Tagtext.getText().toString());
        assertEquals("Краткое описание:\nПиркс испытывает экипаж с роботами.", PageInfo.descrip);
        assertTrue(((TextView) activity.findViewById(R.id.value1)).getText().toString().contains("Отличная постановка!"));

        ((RatingBar) activity.findViewById(R.id.ratingBar1)).setRating(4);
        // Setting the bar alone sends the rating; no button is pressed.
        waitToast("Спасибо, Ваша оценка учтена");

        activity.findViewById(R.id.button1).performClick();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog is submitted empty, then filled and sent again, so it must still work
        // after refusing empty text.
        review.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitToast("Необходимо ввести текст");
        ((EditText) shadowOf(review).getView()).setText("Хорошо поставлено");
        review.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitToast("Спасибо, Ваш отзыв добавлен");

        activity.onBackPressed();
        Device.until(() -> TrackList.lv1.getAdapter() != null && MainActivity.PosInList == 25);
    }

    @Test
    public void shareSendsTheRecordThroughAChooser() {
        openList(2);
        Device.longPress(TrackList.lv1, 0, "Поделиться рассказом");
        // Device.outside keeps intents aimed at neither this app nor the store, so the newest
        // entry is the share chooser.
        Intent started = Device.outside.get(Device.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\"" + TrackList.lable[0] + "\""));
    }

    @Test
    public void takenNicknameIsRefusedAndAFreeOneTaken() {
        // With child -1 the group itself is tapped.
        Device.menu(activity, 3, -1);
        // The attempts run in order, each through a new dialog: the taken name must be refused
        // before the free one is accepted.
        for (String[] attempt : new String[][]{{"Пиркс", "Данное имя уже занято, введите другое"}, {"Новый слушатель", "Имя изменено"}}) {
            activity.findViewById(R.id.button1).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(attempt[0]);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            waitToast(attempt[1]);
        }
    }
}
