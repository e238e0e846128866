/*
 * Drives SetRingtoneService the way the host runs an IntentService, using an intent built the way
 * a screen builds it, and reads the outcome from the last broadcast the app sent. A provider
 * registered under the media store authority records every inserted row under the uri it returns.
 * A test can then follow the default sound uri that RingtoneManager reports back to that row and
 * check its file path, flags and title. The rows live in a static map that is cleared before each
 * test.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SetRingtoneService handed a screen's intent as the host hands it to an IntentService, with the
 * host's media store played by a small provider that keeps what is inserted.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the host's media store: each inserted row is kept under its new uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so a test can read the rows without holding the provider instance that
         * Robolectric creates.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one: the first insert gets id 1 and the second gets id
            // 2. Rows leave only through clear, so ids never repeat within a test.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // No type is reported and no rows are ever returned; the tests here depend only on
            // inserts.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerTheMediaStore() {
        // Cleared first because the static map outlives each test instance.
        MediaStoreProvider.rows.clear();
        // Resolver calls on media store uris now reach this provider instead of a real media
        // store.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Returns the action of the newest broadcast. If nothing was broadcast, sent.get(-1) throws
     * and the test fails.
     */
    private String setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Tone E4", "", TrackType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio72647");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // create then handleIntent runs the work on the test thread, so all inserts and settings
        // are in place on return.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts, so broadcasts sent earlier in the run are ignored.
        Intent answer = sent.get(sent.size() - 1);
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer.getAction();
    }

    @Test
    public void setsABundledItemAsTheNotificationSound() {
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound("second_tone.wav", RingtoneManager.TYPE_NOTIFICATION));

        // The default setting holds the uri that insert returned, so it keys straight into rows.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        ContentValues row = MediaStoreProvider.rows.get(sound);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy keeps the item's file name inside the app's external Ringtones directory.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "second_tone.wav"), copy);
        // More than 44 bytes means the copy holds data past a canonical WAV header.
        assertTrue(copy.length() > 44);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("Tone E4", row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void anItemWhoseAudioCannotBeReadEndsInError() {
        // missing.wav is not among the bundled items, so reading it fails and the service
        // broadcasts ERROR.
        assertEquals(SetRingtoneService.ERROR, setSound("missing.wav", RingtoneManager.TYPE_ALARM));
        // The alarm default is left unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
