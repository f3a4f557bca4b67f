/*
 * Home screen of the collage app: it loads a banner and an interstitial ad, wires each menu button
 * to the gallery, the saved collages, the image selector or the store, and on first launch shows a
 * privacy dialog whose accept button creates a marker directory. Images come from the picker's
 * listener or a camera result, end up in imagePicker.selectedImagePath, and are handed to an
 * editor activity by openSquareArt. The static frameMode flag, set by the frame and template
 * buttons, decides which editor class openSquareArt starts. Back presses go to the selector first,
 * then the gallery fragment or dialog, and then to a press-twice-to-exit check.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.faceswap.changer.faceapp.gender.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.ScreenUtils;
import com.bramerel.collage.musically.grid.crop.ImageSizeChecker;
import com.bramerel.collage.musically.grid.gallery.GalleryDialog;
import com.bramerel.collage.musically.grid.gallery.GalleryFragment;
import com.bramerel.collage.musically.grid.picker.EventTracker;
import com.bramerel.collage.musically.grid.picker.ImagePicker;
import com.bramerel.collage.musically.grid.picker.ViewSelector;
import com.bramerel.collage.musically.grid.registry.CustomActivityRegistry;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;

import java.io.File;

public class MainCollageActivity extends AppCompatActivity {

    /**
     * Only onBackPressed assigns this, so button handlers may pass null here and openSelector then
     * looks up the container itself.
     */
    View selectImageContainer;
    /**
     * Created lazily by createViewSelector on the first openSelector call or back press.
     */
    ViewSelector selector;
    /**
     * Built in onCreate and rebuilt in onActivityResult if it is null; its selectedImagePath is
     * the path openSquareArt sends to the editor.
     */
    public ImagePicker imagePicker;
    /**
     * Static, so it outlives this instance; the frame button sets it to true, the template button
     * sets it to false, and openSquareArt reads it.
     */
    private static boolean frameMode = false;
    /**
     * Set by the first back press that would exit; ExitResetTask clears it 2000 ms later, and a
     * second press inside that window finishes the activity.
     */
    boolean exitPending = false;
    private Handler handler;
    /**
     * One task instance, reused for every delayed reset.
     */
    private final Runnable exitResetTask = new ExitResetTask();
    private GalleryFragment galleryFragment;
    /**
     * Loaded once in onCreate, then passed to EventTracker and CollageFactory calls.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;


    // The presence of this directory records that the privacy policy was accepted
    public boolean isThereDir() {
        String path = getFilesDir().getAbsolutePath() + File.separator
                + "privacyPolicy";
        File projDir = new File(path);
        // Only existence is checked; the directory's contents are never read.
        if (!projDir.exists())
            return false;
        else
            return true;
    }

    /**
     * Returns false when the directory was missing and mkdirs was called, and true when it already
     * existed; the accept handler ignores the result.
     */
    public boolean makeDir() {
        String path = getFilesDir().getAbsolutePath() + File.separator
                + "privacyPolicy";
        File projDir = new File(path);
        if (!projDir.exists()) {
            projDir.mkdirs();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The dialog can't be closed with back or an outside touch, so the accept button is the only
     * way to dismiss it.
     */
    public void showPrivacyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Welcome to our software");
        // The window feature is requested before setContentView, because window features must be
        // set before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_loading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);//keep the dialog open when touching outside it
        dialog.show();
        final TextView mTxtView = (TextView) dialog.findViewById(R.id.textView3);
        mTxtView.setText(Html.fromHtml("<a href=\"https://privacy.example/policy\">Privacy Policy and Terms</a> "));
        // Without LinkMovementMethod the HTML anchor would be styled as a link but would not
        // respond to taps.
        mTxtView.setMovementMethod(LinkMovementMethod.getInstance());
        View dialogButton = dialog.findViewById(R.id.acceptbtn);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing the marker before closing makes isThereDir return true on later
                // launches, so the dialog is not shown again.
                makeDir();
                dialog.cancel();
            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.fragment_main);

        // Loading starts here so the button handlers below pass an ad that has already been
        // requested.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstital_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        adView = (AdView) findViewById(R.id.adv_home);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        TextView title = (TextView) findViewById(R.id.txt_fragment_main_title);
        ScreenUtils.styleTitle(this, title);

        findViewById(R.id.btn_grids).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track(interstitialAd, MainCollageActivity.this, "MainCollageActivity_LayoutButton");
                 // All flags are false, so openCollageEditor uses request code 112 and puts the
                 // gallery in DEFAULT_MODE.
                 openCollageEditor(false, false,false);
            }
        });

        findViewById(R.id.btn_templates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track(interstitialAd, MainCollageActivity.this, "MainCollageActivity_SquareButton");
                // Clearing the flag makes openSquareArt launch SquareArtActivity rather than the
                // registered frame activity.
                frameMode = false;
                openSelector(selectImageContainer, v, v.getId(), ViewSelector.MODE_CONTAINER);
            }
        });

        findViewById(R.id.btn_shapes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track(interstitialAd, MainCollageActivity.this, "MainCollageActivity_ShapeButton");
                // isOpenFromHistory true and isSquareImages false map to request code 114, with
                // the shape view turned on.
                openCollageEditor(true, false,true);

            }
        });

        findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        findViewById(R.id.btn_mycollages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true and false map to request code 114 inside openCollages.
                openCollages(true, false);
            }
        });

        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventTracker.track(interstitialAd, MainCollageActivity.this, "MainCollageActivity_LayoutCircleButton");
                openCollageEditor(false, false,false);
            }
        });

        // The registry may return no frame button, so the listener is attached only when a view
        // comes back.
        View btnFrames = CustomActivityRegistry.getFrameButton(this);
        if (btnFrames != null) {
            btnFrames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.track(interstitialAd, MainCollageActivity.this, "MainCollageActivity_FrameButton");
                    // Setting the flag makes openSquareArt ask CustomActivityRegistry for the
                    // editor class.
                    frameMode = true;

                    openSelector(selectImageContainer, v, v.getId(), ViewSelector.MODE_CONTAINER);
                }
            });
        }
        // The picker is created before the privacy check, so it exists even while the dialog is
        // open.
        initImagePicker();
        if (!isThereDir()){
            showPrivacyDialog();
        }


    }

    /**
     * SelectionCallback calls this once the picker reports a choice; it measures the chosen file
     * against the screen-based maximum size, then opens the editor through openSquareArt.
     */
    private void handlePickedImage() {

        Point p = ImageSizeChecker.getImageSize(new File(imagePicker.selectedImagePath),
                ScreenUtils.getMaxImageSize(this, 1, 1500.0F));

        if (p != null && p.x == -1) {
            openSquareArt();
        } else {

            openSquareArt();
        }
    }

    /**
     * Builds the same fixed file every time: captureFromCamera passes it as EXTRA_OUTPUT and
     * onActivityResult rebuilds it to find the photo, so both sides must agree, and each capture
     * replaces the previous one.
     */
    private Uri createCameraImageUri() {
        File f = new File(Environment.getExternalStorageDirectory(),
                "pic.jpg");
        return Uri.fromFile(f);
    }

    /**
     * MODE_ITEM forwards a click to the selector's onItemClick, MODE_CONTAINER shows the selector
     * over the target, and any other sourceType does nothing.
     */
    void openSelector(View target, View sourceView, int sourceId, int sourceType) {
        if (target == null) {
            target = findViewById(R.id.select_image_container);
        }
        if (selector == null) {
            createViewSelector();
        }
        if (selector != null) {
            if (sourceType == ViewSelector.MODE_ITEM) {
                selector.onItemClick(target, sourceView, sourceId);
            }
            if (sourceType == ViewSelector.MODE_CONTAINER) {
                selector.show(target);
            }
        }
    }

    /**
     * The two flags pick the permission request code: false/false gives 112, true/false gives 114,
     * false/true gives 115 and true/true gives 116; for example, the my-collages button passes
     * true and false and gets 114.
     */
    public void openCollages(boolean isOpenFromHistory, boolean isCircle) {

        int requestId = 112;
        if (isOpenFromHistory && !isCircle) {
            requestId = 114;
        } else if (!isOpenFromHistory && isCircle) {
            requestId = 115;
        } else if (isOpenFromHistory && isCircle) {
            requestId = 116;
        }

        // Runtime permissions start at API 23 (M), so older devices skip the check; on newer ones
        // the collages open only if storage permission is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkStoragePermission(requestId)) {
            // Raising the container puts the fragment shown next above the home screen buttons.
            findViewById(getContainerId()).bringToFront();

            CollageFactory.showMyCollages(this, getContainerId(), interstitialAd, true);

        }

    }

    /**
     * Uses the same request code mapping as openCollages, with isSquareImages in place of
     * isCircle; setShapeView is passed straight to the fragment.
     */
    public void openCollageEditor(boolean isOpenFromHistory, boolean isSquareImages, boolean setShapeView) {
        int requestId = 112;
        if (isOpenFromHistory && !isSquareImages) {
            requestId = 114;
        } else if (!isOpenFromHistory && isSquareImages) {
            requestId = 115;
        } else if (isOpenFromHistory && isSquareImages) {
            requestId = 116;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkStoragePermission(requestId)) {
            findViewById(getContainerId()).bringToFront();

            galleryFragment = CollageFactory.showGallery(this, getContainerId(),
                    interstitialAd, true);
            galleryFragment.setOpenFromHistory(isOpenFromHistory);
            galleryFragment.setSquareImages(isSquareImages);
            galleryFragment.setShapeView(setShapeView);

            // Square-image galleries keep the mode the factory gave them, and all others are set
            // to DEFAULT_MODE.
            if (!isSquareImages) {

                galleryFragment.setMode(GalleryFragment.DEFAULT_MODE);
            }

        }
    }

    /**
     * Returns true only when write-storage permission is already granted; otherwise it shows the
     * rationale or requests the permission directly and returns false, so the caller skips its
     * action on this call.
     */
    public boolean checkStoragePermission(int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // This is true after an earlier denial where the user did not choose to block further
            // prompts; in that case an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionEducation(requestCode);

            } else {

                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
            result = false;
        }
        return result;
    }

    /**
     * The dialog can't be cancelled, and its OK button sends the permission request with the
     * caller's request code.
     */
    public void showPermissionEducation(final int requestCode) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.permission_education_title)
                .setMessage(R.string.permission_education_message)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat
                                        .requestPermissions(MainCollageActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                            }
                        }).show();
    }


    /**
     * myClickHandler passes 102 here, which matches the gallery branch of onActivityResult.
     */
    public void pickFromGallery(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkStoragePermission(requestCode)) {
            Intent intent = new Intent();

            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // If no app can handle the chooser intent, the ActivityNotFoundException is caught and
            // the user gets a short toast instead of a crash.
            try {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                        requestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getString(R.string.save_image_lib_no_gallery),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * myClickHandler passes 54 here, which matches the camera branch of onActivityResult.
     */
    public void captureFromCamera(int requestCode) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkStoragePermission(requestCode)) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraImageUri());
                startActivityForResult(cameraIntent, requestCode);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.photo_activity_no_camera),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void openSquareArt() {


        // The same maximum size used by the size checks is sent to the editor as MAX_SIZE.
        int maxSize = ScreenUtils
                .getMaxImageSize(this, 1, 1500.0F);


        Intent it;
        // In frame mode the registry's activity is used, falling back to SquareArtActivity when
        // the registry returns null.
        if (frameMode) {
            Class activityClass = CustomActivityRegistry.getFrameActivityClass();
            if (activityClass == null) {
                activityClass = SquareArtActivity.class;
            }
            it = new Intent(getApplicationContext(), activityClass);
        } else {
            it = new Intent(getApplicationContext(),
                    SquareArtActivity.class);
        }

        // The path comes from imagePicker, so a gallery pick or camera result must have set it
        // before this runs.
        it.putExtra("selectedImagePath", imagePicker.selectedImagePath);
        it.putExtra("isSession", false);
        it.putExtra("MAX_SIZE", maxSize);
        ScreenUtils.prepareEditorLaunch(this);
        startActivityForResult(it, 45);
    }


    void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception e) {
                Toast.makeText(this, "Can't open browser to go to store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void initImagePicker() {
        imagePicker = new ImagePicker(this);
        // SelectionCallback forwards each pick to handlePickedImage.
        imagePicker.setPickListener(new SelectionCallback());
    }

    void createViewSelector() {
        this.selector = new ViewSelector(this);
    }


    /**
     * Each branch first forwards the click to the selector as MODE_ITEM; the gallery and camera
     * buttons then start their pickers with codes 102 and 54.
     */
    public void myClickHandler(View v) {
        int id = v.getId();
        if (id == R.id.select_dialog_button_gallery) {
            openSelector(selectImageContainer, v, id, ViewSelector.MODE_ITEM);
            pickFromGallery(102);
        } else if (id == R.id.select_dialog_button_camera) {

            openSelector(selectImageContainer, v, id, ViewSelector.MODE_ITEM);
            captureFromCamera(54);
        } else if (id == R.id.select_image_container) {
            openSelector(selectImageContainer, v, id, ViewSelector.MODE_ITEM);
        }
    }


    /**
     * Here it always returns true; if an override returned false, onBackPressed would finish at
     * once without the press-twice check.
     */
    public boolean canExitOnBack() {
        return true;
    }

    class SelectionCallback implements ImagePicker.PickListener {
        @Override
        public void onImagePicked() {
            handlePickedImage();
        }
    }

    /**
     * onCreate does not use this; openCollages, openCollageEditor and the fragments they show use
     * this container.
     */
    protected int getContainerId() {
        return R.id.montagens_gallery_fragment_container;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker is rebuilt here if it is null, so the result branches below can use it.
        if (imagePicker == null) {
            initImagePicker();
        }

        if (requestCode == 102) {

            if (resultCode == RESULT_OK) {

                imagePicker.onGalleryResult(data);
            }
        } else if (requestCode == 54) {

            if (resultCode == RESULT_OK) {
                // The camera writes to the EXTRA_OUTPUT file, so the returned intent is not read
                // and the path comes from rebuilding the same fixed URI.
                Uri output = createCameraImageUri();

                imagePicker.selectedImagePath = output.getPath();

                if (imagePicker.selectedImagePath != null) {

                    Point p = ImageSizeChecker.getImageSize(new File(imagePicker.selectedImagePath),
                            ScreenUtils.getMaxImageSize(this, 1, 1500.0F));
                    // The editor opens only when the size checker returns a point for the captured
                    // file.
                    if (p != null) {
                        openSquareArt();
                    }

                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The field is filled here on first use and then reused by later button handlers.
        if (selectImageContainer == null) {
            selectImageContainer = findViewById(R.id.select_image_container);
        }
        if (selector == null) {
            createViewSelector();
        }
        // Each handler can take the press: the selector first, then a visible gallery fragment,
        // then a visible gallery dialog, and only then the exit logic.
        if (!selector.handleBack(selectImageContainer)) {
            GalleryFragment galleryFragment = CollageFactory
                    .findGalleryFragment(this);
            if (galleryFragment != null && galleryFragment.isVisible()) {
                galleryFragment.handleBack();
            } else {
                GalleryDialog galleryDialog = CollageFactory
                        .findGalleryDialog(this);
                if (galleryDialog != null && galleryDialog.isVisible()) {
                    galleryDialog.handleBack();
                } else {
                    if (!canExitOnBack()) {
                        finish();
                    } else if (exitPending) {
                        finish();
                    } else {
                        // For example, a first press at 0 s arms the flag and shows the toast; a
                        // second press at 1.5 s finishes the activity, but a press at 2.5 s finds
                        // the flag cleared and shows the toast again.
                        exitPending = true;
                        Toast.makeText(this, R.string.save_image_lib_press_back,
                                Toast.LENGTH_SHORT).show();
                        // Each arming creates a new Handler on the main thread that posts the
                        // shared reset task.
                        handler = new Handler();
                        handler.postDelayed(exitResetTask, 2000);
                    }
                }
            }
        }
    }

    /**
     * Clears exitPending so that a later back press has to be repeated within the 2000 ms window
     * to exit.
     */
    class ExitResetTask implements Runnable {
        @Override
        public void run() {
            exitPending = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner's child views are removed and the ad view is destroyed so it does not outlive
        // the activity.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
    }

}
