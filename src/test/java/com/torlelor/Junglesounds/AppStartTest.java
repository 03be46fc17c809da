/*
 * Checks that the launcher intent resolves to Audio225691 and that a fresh start shows the app
 * title, the five track rows and an empty now-playing area.
 */
package com.torlelor.Junglesounds;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheTrackList() {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The package manager's first match for MAIN with LAUNCHER in this package must be the
        // activity class.
        assertEquals(Audio225691.class.getName(),
                host.app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        Audio225691 activity = host.start(Audio225691.class, main).get();

        assertEquals("Junglesounds", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out by hand at 480x800 makes the RecyclerView create and bind its
        // row views, so the children can be counted.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(5, list.getChildCount());
        assertEquals("Jungle Drums", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Jungle Radio", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText());
        // With nothing played yet, the title shows the no_track string and both times read 0:00.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}
