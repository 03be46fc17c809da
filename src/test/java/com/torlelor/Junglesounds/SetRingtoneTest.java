package com.torlelor.Junglesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Row menu groups 1-3 (ringtone, notification, alarm) through the real activity and
 * SetRingtoneService. Rows: 0 Jungle Drums and 1 Rain Forest assets, 3 Birdsong remote, 4 live.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * setUp grants this permission and the permission test denies it again; it is also the
     * permission name placed in the answers to permission requests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    private Audio225691 activity;
    private Media media;
    private HttpServer server;
    /**
     * Holds only the last part of each result action, in the order received, for example
     * "RINGTONE_SET".
     */
    private final List<String> results = new ArrayList<>();

    /** MediaStore's provider, keeping the inserted rows; row n is ".../n". */
    public static class Media extends ContentProvider {
        /**
         * Every inserted ContentValues is kept; nothing is ever removed, and query returns null.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the count after adding, so the first insert returns .../1 and the third
            // returns .../3, which lets assertSet predict the default URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The provider is registered under the "media" authority before the activity starts, so
        // the app's MediaStore inserts reach it.
        media = Robolectric.setupContentProvider(Media.class, "media");
        host = new AppHost();
        shadowOf(host.app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity starts after storage is granted and mounted, so each test changes only the
        // state it is testing.
        activity = host.start(Audio225691.class, new Intent()).get();
        IntentFilter filter = new IntentFilter("com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.torlelor.Junglesounds.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The regex removes everything up to the last dot, so "…SetRingtoneService.ERROR"
                // is recorded as "ERROR".
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // The server is stopped after each test that made one, which frees port 8765 for the
            // next test.
            server.stop(0);
        }
    }

    @Test
    public void eachSoundIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        byte[] birdsong = "remote birdsong".getBytes();
        // The server binds to loopback port 8765 and answers /birdsong.ogg with fixed bytes, so
        // the download of the remote row can be compared byte for byte.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/birdsong.ogg", exchange -> {
            exchange.sendResponseHeaders(200, birdsong.length);
            exchange.getResponseBody().write(birdsong);
            exchange.close();
        });
        server.start();

        assertSet(1, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "Jungle Drums", asset("jungle_drums.ogg"));
        assertSet(2, 1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "Rain Forest", asset("rain_forest.ogg"));
        // Row 3 is the remote track, so the alarm sound is downloaded from the server above rather
        // than copied from assets.
        assertSet(3, 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "Birdsong", birdsong);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void failedDownloadAnswersErrorAndKeepsTheDefault() {
        // No server is running, so downloading the remote row fails; the service sends ERROR and
        // the notification default stays null.
        select(2, 3);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() {
        // Row 4 is the live stream, which cannot be set as a sound.
        select(2, 4);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With PHONE_TYPE_NONE the device cannot place calls, so a ringtone is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone cannot be set on a device that cannot place calls", ShadowToast.getTextOfLatestToast());
        // With read-only storage the copy has nowhere to go, so the alarm is refused before
        // anything is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage is available",
                ShadowToast.getTextOfLatestToast());
        // Each refusal shows only its toast; no row is inserted and no result is broadcast.
        assertTrue(media.rows.isEmpty() && results.isEmpty());
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedAndARefusalDropsTheRequest() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS errored, the alarm set first asks through a dialog, and its positive
        // button opens the system write-settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.getAction());
        assertEquals("package:com.torlelor.Junglesounds", screen.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        // After returning from write-settings, the storage permission is requested with request
        // code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A refused permission: the settings screen's result no longer resumes the set
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // Granting storage and returning from the settings screen after the refusal still inserts
        // nothing, so the refusal dropped the pending set.
        resumeWithStorage();
        assertTrue(media.rows.isEmpty());

        // A cancelled rationale: the same
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag set, a rationale dialog appears first; cancelling it drops the
        // set, the same as a refusal.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        resumeWithStorage();
        assertTrue(media.rows.isEmpty());

        // A granted permission sets the sound
        shadowOf(host.app).denyPermissions(STORAGE);
        // Without a rationale the permission is requested directly, and granting it sets the sound
        // and sends one RINGTONE_SET.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        select(3, 0);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("[RINGTONE_SET]", results.toString());
    }

    private void answerStorageRequest(int result) {
        // Robolectric sends a permission request as an activity started for result, so the answer
        // returns as a result carrying the permission names and results.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.settle();
    }

    /** Returns from the write-settings screen with storage granted; only a pending set goes on. */
    private void resumeWithStorage() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The request code 50 and the granted permission are supplied by the test itself;
        // insertions happen only if a set is still waiting.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
    }

    private void assertSet(int group, int row, int type, String folder, String flag, String title, byte[] content)
            throws Exception {
        select(group, row);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default must point at the last inserted row. For example, on the second call two
        // rows exist, so it must be EXTERNAL_CONTENT_URI/2.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()), uri);
        ContentValues values = media.rows.get(media.rows.size() - 1);
        for (String column : new String[] {MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
            // Only the column named by flag may be true; the other two must be false, so one set
            // never marks a sound for more than one use.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for its type, for example the Alarms
        // directory for an alarm, and hold exactly the source bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(String name) throws Exception {
        // Reads the asset's raw bytes from the app's Audio225691 asset folder, for comparison with
        // the copied file.
        try (InputStream in = host.app.getAssets().open("Audio225691/" + name)) {
            return in.readAllBytes();
        }
    }

    private void select(int group, int row) {
        // The row goes in as the item id and the action as the group id, which is how the activity
        // reads a row menu choice.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }
}
