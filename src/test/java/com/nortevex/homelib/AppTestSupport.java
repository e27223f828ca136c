/*
 * Stands in for the device around the app under Robolectric. The sample expansion file is copied
 * into the external-storage obb folder for PACKAGE, and DataManager's copied database is deleted.
 * Either the sampleLibrary rule does this around each test or callers do it directly. Activities
 * are moved along by taking the intent an activity asked to start and building that activity. Time
 * is moved along by idling or advancing the main looper; waitFor mixes idling with real sleeps
 * because background tasks run on real threads.
 */
package com.nortevex.homelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.nortevex.homelib.app.CustomApplication;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the tests and the start runner: delivers the sample expansion file
 * where a device keeps it, follows started activities and waits for the app's background work.
 */
public final class AppTestSupport {
    public static final String PACKAGE = "com.nortevex.homelib2_free";
    /**
     * Its name is what CustomApplication.getObbFileName builds for version code 12.
     */
    public static final File SAMPLE_OBB = new File("target/obb/main.12." + PACKAGE + ".obb");
    /** DataManager's copy of the library database (its own path, on this machine's disk). */
    public static final File COPIED_DATABASE = new File("/data/data/" + PACKAGE + "/database/home_lib.sqlite");

    private AppTestSupport() {
    }

    public static File obbFolder() {
        // Mirrors a device's Android/obb/<package> folder under Robolectric's external storage
        // directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE);
    }

    public static File deliverExpansionFile() throws IOException {
        File target = new File(obbFolder(), SAMPLE_OBB.getName());
        target.getParentFile().mkdirs();
        // REPLACE_EXISTING lets repeated runs copy over a file left by an earlier one; a missing
        // SAMPLE_OBB makes Files.copy throw.
        Files.copy(SAMPLE_OBB.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    public static void deleteCopiedDatabase() {
        // A missing file is fine: delete just returns false, and the result is ignored.
        COPIED_DATABASE.delete();
    }

    /** Each test starts with the expansion file delivered and leaves no copied database behind. */
    public static TestRule sampleLibrary() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                // Deleting first makes each test start without a database copied by an earlier
                // one.
                deleteCopiedDatabase();
                deliverExpansionFile();
            }

            @Override
            protected void after() {
                deleteCopiedDatabase();
            }
        };
    }

    public static CustomApplication app() {
        // The cast holds only while the manifest names CustomApplication as the application class.
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is twenty seconds of wall-clock time, not fake time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything already queued on the main looper, such as results posted back by
            // background tasks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A real sleep lets background threads progress; the fake clock does not move here.
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStartedActivity(Activity from, Class<T> expected) {
        // Takes the intent off the started-activity queue, so a second call sees the next one or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent gives "got null" in the failure message.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        // setup() takes the new activity through create, start and resume with the same intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Lets the fake clock run on, as time passes on a device. */
    public static void passTime(long millis) {
        // Advances the fake clock and runs every task falling due within that time; passTime(10),
        // for example, runs anything posted with a delay of up to 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Presses a button of the dialog shown last; its listener runs on the main looper. */
    public static void clickDialogButton(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The looper is idled afterwards so that work the listener posted has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
