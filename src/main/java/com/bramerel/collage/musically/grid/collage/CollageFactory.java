/*
 * Puts one of two gallery fragments into a host container, reusing the instance the fragment
 * manager already holds under that fragment's tag. showGallery and showMyCollages flush pending
 * transactions, look the fragment up by tag, and hand either the found one or a new one to show.
 * show passes on the interstitial settings, then adds, re-shows or leaves the fragment, and
 * executes the transaction at once, so every public entry returns a fragment that is already
 * added.
 */
package com.bramerel.collage.musically.grid.collage;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.gallery.GalleryDialog;
import com.bramerel.collage.musically.grid.gallery.GalleryFragment;

/**
 * Shows the photo gallery and My collages in the home screen's container. Each has its own tag,
 * since GalleryDialog is also a GalleryFragment.
 */
public class CollageFactory {
    /**
     * The finders cast whatever is registered under these tags, so each tag must only ever be used
     * for its own type.
     */
    private static final String GALLERY_TAG = "gallery_fragment";
    private static final String MY_COLLAGES_TAG = "my_collages_fragment";

    public static GalleryFragment showGallery(FragmentActivity activity, int containerId,
                                              InterstitialAd interstitialAd, boolean showAd) {
        // A removal still pending from handleBack must land first, or the leaving fragment is reused.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Null on first use or after handleBack's removal has run; a new fragment is then created.
        GalleryFragment fragment = findGalleryFragment(activity);
        return show(activity, containerId, fragment != null ? fragment : new GalleryFragment(),
                GALLERY_TAG, interstitialAd, showAd);
    }

    public static GalleryDialog showMyCollages(FragmentActivity activity, int containerId,
                                               InterstitialAd interstitialAd, boolean showAd) {
        activity.getSupportFragmentManager().executePendingTransactions();
        GalleryDialog dialog = findGalleryDialog(activity);
        return show(activity, containerId, dialog != null ? dialog : new GalleryDialog(),
                MY_COLLAGES_TAG, interstitialAd, showAd);
    }

    public static GalleryFragment findGalleryFragment(FragmentActivity activity) {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(GALLERY_TAG);
    }

    public static GalleryDialog findGalleryDialog(FragmentActivity activity) {
        return (GalleryDialog) activity.getSupportFragmentManager().findFragmentByTag(MY_COLLAGES_TAG);
    }

    private static <T extends GalleryFragment> T show(FragmentActivity activity, int containerId, T fragment,
                                                      String tag, InterstitialAd interstitialAd, boolean showAd) {
        // Runs on every call, also for a reused fragment, so the latest showAd wins.
        fragment.setInterstitial(interstitialAd, showAd);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Three cases: not yet added, so add it with the tag; added but hidden, so show it; added
        // and visible, so the transaction stays empty and nothing changes.
        if (!fragment.isAdded()) {
            transaction.add(containerId, fragment, tag);
        } else if (fragment.isHidden()) {
            transaction.show(fragment);
        }
        transaction.commit();
        // Executed now so the caller's setters reach a fragment that is already in place.
        manager.executePendingTransactions();
        return fragment;
    }
}
