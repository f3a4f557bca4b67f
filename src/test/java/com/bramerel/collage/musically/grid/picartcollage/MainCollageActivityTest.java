/*
 * Drives the home screen through Robolectric, from the privacy dialog to the editor launch. Each
 * image route, whether a gallery pick or a camera shot, must end in a SquareArtActivity request
 * that carries the image path, the session flag and a size cap, with the chooser panel hidden. The
 * tests also cover the storage permission prompt, the store link fallbacks, the two-press back
 * exit and the event log of the layout buttons. Helpers click a view and then drain the main
 * looper, so work the activity posts has run before each assertion.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.bramerel.collage.musically.grid.gallery.GalleryFragment;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.faceswap.changer.faceapp.gender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainCollageActivityTest {

    private MainCollageActivity home(boolean accepted, boolean granted) {
        // Without the privacyPolicy entry in the files directory, the activity shows its policy
        // dialog, as privacyDialogUntilAccepted checks.
        if (accepted) new File(RuntimeEnvironment.getApplication().getFilesDir(), "privacyPolicy").mkdirs();
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainCollageActivity.class).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int chooser(Activity a) {
        return a.findViewById(R.id.select_image_container).getVisibility();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x6 JPEG at quality 90 is tiny but decodable, and the camera path needs a decodable
        // file before it opens the editor.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void assertEditor(MainCollageActivity a, String path) {
        // Each call takes the next started-for-result intent off the queue, so it checks exactly
        // one launch.
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SquareArtActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(path, it.getStringExtra("selectedImagePath"));
        assertFalse(it.getBooleanExtra("isSession", true));
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // The cap is the longer display side, limited to 1500. A 480x800 display expects 800, and
        // a 1080x1920 display expects 1500.
        assertEquals(Math.min(1500, Math.max(dm.widthPixels, dm.heightPixels)), it.getIntExtra("MAX_SIZE", -1));
        assertEquals(View.GONE, chooser(a));
    }

    // Opens the chooser with the card, presses its gallery button and answers the request with uri.
    private static void pick(MainCollageActivity a, int card, Uri uri) {
        click(a, card);
        assertEquals(View.VISIBLE, chooser(a));
        // The gallery button hides the chooser before it sends its request.
        click(a, R.id.select_dialog_button_gallery);
        assertEquals(View.GONE, chooser(a));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Gallery requests use code 102 and camera requests use 54, both here and in the
        // permission prompts below.
        assertEquals(102, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        Intent target = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("image/*", target.getType());
        // receiveResult delivers the reply to the activity as if the system picker had returned
        // uri.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void privacyDialogUntilAccepted() {
        home(false, false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.acceptbtn).performClick();
        assertFalse(d.isShowing());
        // A second launch shows no new dialog, so the acceptance outlasts the first activity.
        home(false, false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void templatesFileAndFramesContentPickOpenEditor() throws Exception {
        MainCollageActivity a = home(true, true);
        File f = new File(a.getExternalFilesDir(null), "a.jpg");
        Files.write(f.toPath(), jpeg());
        // A file URI is passed through, so the editor gets the file's own path.
        pick(a, R.id.btn_templates, Uri.fromFile(f));
        assertEditor(a, f.getPath());

        Uri uri = Uri.parse("content://media/external/images/1");
        byte[] bytes = jpeg();
        // For a content URI the editor gets a copy: the stream registered here must land byte for
        // byte in picked_image in the cache directory.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        pick(a, R.id.btn_frames, uri);
        File copy = new File(a.getCacheDir(), "picked_image");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEditor(a, copy.getPath());
    }

    @Test
    public void cameraCaptureOpensEditorOnDecodablePhoto() throws Exception {
        MainCollageActivity a = home(true, true);
        click(a, R.id.btn_templates);
        click(a, R.id.select_dialog_button_camera);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(54, r.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The activity chooses where the camera writes, a pic.jpg passed in EXTRA_OUTPUT.
        assertTrue(out.getPath().endsWith("/pic.jpg"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null); // nothing written yet
        // An OK result with no decodable file at that path starts nothing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Files.write(new File(out.getPath()).toPath(), jpeg());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEditor(a, out.getPath());
    }

    @Test
    public void withoutPermissionPromptsAndEducates() {
        MainCollageActivity a = home(true, false);
        click(a, R.id.btn_templates);
        click(a, R.id.select_dialog_button_gallery);
        // Without the permission, the gallery button asks for it under the gallery code 102
        // instead of opening the chooser.
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, p.requestedPermissions);
        assertEquals(102, p.requestCode);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // When a rationale is due, the camera button first shows an explanation dialog and
        // requests nothing, so the last request is still the earlier 102.
        click(a, R.id.select_dialog_button_camera);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the dialog's positive button sends the request, now under the camera code 54.
        assertEquals(54, shadowOf(a).getLastRequestedPermission().requestCode);
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) // no chooser, no camera
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
    }

    /**
     * Registers an ACTION_VIEW handler for uri. With checkActivities on, startActivity fails for
     * any intent that has no handler.
     */
    private static void resolvable(Activity a, String uri) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), ri);
    }

    @Test
    public void storeFallsBackFromMarketToWebToToast() {
        MainCollageActivity a = home(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String market = "market://details?id=" + a.getPackageName();
        String web = "https://play.google.com/store/apps/details?id=" + a.getPackageName();
        // Neither link resolves, so no activity starts and the toast reports the failure.
        click(a, R.id.btn_store);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Can't open browser to go to store", ShadowToast.getTextOfLatestToast());
        resolvable(a, web);
        click(a, R.id.btn_store);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        // Once both links resolve, the market link wins over the web page.
        resolvable(a, market);
        click(a, R.id.btn_store);
        assertEquals(market, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backHidesChooserThenNeedsTwoPressesToExit() {
        MainCollageActivity a = home(true, true);
        click(a, R.id.btn_templates);
        // With the chooser open, back only closes it and shows no toast.
        a.onBackPressed();
        assertEquals(View.GONE, chooser(a));
        assertEquals(0, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_press_back), ShadowToast.getTextOfLatestToast());
        // The exit window is shorter than 2100 ms. After this wait the next press only repeats the
        // warning, and the press after that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // second press too late
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void gridOpensGalleryAndButtonsTrackEvents() {
        MainCollageActivity a = home(true, true);
        click(a, R.id.btn_frames);
        click(a, R.id.btn_grids);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.montagens_gallery_fragment_container)
                instanceof GalleryFragment);
        String log = "";
        // Each button logs one EventTracker entry in click order, and the grids button logs under
        // the name LayoutButton.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("EventTracker")) log += i.msg + ";";
        assertEquals("MainCollageActivity: MainCollageActivity_FrameButton;"
                + "MainCollageActivity: MainCollageActivity_LayoutButton;", log);
    }
}
