/*
 * Run command that opens the activity named by the screen property (defaulting to Audio583194),
 * waits until its recycler has rows, and prints the title, each row's texts, the current track
 * with its times, and whether play and pause are shown. It then draws the window's decor view into
 * a bitmap and writes it as a PNG. The host is stopped in finally, even when launching or waiting
 * fails.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The run command, not a test: starts the screen named by -Dscreen through Robolectric as the
 * launcher would, lets its services run, prints what it shows and saves a PNG of it in
 * target/screens/ (see README). Surefire runs it only when asked for with -Dtest=RunScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio583194");
        Host host = new Host().serveMedia();
        try {
            // The class is looked up in this test's package, and asSubclass fails for a name that
            // is not an Activity.
            Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class), null).get();
            // Waits until the recycler has children, because before that the row printout would be
            // empty.
            host.await("the playlist", () -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
            System.out.println("Screen: " + name + "\nTitle: " + screen.getTitle());
            RecyclerView rows = screen.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getChildCount(); i++)
                System.out.println("Row " + (i + 1) + ": " + texts(rows.getChildAt(i)));
            System.out.println("Track: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
            System.out.println("Play " + shown(screen, R.id.play) + ", pause " + shown(screen, R.id.pause));
            View root = screen.getWindow().getDecorView();
            // The bitmap matches the decor view's size. Drawing into it relies on the NATIVE
            // graphics mode declared on the class.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            // Creates target/screens when it does not exist yet, so the stream below can open the
            // file.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        } finally {
            host.stop();
        }
    }

    /**
     * Returns a TextView's own text. For a group, it joins the non-empty texts of its children
     * depth first with " | ", so a row holding "Song" and "3:10" gives "Song | 3:10". Any other
     * view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty())
                all.append(all.length() > 0 ? " | " : "").append(text);
        }
        return all.toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
