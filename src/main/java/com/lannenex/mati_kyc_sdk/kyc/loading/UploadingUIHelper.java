/*
 * Static entry points for the upload progress screen. showProgress starts UploadingUIActivity for
 * a result, and showSuccess and showError send the local broadcasts it listens for. The caller's
 * onActivityResult forwards here, and this class turns that result into listener callbacks.
 */
package com.lannenex.mati_kyc_sdk.kyc.loading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

public class UploadingUIHelper {

   static final String INTENT_FILTER_SHOW_SUCCESS = "com.lannenex.mati_kyc_sdk.INTENT_FILTER_SHOW_SUCCESS";
   static final String INTENT_FILTER_SHOW_ERROR = "com.lannenex.mati_kyc_sdk.INTENT_FILTER_SHOW_ERROR";

   private static final int REQUEST_CODE = 6585;
   private static final int RESULT_CODE_RETRY = 5;

   public static void showProgress(Activity pActivity) {
      pActivity.startActivityForResult(new Intent(pActivity, UploadingUIActivity.class), REQUEST_CODE);
   }

   /**
    * Takes effect only while UploadingUIActivity is alive, between its onCreate and onDestroy.
    */
   public static void showError(@NonNull Context pContext) {
      LocalBroadcastManager.getInstance(pContext).sendBroadcast(new Intent(INTENT_FILTER_SHOW_ERROR));
   }

   public static void showSuccess(@NonNull Context pContext) {
      LocalBroadcastManager.getInstance(pContext).sendBroadcast(new Intent(INTENT_FILTER_SHOW_SUCCESS));
   }

   /**
    * Returns true for this helper's request code even with a null listener or an unmatched result
    * code, so the caller knows the result was consumed. For example, resultCode 5 calls
    * onRetryClick and RESULT_OK calls onSuccess.
    */
   public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
         OnActionListener pOnActionListener) {
      if (requestCode == REQUEST_CODE) {
         if (pOnActionListener != null) {
            if (resultCode == RESULT_CODE_RETRY) {
               pOnActionListener.onRetryClick();
            } else if (resultCode == Activity.RESULT_OK) {
               pOnActionListener.onSuccess();
            }
         }
         return true;
      }
      return false;
   }

   public interface OnActionListener {
      void onRetryClick();

      void onCancelClick();

      void onSuccess();
   }
}
