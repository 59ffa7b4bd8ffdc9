package net.pelnovia.nuw.ay;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayHelper {

	static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * @return The display's width in pixels as held in portrait
	 */
	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
