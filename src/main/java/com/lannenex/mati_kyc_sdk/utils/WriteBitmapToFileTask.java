package com.lannenex.mati_kyc_sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Writes the bitmap as a JPEG off the main thread and reports the path on the main thread.
 */
public class WriteBitmapToFileTask extends AsyncTask<Void, Void, String> {

    /**
     * Callback interface for returning the result
     */
    public interface OnResultListener {
        /**
         * Notify that the Bitmap is saved to specified file
         * @param pPath Path to store bitmap (can be null if the task failed)
         * @param pBitmap Entered bitmap
         */
        void onBitmapSavedResult(String pPath, Bitmap pBitmap);
    }

    private WeakReference<OnResultListener> mListenerWeakReference;
    private WeakReference<Context> mContextWeakReference;

    private Bitmap mBitmap;

    private String mPath;
    public WriteBitmapToFileTask(Context pContext, Bitmap pBitmap, String pPath, OnResultListener pOnResultListener) {
        // Only the application context is held, weakly, so an Activity passed in is never kept
        // alive.
        mContextWeakReference = new WeakReference<>(pContext.getApplicationContext());
        mBitmap = pBitmap;
        mPath = pPath;
        mListenerWeakReference = new WeakReference<>(pOnResultListener);
    }

    @Override
    protected String doInBackground(Void... pVoids) {
        try {
            Context context = mContextWeakReference.get();
            // If the context has been collected, nothing is written and the result is null.
            if (context == null) {
                return null;
            }

            String path = mPath;
            File file = new File(path);

            // Deleted first, so a failed write leaves no old image at this path.
            if (file.exists()) {
                file.delete();
            }

            // A null bitmap still returns the path, so a non-null result does not prove the file
            // exists. A failed write returns null.
            if (mBitmap != null) {
                FileOutputStream fileOutputStream = null;
                try {
                    File folder = file.getParentFile();
                    // A bare file name has no parent, so this throws and the outer catch returns
                    // null.
                    if (!folder.exists())
                        folder.mkdirs();
                    fileOutputStream = new FileOutputStream(path);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (null != fileOutputStream) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return path;
        } catch (Exception pE) {
            pE.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String pPath) {
        // If the listener has been collected, the result is dropped. The bitmap is handed back and
        // not recycled here.
        OnResultListener listener = mListenerWeakReference.get();
        if (listener != null) {
            listener.onBitmapSavedResult(pPath, mBitmap);
        }
    }
}
