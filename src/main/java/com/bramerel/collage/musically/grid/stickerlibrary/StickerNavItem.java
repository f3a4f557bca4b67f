package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One row of the sticker drawer: a group's name and icon; highlighted rows get a mark.
 */
public class StickerNavItem {
	public String name;
	public int iconRes;
	public int id;
	/**
	 * Starts false. getView reads it on every bind, so a change shows at the next redraw.
	 */
	public boolean highlighted = false;

	public StickerNavItem(String name, int iconRes, int id) {
		this.name = name;
		this.iconRes = iconRes;
		this.id = id;
	}
}
