/*
 * Runs SetRingtoneService once for each of the ringtone, notification and alarm sounds on one
 * small FILE track with an empty folder. After each run it checks three things: that the matching
 * system setting points at a media store entry holding the track's bytes, that the entry's
 * RELATIVE_PATH is the matching standard folder, and that only the matching flag is set. It
 * finally checks that the three runs broadcast three successes and no error.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setsTheTrackAsEachOfTheThreeSounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Listens for both success and error broadcasts, so an error would show up in the final
        // comparison.
        List<String> replies = Host.localBroadcasts(context, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        byte[] bytes = {1, 2, 3, 4};
        File track = folder.newFile("chime.ogg");
        Files.write(track.toPath(), bytes);
        AudioItem item = new AudioItem(track.getPath(), "Chime", "", AudioItem.TrackType.FILE);
        ContentResolver resolver = context.getContentResolver();

        // The four arrays are parallel, and index i pairs a sound type with its setting, folder
        // and flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(context, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, types[i]);
            // Calls onHandleIntent directly on the created service so the work runs synchronously.
            // Idling the main looper then runs whatever the service posted there.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();

            // The setting holds a content Uri string, and reading that Uri back must return the
            // original four bytes.
            Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
            try (InputStream in = resolver.openInputStream(sound)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            try (Cursor row = resolver.query(sound, null, null, null, null)) {
                row.moveToFirst();
                assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                for (int j = 0; j < flags.length; j++)
                    assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
            }
        }
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET), replies);
    }
}
