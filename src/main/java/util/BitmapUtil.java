/*
 * Creates empty ARGB_8888 bitmaps of the given size.
 */
package util;

import android.graphics.Bitmap;

public class BitmapUtil
{
	/** 创建ARGB_8888位图 */
	public static Bitmap createBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
}
