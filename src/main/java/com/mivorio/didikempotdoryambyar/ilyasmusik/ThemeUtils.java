/*
 * Reads colours and resource ids from themes through obtainStyledAttributes and mixes colours with
 * integer arithmetic. A TypedArray from getThemeStyle belongs to the caller, who passes it to
 * getPrimaryColor and getContrastColor and then recycles it. The helpers that build their own
 * arrays recycle them before returning.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours taken from the app's themes. A style read with getThemeStyle holds the theme's
 * foreground (its primary text colour) and background (its colorPrimary).
 */
public final class ThemeUtils {
	/**
	 * obtainStyledAttributes needs its attributes in ascending order: the framework's come before
	 * the app's.
	 */
	private static final int[] STYLE_ATTRS = {android.R.attr.textColorPrimary, R.attr.colorPrimary};
	private static final int STYLE_FOREGROUND = 0;
	private static final int STYLE_BACKGROUND = 1;

	private ThemeUtils() {
	}

	/**
	 * The resource the current theme names under attr, for example the style behind
	 * R.attr.toolbar_theme. 0 when the theme does not set it.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		// Only the id is kept, so the array goes back to the pool straight away.
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static TypedArray getThemeStyle(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, STYLE_ATTRS);
	}

	public static int getPrimaryColor(TypedArray styles) {
		return styles.getColor(STYLE_FOREGROUND, Color.BLACK);
	}

	/**
	 * The colour halfway between the style's background and the given colour: the given colour
	 * dimmed against the background, for controls that are off.
	 */
	public static int getContrastColor(TypedArray styles, int color) {
		// When the style sets no background, the given colour's contrast stands in. White on a
		// style without colorPrimary blends with black and gives the grey 0xFF7F7F7F.
		return blendColors(styles.getColor(STYLE_BACKGROUND, toContrastColor(color)), color);
	}

	/**
	 * The colour the current theme sets for attr, black when it sets none.
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/**
	 * The background colour of a theme style, or the current theme's colorPrimary when the style
	 * sets none.
	 */
	public static int resolveThemeColor(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
		// The fallback is read first, from the current theme, and is used only when the style has
		// no colorPrimary.
		int color = values.getColor(0, getThemeColor(context, R.attr.colorPrimary));
		values.recycle();
		return color;
	}

	/**
	 * Black on light colours, white on dark ones.
	 */
	public static int toContrastColor(int color) {
		int luminance = 299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color);
		// The weights sum to 1000, so the threshold is about half of full brightness. White scores
		// 255000 and gives black, while grey 128,128,128 scores exactly 128000 and gives white.
		return luminance > 128000 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Each channel, alpha included, halfway between the two colours.
	 */
	public static int blendColors(int color1, int color2) {
		// Integer division rounds down: opaque black and opaque white give alpha 255 and 127 in
		// each colour channel.
		return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
				(Color.red(color1) + Color.red(color2)) / 2,
				(Color.green(color1) + Color.green(color2)) / 2,
				(Color.blue(color1) + Color.blue(color2)) / 2);
	}
}
