/*
 * Finds the app's own launcher activity through the package manager and builds it with
 * Robolectric. It then drains the main looper and draws the decor view into an ARGB bitmap. The
 * PNG is named after the activity's simple class name.
 */
package com.bramerel.collage.musically.grid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app's launcher activity in Robolectric the way the launcher
 * does, lets it settle and writes what its window shows to a PNG. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so activities that other packages declare for
        // MAIN/LAUNCHER cannot match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match. With no launcher activity declared the list is empty and get(0)
        // throws.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Makes the intent explicit, so the activity receives the same intent a launcher would
        // send.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs the tasks the activity posted during startup, so the drawn window shows their
        // results.
        shadowOf(activity.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so this fails if the window was
        // never laid out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/screenshots/" + activityClass.getSimpleName() + ".png").getAbsoluteFile();
        // The result is ignored: mkdirs returns false when the folder already exists, and the
        // write below still works.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the file.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
