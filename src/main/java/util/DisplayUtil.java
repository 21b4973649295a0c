/*
 * Converts dp to pixels by system density: 64 dp at density 2 gives 128.
 */
package util;

import android.content.res.Resources;

public class DisplayUtil
{
	/** 按屏幕密度把dp换算为像素 */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
