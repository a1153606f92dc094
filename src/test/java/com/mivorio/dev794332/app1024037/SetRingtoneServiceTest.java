/*
 * Starts SetRingtoneService with an asset track and checks, through a local-broadcast receiver,
 * that it reports success and that the default notification sound now resolves to content
 * identical byte for byte to that asset. The receiver records each broadcast action in arrival
 * order, and the test calls ServiceHost.run repeatedly until a broadcast has been recorded or the
 * round limit runs out.
 */
package com.mivorio.dev794332.app1024037;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setsAssetTrackAsDefaultNotificationSound() throws Exception {
        final List<String> results = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        // Listening for ERROR too lets a failure show up as a wrong action list rather than only
        // as a missing broadcast.
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        final Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("track1.wav", "Track 1", "", PlayerType.ASSET));
        // The asset opened for the comparison at the end is this folder plus the item's file name,
        // track1.wav.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio585050/playlist_0");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        context.startService(intent);
        // At most 100 rounds, stopping as soon as either action has been recorded, so a service
        // that never answers fails at the assertion instead of blocking the run.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            ServiceHost.run(20);
        }

        // List.toString gives "[action]", so this demands exactly one RINGTONE_SET and no ERROR.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", results.toString());
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        assertArrayEquals(read(context.getAssets().open("Audio585050/playlist_0/track1.wav")),
                read(context.getContentResolver().openInputStream(uri)));
    }

    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
