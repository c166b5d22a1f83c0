/*
 * Opens the system content chooser for an image and hands the chosen picture back as a Bitmap
 * through a Callback. pickImage stores the callback in a static field and starts the chooser. The
 * activity must forward onActivityResult here, which decodes the chosen URI, calls the callback
 * and clears it. A cancelled pick, a missing URI or a decode failure all yield a null bitmap.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import java.io.IOException;

public class PickImageHelper {

    private static final int REQUEST_CODE = 21;

    /**
     * Static, so it outlives the launching activity. Only one pick can be pending, and a second
     * pickImage replaces the first callback.
     */
    private static Callback sCallback;

    public static void pickImage(Activity pActivity, @NonNull Callback pCallback) {

        sCallback = pCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The result arrives in the activity's onActivityResult under this request code and must
        // be passed to onActivityResult below.
        pActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE);
    }

    public static boolean onActivityResult(Context pContext, int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {

            // A process recreated while the picker was open has lost the callback: the activity
            // that receives the result takes the picked image.
            if (sCallback == null && pContext instanceof Callback) {
                sCallback = (Callback) pContext;
            }

            if (resultCode == Activity.RESULT_OK) {

                Uri uri = data == null ? null : data.getData();
                try {
                    // Decodes the full image synchronously on the calling thread through the
                    // content resolver.
                    Bitmap bitmap = uri == null ? null : MediaStore.Images.Media.getBitmap(pContext.getContentResolver(), uri);

                    sCallback.onImagePicked(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    sCallback.onImagePicked(null);
                }
            } else {
                sCallback.onImagePicked(null);
            }

            // Cleared after every handled result, so the stored callback is not retained and the
            // next pick starts empty.
            sCallback = null;

            return true;
        }

        // Other request codes are left for the caller to handle.
        return false;
    }

    public interface Callback {
        void onImagePicked(Bitmap bitmap);
    }
}
