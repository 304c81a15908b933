/*
 * Launches the player activity under Robolectric with native graphics and prints a text picture of
 * the screen. It prints the toolbar title and one line per laid-out track row, with the activated
 * row marked "> ". It also prints the track title with its current and total time, and whether the
 * shuffle and repeat indicators show. The Host is built before the activity and run once after
 * setup, as in the other tests here. Last it draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG, printing a note instead of failing when that cannot be done.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches Audio596280 in Robolectric, prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio596280 activity = Robolectric.buildActivity(Audio596280.class).setup().get();
        host.run();
        System.out.println("Toolbar: " + activity.getTitle());
        // The rows are children of the recycler's first child, so only rows that are laid out get
        // listed.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println((row.isActivated() ? "> " : "  ") + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Shuffle indicator shown: " + activity.findViewById(R.id.indicator_shuffle).isShown()
                + ", repeat indicator shown: " + activity.findViewById(R.id.indicator_repeat).isShown());
        View root = activity.getWindow().getDecorView();
        try {
            // createBitmap throws for a zero width or height, and the catch below turns that into
            // a printed note, as it does a target folder that does not exist.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen: " + png.getAbsolutePath());
        } catch (Throwable e) {
            // Catches Throwable rather than Exception so that errors raised by native drawing are
            // reported too.
            System.out.println("Screen: not drawn here (" + e + ")");
        }
    }
}
