/*
 * Shows stickers from one group at a time in a grid, with a drawer list for switching groups, and
 * lets the user pick up to maxSelection stickers before handing them to an
 * OnStickerSelectedListener. Groups come from CustomActivityRegistry first and StickerIcons after.
 * The drawer lists the registry's nav items followed by eleven fixed items, and drawer positions
 * are one higher than group indexes because of the list header. Selection is kept in two places
 * that must agree: each Sticker's selectionCount, which the adapter reads to draw the check mark,
 * and the selectedStickers list, which sets the count and order of what is returned. onAttach sets
 * context before onCreateView reads it for the nav items, and onActivityCreated then builds the
 * grid from the inflated view.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.faceswap.changer.faceapp.gender.R;
import com.bramerel.collage.musically.grid.registry.CustomActivityRegistry;

import java.util.ArrayList;
import java.util.List;

public class StickerGalleryFragment extends Fragment
		implements AdapterView.OnItemClickListener {
	Context context;
	TextView headerText;
	GridView gridView;
	ListView navDrawerList;
	Sticker[][] stickerGroups;
	StickerNavItem[] navItems;
	private LinearLayout gridContentLayout;
	Activity activity;
	/**
	 * Limit on picked stickers; the count from setSelectedCount weighs against it together with
	 * the size of selectedStickers.
	 */
	final int maxSelection = 12;
	View progressView;
	OnStickerSelectedListener listener;
	Animation slideInAnim;
	Animation slideOutAnim;
	/**
	 * While above zero, the OK action returns without calling the listener, and the delayed close
	 * removes the fragment.
	 */
	int loadingCount = 0;
	/**
	 * Captures currentTab at construction as a nav position, which is one higher than the group
	 * index because of the list header.
	 */
	int selectedGroup = currentTab + 1;
	StickerGridAdapter adapter;
	ImageView toggleButton;
	/**
	 * Screen x of the toggle button's right edge, set by measureAnchor; 0 means not yet measured.
	 */
	int anchorX = 0;

	/**
	 * Lets the inner classes name this fragment when they remove it in a fragment transaction.
	 */
	StickerGalleryFragment galleryFragment = this;

	DrawerLayout drawerLayout;
	/**
	 * Static, so every instance starts from the same group; it picks the adapter's first group and
	 * the checked drawer row, which is currentTab + 1 because of the header.
	 */
	public static int currentTab = 0;
	float drawerOffset = 0f;
	View.OnClickListener clickListener = new ActionClickListener();
	/**
	 * Picked stickers in tap order; entries are removed by identity, and OK copies them into the
	 * array sent to the listener.
	 */
	List<Sticker> selectedStickers = new ArrayList<Sticker>();
	int selectedCount = 0;

	/**
	 * Fills stickerGroups slots startIndex to totalSize - 1 from data rows 0, 1, 2 and so on, one
	 * Sticker per int, so data needs at least totalSize - startIndex rows; with startIndex 2 and
	 * totalSize 5, rows 0 to 2 go into slots 2 to 4. A null data leaves those slots null.
	 */
	private void fillGroups(int startIndex, int totalSize, int data[][]) {
		if (data == null) {
			return;
		}

		int j = 0;
		for (int i = startIndex; i < totalSize; i++) {
			Sticker[] group = new Sticker[data[j].length];
			stickerGroups[i] = group;

			for (int k = 0; k < group.length; k++) {
				group[k] = new Sticker(data[j][k]);
			}
			j++;
		}
	}

	/**
	 * Setup grid view
	 */
	private void setupGrid() {
		gridView = (GridView) getView().findViewById(R.id.gridView);

		// Groups are built lazily, here or in the drawer click, whichever runs first.
		if (stickerGroups == null) {
			loadStickerGroups();
		}

		// The adapter keeps this same array, so selectionCount changes made later by toggleMenu or
		// the OK action show after notifyDataSetChanged.
		adapter = new StickerGridAdapter(context, stickerGroups[currentTab],
				gridView);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);
	}

	private void loadStickerGroups() {
		// loading others groups
		int iconsFirst[][] = CustomActivityRegistry.getStickerGroups();

		// loading inner groups
		int icons[][] = StickerIcons.groups;

		// A null registry result counts as zero groups, so only the StickerIcons groups are used.
		int firstCount = (iconsFirst == null) ? 0 : iconsFirst.length;
		int totalGroups = firstCount + icons.length;

		stickerGroups = new Sticker[totalGroups][];

		// 0 icons first
		fillGroups(0, firstCount, iconsFirst);

		// last icons
		fillGroups(firstCount, firstCount + icons.length, icons);
	}

	/**
	 * Opens the drawer when it is closed; when it is open, the same call clears every sticker's
	 * selectionCount and the selectedStickers list, redraws the grid and calls listener.onClear,
	 * so listener must already be set.
	 */
	public void toggleMenu() {
		if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.openDrawer(navDrawerList);
		} else {
			// clear selection
			int size = stickerGroups.length;
			for (int i = 0; i < size; i++) {
				Sticker[] stickers = stickerGroups[i];
				int sizer = stickers.length;
				for (int j = 0; j < sizer; j++) {
					stickers[j].selectionCount = 0;
				}
			}

			selectedStickers.clear();
			adapter.notifyDataSetChanged();
			// Only selectedCount is shown, because the list was just emptied.
			headerText.setText(selectedCount + String.format(getString(R.string.sticker_items_selected), maxSelection));
			listener.onClear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.sticker_fragment_gallery, container,
				false);

		// progress
		progressView = v.findViewById(R.id.progress_download);
		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}

		// get texts and organize ui
		headerText = (TextView) v.findViewById(R.id.textView_header);

		headerText.setText(String.format(getString(R.string.sticker_items_selected_zero), maxSelection));

		ImageButton imbMenu = (ImageButton) v
				.findViewById(R.id.imb_fragment_sticker_menu);
		imbMenu.setOnClickListener(clickListener);

		gridContentLayout = (LinearLayout) v
				.findViewById(R.id.grid_content_layout);
		if ("PhotoEditorCollageMakerPro".equals("FontStudioOverlay")) {
			gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background_font_studio_project));
		}
		ImageButton imbOk = (ImageButton) v
				.findViewById(R.id.sticker_gallery_ok);
		imbOk.setOnClickListener(clickListener);

		toggleButton = (ImageView) v.findViewById(R.id.toggle_button);
		slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_galler_toggle);
		slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_gallery_toggle);

		slideInAnim.setFillAfter(true);
		slideOutAnim.setFillAfter(true);


		// The toggle opens the drawer on touch rather than on click; see DrawerTouchListener.
		toggleButton.setOnTouchListener(new DrawerTouchListener());
		// Posting defers measuring until after layout, when the button has a position and a width.
		toggleButton.post(new AnchorMeasureRunnable());
		// loadNavItems reads context, which onAttach has already set.
		loadNavItems();
		StickerNavAdapter navAdapter = new StickerNavAdapter(getActivity(), navItems);

		drawerLayout = (DrawerLayout) v
				.findViewById(R.id.layout_gallery_fragment_drawer);

		navDrawerList = (ListView) v.findViewById(R.id.sticker_nav_drawer);

		// The header row is not selectable and takes position 0, so group i sits at list position
		// i + 1.
		navDrawerList.addHeaderView(
				inflater.inflate(R.layout.layout_sticker_header, null, false),
				null, false);

		navDrawerList.setAdapter(navAdapter);
		navDrawerList.setItemChecked(currentTab + 1, true);
		navDrawerList.setOnItemClickListener(new NavItemClickListener());
		drawerLayout.setDrawerListener(new DrawerSlideListener());

		return v;
	}

	/**
	 * Sets anchorX to the button's right edge in screen coordinates; a button at screen x 0 that
	 * is 96 wide gives 96. Before layout this yields 0, which onDrawerSlide treats as unmeasured
	 * and measures again.
	 */
	void measureAnchor() {
		int coords[] = new int[2];
		toggleButton.getLocationOnScreen(coords);
		int width = toggleButton.getWidth();

		anchorX = coords[0] + width;
	}


	public interface OnStickerSelectedListener {
		public void onClear();

		public void onSelected(Sticker[] stickers);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activity and context both come from getActivity(), the host at attach time.
		context = getActivity();
		this.activity = getActivity();
	}

	public void setListener(OnStickerSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Setup nav drawer items
	 */
	void loadNavItems() {
		// Built once; later calls keep the existing array.
		if (navItems == null) {
			int iLastIndex = 0;
			StickerNavItem[] itemsFirst = CustomActivityRegistry
					.getNavItems(context);

			if (itemsFirst != null) {
				iLastIndex = itemsFirst.length;
				// Registry items come first and the eleven fixed items follow at iLastIndex to
				// iLastIndex + 10; with 2 registry items, accessory sits at index 2 and others at
				// 12.
				navItems = new StickerNavItem[11 + iLastIndex];
				for (int i = 0; i < itemsFirst.length; i++) {
					navItems[i] = itemsFirst[i];
				}
			} else {
				navItems = new StickerNavItem[11];
			}

			// first items
			navItems[0 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_accessory),
					R.drawable.list_accessory, 101);

			navItems[1 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_cat_face),
					R.drawable.list_cat_face_44, 102);
			navItems[2 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_dog_face),
					R.drawable.list_dog_face, 103);
			navItems[3 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_emoji),
					R.drawable.list_emoji, 104);
			navItems[4 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_monster),
					R.drawable.list_monster, 105);
			navItems[5 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_glasses),
					R.drawable.list_glasses, 106);
			navItems[6 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_hat),
					R.drawable.list_hat_18, 107);
			navItems[7 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_flower_crown),
					R.drawable.list_flower_crown_17, 108);
			navItems[8 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_rainbow),
					R.drawable.list_rainbow_05, 109);
			navItems[9 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_text),
					R.drawable.list_text_04, 110);
			navItems[10 + iLastIndex] = new StickerNavItem(
					context.getString(R.string.sticker_navigation_name_list_others),
					R.drawable.list_other_48, 111);

			// Marks the monster, emoji and text items, and only when the registry gives no items.
			if (itemsFirst == null) {
				navItems[4 + iLastIndex].highlighted = true;
				navItems[3 + iLastIndex].highlighted = true;
				navItems[9 + iLastIndex].highlighted = true;
			}
		}
	}

	void setupListeners() {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment becomes visible again, the grid is redrawn so selection marks match
		// current selectionCount values.
		if (gridView != null && !hidden) {
			adapter.notifyDataSetChanged();
			gridView.invalidateViews();
		}
	}


	/**
	 * The header shows the outside count plus the list size, so 3 and 2 give "5" before the
	 * formatted text, because the int addition runs before the string join. It is skipped until
	 * onCreateView has set headerText.
	 */
	public void setSelectedCount(int count) {
		this.selectedCount = count;

		if (headerText != null) {
			headerText.setText(this.selectedCount
					+ selectedStickers.size()
					+ String.format(getString(R.string.sticker_items_selected), maxSelection));

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setupGrid calls getView(), which only exists after onCreateView has returned.
		setupGrid();
		setupListeners();

		if (drawerLayout != null) {
			drawerLayout.postDelayed(new DrawerOpenRunnable(), 600);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	class DrawerSlideListener extends DrawerLayout.SimpleDrawerListener {

		@Override
		@SuppressLint("NewApi")
		public void onDrawerOpened(View drawerView) {

		}

		@Override
		@SuppressLint("NewApi")
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Measures here when the posted measure has not run yet or gave 0.
			if (anchorX <= 0) {
				measureAnchor();
			}

			// Shifts the toggle left by the open fraction of anchorX: with anchorX 120 and
			// slideOffset 0.5 it sits at x -60, and a fully open drawer shifts it by the whole
			// 120.
			drawerOffset = -slideOffset * anchorX;
			// setX exists from API 11; on older devices the button stays where it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				toggleButton.setX(drawerOffset);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
		}

		@Override
		public void onDrawerStateChanged(int state) {
			if (state == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {

			}
		}
	}

	class AnchorMeasureRunnable implements Runnable {

		@Override
		public void run() {
			measureAnchor();
		}
	}


	class DrawerTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event, including move and up, opens the drawer, and returning true
			// consumes it, so no click follows.
			drawerLayout.openDrawer(navDrawerList);
			return true;
		}
	}


	class NavItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
			// The drawer closes on every tap, even on the group already shown, which then returns
			// without other changes.
			drawerLayout.closeDrawer(navDrawerList);

			if ("PhotoEditorCollageMakerPro".equals("FontStudioOverlay")) {
				if (position == 1) {
					gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background_font_studio_project));
				} else {
					gridContentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sticker_bar_background));
				}
			}
			// switch grid icons
			if (selectedGroup == position)
				return;

			if (stickerGroups == null) {
				loadStickerGroups();
			}

			// Nav position minus one gives the group index because of the header row.
			adapter.setStickers(stickerGroups[position - 1]);
			gridView.smoothScrollToPosition(0);

			adapter.notifyDataSetChanged();

			selectedGroup = position;
		}
	}

	class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			// Menu and OK share this listener; after the menu is handled, the id check below
			// returns.
			if (id == R.id.imb_fragment_sticker_menu) {
				toggleMenu();
			}

			if (id != R.id.sticker_gallery_ok) {
				return;
			}

			// After 30 seconds this removes the fragment if loads are still pending; see
			// DelayedCloseRunnable.
			new Handler().postDelayed(new DelayedCloseRunnable(),30000);

			// clear all selections
			{
				// Resets marks in every group, not just the one shown, before the picks are handed
				// off.
				int size = stickerGroups.length;
				for (int i = 0; i < size; i++) {
					Sticker[] stickers = stickerGroups[i];
					int sizer = stickers.length;
					for (int j = 0; j < sizer; j++) {
						stickers[j].selectionCount = 0;
					}
				}
			}

			// build actual data
			int sizer = selectedStickers.size();
			// Copies the list in tap order before it is cleared.
			Sticker result[] = new Sticker[sizer];

			for (int i = 0; i < sizer; i++) {
				result[i] = selectedStickers.get(i);
			}

			// Cleared before the hand-off; without a listener the picks are dropped and the
			// fragment is only removed.
			selectedStickers.clear();

			// return back to activity
			if (listener == null) {
				// no listener, just remove this fragment
				getActivity().getSupportFragmentManager().beginTransaction().remove(galleryFragment).commit();
			} else {
				for (int i = 0; i < result.length; i++) {
					if (result[i].isExternal) {
					}
				}

				// While loads are pending this returns without calling the listener or removing
				// the fragment.
				if (loadingCount > 0) {
					return;
				} else {
					// hide and close
					if (progressView != null) {
						progressView.setVisibility(View.INVISIBLE);
					}

					if (listener != null) {
						listener.onSelected(result);
					} else {
						getActivity().getSupportFragmentManager().beginTransaction().remove(galleryFragment).commit();
					}
				}
			}
		}

		/**
		 * new Handler() binds to the looper of the thread that tapped OK; getActivity is checked
		 * because 30 seconds later the fragment may be detached.
		 */
		class DelayedCloseRunnable implements Runnable {

			@Override
			public void run() {
				if (loadingCount > 0) {
					if (progressView != null) {
						progressView.setVisibility(View.INVISIBLE);
					}

					if(getActivity() != null) {
						getActivity().getSupportFragmentManager().beginTransaction().remove(galleryFragment).commit();
					}
				}
			}
		}

	}

	class DrawerOpenRunnable implements Runnable {

		@Override
		public void run() {
			drawerLayout.openDrawer(navDrawerList);
		}

	}

	class DialogOkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Blocks only new picks: with selectedCount 4 and 8 in the list, 12 reaches maxSelection,
		// so an unselected sticker shows the dialog while a selected one can still be cleared.
		if ((selectedCount + selectedStickers.size() >= maxSelection)
				&& (adapter.stickers[position].selectionCount == 0)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					context);
			alertDialog.setMessage(String.format(getString(R.string.sticker_choose_limit), maxSelection));
			alertDialog.setPositiveButton("OK", new DialogOkListener());
			AlertDialog alert = alertDialog.create();
			alert.show();
		} else {
			// Here selectionCount only ever takes 0 or 1, and each tap flips it.
			if (adapter.stickers[position].selectionCount == 0) {
				adapter.stickers[position].selectionCount += 1;
			} else {
				adapter.stickers[position].selectionCount = 0;
			}

			// Updates the tapped cell directly instead of redrawing the whole grid.
			ImageView selector = (ImageView) view
					.findViewById(R.id.image_view_item_selected);

			if ((selector.getVisibility() == View.INVISIBLE)
					&& (adapter.stickers[position].selectionCount == 1)) {
				selector.setVisibility(View.VISIBLE);
			}

			if ((selector.getVisibility() == View.VISIBLE)
					&& (adapter.stickers[position].selectionCount == 0)) {
				selector.setVisibility(View.INVISIBLE);
			}

			// Deselecting removes the same object by identity, stopping at the first match;
			// selecting appends it to the end.
			Sticker search = adapter.stickers[position];

			// Searching
			if (adapter.stickers[position].selectionCount != 1) {
				for (int i = 0; i < selectedStickers.size(); i++) {
					if (selectedStickers.get(i) == search) {
						selectedStickers.remove(i);
						break;
					}
				}
			} else {
				selectedStickers.add(adapter.stickers[position]);
			}

			headerText.setText(selectedCount
					+ selectedStickers.size() +
					String.format(getString(R.string.sticker_items_selected), maxSelection));
		}
	}
}
