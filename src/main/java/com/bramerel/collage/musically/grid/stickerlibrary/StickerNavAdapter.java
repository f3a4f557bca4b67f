/*
 * Feeds an array of StickerNavItem to a list widget. getView inflates a row or reuses a recycled
 * one, then sets its icon, name, name colour and mark from the item at that position. The adapter
 * keeps the caller's array rather than a copy, so a change to an item's highlighted flag shows the
 * next time the rows are redrawn.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.faceswap.changer.faceapp.gender.R;

/**
 * Drawer rows for the sticker groups, in the same order as the fragment's groups.
 */
public class StickerNavAdapter extends BaseAdapter {
	/**
	 * Also supplies the Context that getView needs to look up colours.
	 */
	LayoutInflater inflater;
	/**
	 * Indexed directly by position, so a position at or past items.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	StickerNavItem[] items;

	public StickerNavAdapter(Context context, StickerNavItem[] items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item's own field, not from its position, so reordering the array
		// keeps each row's id.
		return items[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because the list widget adds the returned row to parent
			// itself.
			convertView = inflater.inflate(R.layout.item_sticker_nav, parent, false);
		}
		StickerNavItem item = items[position];
		((ImageView) convertView.findViewById(R.id.sticker_nav_icon)).setImageResource(item.iconRes);
		TextView name = (TextView) convertView.findViewById(R.id.sticker_nav_name);
		name.setText(item.name);
		// Recycled rows carry the previous row's state, so both branches are set.
		name.setTextColor(ContextCompat.getColor(inflater.getContext(),
				item.highlighted ? R.color.sticker_nav_highlight : R.color.white));
		// INVISIBLE rather than GONE keeps the mark's space, so names line up whether or not a row
		// is highlighted.
		convertView.findViewById(R.id.sticker_nav_mark)
				.setVisibility(item.highlighted ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
