/*
 * Handles each request on the IntentService's worker thread, one after another. It reads the
 * track, its asset folder and the sound type from the intent, and picks the shared folder and the
 * media-store flags from the type. It then copies the bytes in and sets the new row's URI as the
 * default. From Android Q the row is inserted first and written through the resolver; before Q the
 * file is written first and the row then points at it.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset in the playlist's folder, a file or a URL) into the media store, in the
 * shared Ringtones, Notifications or Alarms folder, and sets it as the default sound of that type. Answers with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.solmetix.nofinasia.offline2019.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.solmetix.nofinasia.offline2019.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.solmetix.nofinasia.offline2019.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setActualDefaultRingtoneUri succeeds. Any
        // IOException or RuntimeException, such as one from a missing item, leaves it unchanged.
        String reply = BROADCAST_ERROR;
        try {
            // Any type other than alarm or notification goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // For a uri such as "music/song.mp3", the file is named "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each of the three known types sets exactly one flag; any other type sets none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and gives it its type by its name.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), resolver.openOutputStream(uri));
            } else {
                // Before that, the app writes the file itself, with the storage permission the screens ask for.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                // Guessed from the extension; null when the extension is unknown.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
            // Needs the WRITE_SETTINGS permission. Without it, a SecurityException lands in the
            // catch and the reply stays ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers must list CATEGORY_DEFAULT in their filter as well as the action, because a
        // filter rejects an intent that has a category the filter lacks.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are checked first and read relative to folder: folder "tracks" with uri "a.mp3"
        // opens "tracks/a.mp3", while a null or empty folder opens uri from the asset root.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // Any uri with a scheme goes through URL; everything else is opened as a local file path.
        if (item.uri.contains("://"))
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // Both streams are closed here even when the copy fails, so callers hand over ownership of
        // both.
        try (InputStream in = source; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
