package com.talvetro.gamecenter.config;

import android.content.Context;
import android.util.DisplayMetrics;

public final class Config {
	/** The resource set that is used when the caller names none, and the one that is always scanned last. */
	public static final String DEFAULT_RES_DIR = "default";
	
	/** Guards extra logging. */
	public static final boolean DEBUG = false;
	
	/**
	 * The screen's physical dots per inch, the mean of its horizontal and vertical values.
	 */
	public static float getScreenDpi(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (dm.xdpi + dm.ydpi) / 2;
	}
}
