/*
 * Static helpers used when decoding a photo for the upload preview.
 */
package images;

import android.graphics.BitmapFactory;

/**
 * Decoding helpers for UploadActivity's preview.
 */
public final class BitmapHelper
{
	/**
	 * The largest power of two that keeps both decoded sides at or above the requested size. For
	 * example, a 4000x3000 image for a 1000x700 view gives 4.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		// outWidth and outHeight must already be filled, for example by a decode that reads only
		// the bounds. An image that is already smaller than the requested size gives 1. Integer
		// division rounds down, so a side must fully reach the requested size at each step.
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * Makes the decoded bitmap mutable. The second argument is not read; the only caller passes
	 * null.
	 */
	public static void prepareOptions(BitmapFactory.Options options, Object reuseCache)
	{
		// With inMutable set the decoder returns a bitmap that can be changed after decoding.
		options.inMutable = true;
	}
}
