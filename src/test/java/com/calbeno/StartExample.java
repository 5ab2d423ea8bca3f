/*
 * Walks through the app the way a person starting it would, to record screens rather than to
 * assert. It points the calbeno.server property at a local SiteServer, taps the chosen source in
 * Root, follows the intent Root started and builds that activity, then saves each screen and any
 * dialog still showing. settle pumps the main looper until the visible texts stop changing. save
 * then lays out and draws a decor view into a PNG and writes its texts via texts, which walks the
 * view tree. The server is stopped in a finally block whether the run ends early or fails.
 */
package com.calbeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import site.SiteServer;

/**
 * The start command (README, "Start"): does the host's part and no more. It starts the site stand-in,
 * launches Root, picks the source named by -Dsource (default id), starts the Main that Root hands on
 * to, and writes a screenshot (NN-name.png) and the visible texts (NN-name.txt) of each screen into
 * -Dstart.dir (default target/start). Not a test of the default run (its name matches no surefire
 * pattern): run it with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartExample {
    /**
     * Relative paths resolve against the working directory; the folder is created at the start of
     * the run.
     */
    private final File dir = new File(System.getProperty("start.dir", "target/start"));

    @Test
    public void start() throws Exception {
        String source = System.getProperty("source", "id");
        dir.mkdirs();
        SiteServer site = SiteServer.start(0);
        // The property is set before Root is built, so the app picks up the local server's URL
        // when it reads it.
        System.setProperty("calbeno.server", site.url());
        try {
            Root root = Robolectric.buildActivity(Root.class).setup().get();
            settle(root);
            save("1-root", root.getWindow().getDecorView());

            // Root's content view holds the source list as its first child, and a row's position
            // matches the name's index in Root.SOURCES.
            ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
            int position = Arrays.asList(Root.SOURCES).indexOf(source);
            // An unknown -Dsource name stops the run at once, with the valid names in the message.
            if (position < 0) throw new IllegalArgumentException("-Dsource: one of " + Arrays.toString(Root.SOURCES));
            // The click is made with a null view, and the position doubles as the row id.
            list.performItemClick(null, position, position);
            Intent next = shadowOf(root).getNextStartedActivity();
            System.out.println("Root started " + next.getComponent().getClassName());

            Class<? extends Activity> main;
            try {
                // If the class Root started cannot be loaded, a text note is written in place of
                // the screens and the run returns; the finally block still stops the server.
                main = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                write("2-main.txt", next.getComponent().getClassName() + " is not in the build yet.\n");
                return;
            }
            // Built from Root's intent, so the activity sees the extras Root put on it.
            Activity activity = Robolectric.buildActivity(main, next).setup().get();
            settle(activity);
            save("2-main", activity.getWindow().getDecorView());
            // Only a dialog that is still showing after settling is saved, as the third screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                save("3-dialog", dialog.getWindow().getDecorView());
            }
        } finally {
            site.stop();
            System.out.println("Screens written to " + dir.getAbsolutePath());
        }
    }

    /** Runs the main looper until the visible texts stay the same for 1.5 s (at most 20 s). */
    private static void settle(Activity activity) throws InterruptedException {
        String last = null;
        // stableSince is reset whenever the collected texts change. The loop ends once they have
        // stayed the same for 1500 ms, or 20000 ms after the start, whichever comes first.
        long stableSince = System.currentTimeMillis(), end = stableSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1500) {
            // idleFor moves Robolectric's main-looper clock on by 100 ms and runs whatever is due,
            // while the real sleep gives background threads time to deliver results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            StringBuilder now = new StringBuilder();
            texts(activity.getWindow().getDecorView(), now);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog's texts are part of the snapshot, so a dialog that is still filling
            // in also keeps the loop going.
            if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), now);
            if (!now.toString().equals(last)) {
                last = now.toString();
                stableSince = System.currentTimeMillis();
            }
        }
    }

    private void save(String name, View decor) throws Exception {
        // A decor that was never laid out has width 0, and Bitmap.createBitmap rejects a zero
        // size. Such a decor is measured and laid out to the display's exact pixel size first.
        if (decor.getWidth() == 0) {
            int w = decor.getResources().getDisplayMetrics().widthPixels;
            int h = decor.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        texts(decor, texts);
        write(name + ".txt", texts.toString());
    }

    /** The text of every shown TextView (buttons, titles, list rows ...), one a line. */
    private static void texts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips
        // whole hidden subtrees.
        if (!view.isShown()) return;
        // Empty TextViews are skipped so the text file holds no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void write(String name, String text) throws Exception {
        // Writes UTF-8 and replaces a file of the same name left by an earlier run.
        try (PrintWriter out = new PrintWriter(new File(dir, name), StandardCharsets.UTF_8)) {
            out.print(text);
        }
        // The text is also printed, so the run's log shows each screen's content.
        System.out.println("--- " + name + "\n" + text);
    }
}
