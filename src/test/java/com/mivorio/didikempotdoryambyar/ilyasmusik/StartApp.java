/*
 * Launches each screen on a fresh AndroidHost at 360 by 640 dp, xhdpi, lays the window out at
 * display size, prints the toolbar title, the rows and the player bar, then draws the decor view
 * into a PNG. The PNG goes into the folder of the resource APK named in test_config.properties.
 * NATIVE graphics mode is what makes Canvas drawing give real pixels.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts each screen as the launcher does, with AndroidHost playing
 * Android's part for its services, prints what the screen shows and draws it to a PNG in the
 * build directory. It taps nothing. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void audio602584() throws Exception {
        show(new AndroidHost().launch(Audio602584.class, new Intent()).get());
    }

    @Test
    public void audio602586() throws Exception {
        show(new AndroidHost().launch(Audio602586.class, new Intent()).get());
    }

    private static void show(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // Measure and layout must come before the children are read or drawn; without them the
        // RecyclerView has no child rows to print.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName() + " ==\n");
        out.append("toolbar: ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // getItemCount counts the adapter's items, while the loop prints only rows laid out on
        // screen, so the two numbers can differ.
        out.append("rows (").append(rows.getAdapter().getItemCount()).append("):\n");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.append("  ").append(text(row.findViewById(R.id.title)))
                    .append(" | ").append(text(row.findViewById(R.id.description))).append('\n');
        }
        View bar = screen.findViewById(R.id.music_controls);
        // A bar that is missing or hidden is printed as "not shown" and is not walked.
        out.append("player bar:").append(bar == null || !bar.isShown() ? " not shown" : "");
        if (bar != null && bar.isShown())
            describe(bar, out);
        System.out.println(out.append('\n'));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Properties config = new Properties();
        // The properties are read from the test classpath; their android_resource_apk path
        // supplies the output folder.
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File dir = new File(config.getProperty("android_resource_apk")).getParentFile(); // the build directory
        File png = new File(dir, screen.getClass().getSimpleName() + ".png");
        try (OutputStream file = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("wrote " + png + "\n");
    }

    /** Each shown view of the player bar that has an id: its text, progress or just its name. */
    private static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown())
            return;
        // The bar itself is walked but not printed, and views without an id only pass the walk on
        // to their children.
        if (view.getId() != View.NO_ID && view.getId() != R.id.music_controls) {
            out.append("\n  ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView)
                out.append(": ").append(text(view));
            else if (view instanceof ProgressBar)
                out.append(": ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
            else if (view instanceof ImageView && !view.isEnabled())
                out.append(" (disabled)");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }

    private static String text(View view) {
        // A view that is hidden or has no text prints as "-".
        return view instanceof TextView && view.isShown() ? String.valueOf(((TextView) view).getText()) : "-";
    }
}
