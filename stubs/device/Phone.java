// The start: plays the phone and the app's caller. It registers the media store stand-in, launches
// MainActivity, runs the calls given by -Dsave, -Dscan and -Dname, prints each result, then destroys it.
package device;

import android.os.Environment;
import android.provider.MediaStore;

import jaltatro.dix.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String saves = System.getProperty("save");
        if (saves != null) {
            // SOURCE|TITLE|ARTIST|ALBUM|NUMBER|EXTENSION|MIME, several separated by ';'.
            for (String save : saves.split(";")) {
                String[] part = save.split("\\|", -1);
                System.out.println("saved: " + activity.saveTrack(part[0], part[1], part[2], part[3], Integer.parseInt(part[4]), part[5], part[6]));
            }
        }
        String scan = System.getProperty("scan");
        if (scan != null) {
            File directory = new File(scan).isAbsolute() ? new File(scan) : new File(Environment.getExternalStorageDirectory(), scan);
            for (Object track : activity.collectTracks(directory.getPath())) {
                System.out.println("track: " + track);
            }
        }
        String name = System.getProperty("name");
        if (name != null) {
            System.out.println("name: " + MainActivity.sanitizeName(name));
        }
        controller.destroy();
        System.out.println("executors shut down: " + (activity.executor.isShutdown() && activity.backgroundExecutor.isShutdown()));
    }
}
