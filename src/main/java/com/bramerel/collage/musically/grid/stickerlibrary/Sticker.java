package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One pickable sticker: a drawable resource plus the picker's selection state.
 */
public class Sticker {
	public int resId;
	/**
	 * Starts at zero for every new sticker; only the picker changes it.
	 */
	public int selectionCount = 0;
	// Built-in stickers come from resources; only external ones would need loading.
	public boolean isExternal = false;

	public Sticker(int resId) {
		this.resId = resId;
	}
}
