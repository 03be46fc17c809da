/*
 * Runs one Robolectric test from an ordinary main method to start the app the way a launcher
 * would, then prints what the screen shows and saves a picture of it. main hands the nested Start
 * class to JUnitCore and turns the outcome into the process exit code. Start finds the launcher
 * activity through the package manager rather than naming a class, starts it through AppHost, and
 * lays out the window at a fixed 480 by 800 size before reading rows or drawing.
 */
package com.torlelor.Junglesounds;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a launcher would, in Robolectric with the app's real services, prints what the
 * screen shows and writes a picture of it to target/screen.png.
 */
public final class Launcher {

    public static void main(String[] args) {
        // Any failure, including an exception thrown inside start, appears only as a printed trace
        // here, and the exit code is 1 unless every test passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            AppHost host = new AppHost();
            host.addTrackMedia(3000);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // The query is limited to the app's own package, so only its MAIN/LAUNCHER activities
            // are returned; get(0) throws if the manifest declares none, and the first match is
            // used when there are several.
            List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
            main.setClassName(host.app, launchers.get(0).activityInfo.name);
            // The class is loaded by name and narrowed with asSubclass, which throws
            // ClassCastException if the launcher activity is not an AppCompatActivity.
            Class<? extends AppCompatActivity> cls =
                    Class.forName(launchers.get(0).activityInfo.name).asSubclass(AppCompatActivity.class);
            AppCompatActivity activity = host.start(cls, main).get();

            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            View screen = activity.getWindow().getDecorView();
            // RecyclerView creates its row views only during layout, so the rows loop reads
            // nothing until measure and layout have run at the fixed size.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": "
                        + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            File file = new File("target/screen.png");
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder does not exist. The PNG quality argument has no effect because PNG is
            // lossless.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file.getAbsolutePath());
        }
    }
}
