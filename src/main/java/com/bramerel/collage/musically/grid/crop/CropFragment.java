/*
 * Hosts a crop editor screen. Once started, it builds a CropView around the bitmap given to
 * setBitmap and centres it in the layout's container. It also wires eleven aspect-ratio buttons
 * and the OK, apply and cancel buttons to one shared listener. Each ratio button sets the matching
 * CropView mode and restyles the buttons so only the chosen one looks selected. Apply reads the
 * crop edges from the view, already mapped to source-image pixels, and hands them to the
 * CropListener, while cancel only notifies it. The callback has to be set before any button is
 * pressed, because the handlers call it without a null check.
 */
package com.bramerel.collage.musically.grid.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.faceswap.changer.faceapp.gender.R;

public class CropFragment extends Fragment
{
	CropView cropView;
	String sourcePath;
	String outputPath;
	/**
	 * Set in onStart; apply and cancel presses are ignored while it is false.
	 */
	boolean ready = false;
	CropListener callback;
	/**
	 * Index equals mode constant: button1 at index 0 is MODE_NONE and button11 at index 10 is
	 * MODE_16_9, so highlightMode can use a mode value directly as an index.
	 */
	Button modeButtons[];
	Bitmap bitmap;
	Context context;
	Activity activity;
	
	/**
	 * One listener instance serves every button; myClickHandler tells them apart by view id.
	 */
	View.OnClickListener clickListener = new ButtonClickForwarder();
	
	class ButtonClickForwarder implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			myClickHandler(v);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_crop_editor, container, false);
	}

	public void cancel()
	{
		// Unlike the cancel button, this path does not check ready.
		callback.onCancel();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Both fields take the host activity after super.onAttach; onStart passes context to the
		// CropView constructor.
		context = getActivity();
		this.activity = getActivity();
	}

	/**
	 * Must be called before the view is built in onStart(); with a null bitmap, CropView falls back to
	 * decoding sourcePath, which is null here.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public void setCallback(CropListener callback)
	{
		this.callback = callback;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		sourcePath = null;
		outputPath = null;
		ready = true;
		
		// The last argument 1 becomes the view's sourceScale, so the crop getters return
		// coordinates in the given bitmap's own pixels. Screen width and height cap the view's
		// size.
		cropView = new CropView(context, sourcePath, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, bitmap, 1);
		RelativeLayout cropContainer = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
		// Wrap-content works because CropView measures itself as its padding plus the scaled
		// image, and the two rules centre it in the container.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		cropContainer.addView(cropView, params);

		modeButtons = new Button[11];
		modeButtons[0] = ((Button) getView().findViewById(R.id.button1));
		modeButtons[1] = ((Button) getView().findViewById(R.id.button2));
		modeButtons[2] = ((Button) getView().findViewById(R.id.button3));
		modeButtons[3] = ((Button) getView().findViewById(R.id.button4));
		modeButtons[4] = ((Button) getView().findViewById(R.id.button5));
		modeButtons[5] = ((Button) getView().findViewById(R.id.button6));
		modeButtons[6] = ((Button) getView().findViewById(R.id.button7));
		modeButtons[7] = ((Button) getView().findViewById(R.id.button8));
		modeButtons[8] = ((Button) getView().findViewById(R.id.button9));
		modeButtons[9] = ((Button) getView().findViewById(R.id.button10));
		modeButtons[10] = ((Button) getView().findViewById(R.id.button11));
		
		for (Button btn : modeButtons)
			btn.setOnClickListener(clickListener);
		
		getView().findViewById(R.id.button_ok).setOnClickListener(clickListener);
		
		getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
		getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);
		
		// Starts in free mode, so the crop covers the whole image and the four edge handles are
		// drawn.
		highlightMode(CropView.MODE_NONE);
		cropView.setMode(CropView.MODE_NONE);
	}
	
	void highlightMode(int current)
	{
		// Every button is first reset to the unselected look so that exactly one stays highlighted
		// after the second step.
		for (int idx = 0; idx < modeButtons.length; ++idx)
		{
			modeButtons[idx].setBackgroundResource(R.drawable.crop_border);
			modeButtons[idx].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
		}
		
		// current must be 0 to 10; any other value makes the array access throw.
		modeButtons[current].setBackgroundResource(R.drawable.crop_border_selected);
		modeButtons[current].setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Maps each button id to one action; ids that match nothing are ignored.
	 */
	public void myClickHandler(View view)
	{
		final int id = view.getId();
		
		if(id == R.id.button1)
		{
			cropView.setMode(CropView.MODE_NONE);
			highlightMode(CropView.MODE_NONE);
		}
		else if(id == R.id.button2)
		{
			cropView.setMode(CropView.MODE_1_1);
			highlightMode(CropView.MODE_1_1);
		}
		else if(id == R.id.button3)
		{
			cropView.setMode(CropView.MODE_2_1);
			highlightMode(CropView.MODE_2_1);
		}
		else if(id == R.id.button4)
		{
			cropView.setMode(CropView.MODE_1_2);
			highlightMode(CropView.MODE_1_2);
		}
		else if(id == R.id.button5)
		{
			cropView.setMode(CropView.MODE_3_2);
			highlightMode(CropView.MODE_3_2);
		}
		else if(id == R.id.button6)
		{
			cropView.setMode(CropView.MODE_2_3);
			highlightMode(CropView.MODE_2_3);
		}
		else if(id == R.id.button7)
		{
			cropView.setMode(CropView.MODE_4_3);
			highlightMode(CropView.MODE_4_3);
		}
		else if(id == R.id.button8)
		{
			cropView.setMode(CropView.MODE_3_4);
			highlightMode(CropView.MODE_3_4);
		}
		else if(id == R.id.button9)
		{
			cropView.setMode(CropView.MODE_4_5);
			highlightMode(CropView.MODE_4_5);
		}
		else if(id == R.id.button10)
		{
			cropView.setMode(CropView.MODE_5_7);
			highlightMode(CropView.MODE_5_7);
		}
		else if(id == R.id.button11)
		{
			cropView.setMode(CropView.MODE_16_9);
			highlightMode(CropView.MODE_16_9);
		}
		else if(id == R.id.button_ok || id == R.id.button_apply_action)
		{
			handleApply();
		}
		else if(id == R.id.button_cancel_action)
		{
			handleCancel();
		}
	}

	private void handleCancel()
	{
		if (ready)
			callback.onCancel();
	}

	private void handleApply()
	{
		// Reads the four edges at press time; the values are source pixels, clamped at 0 by the
		// CropView getters.
		if (ready)
			callback.onApply(cropView.getLeftPos(), cropView.getTopPos(), cropView.getRightPos(), cropView.getBottomPos());
	}

	/**
	 * Receives crop results: right and bottom are positions measured from the image's left and
	 * top, not a width and height.
	 */
	public interface CropListener
	{
		public void onCancel();

		public void onApply(int pLeft, int pTop, int pRight, int pBottom);
	}
}
