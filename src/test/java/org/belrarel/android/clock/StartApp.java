/*
 * Runs the main list screen under Robolectric with native graphics, waits for its rows to load,
 * prints each row's texts on one line, and saves a picture of the whole window as a PNG. It is a
 * JUnit test only so that the runner can host the activity, and it asserts nothing.
 */
package org.belrarel.android.clock;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.belrarel.android.clock.activities.ListLocationsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command, not a test: shows the main screen, prints its rows and writes a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric's clock starts in 1970: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setup drives the activity through create, start, resume and visible, so its views are
        // laid out.
        ListLocationsActivity activity = Robolectric.buildActivity(ListLocationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows load asynchronously. The main looper is drained up to 250 times, 20 ms apart, until
        // three rows exist, so the wait lasts about five seconds at most.
        for (int i = 0; i < 250 && adapter.getCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more drain, so that anything posted after the count was reached runs before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A fresh view is built for each row instead of reading the list's children, so rows
            // that are off screen are printed too.
            texts(adapter.getView(i, null, list), row);
            System.out.println(row);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws if that width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paints white first, so areas the window leaves transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        // The build.dir system property chooses the folder, and target is the default.
        File png = new File(System.getProperty("build.dir", "target"), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView) {
            // Joins texts in tree order with two spaces between them and none before the first.
            row.append(row.length() == 0 ? "" : "  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
