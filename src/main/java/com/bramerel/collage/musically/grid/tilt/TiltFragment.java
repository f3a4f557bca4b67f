/*
 * Shows a TiltView over the supplied bitmaps, with three mode buttons (none, radial, linear) plus
 * OK and cancel. OK hands the view controller's current state to the listener, and cancel reports
 * onCancel. onCreateView reads bitmap, overlayBitmap and tiltState when it builds the TiltView, so
 * setBitmaps and setTiltState take effect only if called before the view is created. The buttons
 * array links each mode's getIndex to its button for highlighting.
 */
package com.bramerel.collage.musically.grid.tilt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.faceswap.changer.faceapp.gender.R;

public class TiltFragment
extends Fragment {
    public Bitmap bitmap;
    public Bitmap overlayBitmap;
    /**
     * Set through setListener. The cancel paths skip the call when this is null.
     */
    TiltListener listener;
    TiltView tiltView;
    /**
     * Passed to the TiltView at creation and used to choose which mode button starts highlighted.
     */
    TiltState tiltState;

    /**
     * One listener serves all five buttons and tells them apart by view id.
     */
    View.OnClickListener clickListener = new ButtonClickListener();

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tilt_button_none) {
                // The mode is changed on the controller first, and then the matching button is
                // highlighted.
                tiltView.controller.setMode(TiltState.TiltMode.NONE);
                highlightButton(TiltState.TiltMode.NONE);
            } else if (id == R.id.tilt_button_radial) {
                tiltView.controller.setMode(TiltState.TiltMode.RADIAL);
                highlightButton(TiltState.TiltMode.RADIAL);
            } else if (id == R.id.tilt_button_linear) {
                tiltView.controller.setMode(TiltState.TiltMode.LINEAR);
                highlightButton(TiltState.TiltMode.LINEAR);
            } else if (id == R.id.tilt_ok) {
                listener.onApply(tiltView.controller.state);
            } else if (id == R.id.tilt_cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
    }

    /**
     * highlightButton indexes this by tiltMode.getIndex(), so the slots hold none, radial and
     * linear in that order, as filled in onCreateView.
     */
    Button[] buttons = new Button[3];

    // Resets every mode button, then marks the one for the given mode as pressed.
    private void highlightButton(TiltState.TiltMode tiltMode) {
        Button[] allButtons = this.buttons;
        int count = allButtons.length;
        int index = 0;
        // This loop resets each button to the selector background and exits only after every
        // button is done, so the pressed colour is never overwritten by the reset.
        do {
            if (index >= count) {
                this.buttons[tiltMode.getIndex()].setBackgroundResource(R.color.lib_footer_button_color_pressed);
                return;
            }
            allButtons[index].setBackgroundResource(R.drawable.selector_btn_tilt_mode);
            ++index;
        } while (true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_art, container, false);
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        this.tiltView = new TiltView(this.getActivity(), this.bitmap, this.overlayBitmap, display.getWidth(), display.getHeight(), this.tiltState);
        // The view wraps its content and sits in the middle of the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        ((FrameLayout)view.findViewById(R.id.tilt_view_container)).addView(this.tiltView, layoutParams);
        Button noneButton = (Button)view.findViewById(R.id.tilt_button_none);
        noneButton.setOnClickListener(this.clickListener);
        Button radialButton = (Button)view.findViewById(R.id.tilt_button_radial);
        radialButton.setOnClickListener(this.clickListener);
        Button linearButton = (Button)view.findViewById(R.id.tilt_button_linear);
        linearButton.setOnClickListener(this.clickListener);
        this.buttons[0] = noneButton;
        this.buttons[1] = radialButton;
        this.buttons[2] = linearButton;
        // A state passed in through setTiltState decides the first highlight. Otherwise the
        // highlight falls back to whatever state the view's controller holds.
        if (this.tiltState != null) {
            this.highlightButton(this.tiltState.mode);
        } else if (this.tiltView != null && this.tiltView.controller != null && this.tiltView.controller.state != null) {
            this.highlightButton(this.tiltView.controller.state.mode);
        }
        view.findViewById(R.id.tilt_ok).setOnClickListener(this.clickListener);
        view.findViewById(R.id.tilt_cancel).setOnClickListener(this.clickListener);
        return view;
    }

    /**
     * Lets code outside the fragment take the same path as the cancel button, with the same null
     * check.
     */
    public void cancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public void setBitmaps(Bitmap bitmap, Bitmap overlayBitmap) {
        this.bitmap = bitmap;
        this.overlayBitmap = overlayBitmap;
    }

    public void setTiltState(TiltState tiltState) {
        this.tiltState = tiltState;
    }

    public void setListener(TiltListener tiltListener) {
        this.listener = tiltListener;
    }

    public static interface TiltListener {
        public void onApply(TiltState state);

        public void onCancel();
    }

}
