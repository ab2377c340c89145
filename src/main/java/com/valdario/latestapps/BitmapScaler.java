/*
 * Computes a uniform scale factor for a bitmap against a target size and returns a scaled copy,
 * recycling the source bitmap whenever a new one is created.
 */
package com.valdario.latestapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class BitmapScaler {

	/**
	 * Only the default branch is reached from scaleBitmap, and h is never read. A bitmap wider
	 * than w shrinks to width w (400x300 with w=200 gives 0.5). Otherwise, one taller than w
	 * shrinks to height w. Otherwise, the smaller ratio enlarges it (100x150 with w=200 gives
	 * min(2.0, 1.33) = 1.33, so 133x200).
	 */
	private static float computeScaleFactor(int sType, Bitmap bmp, int w, int h) {

		float rez = 1;

		switch (sType) {
		case 1:
			rez = (float) w / bmp.getHeight();
			break;
		case 2:
			rez = (float) w / bmp.getWidth();
			break;
		case 3:
			break;
		case 4:
			rez = (float) w / bmp.getHeight();
			break;
		case 5: {
			rez = 1; // scale to natural bmp size
		}
			break;
		default: { // automatic best-fit scale
			Log.v("Visina ekrana je", String.valueOf(w));
			if (bmp.getWidth() > w) {
				Log.v("GetScaleFactor", "sirina veca od visine bmp i sirine ekrana");
				rez = (float) w / bmp.getWidth();
			} else if (bmp.getHeight() > w) {
				Log.v("GetScaleFac drugi uslov", "visina"+String.valueOf(bmp.getHeight())+"veca od sirine bmp i visine ekrana");
				Log.v("GetScaleFactor", String.valueOf(w / bmp.getHeight()));
				rez = (float) w / bmp.getHeight();
			} else {
				Log.v("GetScaleFactor", "ostalo");
				rez = Math.min((float) w / bmp.getWidth(), (float) w
						/ bmp.getHeight());
			}
		}
			break;
		}
		return rez;
	}

	/**
	 * The input bitmap is recycled when a different bitmap is returned, so callers must keep only
	 * the result.
	 */
	static public Bitmap scaleBitmap(Context context, Bitmap bitmap,
			int scaledWidth, int scaledHeight) {

		Matrix matrix = new Matrix();

		// start from the identity matrix
		matrix.set(new Matrix());

		float scaleFactor = computeScaleFactor(0,
				bitmap, scaledWidth, scaledHeight);

		matrix.reset();
		matrix.postScale(scaleFactor, scaleFactor);
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		Log.v("Posle skali. bitmape", "Visina "+String.valueOf(bmp.getHeight())+ "Sirina "+String.valueOf(bmp.getWidth()));
		// createBitmap hands back the same bitmap when the scale factor is one
		if (bmp != bitmap) {
			bitmap.recycle();
		}
		matrix.reset();

		return bmp;
	}
}
