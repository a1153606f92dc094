package com.mivorio.dev794332.app1024037;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.mivorio.dev794332.app1024037.stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs one player screen in the host (Robolectric) as its user starts it, from its
 * launcher entry, for a few seconds; writes a screenshot to target/&lt;screen&gt;.png and prints
 * what the list shows. Not a test (the normal run skips it):
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio585050
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The screen and the run length come from system properties (-Dscreen, -Dseconds), so
        // neither needs a rebuild.
        String screen = System.getProperty("screen", "Audio585050");
        Class<? extends Activity> activityClass;
        try {
            // Audio585050 becomes com.mivorio.dev794332.app1024037.Audio585050; asSubclass throws
            // ClassCastException if that class is not an Activity.
            activityClass = Class.forName(getClass().getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A missing class ends the run quietly instead of failing it.
            System.out.println(screen + " is not in the build yet: no screen can be started.");
            return;
        }
        // The host's part: the device's storage is mounted, its media player plays any source for
        // ten seconds, and the servers that the data's URLs point at answer on this machine.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(10000, 0) is a 10000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        StubServers servers = null;
        try {
            // A BindException leaves servers null; the run then goes on against whatever process
            // holds the fixed ports.
            servers = StubServers.start();
        } catch (BindException e) {
            System.out.println("The stand-in servers' ports are taken: another run serves them.");
        }
        try {
            run(screen, activityClass);
        } finally {
            if (servers != null) {
                servers.stop();
            }
        }
    }

    private void run(String screen, Class<? extends Activity> activityClass) throws IOException {
        // The launcher intent carries the action and categories a user's launch would;
        // setClassName then points it at the chosen screen, which need not be the launcher
        // activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch.setClassName(RuntimeEnvironment.getApplication(), activityClass.getName());
        // setup() drives create, start, post-create, resume and visible, so the window has a
        // laid-out size to draw.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Long.getLong reads -Dseconds, default 3; -Dseconds=5 gives ServiceHost.run(5000).
        ServiceHost.run(Long.getLong("seconds", 3) * 1000);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": \"" + activity.getTitle() + "\", screenshot " + file);
        RecyclerView list = findList(root);
        // Only rows currently attached to the RecyclerView are printed, that is the laid-out ones,
        // not every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<String>())));
        }
    }

    /**
     * Depth-first in child order, returning the first RecyclerView found.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> into) {
        // Invisible and gone TextViews are skipped; a TextView subclass such as a Button counts as
        // one text and is not descended into.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
