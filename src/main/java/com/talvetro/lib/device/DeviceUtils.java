package com.talvetro.lib.device;

import android.content.Context;

public final class DeviceUtils {
	/**
	 * The display's density dpi, such as 160 for mdpi or 240 for hdpi.
	 */
	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
