package com.bramerel.collage.musically.grid.tilt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.faceswap.changer.faceapp.gender.R;

/**
 * Screen for choosing a tilt mode on a bitmap; setBitmaps, setTiltState and setListener must be
 * called before the view is created, since onCreateView reads those fields.
 */
public class TiltFragment
extends Fragment {
    public Bitmap bitmap;
    public Bitmap overlayBitmap;
    TiltListener listener;
    TiltView tiltView;
    TiltState tiltState;

    View.OnClickListener clickListener = new ButtonClickListener();

    /**
     * One listener serves all five buttons and dispatches on view id.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tilt_button_none) {
                TiltFragment.this.tiltView.controller.setMode(TiltState.TiltMode.NONE);
                TiltFragment.this.highlightButton(TiltState.TiltMode.NONE);
            } else if (id == R.id.tilt_button_radial) {
                TiltFragment.this.tiltView.controller.setMode(TiltState.TiltMode.RADIAL);
                TiltFragment.this.highlightButton(TiltState.TiltMode.RADIAL);
            } else if (id == R.id.tilt_button_linear) {
                TiltFragment.this.tiltView.controller.setMode(TiltState.TiltMode.LINEAR);
                TiltFragment.this.highlightButton(TiltState.TiltMode.LINEAR);
            } else if (id == R.id.tilt_ok) {
                TiltFragment.this.listener.onApply(TiltFragment.this.tiltView.controller.state);
            } else if (id == R.id.tilt_cancel) {
                if (TiltFragment.this.listener != null) {
                    TiltFragment.this.listener.onCancel();
                }
            }
        }
    }

    /**
     * Indexed by TiltMode.getIndex(); onCreateView fills slot 0 with none, 1 with radial and 2
     * with linear, and highlightButton relies on that order.
     */
    Button[] buttons = new Button[3];

    // Resets every mode button, then marks the one for the given mode as pressed.
    private void highlightButton(TiltState.TiltMode tiltMode) {
        Button[] allButtons = this.buttons;
        int count = allButtons.length;
        int index = 0;
        do {
            if (index >= count) {
                // A mode whose index is outside 0..2 throws ArrayIndexOutOfBoundsException here.
                this.buttons[tiltMode.getIndex()].setBackgroundResource(R.color.lib_footer_button_color_pressed);
                return;
            }
            allButtons[index].setBackgroundResource(R.drawable.selector_btn_tilt_mode);
            ++index;
        } while (true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup viewGroup2 = (ViewGroup)layoutInflater.inflate(R.layout.fragment_tilt_art, viewGroup, false);
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        // The view is sized from the whole display, not from the container, and receives the
        // stored state, which may be null.
        this.tiltView = new TiltView(this.getActivity(), this.bitmap, this.overlayBitmap, display.getWidth(), display.getHeight(), this.tiltState);
        // -2 is WRAP_CONTENT for both dimensions; gravity 17 is CENTER, so the view sits in the
        // middle of the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 17;
        ((FrameLayout)viewGroup2.findViewById(R.id.tilt_view_container)).addView(this.tiltView, layoutParams);
        Button button = (Button)viewGroup2.findViewById(R.id.tilt_button_none);
        button.setOnClickListener(this.clickListener);
        Button button2 = (Button)viewGroup2.findViewById(R.id.tilt_button_radial);
        button2.setOnClickListener(this.clickListener);
        Button button3 = (Button)viewGroup2.findViewById(R.id.tilt_button_linear);
        button3.setOnClickListener(this.clickListener);
        this.buttons[0] = button;
        this.buttons[1] = button2;
        this.buttons[2] = button3;
        // A stored state takes priority; otherwise the highlight follows whatever state the view's
        // controller already has, and with neither no button is marked.
        if (this.tiltState != null) {
            this.highlightButton(this.tiltState.mode);
        } else if (this.tiltView != null && this.tiltView.controller != null && this.tiltView.controller.state != null) {
            this.highlightButton(this.tiltView.controller.state.mode);
        }
        viewGroup2.findViewById(R.id.tilt_ok).setOnClickListener(this.clickListener);
        viewGroup2.findViewById(R.id.tilt_cancel).setOnClickListener(this.clickListener);
        return viewGroup2;
    }

    /**
     * Lets the host cancel without a button tap; does nothing when no listener is set.
     */
    public void cancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public void setBitmaps(Bitmap bitmap, Bitmap bitmap2) {
        this.bitmap = bitmap;
        this.overlayBitmap = bitmap2;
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
