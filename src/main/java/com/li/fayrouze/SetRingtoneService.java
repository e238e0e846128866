package com.li.fayrouze;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the device's ringtone, notification or alarm sound (RINGTONE_TYPE, as
 * RingtoneManager's types). It copies the item's audio (a bundled asset under AUDIO_FOLDER, a
 * device file or a remote file) into the app's ringtones folder on external storage, adds the copy
 * to the media store as a sound of that kind and sets it as the default of that type. It answers
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.li.fayrouze.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.li.fayrouze.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.li.fayrouze.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            set = item != null && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent answer = new Intent(set ? RINGTONE_SET : ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(answer);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
        if (name == null || dir == null || item.getType().isLiveStream()) {
            return false;
        }
        dir.mkdirs();
        File file = new File(dir, name);
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
        } else if (item.getType().isLocal()) {
            in = new FileInputStream(item.getUri());
        } else {
            in = new URL(item.getUri()).openStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle().length() > 0 ? item.getTitle() : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before under the same name is registered once, with the new kind.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The ringtone manager ignores a sound it cannot read back from the media store.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
