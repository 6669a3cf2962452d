/*
 * Runs the app as a scripted session rather than asserting anything. It launches MainActivity
 * through Device and lets real time pass while advancing the main looper's clock alongside. It
 * then performs each step from the steps system property, pausing and reporting after each one. A
 * report prints the shown texts of the top activity and any showing dialog, the newest toast, a
 * shown banner ad, and intents sent outside since the last report. It also writes a PNG of the
 * screen with the dialog drawn over it. Touches go to whatever is on top: a showing dialog first,
 * then an activity Device opened, then the open drawer, then MainActivity.
 */
package ru.torvetra.mds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start: boots the phone (Device), launches MainActivity, prints the texts on the screen
 * and writes target/screen-N.png after each step. -Dsteps takes ';'-separated touches: a shown
 * text taps it ("long:" presses it long), "type:..." types into the shown field, "enter" sends it,
 * "menu" opens the drawer, "back" presses Back, "#id" taps the view of that id, "headset" presses the headset button, "wait:ms" lets that much
 * time pass.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launch {
    private MainActivity activity;
    /**
     * shot numbers the screenshots from 0. sent counts the Device.outside entries already printed,
     * so each report lists only new intents.
     */
    private int shot, sent;

    @Test
    public void start() throws Exception {
        activity = Device.launch();
        // The first pause gives background loads time to finish before the start is reported.
        pause(1500);
        report("start");
        String steps = System.getProperty("steps", "");
        // An empty property splits into one empty step, which is skipped, so only the start is
        // reported.
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            // Steps starting with wait: already advanced the clock themselves, so they get no
            // extra pause.
            pause(step.startsWith("wait:") ? 0 : 1500);
            report(step);
        }
    }

    private void perform(String step) {
        if (step.equals("menu")) {
            ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.left_drawer));
        } else if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Back cancels a showing dialog instead of reaching the activity.
            if (dialog != null && dialog.isShowing()) dialog.cancel();
            else activity.onBackPressed();
        } else if (step.equals("headset")) {
            // Sent as an ordered broadcast to the app's own package, carrying only a key-down
            // event.
            activity.sendOrderedBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                    .putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK)), null);
        } else if (step.startsWith("wait:")) {
            long ms = Long.parseLong(step.substring(5));
            // Time moves in 100 ms slices with a settle after each, so work due in between runs.
            // For example, "wait:250" runs slices at t = 0, 100 and 200, which is 300 ms in all.
            for (long t = 0; t < ms; t += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Device.settle();
            }
        } else if (step.startsWith("type:")) {
            // Takes the first shown EditText found depth-first under the current root.
            EditText field = find(root(), null, EditText.class);
            field.setText(step.substring(5));
        } else if (step.equals("enter")) {
            EditText field = find(root(), null, EditText.class);
            field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        } else if (step.startsWith("#")) {
            View view = root().findViewById(activity.getResources().getIdentifier(step.substring(1), "id", activity.getPackageName()));
            // The id name is resolved in the app's resources. When the root (a dialog, another
            // activity or the drawer) lacks it, MainActivity's own views are searched.
            if (view == null) view = activity.findViewById(activity.getResources().getIdentifier(step.substring(1), "id", activity.getPackageName()));
            view.performClick();
        } else {
            boolean longPress = step.startsWith("long:");
            String text = longPress ? step.substring(5) : step;
            // Matches the whole text exactly; buttons count too, being TextViews.
            View view = find(root(), text, TextView.class);
            if (view == null) throw new AssertionError("nothing shows \"" + text + "\"");
            touch(view, longPress);
        }
    }

    /** A row of a list is chosen through its list; anything else through its clickable ancestor. */
    private static void touch(View view, boolean longPress) {
        // Walks up from the view. The first AdapterView parent decides the row and its id;
        // otherwise the nearest clickable view takes a plain tap.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
                    if (list instanceof ListView) list.performItemClick(v, position, id);
                } else {
                    list.performItemClick(v, position, id);
                }
                return;
            }
            // A long press skips clickable ancestors, so outside any list it ends as a plain click
            // on the view itself.
            if (!longPress && v.isClickable()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        // Device.top is MainActivity unless an activity Device opened is still alive.
        if (Device.top() != activity) return Device.top().getWindow().getDecorView();
        View drawer = activity.findViewById(R.id.left_drawer);
        if (((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer)) return drawer;
        return activity.getWindow().getDecorView();
    }

    private static <T extends View> T find(View view, String text, Class<T> type) {
        // Hidden subtrees are skipped, so text inside a closed drawer or a gone view is never
        // matched.
        if (!view.isShown()) return null;
        // When text is given, type must be a TextView or a subclass of it, since the view is cast
        // to TextView for the comparison.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each 20 ms slice advances the looper clock, settles and draws the screen before
        // sleeping, keeping the app's clock roughly in step with wall time.
        while (System.currentTimeMillis() < end) {
            // The phone's clock runs on as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Device.settle();
            // and the screen is drawn, which moves on the drawer's slide
            View screen = ((MainActivity) MainActivity.context).getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void report(String step) throws Exception {
        System.out.println("== " + step);
        StringBuilder out = new StringBuilder();
        android.app.Activity top = Device.top();
        // Another activity on top is named in brackets before its texts.
        if (top != activity) out.append("  [").append(top.getClass().getSimpleName()).append("]\n");
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
        if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        if (com.appodeal.ads.Appodeal.bannerShown) System.out.println("  [banner ad]");
        for (; sent < Device.outside.size(); sent++) {
            android.content.Intent intent = Device.outside.get(sent);
            android.content.Intent inner = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            System.out.println("  [sent] " + intent.getAction() + " " + intent.getDataString()
                    + (inner == null ? "" : " of " + inner.getAction() + " " + inner.getDataString() + " " + inner.getExtras()));
        }
        View screen = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        if (dialog != null && dialog.isShowing()) {
            View shown = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // The dialog is centred by half the size difference: a 600×400 dialog over a 1000×2000
            // screen is drawn from (200, 800).
            canvas.translate((screen.getWidth() - shown.getWidth()) / 2f, (screen.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        File png = new File("target/screen-" + (shot++) + ".png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("  [screen] " + png.getPath());
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // An empty EditText prints its hint in parentheses, so an unfilled field still shows
            // up in the report.
            if (text.isEmpty() && view instanceof EditText) text = "(" + ((EditText) view).getHint() + ")";
            // Line breaks become spaces, keeping each shown text on one report line.
            if (!text.isEmpty()) out.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
