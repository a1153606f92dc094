/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type, and calls store to copy the audio and register it in the media store. It then
 * points the system default for that type at the returned uri. A null intent, a missing item or
 * url, or any IOException or RuntimeException leaves the result at ERROR. Exactly one local
 * broadcast is sent for every intent, whether it succeeds or fails.
 */
package com.mivorio.dev794332.app1024037;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm. The track's audio (an asset
 * from the playlist folder, or a remote file) is copied to the matching public folder on external
 * storage and into the media store, and made the default for the type; RINGTONE_SET or ERROR is
 * then broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra holding the AudioItem as a parcelable.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_ITEM";
    /**
     * Intent extra naming the asset folder that an asset item's url is relative to; empty or
     * absent means the assets root.
     */
    public static final String AUDIO_FOLDER = "com.mivorio.dev794332.app1024037.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Intent extra holding a RingtoneManager TYPE_ value; TYPE_RINGTONE is used when it is absent.
     */
    public static final String RINGTONE_TYPE = "com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are local broadcast actions; listeners register for these strings
     * through LocalBroadcastManager.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev794332.app1024037.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev794332.app1024037.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so any path that does not finish both store and setting the default
        // reports failure.
        String result = ERROR;
        if (intent != null) {
            final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                // An item without a url has nothing to copy, so it falls through to the ERROR
                // broadcast.
                if (item != null && item.url != null) {
                    // If the system refuses the settings write, it throws a SecurityException,
                    // which is a RuntimeException, so it also ends in ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type,
                            store(item, intent.getStringExtra(AUDIO_FOLDER), type));
                    result = RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Sent outside the null check, so a caller waiting for an answer always gets one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the item's audio into the public folder of the type, through the media store from
     * Android 10 on and as a file before, and returns its media store uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // ringtones folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3"; a
        // url with no path segment gives "ringtone".
        final String lastSegment = Uri.parse(item.url).getLastPathSegment();
        final String name = lastSegment != null ? lastSegment : "ringtone";
        // The MIME type is guessed from the name's extension; an unknown extension gives null and
        // falls back to audio/mpeg below.
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The flags follow the type. A type other than the three named leaves all three false,
        // though the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        final OutputStream out;
        // From Android 10 on, the row is inserted first with DISPLAY_NAME and RELATIVE_PATH, and
        // the media store places the file and hands back a stream to it. Before that, the file is
        // written directly and its row is added after the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert leaves out as null, which the check below turns into an IOException.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; a folder that can't be made shows up as a
            // FileNotFoundException when the stream is opened.
            dir.mkdirs();
            file = new File(dir, name);
            // An existing file of the same name in the folder is overwritten.
            out = new FileOutputStream(file);
        }
        if (out == null) {
            throw new IOException("The media store did not take " + name);
        }

        final InputStream in;
        // Asset items open from the app's assets, under folder when one is given: folder "tracks"
        // and url "a.mp3" open "tracks/a.mp3". Other items are read from their url over the
        // network.
        try {
            in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                // Copies in 8 KiB chunks until read returns -1.
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when the copy throws, with the input closed before
                // the output.
                in.close();
            }
        } finally {
            out.close();
        }

        // file is set only on the path before Android 10, so only there is the row added after the
        // copy.
        if (file != null) {
            // A file set before is already in the media store; its old row is replaced.
            final String path = file.getAbsolutePath();
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // The delete matches rows by their DATA path, so it removes only rows for this exact
            // file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // DATA tells the media store where the file that was already written lies.
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
        }
        // From Android 10 on this is the uri from the first insert; before that, it is the uri
        // from the insert after the copy.
        return uri;
    }
}
