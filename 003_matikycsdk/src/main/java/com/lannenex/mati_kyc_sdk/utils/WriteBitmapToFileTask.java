/*
 * Compresses a bitmap to a JPEG file off the main thread, then reports the path, or null on
 * failure, to a listener together with the bitmap.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class WriteBitmapToFileTask extends AsyncTask<Void, Void, String> {

	/**
	 * Holds the application context weakly and only checks that it is present; a cleared reference
	 * ends the task with null.
	 */
	private WeakReference<Context> mContextWeakReference;
	private Bitmap mBitmap;
	private String mPath;
	/**
	 * Holds the listener weakly: if nothing else holds it, the result is dropped silently, so
	 * callers must keep their own reference.
	 */
	private WeakReference<OnResultListener> mListenerWeakReference;

	public WriteBitmapToFileTask(Context pContext, Bitmap pBitmap, String pPath, OnResultListener pOnResultListener) {
		mContextWeakReference = new WeakReference<>(pContext.getApplicationContext());
		mBitmap = pBitmap;
		mPath = pPath;
		mListenerWeakReference = new WeakReference<>(pOnResultListener);
	}

	@Override
	protected String doInBackground(Void[] pVoids) {
		try {
			Context context = mContextWeakReference.get();
			if (context == null) {
				return null;
			}

			String file_path = mPath;
			File new_file = new File(file_path);
			// Removes any old file first; with a null bitmap the path is still returned, although
			// no file is left there.
			if (new_file.exists()) {
				new_file.delete();
			}
			if (mBitmap != null) {
				FileOutputStream out = null;

				try {
					out = new FileOutputStream(file_path);
					// JPEG at quality 60. A failed write, e.g. on full storage, makes compress return false.
					if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
						return null;
					}
				} catch (IOException pE) {
					pE.printStackTrace();
					return null;
				} finally {
					if (null != out) {
						try {
							out.close();
						} catch (IOException pE) {
							pE.printStackTrace();
						}
					}
				}
			}

			// A file that could not be opened or written returns null above. The path is still returned
			// when close threw.
			return file_path;
		} catch (Exception pE) {
			pE.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String pPath) {
		OnResultListener onResultListener = mListenerWeakReference.get();
		if (onResultListener != null) {
			onResultListener.onBitmapSavedResult(pPath, mBitmap);
		}
	}

	public interface OnResultListener {
		void onBitmapSavedResult(String pPath, Bitmap pBitmap);
	}
}
