/*
 * Handles one intent at a time on the IntentService worker thread. It reads the audio item, its
 * asset folder and the sound type from the extras. It copies the sound, from the app's assets or
 * from its URL, into the public folder for that type. It then inserts a media store row flagged
 * for that type and makes that row the system default. A failure at any step leaves the result as
 * ERROR, and each intent gets exactly one broadcast.
 */
package com.torlelor.Junglesounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder for its sound type, registers it with the media store as
 * that kind of sound and makes it the default. `type` is a RingtoneManager type: 1 ringtone,
 * 2 notification, 4 alarm. The outcome goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the default has been set, so every early exit
        // reports failure.
        String result = "com.torlelor.Junglesounds.SetRingtoneService.ERROR";
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra("com.torlelor.Junglesounds.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.torlelor.Junglesounds.SetRingtoneService.AUDIO_FOLDER");
            // A missing type extra means ringtone.
            int type = intent.getIntExtra("com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            if (item != null) {
                try {
                    Uri uri = setSound(item, folder, type);
                    // A null uri means the media store did not insert the row; the current default
                    // is then left unchanged.
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        result = "com.torlelor.Junglesounds.SetRingtoneService.RINGTONE_SET";
                    }
                } catch (IOException e) {
                    // Reported as ERROR below
                }
            }
        }
        // Sent on every path that returns normally, including a null intent or a missing item, so
        // a listener always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Returns the media store entry of the copied sound, or null when the insert fails.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm each have their own folder; every other type, including ringtone,
        // uses the ringtones folder.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        // The file takes the last path segment of the item's uri, so a file of the same name
        // already in the folder is overwritten.
        File file = new File(dir, new File(item.uri).getName());

        InputStream in;
        // Assets are opened from the app package under the given folder; anything else is fetched
        // as a URL.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            // If the output file cannot be opened, the outer finally still closes the input.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The MIME type comes from the file extension, so "song.mp3" gives audio/mpeg; an unknown
        // extension gives null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true for types 1, 2 and 4; any other type sets none of
        // them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
